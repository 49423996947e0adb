// Stand-in for the Nend SDK: the callbacks of a banner view.
package net.nend.android;

public interface NendAdInformationListener {
    void onReceiveAd(NendAdView nendAdView);

    void onFailedToReceiveAd(NendAdView nendAdView);

    void onClick(NendAdView nendAdView);

    void onDismissScreen(NendAdView nendAdView);

    void onInformationButtonClick(NendAdView nendAdView);
}
