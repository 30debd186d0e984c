// Stand-in for Nokia's UI API (com.nokia.mid.ui.FullCanvas), which no package registry serves:
// a Canvas that shows full screen. The game calls nothing else of it.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas
{
  protected FullCanvas()
  {
    setFullScreenMode(true);
  }
}
