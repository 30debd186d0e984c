import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;

/**
 * Runs the MIDlet in this JVM as MicroEmulator starts it (headless), and reaches the game's statics
 * through the MIDlet's class loader: only there does MicroEmulator serve the game's resource calls.
 */
final class Phone
{
  static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, CONFIRM = -6, BACK = -7;

  static MIDlet midlet;
  static Class<?> game;

  static void start() throws Exception
  {
    Thread host = new Thread(() -> Headless.main(new String[] { "--rms", "memory", "DMt" }));
    host.setDaemon(true);
    host.start();
    waitFor("the MIDlet", 20000, () -> MIDletBridge.getCurrentMIDlet() != null
        && get("instance") != null);
  }

  static Object get(String name) throws Exception
  {
    if (game == null)
    {
      midlet = MIDletBridge.getCurrentMIDlet();
      if (midlet == null)
        return null;
      game = midlet.getClass().getClassLoader().loadClass("GameCanvas");
    }
    Field f = game.getDeclaredField(name);
    f.setAccessible(true);
    return f.get(null);
  }

  static int num(String name) throws Exception
  {
    Object v = get(name);
    return v instanceof Boolean ? ((Boolean) v ? 1 : 0) : ((Number) v).intValue();
  }

  static void set(String name, Object value) throws Exception
  {
    Field f = game.getDeclaredField(name);
    f.setAccessible(true);
    f.set(null, value);
  }

  static Object call(Object target, String name, Object... args) throws Exception
  {
    Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass();
    for (Method m : c.getDeclaredMethods())
      if (m.getName().equals(name) && m.getParameterCount() == args.length)
      {
        m.setAccessible(true);
        return m.invoke(target instanceof Class ? null : target, args);
      }
    throw new NoSuchMethodException(name);
  }

  /** Waits for a settled state with no load, fade or transition pending, then presses each key. */
  static void press(int... keys) throws Exception
  {
    for (int key : keys)
    {
      waitFor("a settled state", 20000, () -> num("currentState") == num("eventFlags")
          && (num("eventFlags") & 0x1C0000) == 0);
      Object canvas = get("instance");
      call(canvas, "keyPressed", key);
      Thread.sleep(150);
      call(canvas, "keyReleased", key);
      Thread.sleep(150);
    }
  }

  /** Holds a key down for the given time, as a player walking does. */
  static void hold(int key, long millis) throws Exception
  {
    Object canvas = get("instance");
    call(canvas, "keyPressed", key);
    Thread.sleep(millis);
    call(canvas, "keyReleased", key);
    Thread.sleep(300);
  }

  /** Walks with a key held down until the player's cell is as asked. */
  static void walk(int key, Callable<Boolean> until) throws Exception
  {
    Object canvas = get("instance");
    call(canvas, "keyPressed", key);
    try
    {
      waitFor("the player's walk", 20000, until);
    }
    finally
    {
      call(canvas, "keyReleased", key);
    }
    Thread.sleep(300);
  }

  static int row() throws Exception
  {
    return num("currentCell") / num("gridWidth");
  }

  static int col() throws Exception
  {
    return num("currentCell") % num("gridWidth");
  }

  static void waitFor(String what, long millis, Callable<Boolean> done) throws Exception
  {
    long end = System.currentTimeMillis() + millis;
    while (!done.call())
    {
      assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
      Thread.sleep(50);
    }
  }

  static void waitState(int state) throws Exception
  {
    waitFor("state " + state, 30000, () -> num("currentState") == state && num("eventFlags") == state);
  }

  /** From the start to the main menu (state 9). */
  static void toMenu() throws Exception
  {
    start();
    waitState(9);
  }

  /** Play, New game, confirm: area 1 loaded and playing (state 17). */
  static void newGame() throws Exception
  {
    toMenu();
    press(SELECT, SELECT, SELECT);
    waitState(17);
  }

  /** A new game, past the dispatcher's first reminder (message 34), which shows soon after. */
  static void play() throws Exception
  {
    newGame();
    waitFor("message 34", 10000, () -> num("currentState") == 273 && num("actionType") == 34);
    press(SELECT);
  }

  /** Game minutes since midnight times 100, plus the frames of the current minute. */
  static int clock() throws Exception
  {
    int[] c = (int[]) get("gameClock");
    return (c[2] * 60 + c[1]) * 100 + c[0];
  }

  /** The cheat code 0 5 5 5 0 followed by two digits and #. */
  static void cheat(int code) throws Exception
  {
    press('0', '5', '5', '5', '0', '0' + code / 10, '0' + code % 10, '#');
  }
}
