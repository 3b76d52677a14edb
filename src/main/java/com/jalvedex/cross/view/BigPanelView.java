/*
 * The background of the big panel (type 21).
 */
package com.jalvedex.cross.view;

import android.content.Context;

public final class BigPanelView extends PanelItemView {
  public BigPanelView(Context context) {
    super(context);
  }
}
