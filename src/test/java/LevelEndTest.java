/*
 * Reaches level 0's exit, turns the closing pages, and follows the results screen (state 11) with
 * track 3 through its tally. The left soft key gives the bonus at once; at the purchase prompt a
 * refused purchase goes back to the title with no unlock, no save and track 0.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Closing pages, the results tally and the purchase prompt that billing refuses. */
public class LevelEndTest
{
  @Test
  public void exitGivesPagesTallyAndARefusedPurchase()
  {
    Emulator.play();
    Emulator.reachExit();
    Emulator.frames(2);
    assertEquals("the first closing page", 3, GameCanvas.lastTextIndex);
    Emulator.skipHints();
    Emulator.waitFor("the results", () -> GameCanvas.state == 11);
    assertEquals(3, Emulator.field("currentTrack"));
    // The bonus is 200 per health point and 15 per unit of time: with health 8 and 190 left it
    // adds 1600 + 2850 = 4450.
    int expected = GameCanvas.score + Actor.player.health * 200 + GameCanvas.timeLeft * 15;
    Emulator.waitFor("the tally", () -> GameCanvas.frame > 31);
    Emulator.press(Emulator.LEFT_SOFT);
    assertEquals("the bonus", expected, GameCanvas.score);
    Emulator.waitFor("the purchase prompt", () -> GameCanvas.frame > 121);
    assertEquals(11, GameCanvas.state);
    assertEquals(0, GameCanvas.level);
    Emulator.press(Emulator.LEFT_SOFT);
    assertEquals("billing refused: back to the title", 2, GameCanvas.state);
    assertEquals(0, GameCanvas.subState);
    assertFalse(GameCanvas.unlocked);
    assertFalse(GameCanvas.hasSave);
    assertEquals(0, Emulator.field("currentTrack"));
  }
}
