/*
 * Shows a full-screen panel of ads that slides in from the top or bottom, with a header, the ad
 * list from PanelManager, a slogan footer and a close button. onCreate reads the showType, isFull
 * and type extras, sizes every part from the screen according to orientation, builds the view tree
 * and starts the slide-in. Two background loads fill bitmaps and then update the close and slogan
 * views on the UI thread. The animating flag makes key and touch handling swallow input, and
 * slideOut moves the panel off by the edge it entered from and finishes the activity when the
 * animation ends.
 */
package com.jalvedex.cross.internal;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

import com.jalvedex.cross.cache.FileCache;
import com.jalvedex.cross.widget.AdListView;
import com.jalvedex.cross.widget.HeaderView;
import com.jalvedex.cross.http.UrlFetchTask;
import com.jalvedex.cross.http.UrlFetchTask.ResponseListener;
import com.jalvedex.cross.panel.CommonUtil;
import com.jalvedex.cross.panel.NetUtil;
import com.jalvedex.cross.panel.PanelManager;
import com.jalvedex.cross.view.PanelHolder;

import java.io.InputStream;
import java.net.URLConnection;

public class NewPanelActivity extends Activity {
  private RelativeLayout rootLayout = null;
  private AdListView adList = null;
  private HeaderView header = null;
  ImageView sloganView = null;
  ImageView closeView = null;
  private RelativeLayout contentLayout = null;
  private float screenWidth = 480;
  private float screenHeight = 800;
  private int headerHeight = 58;
  private int footerHeight = 70;
  private int marginTop = 16;
  private int marginLeft = 16;
  private int closeButtonSize = 58;
  private int closeIconSize = 25;
  /**
   * 0 slides the panel in from, and out through, the top; any other value uses the bottom.
   */
  private int showType = 0;
  /**
   * Forwarded to AdListView; the value 20 also hides the slogan footer.
   */
  private int type = 21;
  /**
   * Passed to the header and the ad list; it equals baseScale unless the panel had to shrink to
   * fit the screen.
   */
  private float scale = 1.0f;

  /**
   * Added on each side of the portrait panel's design size before scaling.
   */
  public static int padding = 5;

  private float panelWidth; // total pic width + left and right padding
  private float panelHeight;
  private float baseScale = 1.0f;

  Handler handler;

  /**
   * Index 0 holds the close icon and index 1 the slogan; each loadImage worker writes only its own
   * slot.
   */
  Bitmap[] bitmaps = null;

  // download the image into the cache if missing, then show it at the given slot
  private void loadImage(final String path, final int index) {
    // index picks the target view: 0 for the close icon, anything else for the slogan. The posted
    // Runnable can run only after onCreate returns, because onCreate holds the UI thread, so
    // sloganView, which is created later, already exists by then.
    final FileCache fc = FileCache.getInstance();
    new Thread() {
      public final void run() {
        if (fc.exists(path) == false) {
          UrlFetchTask refetchUrlTask = new UrlFetchTask(NetUtil.toUrl(Config.HOST + path));
          refetchUrlTask.listener = new ResponseListener() {
            @Override
            public void onSuccess(URLConnection connection) {
              try {
                InputStream is = CommonUtil.getInputStream(connection);
                byte[] data = CommonUtil.readBytes(is);
                is.close();
                CommonUtil.writeFile(fc.getFile(path), data);
              } catch (Exception e) {
                CommonUtil.logException(e, "write image to file failed!");
              }
            }

            @Override
            public void onFailure(URLConnection connection, int statusCode) {
              CommonUtil.logError("image url connection failed statuscode = " + statusCode);
            }
          };
          // Called directly on this worker thread; the cache is read right after it returns,
          // whether or not the fetch succeeded.
          refetchUrlTask.run();
        }
        byte[] data = fc.read(path);
        bitmaps[index] = BitmapFactory.decodeByteArray(data, 0, data.length);
        handler.post(new Runnable() {
          public final void run() {
            if (index == 0) {
              closeView.setImageBitmap(bitmaps[index]);
            } else {
              sloganView.setImageBitmap(bitmaps[index]);
            }
          }
        });
      }
    }.start();
  }

  /**
   * True from onCreate onward and while slideOut runs; while it is set, onKeyDown and onTouchEvent
   * consume all input.
   */
  boolean animating = false;

  final void slideOut() {
    TranslateAnimation ta = null;
    if (showType == 0) {
      // Travels 8 px past the screen height so the panel ends fully off screen.
      ta = new TranslateAnimation(0, 0, 0, -screenHeight - 8);
    } else {
      ta = new TranslateAnimation(0, 0, 0, screenHeight + 8);
    }

    ta.setDuration(500);
    ta.setAnimationListener(new AnimationListener() {
      public void onAnimationStart(Animation animation) {
        animating = true;
      }

      public void onAnimationRepeat(Animation animation) {
      }

      // Views are removed and the activity finished only after the slide completes, and animating
      // is cleared last.
      public void onAnimationEnd(Animation animation) {
        contentLayout.removeAllViews();
        rootLayout.removeAllViews();
        finish();
        animating = false;
      }
    });
    rootLayout.startAnimation(ta);
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
    } else {// allways portrait orientation
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    boolean fullscreen = true;
    animating = true;
    Bundle params = getIntent().getExtras();
    if (params != null) {
      showType = params.getInt("showType");
      fullscreen = params.getBoolean("isFull");
      type = params.getInt("type");
    }

    handler = new Handler();

    requestWindowFeature(Window.FEATURE_NO_TITLE);
    if (fullscreen) {
      getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }
    DisplayMetrics dm = new DisplayMetrics();
    getWindowManager().getDefaultDisplay().getMetrics(dm);
    bitmaps = new Bitmap[2];

    screenWidth = dm.widthPixels;
    screenHeight = dm.heightPixels;

    // Landscape at 800x480: baseScale 1, header 61, and a 722x391 panel that fits, so marginLeft =
    // (800-722)/2 = 39 and marginTop = (480-391-61)/2 = 14.
    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
      baseScale = screenHeight / 480.0f;
      headerHeight = (int) (61 * baseScale);
      footerHeight = (int) (20 * baseScale);

      panelHeight = (155 + 236) * baseScale;
      panelWidth = panelHeight * 722f / (155 + 236);

      scale = screenHeight / 480.0f;

      // At 640x480 the 722 px panel is too wide, so it becomes 577.6x312.8 with scale 0.8.
      // footerHeight = 480-61-16-312.8 ≈ 90 uses marginTop's initial 16, because marginTop is
      // recomputed only below. The int cast comes before halving, giving marginLeft 62/2 = 31.
      if (panelWidth > screenWidth) {// re-adjust width and scale
        panelWidth = screenWidth * 722 / 800f;
        panelHeight = panelWidth * (155 + 236f) / 722;

        footerHeight = (int) (screenHeight - headerHeight - marginTop - panelHeight);
        scale = screenWidth / 800.0f;
      }

      marginLeft = (int) (screenWidth - panelWidth) / 2;
      marginTop = (int) (screenHeight - panelHeight - headerHeight) / 2;

      closeButtonSize = (int) (58 * baseScale);
      closeIconSize = (int) (25 * baseScale);
    } else {// allways portrait orientation
      // Portrait at 480x800: the panel is 458 wide and 458*655/448 ≈ 669.6 tall, and 669.6+58+16
      // fits in 800, so marginLeft is 11 and footerHeight = 800-58-669.6-16 ≈ 56.
      baseScale = screenWidth / 480.0f;

      headerHeight = (int) (58 * baseScale);
      marginTop = (int) (16 * baseScale);

      panelWidth = (448 + 2 * padding) * screenWidth / 480f;
      panelHeight = panelWidth * (655f) / (448);
      scale = screenWidth / 480.0f;

      // At 480x720 the panel overflows, so it is sized from the height instead: 665*720/800 ≈
      // 598.5 tall, ≈ 409.4 wide, with scale 0.9.
      if (panelHeight + headerHeight + marginTop > screenHeight) {// re-adjust
        // width and scale
        panelHeight = (655 + 2 * padding) * screenHeight / 800f;
        panelWidth = panelHeight * (448f) / (655);
        scale = screenHeight / 800.0f;
      }
      headerHeight = (int) (58 * baseScale);
      marginTop = (int) (16 * baseScale);
      marginLeft = (int) (screenWidth - panelWidth) / 2;

      footerHeight = (int) (screenHeight - headerHeight - panelHeight - marginTop);

      closeButtonSize = (int) (58 * baseScale);
      closeIconSize = (int) (25 * baseScale);
    }
    if (closeView == null) {
      closeView = new ImageView(this);
    }

    loadImage("/images/xpromt/images/closeBtn2.png", 0);
    loadImage("/images/xpromt/images/slogan.png", 1);

    rootLayout = new RelativeLayout(this);
    rootLayout.setBackgroundColor(0xFF061130);

    TranslateAnimation ta = null;
    // The slide-in starts one screen height above for showType 0, or one below otherwise, and ends
    // in place.
    if (showType == 0) {
      ta = new TranslateAnimation(0, 0, -screenHeight, 0);
    } else {
      ta = new TranslateAnimation(0, 0, screenHeight, 0);
    }
    ta.setDuration(500);
    ta.setAnimationListener(new PanelAnimationListener(this));

    header = new HeaderView(this, scale);
    header.setId(1);
    LayoutParams headerParams = new LayoutParams(LayoutParams.MATCH_PARENT, headerHeight);
    headerParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
    rootLayout.addView(header, headerParams);

    contentLayout = new RelativeLayout(this);
    contentLayout.setBackgroundColor(0xFF061130);

    // This replaces the solid color set just above as the content background.
    contentLayout.setBackgroundDrawable(new BitmapDrawable(PanelManager.getInstance().getBitmaps()[7]));

    LayoutParams contentParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    contentParams.addRule(RelativeLayout.BELOW, 1);

    rootLayout.addView(contentLayout, contentParams);

    if (closeView == null) {
      closeView = new ImageView(this);
    }

    // Holds whatever a worker has decoded so far, normally still null; the posted Runnable sets
    // the real image later.
    if (bitmaps != null) {
      closeView.setImageBitmap(bitmaps[0]);
    }

    RelativeLayout buttonContainer = new RelativeLayout(this);
    LayoutParams closeIconParams = new LayoutParams(closeIconSize, closeIconSize);
    closeIconParams.addRule(RelativeLayout.CENTER_IN_PARENT);
    buttonContainer.addView(closeView, closeIconParams);

    // The container is closeButtonSize square around a smaller centered icon, which widens the tap
    // area at the top-right corner above the header.
    buttonContainer.setOnClickListener(new PanelClickListener(this));
    LayoutParams closeParams = new LayoutParams(closeButtonSize, closeButtonSize);
    closeParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
    closeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    rootLayout.addView(buttonContainer, closeParams);

    adList = new AdListView(this, type, PanelManager.getInstance().getArray(), PanelManager.getInstance().getBitmaps(),
        scale);
    // Images that load after the panel opened reach its views through this holder.
    PanelManager.getInstance().setListener(new PanelHolder(adList));

    LayoutParams adParams = new LayoutParams((int) panelWidth, (int) panelHeight);
    adParams.leftMargin = marginLeft;
    adParams.topMargin = marginTop;
    contentLayout.addView(adList, adParams);
    sloganView = new ImageView(this);
    sloganView.setImageBitmap(bitmaps[1]);

    LayoutParams sloganParams = new LayoutParams((int) panelWidth, footerHeight);
    sloganParams.leftMargin = marginLeft;
    sloganParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
    sloganView.setLayoutParams(sloganParams);
    if (type == 20) {
      sloganView.setVisibility(View.GONE);
    }
    contentLayout.addView(sloganView, sloganParams);

    LayoutParams rootParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    this.setContentView(rootLayout, rootParams);
    rootLayout.startAnimation(ta);
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // While animating, every key is consumed; otherwise back slides the panel out and other keys
    // get the default handling.
    if (animating == false) {
      if (keyCode == KeyEvent.KEYCODE_BACK) {
        slideOut();
      } else {
        return super.onKeyDown(keyCode, event);
      }
    }
    return true;
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    if (animating) {
      return true;
    }
    return super.onTouchEvent(event);
  }
}
