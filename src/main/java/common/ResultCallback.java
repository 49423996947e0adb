/*
 * Generic callback taking either a typed result or an error code with message.
 */
package common;

public interface ResultCallback<T> {
    void onSuccess(T result);

    void onError(int code, String message);
}
