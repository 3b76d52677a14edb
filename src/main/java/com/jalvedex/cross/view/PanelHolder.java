/*
 * Hands the open panel to PanelManager, so that images which load later reach its views.
 */
package com.jalvedex.cross.view;

import com.jalvedex.cross.widget.AdListView;

public final class PanelHolder {
  public final AdListView adList;

  public PanelHolder(AdListView adList) {
    this.adList = adList;
  }
}
