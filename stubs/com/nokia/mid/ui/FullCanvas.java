package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Stand-in for the Nokia UI API's FullCanvas, which no package registry serves: a Canvas in
 * full-screen mode, whose soft keys reach keyPressed as -6 and -7.
 */
public abstract class FullCanvas
  extends Canvas
{
  protected FullCanvas()
  {
    setFullScreenMode(true);
  }
}
