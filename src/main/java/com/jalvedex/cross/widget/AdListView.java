/*
 * The panel's body: entry 0 is its background, entries 1-4 its items in two rows of two, each
 * with the play button at its lower right. A tap on an item opens its click_url.
 */
package com.jalvedex.cross.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.jalvedex.cross.panel.CommonUtil;
import com.jalvedex.cross.panel.NetUtil;
import com.jalvedex.cross.panel.Size;
import com.jalvedex.cross.view.BigPanelView;
import com.jalvedex.cross.view.PanelItemView;
import com.jalvedex.cross.view.SmallPanelView;

import org.json.JSONObject;

/**
 * The whole view tree is built once in the constructor; later image changes go through the public
 * fields.
 */
public final class AdListView extends FrameLayout {
  /** 21 is the big panel, any other type the small one. */
  public final int panelType;
  /** PanelManager's slots: 0 background, 1-4 items, 5 and 6 the big and small play buttons. */
  public final Bitmap[] bitmaps;
  public BigPanelView bigPanelView = null;
  public SmallPanelView smallPanelView = null;
  public final PanelItemView[] itemViews = new PanelItemView[4];

  /**
   * Items read bitmaps[1..4] and a play button from slot 5 or 6, so bitmaps needs at least 7
   * slots. entries may be shorter, which leaves some items without a click.
   */
  public AdListView(Context context, int type, JSONObject[] entries, Bitmap[] bitmaps, float scale) {
    super(context);
    panelType = type;
    this.bitmaps = bitmaps;

    PanelItemView background;
    if (type == 21) {
      // The chained assignment sets the typed public field and also the shared local used for
      // setup below.
      background = bigPanelView = new BigPanelView(context);
    } else {
      background = smallPanelView = new SmallPanelView(context);
    }
    background.image = bitmaps[0];
    addView(background, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

    // Slot 5 is used for type 21 and slot 6 otherwise; a null button leaves every cell without a
    // play overlay.
    Bitmap button = bitmaps[type == 21 ? 5 : 6];
    // 8 scaled units, e.g. 12 px at scale 1.5, used both as grid padding and as every cell's
    // margin.
    int gap = (int) (8 * scale);
    LinearLayout grid = new LinearLayout(context);
    grid.setOrientation(LinearLayout.VERTICAL);
    grid.setPadding(gap, gap, gap, gap);
    addView(grid, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

    LinearLayout row = null;
    for (int i = 0; i < itemViews.length; i++) {
      // A new row starts at items 0 and 2, so items 0 and 1 share the top row and 2 and 3 the
      // bottom; each row takes weight 1 of the height.
      if (i % 2 == 0) {
        row = new LinearLayout(context);
        grid.addView(row, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
      }
      FrameLayout cell = new FrameLayout(context);
      itemViews[i] = new PanelItemView(context);
      itemViews[i].image = bitmaps[i + 1];
      cell.addView(itemViews[i], new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
      if (button != null) {
        // The button keeps its bitmap size times scale, e.g. 48x48 at scale 0.5 becomes 24x24,
        // pinned to the cell's lower right.
        Size size = new Size(button.getWidth(), button.getHeight());
        size.scale(scale);
        ImageView play = new ImageView(context);
        play.setImageBitmap(button);
        cell.addView(play, new LayoutParams((int) size.width, (int) size.height, Gravity.RIGHT | Gravity.BOTTOM));
      }
      // entries[0] belongs to the background, so item i reads entries[i + 1]; with fewer than i +
      // 2 entries, item i gets no listener.
      if (i + 1 < entries.length) {
        final JSONObject entry = entries[i + 1];
        itemViews[i].setOnClickListener(new View.OnClickListener() {
          public void onClick(View v) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // A missing click_url gives "", so the URI is then only the token suffix.
            intent.setData(Uri.parse(CommonUtil.optString(entry, "click_url", "") + NetUtil.getUrlSuffix()));
            getContext().startActivity(intent);
          }
        });
      }
      // Width 0 with weight 1 splits each row evenly between its two cells.
      LinearLayout.LayoutParams cellParams = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f);
      cellParams.setMargins(gap, gap, gap, gap);
      row.addView(cell, cellParams);
    }
  }
}
