// Stand-in for Google Mobile Ads (play-services-ads is not served here), written from this app's calls
// in PlayServicesHelper: no ad is ever loaded or shown; every load reports failure.
package com.google.android.gms.ads.interstitial;

import com.google.android.gms.ads.LoadAdError;

public abstract class InterstitialAdLoadCallback {
    public void onAdLoaded(InterstitialAd interstitialAd) {
    }

    public void onAdFailedToLoad(LoadAdError error) {
    }
}
