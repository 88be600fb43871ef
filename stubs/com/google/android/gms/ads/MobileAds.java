// Stand-in for the ad SDK's MobileAds (com.google.android.gms.ads), which is not available here.
// No ad is ever loaded or shown.
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class MobileAds {
    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        // Nothing to initialise.
    }
}
