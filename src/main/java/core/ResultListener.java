/*
 * Callback that receives a numeric result code together with a status string.
 */
package core;

public interface ResultListener {
  void onResult(int code, String status);
}
