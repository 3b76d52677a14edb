package com.jalvedex.cross.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * Plays the host's part for ExampleActivity under Robolectric: it opens the Activity, runs the main
 * looper while the SDK works, presses each button once and opens each screen the SDK asks for.
 * Not a test: run it as the README says, with the stand-in server started first.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {

  @Test
  public void run() throws InterruptedException {
    ShadowLog.stream = System.out;
    ActivityController<ExampleActivity> host = Robolectric.buildActivity(ExampleActivity.class).setup();
    ExampleActivity app = host.get();
    say("opened ExampleActivity; the banner and the panel data load");
    runLooper(3000);

    app.panelButton.performClick();
    Activity panel = openStartedScreen(app);
    runLooper(1500);
    panel.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    runLooper(1000);
    say("panel closed: " + panel.isFinishing());

    app.fullScreenButton.performClick();
    Activity fullScreen = openStartedScreen(app);
    runLooper(2000);
    fullScreen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    say("full-screen ad closed: " + fullScreen.isFinishing());

    host.pause().stop().destroy();
    say("ExampleActivity destroyed");
  }

  /** Opens the screen that the SDK asked to start, as Android would. */
  private static Activity openStartedScreen(Activity app) {
    Intent intent = shadowOf(app).getNextStartedActivity();
    if (intent == null) {
      say("no screen opened; toast: " + ShadowToast.getTextOfLatestToast());
      throw new IllegalStateException("the SDK opened no screen");
    }
    try {
      Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
      say("opened " + screen.getSimpleName());
      return Robolectric.buildActivity(screen, intent).setup().get();
    } catch (ClassNotFoundException e) {
      throw new IllegalStateException(e);
    }
  }

  private static void runLooper(long millis) throws InterruptedException {
    for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(20)) {
      shadowOf(Looper.getMainLooper()).idle();
    }
  }

  private static void say(String line) {
    System.out.println("[example] " + line);
  }
}
