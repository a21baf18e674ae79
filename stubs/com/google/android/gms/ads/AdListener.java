// Stand-in for the ad service's listener (Google Mobile Ads): the stand-in never shows an ad, so
// nothing calls it.
package com.google.android.gms.ads;

/**
 * Only onAdClosed is declared here. The real listener also has callbacks such as onAdLoaded and
 * onAdFailedToLoad.
 */
public abstract class AdListener {
    public void onAdClosed() {
    }
}
