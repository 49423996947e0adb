/*
 * Process-wide singleton that hands a result code and status to at most one registered listener.
 * post and postDelayed move to the main thread before dispatching, while dispatch calls the
 * listener on the calling thread.
 */
package core;

public class ResultNotifier {
  public ResultListener listener = null;

  /**
   * Holder initialization creates INSTANCE on first use, and the JVM runs it once.
   */
  public static class Holder {
    public static final ResultNotifier INSTANCE = new ResultNotifier();
  }

  public static ResultNotifier getInstance() {
    return Holder.INSTANCE;
  }

  public void post(int code, String status) {
    // The listener is read when the runnable runs, not when it is posted, so a listener set in
    // between still receives the result.
    MainThread.runOnMain(() -> {
      dispatchOnMain(code, status);
    });
  }

  public void postDelayed(int code, String status, int wait) {
    MainThread.runOnMainDelayed(() -> {
      dispatchDelayed(code, status);
    }, wait);
  }

  public void dispatch(int code, String status) {
    // The local copy keeps a setListener(null) between the check and the call from causing a
    // NullPointerException; with no listener the result is dropped.
    ResultListener listener = this.listener;
    if (listener != null) {
      listener.onResult(code, status);
    }
  }

  private void dispatchOnMain(int code, String status) {
    dispatch(code, status);
  }

  private void dispatchDelayed(int code, String status) {
    dispatch(code, status);
  }

  public void setListener(ResultListener resultListener) {
    this.listener = resultListener;
  }
}
