import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class OfferTest
{
  // As the game arms a helper's offer: the next visit within 100 frames is an offer.
  private static void arm(int helper) throws Exception
  {
    short[][] stats = (short[][]) Phone.get("unitStats");
    // Field 3 at -100 and field 4 at 2 arm the offer, so the next visit comes within 100 frames.
    stats[helper][3] = -100;
    stats[helper][4] = 2;
  }

  // J17: unit 2's offer (message 32) sells 20 energy for 5 points on confirm and nothing on back;
  // unit 3's (message 31) fills the energy.
  @Test
  public void helpersOfferEnergy() throws Exception
  {
    Phone.play();
    // Walks to the spot before helper 2 is reached, so arming happens just before the visit.
    Phone.walk('2', () -> Phone.row() <= 20);
    Phone.walk('6', () -> Phone.col() >= 22);
    arm(2);
    // Stops when the state leaves 17, which happens when the visit opens its message.
    Phone.walk('6', Phone::stopped);
    Phone.waitState(273);
    assertEquals(32, Phone.num("messagePage"));
    int energy = Phone.num("energy");
    Phone.press(Phone.BACK);
    assertEquals(energy, Phone.num("energy"));
    assertEquals(0, Phone.num("score"));

    // Each offer is used up, so the player steps back and the helper is armed again.
    Phone.walk('4', () -> Phone.col() <= 22);
    arm(2);
    Phone.walk('6', Phone::stopped);
    Phone.waitState(273);
    energy = Phone.num("energy");
    Phone.press(Phone.SELECT);
    assertEquals(energy + 20, Phone.num("energy"));
    // Confirm costs 5 points, taking the score from 0 to -5.
    assertEquals(-5, Phone.num("score"));

    Phone.walk('4', () -> Phone.col() <= 22);
    Phone.walk('8', () -> Phone.row() >= 36);
    Phone.walk('6', () -> Phone.col() >= 25);
    arm(3);
    Phone.walk('6', Phone::stopped);
    Phone.waitState(273);
    assertEquals(31, Phone.num("messagePage"));
    Phone.press(Phone.SELECT);
    assertEquals(100, Phone.num("energy"));
  }
}
