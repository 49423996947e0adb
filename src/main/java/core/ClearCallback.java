/*
 * Single-method callback that hands back one typed result.
 */
package core;

public interface ClearCallback<T> {
    void onResult(T result);
}
