// Stand-in for Google Mobile Ads (play-services-ads is not served here), written from this app's calls
// in PlayServicesHelper: no ad is ever loaded or shown; every load reports failure.
package com.google.android.gms.ads;

public class AdRequest {
    /** Error code of a load that found no ad to show. */
    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
