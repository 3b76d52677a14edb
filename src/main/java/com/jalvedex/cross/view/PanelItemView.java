/*
 * One image of the panel, drawn to the view's whole size; after image changes, postInvalidate()
 * redraws it. The panel backgrounds, BigPanelView and SmallPanelView, draw the same way.
 */
package com.jalvedex.cross.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;

public class PanelItemView extends View {
  public Bitmap image = null;
  private final Rect bounds = new Rect();

  public PanelItemView(Context context) {
    super(context);
  }

  @Override
  protected void onDraw(Canvas canvas) {
    if (image != null) {
      bounds.set(0, 0, getWidth(), getHeight());
      canvas.drawBitmap(image, null, bounds, null);
    }
  }
}
