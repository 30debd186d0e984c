import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

/** The menu jobs from the main menu, in one run of the MIDlet. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest
{
  /**
   * These tests run in name order in one MIDlet, and each starts where the last one left the main
   * menu.
   */
  private static final int UP = Phone.UP, DOWN = Phone.DOWN, SELECT = Phone.SELECT, BACK = Phone.BACK;

  // J2: Up/Down move the highlight, confirm opens the chosen page, back returns; back does nothing
  // on the main menu, an item that leads nowhere keeps the page, Continue needs a saved game.
  @Test
  public void a_browse() throws Exception
  {
    Phone.toMenu();
    Phone.press(DOWN);
    // Only the low three bits are compared.
    assertEquals(1, Phone.num("menuCursor") & 7);
    Phone.press(UP);
    assertEquals(0, Phone.num("menuCursor") & 7);
    Phone.press(BACK);
    Phone.assertPage(9, 0);
    Phone.press(SELECT);
    Phone.assertPage(74, 1);
    Phone.press(DOWN, SELECT);
    Phone.assertPage(1099, 1);
    // BACK twice returns to the main menu; then the third item is chosen.
    Phone.press(BACK, BACK, DOWN, DOWN, SELECT);
    Phone.assertPage(202, 3);
    Phone.press(SELECT);
    Phone.assertPage(202, 3);
    Phone.press(BACK);
    Phone.assertPage(9, 0);
  }

  // J9: the help pages 5 and 6 and the text page 3 scroll, page 8 confirms back to page 7.
  @Test
  public void b_helpPages() throws Exception
  {
    Phone.press(DOWN, SELECT, SELECT);
    Phone.assertPage(651, 5);
    assertEquals(-1, Phone.num("leftSoftKey"));
    Phone.press(DOWN, DOWN);
    // Each Down scrolls one row.
    assertEquals(2, Phone.num("firstRow"));
    Phone.press(UP);
    assertEquals(1, Phone.num("firstRow"));
    Phone.press(BACK, DOWN, SELECT);
    Phone.assertPage(1163, 6);
    Phone.press(BACK, DOWN, DOWN, SELECT, DOWN, SELECT);
    Phone.assertPage(9868, 8);
    Phone.press(SELECT);
    Phone.assertPage(1675, 7);
    Phone.press(BACK, BACK);
    Phone.assertPage(9, 0);
  }

  // J8: Options, controls, layout page 9, confirm: the layout flips, page 10 shows next time, and
  // in a game Up walks one direction further round (up-right).
  @Test
  public void c_controlLayout() throws Exception
  {
    Phone.press(DOWN, SELECT, DOWN, DOWN, SELECT, SELECT);
    Phone.assertPage(5772, 9);
    Phone.press(SELECT);
    Phone.assertPage(1675, 7);
    assertEquals(1, Phone.num("altLayout"));
    Phone.press(SELECT);
    Phone.assertPage(5772, 10);
    Phone.press(BACK, BACK, BACK);
    Phone.play();
    // With altLayout set, a 400 ms hold is enough to walk, and entity 0 then faces phase 5.
    Phone.hold(UP, 400);
    assertEquals(5, ((byte[][]) Phone.get("entityPhase"))[0][0]);
    // These keys leave the game for the main menu, which d_exit starts from.
    Phone.press(Phone.CONFIRM, DOWN, DOWN, SELECT, SELECT);
    Phone.assertPage(9, 0);
  }

  // J10: Exit? and back returns; Exit? and confirm ends the game loop and destroys the MIDlet.
  @Test
  public void d_exit() throws Exception
  {
    Phone.press(DOWN, DOWN, DOWN, SELECT);
    Phone.assertPage(266, 4);
    Phone.press(BACK, DOWN, DOWN, DOWN, SELECT);
    Phone.assertPage(266, 4);
    Thread thread = (Thread) Phone.get("gameThread");
    Phone.press(SELECT);
    // A bounded join; the thread must have ended.
    thread.join(2000);
    assertFalse(thread.isAlive());
    assertFalse(Phone.num("running") == 1);
    // screen is a public static field, so it is read with a null instance.
    assertNull(Phone.midlet.getClass().getField("screen").get(null));
  }
}
