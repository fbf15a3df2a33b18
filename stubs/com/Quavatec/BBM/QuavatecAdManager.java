// Stand-in for the ad manager over the ad networks, which are not rebuilt here: no ad network is
// reached and no ad is ever shown, so the show calls answer false.
package com.Quavatec.BBM;

import android.content.Context;

public class QuavatecAdManager {

    public static boolean inApp = false;

    private static QuavatecAdManager instance;

    private AdManagerListener listener;

    public interface AdManagerListener {
        void onInterstitialShow(String pAdName);

        void onInterstitialClose(String pAdName);

        void onNativeClicked();

        void onBannerClicked();
    }

    public QuavatecAdManager(Context context) {
        instance = this;
    }

    public QuavatecAdManager(Context context, boolean backToApp) {
        instance = this;
    }

    public static QuavatecAdManager getInstance() {
        return instance;
    }

    public void setAdManagerListener(AdManagerListener listener) {
        this.listener = listener;
    }

    public void loadBackToAppAd() {
    }

    public boolean showStartAd() {
        return false;
    }

    public boolean showBackToAppAd() {
        return false;
    }
}
