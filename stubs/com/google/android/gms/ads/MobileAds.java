// Stand-in for Google Mobile Ads (play-services-ads <= 19) com.google.android.gms.ads.MobileAds: no ad service.
package com.google.android.gms.ads;

import android.content.Context;

public final class MobileAds {
    private MobileAds() {
    }

    public static void initialize(Context context, String applicationCode) {
    }
}
