// Stand-in for StartApp's StartAppAd: never displays, tells the listener so.
package com.startapp.android.publish.adsCommon;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import com.startapp.android.publish.adsCommon.adListeners.AdDisplayListener;

public class StartAppAd extends Ad {
    public StartAppAd(Context context) {
    }

    public static void disableSplash() {
    }

    // The listener gets this ad (never null): some callers declare the parameter non-null.
    public boolean showAd(AdDisplayListener listener) {
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(() -> listener.adNotDisplayed(this));
        }
        return false;
    }
}
