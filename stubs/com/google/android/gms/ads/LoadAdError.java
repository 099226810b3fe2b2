// Stand-in for the ad SDK (not served here): why an ad did not load.
package com.google.android.gms.ads;

public class LoadAdError {
}
