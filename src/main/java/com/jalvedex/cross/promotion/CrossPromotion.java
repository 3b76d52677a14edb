/*
 * Acts as the SDK entry point. The constructor stores the context statically, passes the load
 * state and panel type to BannerManager, collects device info, saves the app id and key in Config,
 * and requests a token on a background thread. showPanel and showFullScreenAd act at once when
 * Config already holds their URL. Otherwise they request the token on a worker thread and decide
 * on the UI thread, either opening the activity or showing a toast. panel starts a timer for each
 * instance that refreshes panel data, and destroy cancels it.
 */
package com.jalvedex.cross.promotion;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.jalvedex.cross.internal.Config;
import com.jalvedex.cross.internal.FullADActivity;
import com.jalvedex.cross.internal.NewPanelActivity;
import com.jalvedex.cross.panel.BannerManager;
import com.jalvedex.cross.panel.CommonUtil;
import com.jalvedex.cross.panel.DeviceInfo;
import com.jalvedex.cross.panel.PanelManager;

import java.util.Timer;
import java.util.TimerTask;

public class CrossPromotion {
    /**
     * Static, so each new instance replaces it; showFullScreenAd uses it for its failure toast.
     */
    public static Context ctx;
    private Timer refreshTimer = null;
    private int adType = 0;
    /**
     * The default 21 stays unless the constructor's type is 0 or 2.
     */
    private int panelType = 21;

    public CrossPromotion(Context context, final String appid, final String key, int type, int ptype) {
        ctx = context;
        BannerManager.loadState = type;
        BannerManager.panelType = ptype;
        this.adType = type;
        // With type 1 and ptype 30, BannerManager.panelType becomes 30 but this.panelType stays
        // 21, and 21 is what showPanel and PanelRefreshTask use.
        if (adType == 0 || adType == 2) {
            this.panelType = ptype;
        }

        CommonUtil.logInfo("Acme CrossPromotion SDK init version 1.0");
        DeviceInfo.collect(context);
        Config.APP_ID = appid;
        Config.APP_KEY = key;
        (new Thread() {
            public final void run() {
                // The token request runs on its own thread, so the constructor returns before any
                // Config URL is known. The show methods cover the case where the URL is still
                // empty.
                BannerManager.requestToken(appid, key);
            }
        }).start();
    }

    private int getAdType() {
        return this.adType;
    }

    private int getPanelType() {
        return this.panelType;
    }

    /* Opens the panel screen and starts refreshing the panel data periodically. */
    private void panel(Activity activity, int panelType, int showType) {
        // Without panel data, only a toast appears; no timer starts and no activity opens.
        if (PanelManager.getInstance().getArray() == null) {
            CommonUtil.showToast(activity, "Can't get the panel data");
        } else {
            // Only the first successful call on an instance creates the timer; later calls just
            // open the activity.
            if (this.refreshTimer == null) {
                this.refreshTimer = new Timer();
                this.refreshTimer.schedule(new PanelRefreshTask(), Config.panelRefreshInterval, Config.panelRefreshInterval);
            }

            Intent intent = new Intent(activity, NewPanelActivity.class);
            // FLAG_ACTIVITY_NEW_TASK is set on the intent.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("type", panelType);
            intent.putExtra("showType", showType);
            // Tells the panel activity whether the calling activity is full screen.
            if (CommonUtil.isFullScreen(activity)) {
                intent.putExtra("isFull", true);
            } else {
                intent.putExtra("isFull", false);
            }

            activity.startActivity(intent);
        }

    }

    private void showFullIntent(Activity activity) {
        Intent intent = new Intent(activity, FullADActivity.class);
        intent.putExtra("isFull", CommonUtil.isFullScreen(activity));
        intent.putExtra("isPortrait", CommonUtil.isPortrait(activity));
        activity.startActivity(intent);
    }

    public void destroy() {
        // After destroy, refreshTimer is null, so a later panel call would start a new timer.
        BannerManager.destroy();
        if (this.refreshTimer != null) {
            this.refreshTimer.cancel();
            this.refreshTimer = null;
        }

    }

    public boolean isConnect() {
        // Reports only whether Config.connectUrl has been filled.
        return !CommonUtil.isEmpty(Config.connectUrl);
    }

    public void setAutoFresh(boolean autoFresh) {
        BannerManager.setAutoFresh(autoFresh);
    }

    public void setFullAdClosedDelegate(CloseDelegate delegate) {
        FullADActivity.setCloseDelegate(delegate);
    }

    public void showFullScreenAd(final Activity activity) {
        if (!CommonUtil.isEmpty(Config.bannerUrl)) {
            this.showFullIntent(activity);
        } else {
            // Here the token request runs on a background thread; if the URL is still empty
            // afterwards, the user sees a toast.
            (new Thread() {
                public final void run() {
                    BannerManager.requestToken(Config.APP_ID, Config.APP_KEY);
                    // The check and the activity start or toast run on the UI thread via
                    // runOnUiThread.
                    activity.runOnUiThread(new Runnable() {
                        public final void run() {
                            if (!CommonUtil.isEmpty(Config.bannerUrl)) {
                                CrossPromotion.this.showFullIntent(activity);
                            } else {
                                CommonUtil.showToast(ctx, "Network connection failed.");
                            }
                        }
                    });
                }
            }).start();
        }

    }

    /**
     * type is passed on as the "showType" extra; the panel type always comes from this.panelType.
     */
    public void showPanel(final Activity activity, final int type) {
        if (!CommonUtil.isEmpty(Config.panelUrl)) {
            this.panel(activity, this.panelType, type);
        } else {
            (new Thread() {
                public final void run() {
                    BannerManager.requestToken(Config.APP_ID, Config.APP_KEY);
                    activity.runOnUiThread(new Runnable() {
                        public final void run() {
                            if (!CommonUtil.isEmpty(Config.panelUrl)) {
                                CrossPromotion.this.panel(activity, CrossPromotion.this.panelType, type);
                            } else {
                                CommonUtil.showToast(activity, "Network connection failed.");
                            }
                        }
                    });
                }
            }).start();
        }

    }

    final class PanelRefreshTask extends TimerTask {
        /**
         * Runs on the Timer's own thread every Config.panelRefreshInterval after the first delay.
         */
        public final void run() {
            // Uses the panel type as it is at each tick.
            BannerManager.fetchPanel(panelType);
        }
    }

    /**
     * Implemented by callers and handed to FullADActivity through setFullAdClosedDelegate.
     */
    public interface CloseDelegate {
        void closed();
    }
}
