/*
 * The panel's close button: a tap slides the panel out.
 */
package com.jalvedex.cross.internal;

import android.view.View;

final class PanelClickListener implements View.OnClickListener {
  private final NewPanelActivity activity;

  PanelClickListener(NewPanelActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onClick(View v) {
    activity.slideOut();
  }
}
