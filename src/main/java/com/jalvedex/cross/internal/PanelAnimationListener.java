/*
 * Listens to the panel's slide-in; when it ends, keys and touches reach the panel again.
 */
package com.jalvedex.cross.internal;

import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;

final class PanelAnimationListener implements AnimationListener {
  private final NewPanelActivity activity;

  PanelAnimationListener(NewPanelActivity activity) {
    this.activity = activity;
  }

  public void onAnimationStart(Animation animation) {
  }

  public void onAnimationRepeat(Animation animation) {
  }

  public void onAnimationEnd(Animation animation) {
    activity.animating = false;
  }
}
