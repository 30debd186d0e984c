import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The tutorial, a job, giving it up and the end of the run, in one game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TutorialTest
{
  private static boolean stopped() throws Exception
  {
    return Phone.num("currentState") != 17;
  }

  // J13, J14: each visit to the base zone of area 1 brings the next tutorial message: 25, then 26
  // with the first job, for unit 5, whose timer starts at 20:00 and counts down.
  @Test
  public void a_tutorialAndFirstJob() throws Exception
  {
    Phone.play();
    Phone.walk('4', () -> Phone.col() <= 14);
    Phone.walk('8', TutorialTest::stopped);
    assertEquals(25, Phone.num("actionType"));
    assertEquals(1, Phone.num("moveCount2"));
    Phone.press(Phone.SELECT);
    while (Phone.num("moveCount2") == 1)
    {
      Phone.walk('2', () -> Phone.row() <= 54);
      Phone.walk('8', () -> Phone.row() >= 59 || stopped());
    }
    Phone.waitState(273);
    assertEquals(26, Phone.num("actionType"));
    assertEquals(2, Phone.num("moveCount2"));
    int[][] job = (int[][]) Phone.get("actionState");
    assertEquals(2, job[0][0]);
    assertEquals(5, job[0][2]);
    int[] timer = (int[]) Phone.get("actionTimer");
    assertEquals(20, timer[1]);
    Phone.press(Phone.SELECT);
    Thread.sleep(2500);
    assertTrue(timer[1] < 20);
  }

  // J16, J19: once the tutorial is over, '#' offers to give up the job; back keeps it, confirm gives
  // it up, and as the job was unit 5's the run ends (message 52) and confirm returns to the menu.
  @Test
  public void b_abandonEndsRun() throws Exception
  {
    Phone.set("moveCount2", 5);
    Phone.press('#');
    Phone.waitState(273);
    assertEquals(53, Phone.num("actionType"));
    Phone.press(Phone.BACK);
    Phone.waitState(17);
    assertEquals(2, ((int[][]) Phone.get("actionState"))[0][0]);
    Phone.press('#', Phone.SELECT);
    Phone.waitFor("message 52", 5000, () -> Phone.num("actionType") == 52);
    Phone.press(Phone.SELECT);
    Phone.waitState(9);
  }
}
