package com.amoad;

/** The app's hook for how an ad's fields are put into its views. */
public interface AMoAdNativeViewCoder {
}
