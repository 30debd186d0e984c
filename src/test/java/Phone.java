import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Runs the MIDlet in this JVM as MicroEmulator starts it (headless), and reaches the game's statics
 * through the MIDlet's class loader: only there does MicroEmulator serve the game's resource calls.
 */
final class Phone
{
  /**
   * Negative codes for soft and direction keys. Digits, '*' and '#' are passed as their
   * characters.
   */
  static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, CONFIRM = -6, BACK = -7;

  static MIDlet midlet;
  static Class<?> game;

  static void start() throws Exception
  {
    // Headless.main does not return while the MIDlet runs, so it gets its own daemon thread that
    // won't keep the JVM alive. Record stores stay in memory.
    Thread host = new Thread(() -> Headless.main(new String[] { "--rms", "memory", "DMt" }));
    host.setDaemon(true);
    host.start();
    // get returns null until the MIDlet exists, so this also waits for the canvas instance.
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
      // GameCanvas is resolved once and cached. Loading it through the test's own loader would
      // give a separate copy with its own statics.
      game = midlet.getClass().getClassLoader().loadClass("GameCanvas");
    }
    Field f = game.getDeclaredField(name);
    f.setAccessible(true);
    return f.get(null);
  }

  static int num(String name) throws Exception
  {
    Object v = get(name);
    // Boolean fields read as 1 or 0, so tests compare them as ints.
    return v instanceof Boolean ? ((Boolean) v ? 1 : 0) : ((Number) v).intValue();
  }

  static void set(String name, Object value) throws Exception
  {
    // Needs game to be resolved by get or start first. value must match the field type (a Short
    // for a short field), because Field.set does not narrow.
    Field f = game.getDeclaredField(name);
    f.setAccessible(true);
    f.set(null, value);
  }

  static Object call(Object target, String name, Object... args) throws Exception
  {
    // Matches on name and parameter count only and takes the first hit. A Class target means a
    // static call. byte and short parameters need cast arguments, since invoke only widens.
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
      // In state 17, a reminder due soon is let through and dismissed first, so the key reaches
      // the game and not the reminder.
      if (num("currentState") == 17)
        calm();
      Object canvas = get("instance");
      call(canvas, "keyPressed", key);
      // The pauses give the game loop time to see the press and the release apart.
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

  /**
   * Walks with a key held down until the check holds, for at most 8 seconds: a unit in the way
   * may hold the player up. The callers check where the walk ended.
   */
  static void walk(int key, Callable<Boolean> until) throws Exception
  {
    Object canvas = get("instance");
    call(canvas, "keyPressed", key);
    long end = System.currentTimeMillis() + 8000;
    while (System.currentTimeMillis() < end)
    {
      // The check is read before the reminder test. A showing reminder is always dismissed with
      // the key released, even if the check already holds. The walk ends without failing after 8
      // seconds.
      boolean done = until.call();
      if (reminding())
      {
        call(canvas, "keyReleased", key);
        press(SELECT);
        call(canvas, "keyPressed", key);
      }
      else if (done)
        break;
      Thread.sleep(20);
    }
    call(canvas, "keyReleased", key);
    Thread.sleep(300);
  }

  /**
   * While the tutorial runs, the dispatcher's reminder (message 34) comes back 1000 updates after
   * the last one, whatever the player is doing; a walk dismisses it as a player does.
   */
  static boolean reminding() throws Exception
  {
    return num("currentState") == 273 && num("messagePage") == 34;
  }

  /** Lets a reminder that is due within 200 updates come first and dismisses it. */
  static void calm() throws Exception
  {
    short[] dispatcher = ((short[][]) get("unitStats"))[1];
    // dispatcher[3] counts up toward 0. At -150 this waits; at -250 it returns at once.
    waitFor("the reminder", 20000, () -> dispatcher[3] == 0 || dispatcher[3] < -200 || reminding());
    if (reminding())
      press(SELECT);
  }

  static int row() throws Exception
  {
    // With width 42, cell 64 is row 1, column 22.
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
      // Fails only once the deadline has passed, checked every 50 ms.
      assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
      Thread.sleep(50);
    }
  }

  static void waitState(int state) throws Exception
  {
    try
    {
      // Both fields must equal the state, so a transition toward it has finished.
      waitFor("state " + state, 30000, () -> num("currentState") == state && num("eventFlags") == state);
    }
    catch (AssertionError e)
    {
      // The rethrow adds where the game was stuck.
      throw new AssertionError(e.getMessage() + " in state " + num("currentState") + ", message "
          + num("messagePage") + ", cell " + num("currentCell"));
    }
  }

  /** The menu state and the page it shows. */
  static void assertPage(int state, int page) throws Exception
  {
    waitState(state);
    assertEquals(page, num("menuPage"));
  }

  /** From the start to the main menu (state 9). */
  static void toMenu() throws Exception
  {
    start();
    waitState(9);
  }

  /** From the main menu (the MIDlet started first if need be): Play, New game, confirm: area 1. */
  static void newGame() throws Exception
  {
    // game is null until a MIDlet has started in this JVM.
    if (game == null)
      start();
    waitState(9);
    press(SELECT, SELECT, SELECT);
    waitState(17);
  }

  /** A new game, past the dispatcher's first reminder (message 34), which shows soon after. */
  static void play() throws Exception
  {
    newGame();
    waitFor("message 34", 10000, Phone::reminding);
    press(SELECT);
  }

  static boolean stopped() throws Exception
  {
    return num("currentState") != 17;
  }

  /**
   * A new game and the first two visits to the base zone of area 1: tutorial messages 25, then 26
   * with the first job, for unit 5.
   */
  static void firstJob() throws Exception
  {
    play();
    goTo(405, 427, Phone::stopped);
    waitState(273);
    assertEquals(25, num("messagePage"));
    assertEquals(1, num("tutorialStep"));
    press(SELECT);
    // At most 10 round trips between row 54 and row 59, ending once a message stops the walk.
    for (int visits = 0; visits < 10 && !stopped(); visits++)
    {
      walk('2', () -> row() <= 54);
      walk('8', () -> row() >= 59 || stopped());
    }
    waitState(273);
    assertEquals(26, num("messagePage"));
  }

  /**
   * Walks straight across, then straight up or down, to the pixel, or until the check holds; tries
   * again while a unit is in the way.
   */
  static void goTo(int x, int y, Callable<Boolean> until) throws Exception
  {
    // at is the game's own array, so its values change while the player walks.
    short[] at = ((short[][]) get("anchorPoints"))[0];
    for (int tries = 0; tries < 10 && !until.call(); tries++)
    {
      // The player goes on a step or two after the key is let go.
      if (at[0] < x - 8)
        walk(RIGHT, () -> at[0] >= x - 4 || until.call());
      else if (at[0] > x + 8)
        walk(LEFT, () -> at[0] <= x + 4 || until.call());
      else if (at[1] < y - 3)
        walk('8', () -> at[1] >= y - 2 || until.call());
      else if (at[1] > y + 3)
        walk('2', () -> at[1] <= y + 2 || until.call());
      else
        return;
    }
  }

  /** Game minutes since midnight times 100, plus the frames of the current minute. */
  static int clock() throws Exception
  {
    int[] c = (int[]) get("gameClock");
    // 23:59 at frame 90 gives (23 * 60 + 59) * 100 + 90 = 143990.
    return (c[2] * 60 + c[1]) * 100 + c[0];
  }

  /** The cheat code 0 5 5 5 0 followed by two digits and #. */
  static void cheat(int code) throws Exception
  {
    // Codes must be 0..99. 5 is sent as '0' then '5'.
    press('0', '5', '5', '5', '0', '0' + code / 10, '0' + code % 10, '#');
  }
}
