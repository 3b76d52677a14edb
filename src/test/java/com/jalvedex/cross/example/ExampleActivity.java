/*
 * Wires the SDK into a host screen: CrossPromotion is created in onCreate with a close delegate, a
 * banner and two buttons open the panel and the full-screen ad, and the SDK is destroyed in
 * onDestroy. The buttons are package-visible so ExampleHost can click them.
 */
package com.jalvedex.cross.example;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.widget.Button;
import android.widget.LinearLayout;

import com.jalvedex.cross.promotion.BannerAdView;
import com.jalvedex.cross.promotion.CrossPromotion;

/** A host app's screen: it starts the SDK, shows a banner, and opens the panel and the full-screen ad. */
public class ExampleActivity extends Activity {
  private CrossPromotion promotion;
  Button panelButton;
  Button fullScreenButton;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Type 0 with panel type 21, which AdListView draws as the big panel.
    promotion = new CrossPromotion(this, "demo-app", "demo-secret", 0, 21);
    promotion.setFullAdClosedDelegate(() -> Log.i("Example", "the full-screen ad was closed"));

    LinearLayout layout = new LinearLayout(this);
    layout.setOrientation(LinearLayout.VERTICAL);
    // The banner fills the width and is 100 px tall.
    layout.addView(new BannerAdView(this, 12, true), LinearLayout.LayoutParams.MATCH_PARENT, 100);
    panelButton = new Button(this);
    panelButton.setText("Panel");
    panelButton.setOnClickListener(v -> promotion.showPanel(this, 0));
    layout.addView(panelButton);
    fullScreenButton = new Button(this);
    fullScreenButton.setText("Full-screen ad");
    fullScreenButton.setOnClickListener(v -> promotion.showFullScreenAd(this));
    layout.addView(fullScreenButton);
    setContentView(layout);
  }

  @Override
  protected void onDestroy() {
    // Each instance made in onCreate is destroyed here, before the Activity's own teardown.
    promotion.destroy();
    super.onDestroy();
  }
}
