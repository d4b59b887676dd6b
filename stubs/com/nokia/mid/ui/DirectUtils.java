package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for the Nokia UI API's DirectUtils, which no package registry serves: it wraps a
 * MIDP Graphics in a DirectGraphics.
 */
public final class DirectUtils
{
  public static DirectGraphics getDirectGraphics(Graphics g)
  {
    return new DirectGraphics(g);
  }
}
