// Stand-in for the Meta Audience Network (FAN) SDK: the class the banner and rectangle factories
// probe to tell that the SDK is present.
package com.facebook.ads;

/**
 * Empty here, where the SDK's AdSettings holds static test and privacy settings.
 */
public class AdSettings {
}
