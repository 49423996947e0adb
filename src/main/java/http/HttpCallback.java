/*
 * Receives the outcome of one HTTP request: a response or an error.
 */
package http;

public interface HttpCallback {
    /**
     * response is null when no answer came; error then tells why ({@link HttpClient#TIMEOUT} for a
     * timeout).
     */
    void onResponse(HttpResponse response, String error);
}
