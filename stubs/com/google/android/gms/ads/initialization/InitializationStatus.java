// Stand-in for the ad SDK's InitializationStatus (com.google.android.gms.ads.initialization): type only.
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
