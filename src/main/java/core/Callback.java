package core;

public interface Callback<T> {
    void onSuccess(T response);

    void onError(int code, String message);
}
