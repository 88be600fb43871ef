// Stand-in for the ad SDK's InterstitialAd (com.google.android.gms.ads): never loaded, never shown.
package com.google.android.gms.ads;

public class InterstitialAd {
    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }

    public void loadAd(AdRequest adRequest) {
    }
}
