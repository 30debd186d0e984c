/*
 * Runs one game through pause, resume and destroy, reading the clock, state and game thread by
 * reflection through Phone.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

public class LifecycleTest
{
  // J21: pauseApp stops the ticks, startApp goes on from the same state, destroyApp ends the loop.
  @Test
  public void pauseResumeAndDestroy() throws Exception
  {
    Phone.play();
    assertTrue(Phone.num("running") == 1 && Phone.num("active") == 1);
    Phone.call(Phone.midlet, "pauseApp");
    assertEquals(0, Phone.num("active"));
    // Waiting before sampling gives any tick already under way time to end, so the frozen values
    // hold still.
    Thread.sleep(200);
    int state = Phone.num("currentState"), frozen = Phone.clock();
    Thread.sleep(600);
    assertEquals(frozen, Phone.clock());
    assertEquals(state, Phone.num("currentState"));

    Phone.call(Phone.midlet, "startApp");
    Thread.sleep(600);
    assertNotEquals(frozen, Phone.clock());
    assertEquals(state, Phone.num("currentState"));

    Thread thread = (Thread) Phone.get("gameThread");
    Phone.call(Phone.midlet, "destroyApp", true);
    // join gives up after two seconds, so isAlive decides whether the loop really ended.
    thread.join(2000);
    assertFalse(thread.isAlive());
  }
}
