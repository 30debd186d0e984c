import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The tutorial, its first job done, and a job given up, in one game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TutorialTest
{
  // J13, J14: each visit to the base zone of area 1 brings the next tutorial message: 25, then 26
  // with the first job, for unit 5, whose timer starts at 20:00 and counts down.
  @Test
  public void a_tutorialAndFirstJob() throws Exception
  {
    Phone.firstJob();
    assertEquals(2, Phone.num("tutorialStep"));
    // Phone.get gives the game's own arrays, so timer is read again after the sleep without
    // fetching it anew.
    int[][] job = (int[][]) Phone.get("actionState");
    assertEquals(2, job[0][0]);
    assertEquals(5, job[0][2]);
    int[] timer = (int[]) Phone.get("actionTimer");
    // Worked case for the score below: timer[1] at 17 and timer[0] at 30 give a bonus of 23, so a
    // score of 33.
    assertEquals(20, timer[1]);
    Phone.press(Phone.SELECT);
    Thread.sleep(2500);
    assertTrue(timer[1] < 20);
  }

  // J15: the item from unit 5's storage in area 1, taken to unit 5 in area 3, finishes the job
  // (message 35); the score grows by 10 and the minutes left.
  @Test
  public void b_finishJob() throws Exception
  {
    // Goes on in the game that a_tutorialAndFirstJob left; carried[5] reads 16 once the item is
    // picked up.
    byte[] carried = ((byte[][]) Phone.get("entityPhase"))[0];
    Phone.goTo(377, 540, () -> carried[5] == 16);
    assertEquals(16, carried[5]);
    // cheat(3) comes only after unitStats[5][0] reads 6.
    Phone.waitFor("unit 5 in area 3", 30000, () -> ((short[][]) Phone.get("unitStats"))[5][0] == 6);
    Phone.cheat(3);
    Phone.waitState(17);
    // Diagonally off the arrival cell, clear of the stairs in rows 12 and 16.
    Phone.walk('9', () -> Phone.row() >= 18);
    Phone.goTo(405, 560, Phone::stopped);
    Phone.goTo(349, 560, Phone::stopped);
    Phone.waitState(273);
    assertEquals(35, Phone.num("messagePage"));
    int[] timer = (int[]) Phone.get("actionTimer");
    // Read before SELECT, while the message holds the countdown still.
    int bonus = timer[1] + timer[0] / 5;
    Phone.press(Phone.SELECT);
    Phone.waitFor("the score", 5000, () -> Phone.num("score") == 10 + bonus);
  }

  // J16: back at the base the tutorial gives a job for unit 9; once the tutorial is over, '#'
  // offers to give it up: back keeps it, confirm gives it up and play goes on.
  @Test
  public void c_abandonJob() throws Exception
  {
    Phone.cheat(1);
    Phone.waitState(17);
    // Diagonally off the arrival cell, clear of the stairs in rows 44 and 48.
    Phone.walk('9', () -> Phone.row() >= 50);
    Phone.goTo(405, 427, Phone::stopped);
    Phone.waitState(273);
    assertEquals(47, Phone.num("messagePage"));
    Phone.press(Phone.SELECT);
    int[][] job = (int[][]) Phone.get("actionState");
    assertEquals(9, job[0][2]);
    // Away from the base, which would give the next job at once.
    Phone.walk('2', () -> Phone.row() <= 54);
    // Set to 5 to end the tutorial, so that '#' offers to give up the job.
    Phone.set("tutorialStep", 5);
    Phone.press('#');
    Phone.waitState(273);
    assertEquals(53, Phone.num("messagePage"));
    Phone.press(Phone.BACK);
    Phone.waitState(17);
    // Back keeps the job in state 3; giving it up sets state -1.
    assertEquals(3, job[0][0]);
    Phone.press('#', Phone.SELECT);
    Phone.waitState(17);
    assertEquals(-1, job[0][0]);
  }
}
