/*
 * Error value with a fixed type, a numeric code taken from that type, and an optional list of
 * errors from individual networks.
 */
package jp.tjkapp.adfurikunsdk.moviereward;

import java.util.List;

/**
 * Error handed to the app's listeners: its type, the code that reaches Dart as error_code, and
 * each ad network's error when there were some.
 */
public class CytazoMovieError {
    public enum MovieErrorType {
        /**
         * Each type carries a fixed code, 1 to 6 in declaration order, which getErrorCode returns;
         * for example, NO_AD gives 1 and PLAYER_ITEM_PLAY_FAILURE gives 6.
         */
        NO_AD(1), LOADING(2), API_REQUEST_FAILURE(3), PLAYBACK_FREQUENCY_FAILURE(4),
        PLAYBACK_FREQUENCY_INTERVAL_FAILURE(5), PLAYER_ITEM_PLAY_FAILURE(6);

        private final int code;

        MovieErrorType(int code) {
            this.code = code;
        }
    }

    private final MovieErrorType errorType;
    private final List<AdNetworkError> adNetworkErrorList;

    public CytazoMovieError(MovieErrorType errorType) {
        // Without network errors the list is null, not empty, so callers of getAdNetworkErrorList
        // must check for null.
        this(errorType, null);
    }

    public CytazoMovieError(MovieErrorType errorType, List<AdNetworkError> adNetworkErrorList) {
        this.errorType = errorType;
        this.adNetworkErrorList = adNetworkErrorList;
    }

    public int getErrorCode() {
        return errorType.code;
    }

    public MovieErrorType getErrorType() {
        return errorType;
    }

    public List<AdNetworkError> getAdNetworkErrorList() {
        return adNetworkErrorList;
    }
}
