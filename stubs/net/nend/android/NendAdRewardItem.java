// Stand-in for the Nend SDK: the reward of a rewarded video (no members used).
package net.nend.android;

public class NendAdRewardItem {
}
