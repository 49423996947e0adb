// Stand-in for the Nend SDK: the kind of a loaded video ad.
package net.nend.android;

public enum NendAdVideoType {
    NORMAL,
    PLAYABLE
}
