package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Stand-in for the Nokia UI API's DirectGraphics, which no package registry serves: only the
 * manipulations the game uses, drawn with the MIDP 2.0 transforms.
 */
public final class DirectGraphics
{
  public static final int FLIP_HORIZONTAL = 0x2000;
  public static final int FLIP_VERTICAL = 0x4000;
  public static final int ROTATE_180 = 180;
  private final Graphics graphics;

  DirectGraphics(Graphics graphics)
  {
    this.graphics = graphics;
  }

  /**
   * Draws the whole image, mirrored or turned as asked, in the box it fills untransformed.
   */
  public void drawImage(Image image, int x, int y, int anchor, int manipulation)
  {
    int transform = Sprite.TRANS_NONE;
    if (manipulation == FLIP_HORIZONTAL) {
      transform = Sprite.TRANS_MIRROR;
    } else if (manipulation == FLIP_VERTICAL) {
      transform = Sprite.TRANS_MIRROR_ROT180;
    } else if (manipulation == ROTATE_180) {
      transform = Sprite.TRANS_ROT180;
    }
    graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, anchor);
  }
}
