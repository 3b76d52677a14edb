package com.jalvedex.cross.panel;

/**
 * 用于存储与计算图片宽高
 * 
 */
public final class Size {

  public float width;
  public float height;

  /**
   * 默认构造函数
   * @param w
   * @param h
   */
  public Size(float w, float h) {

    width = w;
    height = h;
  }

  /**
   * 以比例缩放
   * 
   * @param ratio
   */
  public final void scale(float ratio) {

    // Truncates toward zero after scaling, e.g. 3 * 0.5 = 1.5 becomes 1.
    width = (int) (width * ratio);
    height = (int) (height * ratio);
  }

}
