/*
 * Mutable holder that the loader fills on its request thread. The defaults are no data, code 0,
 * not successful and no timeout, so a response whose request failed early reads as a plain
 * failure.
 */
package jp.tjkapp.adfurikunsdk.moviereward;

/**
 * Result of one GlossomAdsLoader request.
 */
public class GlossomAdsResponse {
    private String data;
    private int responseCode;
    /**
     * The base loader never sets this, so a response counts as failed in GetInfo unless the
     * subclass's task marks it successful.
     */
    private boolean success;
    private boolean timeout;
    private String requestUrl;
    private String errorMessage;

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public void setResponseCode(int responseCode) {
        this.responseCode = responseCode;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public boolean isTimeout() {
        return timeout;
    }

    public void setTimeout(boolean timeout) {
        this.timeout = timeout;
    }

    public String getRequestUrl() {
        return requestUrl;
    }

    public void setRequestUrl(String requestUrl) {
        this.requestUrl = requestUrl;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
