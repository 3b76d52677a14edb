/*
 * Frames the full-screen banner. It is laid BORDER px beyond the banner on each side and draws only
 * in that border, as dashes that move on each frame to show progress, so the banner inside stays
 * clear.
 */
package com.jalvedex.cross.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.view.View;

public final class ProgressSpinner extends View {
  private static final int BORDER = 7;
  private static final long FRAME_MILLIS = 50;

  private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
  /** The number of dashes round the frame. */
  private final int dashes;
  private float phase = 0;

  public ProgressSpinner(Context context, int style) {
    super(context);
    dashes = style;
    paint.setStyle(Paint.Style.STROKE);
    paint.setStrokeWidth(BORDER);
    paint.setColor(0xFFFFFFFF);
  }

  @Override
  protected void onDraw(Canvas canvas) {
    float half = BORDER / 2f;
    // Half the perimeter of the stroke's middle line, so dashes and gaps are of one length.
    float dash = (getWidth() + getHeight() - 2 * BORDER) / (float) dashes;
    if (dash > 0) {
      paint.setPathEffect(new DashPathEffect(new float[] {dash, dash}, phase));
      canvas.drawRect(half, half, getWidth() - half, getHeight() - half, paint);
      phase = (phase + dash / 8) % (2 * dash);
    }
    postInvalidateDelayed(FRAME_MILLIS);
  }
}
