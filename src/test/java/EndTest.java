import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class EndTest
{
  // J19: once the tutorial is over, a job for unit 5 that runs out of time ends the run
  // (message 48, then 52); confirm returns to the main menu.
  @Test
  public void expiredJobEndsRun() throws Exception
  {
    Phone.firstJob();
    Phone.press(Phone.SELECT);
    // Step 5 puts the game past the tutorial.
    Phone.set("tutorialStep", 5);
    int[] timer = (int[]) Phone.get("actionTimer");
    // Zero minutes left makes the job for unit 5 run out.
    timer[1] = 0;
    Phone.waitFor("message 48", 10000, () -> Phone.num("messagePage") == 48);
    Phone.press(Phone.SELECT);
    Phone.waitFor("message 52", 5000, () -> Phone.num("messagePage") == 52);
    Phone.press(Phone.SELECT);
    Phone.waitState(9);
    assertEquals(0, Phone.num("menuPage"));
  }
}
