/*
 * Shows a banner ad image that cycles through a list of ads fetched from a server. Each
 * constructor registers the view with BannerManager, sets up the UI Handler and the shared file
 * cache, then calls startRequest. startRequest fetches the ad list, first requesting a token if no
 * banner URL is set yet. The list goes through setArray into start, which loads the next image at
 * once through refreshView and schedules RefreshTask to repeat that. refreshView caches and
 * decodes the image on a worker thread, and generateView hands it to the UI thread, advances index
 * and currentAd, and sets a click listener that opens the ad's click_url.
 */
package com.jalvedex.cross.promotion;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

import com.jalvedex.cross.cache.FileCache;
import com.jalvedex.cross.http.UrlFetchTask;
import com.jalvedex.cross.internal.Config;
import com.jalvedex.cross.internal.FullADActivity;
import com.jalvedex.cross.internal.FullADActivity.FullAdDelegate;
import com.jalvedex.cross.panel.BannerManager;
import com.jalvedex.cross.panel.CommonUtil;
import com.jalvedex.cross.panel.NetUtil;

import java.io.InputStream;
import java.net.URLConnection;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BannerAdView extends View {
    /**
     * Static, so every banner view shares one cache; the first init to run assigns it.
     */
    public static FileCache cache;
    /**
     * Stays null until a request succeeds and is reset to null by start(int); start does nothing
     * while it is null or empty.
     */
    private JSONObject[] adItems;
    private JSONObject currentAd;
    private Timer refreshTimer;
    private Handler handler;
    /**
     * Corner value that refreshView passes to generateView on every refresh; setRoundX changes it
     * for later refreshes.
     */
    private float roundX = 5.0F;
    /**
     * Starts at -1 so the first load takes item 0, because nextIndex(-1) is 0.
     */
    private int index = -1;
    /**
     * Written on a worker thread in refreshView and generateView, then read on the UI thread
     * inside the posted runnable.
     */
    Bitmap bitmap = null;
    private boolean autoFresh = true;
    /**
     * Substituted for the {1} placeholder of Config.bannerUrl; the XML constructors keep 12.
     */
    private int type = 12;
    private boolean rotate = false;
    /**
     * Prevents overlapping banner requests; both response callbacks clear it.
     */
    boolean loading = false;
    /**
     * When set, the first image shown makes this delegate's activity root layout visible.
     */
    private FullAdDelegate delegate = null;

    public void cancleDel() {
        this.delegate = null;
    }

    /**
     * init must run before startRequest, because a response leads through setArray to refreshView
     * and generateView, which use the cache and the handler.
     */
    public BannerAdView(Context context, int type, boolean autoFresh) {
        super(context);
        BannerManager.registerBanner(this);
        this.autoFresh = autoFresh;
        this.type = type;
        this.init();
        this.startRequest();
    }

    public BannerAdView(Context context, int type, boolean autoFresh, boolean rotate) {
        super(context);
        BannerManager.registerBanner(this);
        this.autoFresh = autoFresh;
        this.rotate = rotate;
        this.type = type;
        this.init();
        this.startRequest();
    }

    /**
     * XML constructors keep the field defaults: type 12, autoFresh on, no rotation.
     */
    public BannerAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        BannerManager.registerBanner(this);
        this.init();
        this.startRequest();
    }

    public BannerAdView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        BannerManager.registerBanner(this);
        this.init();
        this.startRequest();
    }

    /* Loads the banner list for the given ad type on a background thread; only one request runs at a time. */
    private void banner(final int adType) {
        if (!loading) {
            loading = true;
            (new Thread() {
                public final void run() {
                    // With adType 12, every "{1}" in the configured URL becomes "12", and the
                    // NetUtil suffix is appended after it.
                    String url = Config.bannerUrl.replace("{1}", Integer.valueOf(adType).toString()) + NetUtil.getUrlSuffix();
                    UrlFetchTask task = new UrlFetchTask(NetUtil.toUrl(url));
                    task.listener = new UrlFetchTask.ResponseListener() {
                        @Override
                        public final void onSuccess(URLConnection conn) {
                            String fullRet = NetUtil.readString(conn);
                            JSONObject ret = CommonUtil.parseObject(fullRet);
                            // A missing "ret" key defaults to -1, so the response counts as failed
                            // and the current list is kept.
                            int retCode = CommonUtil.optInt(ret, "ret", -1);
                            String data = CommonUtil.optString(ret, "data", null);
                            JSONArray dataArray = CommonUtil.parseArray(data);
                            if (retCode == 0) {
                                JSONObject[] newAds = new JSONObject[dataArray.length()];

                                for(int i = 0; i < dataArray.length(); ++i) {
                                    try {
                                        // If an element cannot be read as an object, its slot in
                                        // newAds stays null.
                                        newAds[i] = dataArray.getJSONObject(i);
                                    } catch (JSONException e) {
                                        CommonUtil.logException(e, "Failed to get a jsonobject from JsonArray");
                                    }
                                }

                                // Runs on the network thread, so the display cycle is started from
                                // here rather than from the UI thread.
                                BannerAdView.this.setArray(newAds);
                            }

                            // Cleared whatever retCode was, so a later startRequest can try again.
                            BannerAdView.this.loading = false;
                        }

                        @Override
                        public final void onFailure(URLConnection conn, int code) {
                            CommonUtil.logError("banner url connection failed statuscode = " + code);
                            BannerAdView.this.loading = false;
                        }
                    };
                    task.run();
                }
            }).start();
        }
    }

    /**
     * Wraps around the list: with 3 ads, index 2 gives 0.
     */
    private int nextIndex(int index) {
        return (index + 1) % this.adItems.length;
    }

    private void init() {
        this.handler = new Handler();
        // Only the first view to be constructed creates the cache.
        if (cache == null) {
            cache = FileCache.getInstance();
        }

    }

    private void start() {
        if (this.adItems != null && this.adItems.length > 0) {
            final BannerAdView view = this;
            (new Thread(new Runnable() {
                public final void run() {
                    view.refreshView();
                    // Cancelling the old timer first, under the view's lock, keeps repeated start
                    // calls, from attach and setArray, from stacking timers.
                    synchronized (view) {
                        view.stop();
                        view.refreshTimer = new Timer();
                        // The first tick waits one full interval, because refreshView above has
                        // already loaded an image.
                        view.refreshTimer.schedule(view.new RefreshTask(), Config.bannerRefreshInterval, Config.bannerRefreshInterval);
                    }
                }
            })).start();
        }

    }

    /* Applies rotation and rounded corners to the loaded bitmap, shows it and moves on to the next ad. */
    public void generateView(float roundx) {
        if (this.bitmap != null) {
            if (this.rotate) {
                // Rotating happens before rounding, so the corners are rounded on the rotated
                // image.
                this.bitmap = CommonUtil.rotate(this.bitmap, 90);
            }

            this.bitmap = CommonUtil.roundCorners(this.bitmap, roundx);
            BannerAdView view = this;
            // setBackgroundDrawable is posted through the Handler from init, which uses the
            // constructing thread's looper, because this method runs on a worker thread.
            this.handler.post(new Runnable() {
                public final void run() {
                    view.setBackgroundDrawable(new BitmapDrawable(view.bitmap));
                    if (view.delegate != null) {
                        // The first shown image makes the delegate's screen visible; clearing
                        // the delegate keeps this to once.
                        FullADActivity.getRootLayout(view.delegate.activity).setVisibility(View.VISIBLE);
                        view.delegate = null;
                    }

                }
            });
            // refreshView loaded the image for nextIndex(index), so after this step index and
            // currentAd name the ad now on screen.
            this.index = this.nextIndex(this.index);
            this.currentAd = this.adItems[this.index];
            this.setOnClickListener(new View.OnClickListener() {
                // The listener reads view.currentAd when clicked, so it opens whichever ad is
                // showing at that moment. With autoFresh off, a click is what loads the next ad.
                public final void onClick(View v) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    // A missing click_url defaults to an empty string, leaving only the suffix.
                    intent.setData(Uri.parse(CommonUtil.optString(view.currentAd, "click_url", "") + NetUtil.getUrlSuffix()));
                    if (!view.autoFresh) {
                        view.refreshView();
                    }

                    view.getContext().startActivity(intent);
                }
            });
        } else {
            CommonUtil.logError("Bitmap is null!!!");
            // index is not advanced here, so the next refresh tries the same ad again.
            this.bitmap = null;
        }

    }

    public JSONObject[] getArray() {
        return this.adItems;
    }

    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Restarts the cycle when the view is shown again, provided a list has already arrived.
        this.start();
    }

    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Only the timer is cancelled; a refresh thread already running can still post an image.
        this.stop();
    }

    /* Loads the next ad image, from the cache or the network, on a background thread. */
    public void refreshView() {
        final BannerAdView view = this;
        (new Thread() {
            public final void run() {
                // The item after the current one supplies "url", which is both the cache key and
                // the download address.
                final String imgKey = CommonUtil.optString(view.adItems[view.nextIndex(view.index)], "url", null);
                String url = imgKey + NetUtil.getUrlSuffix();

                try {
                    if (!BannerAdView.cache.exists(imgKey)) {
                        // task.run() executes synchronously on this thread, so the file is written
                        // before the cache read below.
                        UrlFetchTask task = new UrlFetchTask(NetUtil.toUrl(url));
                        task.listener = new UrlFetchTask.ResponseListener() {
                            @Override
                            public final void onSuccess(URLConnection conn) {
                                try {
                                    InputStream stream = CommonUtil.getInputStream(conn);
                                    byte[] content = CommonUtil.readBytes(stream);
                                    stream.close();
                                    CommonUtil.writeFile(BannerAdView.cache.getFile(imgKey), content);
                                } catch (Exception e) {
                                    CommonUtil.logException(e, "failed to get image from connection");
                                }

                            }

                            @Override
                            public final void onFailure(URLConnection conn, int code) {
                                CommonUtil.logError("image url connection failed statuscode = " + code);
                            }
                        };
                        task.run();
                    }

                    // If the download failed, reading or decoding ends up in the catch below;
                    // index is left unchanged and the next tick retries.
                    byte[] content = BannerAdView.cache.read(imgKey);
                    view.bitmap = BitmapFactory.decodeByteArray(content, 0, content.length);
                    view.generateView(view.roundX);
                } catch (Exception e) {
                    CommonUtil.logException(e, e.toString());
                }

            }
        }).start();
    }

    public void setArray(JSONObject[] array) {
        // index is kept across list changes; nextIndex wraps it by the new length.
        this.adItems = array;
        this.start();
    }

    public void setAutoFresh(boolean fresh) {
        this.autoFresh = fresh;
    }

    public void setDel(FullAdDelegate del) {
        this.delegate = del;
    }

    public void setRoundX(float roundx) {
        this.roundX = roundx;
    }

    /**
     * Switches the ad type by dropping the list, cancelling the timer and requesting a new list;
     * index keeps its value.
     */
    public void start(int type) {
        this.type = type;
        this.adItems = null;
        this.stop();
        this.startRequest();
    }

    /* Without a banner URL the server configuration is requested first, on a background thread, then the banner request is retried. */
    public void startRequest() {
        if (!CommonUtil.isEmpty(Config.bannerUrl)) {
            this.banner(this.type);
        } else {
            (new Thread() {
                public final void run() {
                    BannerManager.requestToken(Config.APP_ID, Config.APP_KEY);
                    // If requestToken returns with Config.bannerUrl still empty, no banner request
                    // is made and nothing here retries.
                    if (!CommonUtil.isEmpty(Config.bannerUrl)) {
                        BannerAdView.this.banner(BannerAdView.this.type);
                    }
                }
            }).start();
        }
    }

    /**
     * Called from the UI thread on detach and from start's worker thread under the view lock. The
     * field is nulled so the next start creates a new Timer, because a cancelled one cannot be
     * rescheduled.
     */
    public void stop() {
        if (this.refreshTimer != null) {
            this.refreshTimer.cancel();
            this.refreshTimer = null;
        }

    }

    /* Periodically shows the next ad while auto refresh is on. */
    final class RefreshTask extends TimerTask {
        public final void run() {
            // autoFresh is checked at every tick, so setAutoFresh(false) pauses refreshing without
            // cancelling the timer.
            if (autoFresh) {
                refreshView();
            }

        }
    }
}
