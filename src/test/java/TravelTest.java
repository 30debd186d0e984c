import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class TravelTest
{
  // J18: an exit cell asks to travel; back stays, confirm loads the next area and places the player
  // on one of its arrival cells.
  @Test
  public void travelUpAndBack() throws Exception
  {
    Phone.play();
    // Walking up until the player stops ends on the exit cell; state 10828 is the travel prompt.
    Phone.walk('8', Phone::stopped);
    Phone.waitState(10828);
    assertEquals(17, Phone.num("menuPage"));
    Phone.press(Phone.BACK);
    Phone.waitState(17);
    assertEquals(1, Phone.num("currentArea"));

    // Stepping back down first, so that walking up again enters the exit cell anew and asks again.
    Phone.walk('2', () -> Phone.row() <= 40);
    Phone.walk('8', Phone::stopped);
    Phone.waitState(10828);
    Phone.press(Phone.SELECT);
    Phone.waitState(17);
    assertEquals(2, Phone.num("currentArea"));
    // On arrival in area 2 the cell has flag 0x40; back in area 1 it is 0x80 that is checked.
    assertEquals(0x40, ((byte[]) Phone.get("cellFlags"))[Phone.num("currentCell")] & 0x40);

    // The player arrives on an exit cell in one of area 2's two rows of them (12 and 16) and walks
    // to the other row.
    Phone.walk(Phone.row() == 12 ? '8' : '2', Phone::stopped);
    Phone.waitState(19020);
    // This row asks with page 20, not 17.
    assertEquals(20, Phone.num("menuPage"));
    Phone.press(Phone.SELECT);
    Phone.waitState(17);
    assertEquals(1, Phone.num("currentArea"));
    assertEquals(0x80, ((byte[]) Phone.get("cellFlags"))[Phone.num("currentCell")] & 0x80);
  }
}
