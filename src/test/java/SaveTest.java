import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The pause menu's jobs and Continue, in one run of the MIDlet. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest
{
  private static final int DOWN = Phone.DOWN, SELECT = Phone.SELECT, BACK = Phone.BACK;
  /**
   * Static, since JUnit makes a new instance for each test method; a_save fills these and the
   * later tests, run after it by name order, read them.
   */
  private static int savedClock;
  private static short[] savedItemSlots;

  // J5: in area 2, by way of area 0, with full energy, a soft key opens the pause menu; its second
  // item saves record 1 of "DM_2" in the writeState layout and shows page 14, whose confirm returns
  // to page 13.
  @Test
  public void a_save() throws Exception
  {
    Phone.play();
    Phone.cheat(0);
    Phone.waitState(17);
    Phone.cheat(2);
    Phone.waitState(17);
    Phone.cheat(99);
    Phone.press(Phone.CONFIRM);
    Phone.assertPage(1611, 13);
    savedClock = Phone.clock();
    // Cloned because the game keeps changing its own array; the copy keeps the slots as they stood
    // at the save.
    savedItemSlots = ((short[]) Phone.get("itemSlots")).clone();
    Phone.press(DOWN, SELECT);
    Phone.assertPage(9804, 14);
    // With false the store must already exist, or openRecordStore throws, so this also checks that
    // the save created it.
    RecordStore store = RecordStore.openRecordStore("DM_2", false);
    byte[] record = store.getRecord(1);
    store.closeRecordStore();
    assertEquals(2, record[0]);
    assertEquals(1, record[1]);
    assertTrue(record[5] >= 99);
    // Byte 38 holds the clock in whole 6000s: a clock of 13000 is stored as 2. The check holds
    // only while the quotient fits a signed byte.
    assertEquals(savedClock / 6000, record[38]);
    Phone.press(SELECT);
    Phone.assertPage(1611, 13);
  }

  // J6: Resume returns to the same area, the clock going on from where it stood.
  @Test
  public void b_resume() throws Exception
  {
    // Relies on the pause menu that a_save left open; its first item resumes.
    Phone.press(SELECT);
    Phone.waitState(17);
    assertEquals(2, Phone.num("currentArea"));
    // Gives the clock time to pass savedClock, since the check is strict.
    Thread.sleep(300);
    assertTrue(Phone.clock() > savedClock);
  }

  // J7: Quit asks first; back returns to the pause menu, confirm to the main menu.
  @Test
  public void c_quit() throws Exception
  {
    Phone.press(Phone.CONFIRM);
    Phone.assertPage(1611, 13);
    Phone.press(DOWN, DOWN, SELECT);
    Phone.assertPage(13900, 15);
    Phone.press(BACK);
    Phone.assertPage(1611, 13);
    Phone.press(DOWN, DOWN, SELECT, SELECT);
    Phone.assertPage(9, 0);
  }

  // J4: Play, Continue shows page 12, whose confirm loads the saved area, energy, clock and the
  // items' itemSlots entries, whose handles area 0 set.
  @Test
  public void d_continue() throws Exception
  {
    // Starts from the main menu that c_quit left.
    Phone.press(SELECT, DOWN, SELECT);
    Phone.assertPage(1099, 12);
    Phone.press(SELECT);
    Phone.waitState(17);
    assertEquals(2, Phone.num("currentArea"));
    assertTrue(Phone.num("energy") >= 99);
    // The 500 ceiling shows the clock came back from the save, not from where b_resume left it
    // running.
    assertTrue(Phone.clock() >= savedClock && Phone.clock() < savedClock + 500);
    assertArrayEquals(savedItemSlots, (short[]) Phone.get("itemSlots"));
  }
}
