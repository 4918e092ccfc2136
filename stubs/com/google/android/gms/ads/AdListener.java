// Stand-in for Google Mobile Ads (play-services-ads is not served here), written from this app's calls
// in PlayServicesHelper: no ad is ever loaded or shown; every load reports failure.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(LoadAdError error) {
    }

    public void onAdOpened() {
    }

    public void onAdClicked() {
    }

    public void onAdClosed() {
    }

    public void onAdImpression() {
    }
}
