// Stand-in for the Mintegral SDK: the reward given on close (no members used).
package com.mbridge.msdk.out;

public class RewardInfo {
}
