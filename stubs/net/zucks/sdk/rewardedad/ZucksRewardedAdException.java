// Stand-in for the Zucks SDK: a rewarded ad error with its code.
package net.zucks.sdk.rewardedad;

public class ZucksRewardedAdException extends Exception {
    private final int code;

    public ZucksRewardedAdException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
