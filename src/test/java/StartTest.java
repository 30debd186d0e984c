import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class StartTest
{
  // J1: the splash, the loading bar and the fades lead to the main menu, page 0, with no back key.
  @Test
  public void startReachesMainMenu() throws Exception
  {
    Phone.toMenu();
    assertEquals(0, Phone.num("menuPage"));
    // rightSoftKey of -1 stands for no back key.
    assertEquals(-1, Phone.num("rightSoftKey"));
  }
}
