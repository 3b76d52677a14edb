/*
 * The panel's header bar with its title.
 */
package com.jalvedex.cross.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

import com.jalvedex.cross.internal.Config;

public final class HeaderView extends TextView {
  public HeaderView(Context context, float scale) {
    super(context);
    setText(Config.DEFAULT_TITLE);
    // Size in raw pixels, 30 times the panel's scale, e.g. 60 px at scale 2, so the title scales
    // with the panel and not the user's font setting.
    setTextSize(TypedValue.COMPLEX_UNIT_PX, 30 * scale);
    setTextColor(Color.WHITE);
    setGravity(Gravity.CENTER);
    // An opaque dark blue bar behind the white title.
    setBackgroundColor(0xFF17306B);
  }
}
