/*
 * The full-screen ad's close button: a tap closes the screen.
 */
package com.jalvedex.cross.internal;

import android.view.View;

final class FullAdClickListener implements View.OnClickListener {
  private final FullADActivity activity;

  FullAdClickListener(FullADActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onClick(View v) {
    activity.close();
  }
}
