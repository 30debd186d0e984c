import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class DMt extends MIDlet
{
  private static DMt
    instance;
  public static GameCanvas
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
      GameCanvas.stopRunning();
    // Cleared so a later startApp() would build a fresh screen.
    screen = null;
    notifyDestroyed();
  }
  
  /**
   * The first call builds and shows the screen; later calls, after a pause, only call resumeGame(), so
   * the existing screen is kept.
   */
  public final void startApp()
  {
    if (screen == null)
    {
      screen = new GameCanvas();
      GameCanvas.resumeGame();
      screen.startGame();
      Display.getDisplay(this).setCurrent(screen);
    }
    else
    {
      GameCanvas.resumeGame();
    }
  }
  
  public final void pauseApp()
  {
    GameCanvas.pauseGame();
  }

  public final void destroyApp(boolean unconditional)
  {
    exit();
  }
}
