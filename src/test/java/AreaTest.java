import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/** A new game and the cheat code load each area: the loader runs through loadLevel. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AreaTest
{
  /**
   * Entity 0's cell must have bit 4 set in cellFlags, and the current buffer image must exist.
   */
  private static void assertLoaded(int area) throws Exception
  {
    Phone.waitState(17);
    assertEquals(area, Phone.num("currentArea"));
    short cell = ((short[][]) Phone.get("entityPosition"))[0][0];
    assertEquals(4, ((byte[]) Phone.get("cellFlags"))[cell] & 4);
    assertNotNull(((Object[]) Phone.get("bufferImages"))[Phone.num("bufferIndex")]);
  }

  // J3: Play, New game, confirm starts in area 1 at 07:00 with half energy, no score, no tutorial.
  @Test
  public void a_newGame() throws Exception
  {
    Phone.newGame();
    assertLoaded(1);
    assertEquals(50, Phone.num("energy"));
    assertEquals(7, ((int[]) Phone.get("gameClock"))[2]);
    assertEquals(0, Phone.num("score"));
    assertEquals(-1, Phone.num("tutorialStep"));
  }

  // J20: 0 5 5 5 0 D D # loads area DD.
  @Test
  public void b_cheatLoadsEveryArea() throws Exception
  {
    // Tests run in name order, so area 1 is already loaded. Ending on 1 means each cheat loads an
    // area different from the one before.
    for (int area : new int[] { 0, 2, 3, 1 })
    {
      Phone.cheat(area);
      assertLoaded(area);
    }
  }

  // In area 0, a requester in state 2 that picked item 2 takes it from its place, cell 64, to the
  // job's cell 2751.
  @Test
  public void c_requesterTakesItem() throws Exception
  {
    Phone.cheat(0);
    assertLoaded(0);
    // Pausing stops the game loop, so the edits below and the single direct updateUnits call are
    // not raced by a tick.
    Phone.call(Phone.midlet, "pauseApp");
    Thread.sleep(300);
    short[] owner = (short[]) Phone.get("tileIndex");
    // The item is read before the update so it can be looked for at the job's cell afterwards.
    short item = owner[64];
    short[][] stats = (short[][]) Phone.get("unitStats");
    stats[4][0] = -1;
    stats[9][0] = 2;
    stats[9][3] = -1;
    stats[9][6] = 2;
    Phone.set("tutorialStep", 3);
    Phone.call(Phone.game, "updateUnits");
    Phone.call(Phone.midlet, "startApp");
    assertEquals(item, owner[2751]);
    assertEquals(-1, owner[64]);
  }
}
