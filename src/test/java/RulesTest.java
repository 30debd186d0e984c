import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Array;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/** The rules the jobs rest on, called on a loaded area 1 while the game loop is paused. */
public class RulesTest
{
  /**
   * The loop is paused so it cannot change statics while these tests call game methods directly;
   * resume restarts it.
   */
  @BeforeClass
  public static void loadAndPause() throws Exception
  {
    Phone.play();
    Phone.call(Phone.midlet, "pauseApp");
    Thread.sleep(300);
  }

  @AfterClass
  public static void resume() throws Exception
  {
    Phone.call(Phone.midlet, "startApp");
  }

  // computePath: every step of the route is a neighbour of its cell for the row's parity, every
  // cell is open on the layer, so the object in row 24 is walked round, and the route ends on the
  // goal.
  @Test
  public void pathGoesRoundClosedCells() throws Exception
  {
    // Row 20 to row 28 in column 30. Row 24, column 30 holds the static object that the level data
    // places there.
    int width = Phone.num("gridWidth"), start = 20 * width + 30, goal = 28 * width + 30;
    byte[] open = (byte[]) Phone.get("cellMask");
    assertEquals(0, open[24 * width + 30] & 2);
    // Unit slot 12 and layer 1; the route is stored in unitPaths[12].
    Phone.call(Phone.game, "computePath", start, goal, 12, (byte) 1);
    byte[] route = ((byte[][]) Phone.get("unitPaths"))[12];
    byte[][] neighbours = (byte[][]) Phone.get("neighborOffsets");
    int cell = start;
    // Element 0 is skipped. Each later element is an offset from the current cell, checked against
    // the four offsets for that row's parity.
    for (int i = 1; i < route.length; i++)
    {
      boolean neighbour = false;
      for (int dir = 0; dir < 4; dir++)
        neighbour |= route[i] == neighbours[(cell / width) & 1][dir];
      assertTrue(neighbour);
      cell += route[i];
      assertEquals(2, open[cell] & 2);
      assertNotEquals(24 * width + 30, cell);
    }
    assertEquals(goal, cell);
  }

  // selectTarget refuses during the tutorial unless forced; a forced request for unit 5 is queued
  // and keeps the dispatcher busy, so that a second request is refused even after the tutorial.
  @Test
  public void dispatcherTakesOneRequestAtATime() throws Exception
  {
    assertEquals(false, Phone.call(Phone.game, "selectTarget", (short) 9, false));
    assertEquals(true, Phone.call(Phone.game, "selectTarget", (short) 5, true));
    short[] dispatcher = ((short[][]) Phone.get("unitStats"))[1];
    // dispatcher[2] holds the queued unit, and dispatcher[3] is negative while it is busy.
    assertEquals(5, dispatcher[2]);
    assertTrue(dispatcher[3] < 0);
    // Ending the tutorial does not free the dispatcher.
    Phone.set("tutorialStep", 5);
    assertEquals(false, Phone.call(Phone.game, "selectTarget", (short) 8, false));
    assertEquals(5, dispatcher[2]);
  }

  // sortObjects ends on two overlapping kind-2 items of cell kind 132 in area 1: neither is drawn
  // after the other.
  @Test
  public void sortEndsOnTwoTopItems() throws Exception
  {
    short[] kinds = (short[]) Phone.get("cellKinds");
    // Both kinds are restored at the end, because the statics are shared with the other tests in
    // this class.
    short[] kept = { kinds[0], kinds[1] };
    Class<?> bounds = Phone.game.getClassLoader().loadClass("Bounds");
    // The array's type is the game's Bounds[], from its own loader, as Field.set on drawItems
    // requires.
    Object[] items = (Object[]) Array.newInstance(bounds, 2);
    for (short i = 0; i < 2; i++)
    {
      items[i] = bounds.getConstructor().newInstance();
      bounds.getField("kind").set(items[i], (byte) 2);
      bounds.getField("id").set(items[i], i);
      bounds.getField("width").set(items[i], (short) 20);
      bounds.getField("height").set(items[i], (short) 20);
      kinds[i] = 132;
    }
    Object drawn = Phone.get("drawItems");
    int count = Phone.num("drawCount");
    Phone.set("drawItems", items);
    Phone.set("drawCount", (short) 2);
    // Sorting on a daemon thread means a sort that never ends fails at the join, and the stuck
    // thread does not keep the JVM alive.
    Thread sort = new Thread(() -> {
      try
      {
        Phone.call(Phone.game, "sortObjects");
      }
      catch (Exception e)
      {
        throw new RuntimeException(e);
      }
    });
    sort.setDaemon(true);
    sort.start();
    sort.join(3000);
    assertFalse(sort.isAlive());
    kinds[0] = kept[0];
    kinds[1] = kept[1];
    Phone.set("drawItems", drawn);
    Phone.set("drawCount", (short) count);
  }

  // checkMove: an object that moves one cell holds every cell of its new footprint, also the two
  // that its old footprint shared, as a 2x2 object does.
  @Test
  public void moveKeepsSharedCells() throws Exception
  {
    byte[][] sizes = ((byte[][][]) Phone.get("spriteData"))[2];
    byte[][] neighbours = (byte[][]) Phone.get("neighborOffsets");
    int width = Phone.num("gridWidth");
    short to = (short) (30 * width + 10);
    // from is the neighbour of to in direction 3 for to's row parity.
    short from = (short) (to + neighbours[(to / width) & 1][3]);
    // Rows 7 and 8 at frames 5 and 6 become 2, a 2 by 2 footprint. They are set back to 1
    // afterwards.
    for (int frame = 5; frame <= 6; frame++)
      sizes[7][frame] = sizes[8][frame] = 2;
    // Claims the old footprint at from before the move.
    Phone.call(Phone.game, "collectCells", from, (byte) 2, (byte) 2, (byte) 16, true, 0, 3);
    Phone.call(Phone.game, "checkMove", 0, (byte) 0, (short) 5, to, from, false);
    short[] held = (short[]) Phone.call(Phone.game, "collectCells", to, (byte) 2, (byte) 2, (byte) 16, false, 2, 3);
    // held[0] is the cell count: 4 for 2 by 2.
    assertEquals(4, held[0]);
    for (int frame = 5; frame <= 6; frame++)
      sizes[7][frame] = sizes[8][frame] = 1;
  }

  // J12: playSound hands the loaded clip to Manager.createPlayer only while the sound is on; the
  // host plays no AMR, so the game's own catch in startPlayer prints the failure.
  @Test
  public void soundOnlyWhileOn() throws Exception
  {
    ByteArrayOutputStream err = new ByteArrayOutputStream();
    PrintStream host = System.err;
    // stderr is captured with autoflush and restored in finally, so other tests keep the host
    // stream.
    System.setErr(new PrintStream(err, true));
    try
    {
      Phone.set("musicOn", false);
      Phone.call(Phone.game, "playSound", 0);
      assertFalse(err.toString().contains("startPlayer"));
      Phone.set("musicOn", true);
      Phone.call(Phone.game, "playSound", 0);
      assertTrue(err.toString().contains("startPlayer"));
    }
    finally
    {
      System.setErr(host);
    }
  }
}
