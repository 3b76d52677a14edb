/*
 * Shows a banner ad over a translucent dark backdrop, with a close button and a progress spinner
 * framing the banner. onCreate reads the isFull and isPortrait extras, locks the orientation,
 * sizes the banner from the screen's longer side and builds the view tree. Meanwhile a worker
 * thread makes sure the close image is cached, decodes it and posts it back to the UI thread
 * through handler. The back key runs close(), which clears the views, finishes the activity and
 * notifies the static close delegate once.
 */
package com.jalvedex.cross.internal;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

import com.jalvedex.cross.cache.FileCache;
import com.jalvedex.cross.widget.ProgressSpinner;
import com.jalvedex.cross.panel.CommonUtil;
import com.jalvedex.cross.panel.NetUtil;
import com.jalvedex.cross.http.UrlFetchTask;
import com.jalvedex.cross.http.UrlFetchTask.ResponseListener;
import com.jalvedex.cross.promotion.BannerAdView;
import com.jalvedex.cross.promotion.CrossPromotion;

import java.io.InputStream;
import java.net.URLConnection;

public class FullADActivity extends Activity {
  private BannerAdView bannerView = null;
  private ImageView closeButton = null;
  private RelativeLayout rootLayout = null;
  private LayoutParams bannerParams;
  private LayoutParams closeParams;
  private LayoutParams borderParams;
  /**
   * Icon size in dp; the button is this plus 20 dp square, and ScaleType.CENTER keeps the icon
   * unscaled in its middle.
   */
  private int closeSize = 26;

  private float screenWidth = 480;
  private float screenHeight = 800;

  /**
   * Recomputed in onCreate: the banner spans 750/854 of the long side and keeps a 750:450 ratio.
   */
  private float adWidth = 750;
  private float adHeight = 450;

  private float offsetX;
  private float offsetY;

  /**
   * Static, so every instance shares it; close() clears it after one call, so each delegate that
   * is set is notified at most once.
   */
  private static CrossPromotion.CloseDelegate closeDelegate = null;

  private ProgressSpinner spinner;
  private int spinnerStyle = 6;
  private boolean portrait = false;
  /**
   * Records whether the close image now shown has been turned 90 degrees, so setCloseImage rotates
   * only when the orientation and this flag disagree.
   */
  private boolean rotated = false;

  /**
   * Turns the bitmap +90 degrees in portrait when it is not yet rotated, or -90 in landscape when
   * it was, then shows it; it does nothing until both the button and a bitmap exist.
   */
  private void setCloseImage(Bitmap closeImage) {
    if (closeButton != null && closeImage != null) {
      if (portrait && !rotated) {
        closeImage = CommonUtil.rotate(closeImage, 90);
        rotated = true;
      } else if (!portrait && rotated) {
        closeImage = CommonUtil.rotate(closeImage, -90);
        rotated = false;
      }
      closeBitmap = closeImage;
      closeButton.setImageBitmap(closeImage);
    }
  }

  public static void setCloseDelegate(CrossPromotion.CloseDelegate del) {
    closeDelegate = del;
  }

  public static RelativeLayout getRootLayout(FullADActivity a) {
    return a.rootLayout;
  }

  /**
   * Handed to the banner, which shows this activity's root layout with its first image.
   */
  public static class FullAdDelegate {
    public FullADActivity activity;

    public FullAdDelegate(FullADActivity activity) {
      this.activity = activity;
    }
  }

  /**
   * Views are dropped and the activity finished before the delegate runs; nulling the delegate
   * afterwards stops a second close from notifying again.
   */
  final void close() {
    if (rootLayout != null) {
      rootLayout.removeAllViews();
    }
    bannerView = null;

    finish();
    if (closeDelegate != null) {
      closeDelegate.closed();
      closeDelegate = null;
    }

  }

  /**
   * Created on the UI thread in onCreate, so Runnables the image worker posts run where views may
   * be changed.
   */
  Handler handler;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    handler = new Handler();
    Bundle params = getIntent().getExtras();
    boolean fullscreen = true;
    if (params != null) {
      fullscreen = params.getBoolean("isFull");
      portrait = params.getBoolean("isPortrait");
    }
    if (portrait) {
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    } else {
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }
    requestWindowFeature(Window.FEATURE_NO_TITLE);

    if (fullscreen) {
      getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }
    DisplayMetrics dm = new DisplayMetrics();
    getWindowManager().getDefaultDisplay().getMetrics(dm);

    getWindow().setBackgroundDrawableResource(android.R.color.transparent);

    screenWidth = dm.widthPixels;
    screenHeight = dm.heightPixels;
    // Normalizes to landscape terms, so a 480x800 display becomes screenWidth 800 and screenHeight
    // 480 and one formula serves both orientations.
    if (screenWidth < screenHeight) {
      float t = screenWidth;
      screenWidth = screenHeight;
      screenHeight = t;
    }

    // For an 800x480 screen: adWidth = 750*800/854 ≈ 702.6 and adHeight = 450*702.6/750 ≈ 421.5,
    // so the offsets that center it are about 48.7 and 29.2.
    adWidth = 750f * screenWidth / 854f;
    adHeight = 450f * adWidth / 750f;

    offsetX = (screenWidth - adWidth) / 2;
    offsetY = (screenHeight - adHeight) / 2;

    rootLayout = new RelativeLayout(this);
    if (bannerView == null) {
      bannerView = new BannerAdView(this, 10, true, portrait);
    }
    bannerView.setRoundX(20.0f);

    closeButton = new ImageView(this);

    spinner = new ProgressSpinner(FullADActivity.this, spinnerStyle);

    // download the close image into the cache if missing, then show it
    new Thread() {
      public final void run() {
        final FileCache fc = FileCache.getInstance();
        // run() is called directly on this worker thread, and the cache is read right after it
        // returns, whether or not the fetch succeeded.
        if (fc.exists("/images/xpromt/images/closeBanner.png") == false) {
          UrlFetchTask refetchUrlTask = new UrlFetchTask(NetUtil.toUrl(Config.HOST
              + "/images/xpromt/images/closeBanner.png"));
          refetchUrlTask.listener = new ResponseListener() {
            @Override
            public void onSuccess(URLConnection connection) {
              try {
                InputStream is = CommonUtil.getInputStream(connection);
                byte[] data = CommonUtil.readBytes(is);
                is.close();
                CommonUtil.writeFile(fc.getFile("/images/xpromt/images/closeBanner.png"), data);
              } catch (Exception e) {
                CommonUtil.logException(e, "write image to file failed!");
              }
            }

            @Override
            public void onFailure(URLConnection connection, int statusCode) {
              CommonUtil.logError("image url connection failed statuscode = " + statusCode);
            }
          };
          refetchUrlTask.run();
        }
        byte[] data = fc.read("/images/xpromt/images/closeBanner.png");
        closeBitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        handler.post(new Runnable() {
          public final void run() {
            setCloseImage(closeBitmap);
          }
        });
      }
    }.start();

    rootLayout.setVisibility(RelativeLayout.INVISIBLE);
    // bg color
    rootLayout.setBackgroundColor(0x33000000);

    if (portrait == false) {
      bannerParams = new LayoutParams((int) adWidth, (int) adHeight);
      // The anchor id 1 is the id the banner gets before it is added, and RelativeLayout resolves
      // these rules at layout time, which puts the button at the banner's top-right corner.
      closeParams = new LayoutParams(CommonUtil.dpToPx(this, closeSize + 20),
          CommonUtil.dpToPx(this, closeSize + 20));
      closeParams.addRule(RelativeLayout.ALIGN_TOP, 1);
      closeParams.addRule(RelativeLayout.ALIGN_RIGHT, 1);
      closeParams.topMargin = 5;
      closeParams.rightMargin = 5;

      borderParams = new LayoutParams((int) adWidth + 14, (int) adHeight + 14);

      bannerParams.leftMargin = (int) offsetX;
      bannerParams.topMargin = (int) offsetY;
    } else {
      // Portrait swaps the banner's size and margins, so on a 480x800 display the banner is about
      // 421x702, with left margin 29 and top margin 48. The button moves to the bottom-right to
      // match its image's 90-degree turn.
      bannerParams = new LayoutParams((int) adHeight, (int) adWidth);
      closeParams = new LayoutParams(CommonUtil.dpToPx(this, closeSize + 20),
          CommonUtil.dpToPx(this, closeSize + 20));

      closeParams.addRule(RelativeLayout.ALIGN_BOTTOM, 1);
      closeParams.addRule(RelativeLayout.ALIGN_RIGHT, 1);
      closeParams.bottomMargin = 5;
      closeParams.rightMargin = 5;

      borderParams = new LayoutParams((int) adHeight + 14, (int) adWidth + 14);

      bannerParams.leftMargin = (int) offsetY;
      bannerParams.topMargin = (int) offsetX;
    }

    bannerView.setId(1);
    rootLayout.addView(bannerView, bannerParams);

    if (closeBitmap != null) {
      setCloseImage(closeBitmap);
    }

    closeButton.setOnClickListener(new FullAdClickListener(this));
    closeButton.setScaleType(ScaleType.CENTER);
    rootLayout.addView(closeButton, closeParams);

    // The spinner's frame is 14 px larger than the banner and shifted 7 px up and left, leaving a
    // 7 px border on every side.
    borderParams.leftMargin = bannerParams.leftMargin - 7;
    borderParams.topMargin = bannerParams.topMargin - 7;
    rootLayout.addView(spinner, borderParams);

    bannerView.setDel(new FullAdDelegate(this));

    setContentView(rootLayout);
  }

  /**
   * Written by the worker thread, then by setCloseImage with the image shown; the check in onCreate
   * finds it set only if the worker finished first, and otherwise the posted Runnable applies it.
   */
  Bitmap closeBitmap = null;

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Routing back through close() makes sure the delegate is notified, and the event is consumed.
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      close();
      return true;
    }
    return super.onKeyDown(keyCode, event);
  }
}
