import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

public class WalkTest
{
  // J11: the arrows and the digits walk the player in eight directions, the view follows, and the
  // wall round the area stops it.
  @Test
  public void walkTurnScrollAndStop() throws Exception
  {
    Phone.play();
    short[][] anchor = (short[][]) Phone.get("anchorPoints");
    short[][] camera = (short[][]) Phone.get("cameraPos");
    byte[][] phase = (byte[][]) Phone.get("entityPhase");
    int x = anchor[0][0], cell = Phone.num("currentCell"), view = camera[0][0];
    Phone.hold(Phone.RIGHT, 600);
    assertTrue(anchor[0][0] > x);
    assertNotEquals(cell, Phone.num("currentCell"));
    assertNotEquals(view, camera[0][0]);

    // In keypad order round from up: '8' faces 0, '7' faces 1, and so on to '9' at 7.
    int[] keys = { '8', '7', '4', '1', '2', '3', '6', '9' };
    for (int dir = 0; dir < 8; dir++)
    {
      Phone.hold(keys[dir], 400);
      assertEquals(dir, phase[0][0]);
    }

    // Walk to column 2, then hold long enough to reach the wall; a further hold must not move the
    // player, who stays in column 1.
    Phone.walk(Phone.LEFT, () -> Phone.col() <= 2);
    Phone.hold(Phone.LEFT, 1500);
    x = anchor[0][0];
    Phone.hold(Phone.LEFT, 500);
    assertEquals(x, anchor[0][0]);
    assertEquals(1, Phone.col());
  }
}
