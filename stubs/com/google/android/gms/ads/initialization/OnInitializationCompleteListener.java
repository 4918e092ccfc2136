// Stand-in for Google Mobile Ads (play-services-ads is not served here), written from this app's calls
// in PlayServicesHelper: no ad is ever loaded or shown; every load reports failure.
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener {
    void onInitializationComplete(InitializationStatus status);
}
