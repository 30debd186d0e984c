import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Sound, the cheat codes, the energy and the end of the day, in one game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class KeysTest
{
  // J12: '*' turns the sound off and on, with messages 56 and 55.
  @Test
  public void a_sound() throws Exception
  {
    Phone.play();
    Phone.press('*');
    // State 273 shows a message page.
    Phone.waitState(273);
    assertEquals(56, Phone.num("messagePage"));
    assertEquals(0, Phone.num("musicOn"));
    // SELECT dismisses message 56 before the second '*'.
    Phone.press(Phone.SELECT, '*');
    Phone.waitState(273);
    assertEquals(55, Phone.num("messagePage"));
    assertEquals(1, Phone.num("musicOn"));
    Phone.press(Phone.SELECT);
  }

  // J20: 22 adds five minutes to the job timer, 81 toggles debug mode, 99 fills energy; a wrong key
  // restarts the sequence.
  @Test
  public void b_cheats() throws Exception
  {
    int[] timer = (int[]) Phone.get("actionTimer");
    int minutes = timer[1];
    Phone.cheat(22);
    assertEquals(minutes + 5, timer[1]);
    Phone.cheat(81);
    assertEquals(1, Phone.num("debugMode"));
    Phone.cheat(81);
    assertEquals(0, Phone.num("debugMode"));
    // The sequence breaks at '3', so the 99 that follows does nothing. This relies on energy being
    // below 100 here.
    Phone.press('0', '5', '5', '3', '0', '9', '9', '#');
    assertTrue(Phone.num("energy") < 100);
    Phone.cheat(99);
    assertEquals(100, Phone.num("energy"));
  }

  // Energy falls by one each game minute, and never below 5.
  @Test
  public void c_energyFloor() throws Exception
  {
    Phone.set("energy", 6);
    int start = Phone.clock();
    // One game minute is 100 clock units, so +200 is two minutes. From 6, two drops would reach 4
    // without the floor.
    Phone.waitFor("two game minutes", 20000, () -> Phone.clock() >= start + 200);
    assertEquals(5, Phone.num("energy"));
  }

  // J19: the clock reaching 24:00 ends the day (message 54); confirm returns to the main menu.
  @Test
  public void d_dayEnd() throws Exception
  {
    // 23:59 at frame 90: midnight comes within 10 frames of this minute.
    Phone.set("gameClock", new int[] { 90, 59, 23 });
    Phone.waitFor("message 54", 5000, () -> Phone.num("messagePage") == 54);
    Phone.press(Phone.SELECT);
    Phone.waitState(9);
    assertEquals(0, Phone.num("menuPage"));
  }
}
