/*
 * The background of the small panel (every type but 21).
 */
package com.jalvedex.cross.view;

import android.content.Context;

public final class SmallPanelView extends PanelItemView {
  public SmallPanelView(Context context) {
    super(context);
  }
}
