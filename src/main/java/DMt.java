import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class DMt extends MIDlet
{
  private static DMt
    instance;
  public static a
    screen;

  public DMt()
  {
    instance = this;
  }
  public static final DMt getInstance()
  {
    return instance;
  }
  public final void exit()
  {
    if (screen != null)
      a.b();
    // Cleared so a later startApp() would build a fresh screen.
    screen = null;
    notifyDestroyed();
  }
  
  /**
   * The first call builds and shows the screen; later calls, after a pause, only call a.d(), so
   * the existing screen is kept.
   */
  public final void startApp()
  {
    if (screen == null)
    {
      screen = new a();
      a.d();
      screen.a_3();
      Display.getDisplay(this).setCurrent(screen);
    }
    else
    {
      a.d();
    }
  }
  
  public final void pauseApp()
  {
    a.c();
  }

  public final void destroyApp(boolean unconditional)
  {
    exit();
  }
}
