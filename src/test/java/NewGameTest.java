/*
 * Starts a new game and checks level 0's load: a map 160 tiles of 16 px wide, a type 28 player
 * using its frame set, 200 time and track 1. The three opening hint pages 0 to 2 are then turned
 * with the select key while the clock waits, and play (state 4) goes on after the last.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** A new game loads level 0 and plays it with its opening hint pages. */
public class NewGameTest
{
  @Test
  public void loadsLevelZeroThenPlaysWithTheOpeningHints()
  {
    Emulator.toTitle(Emulator.LEFT_SOFT);
    Emulator.newGame();
    assertEquals(0, GameCanvas.level);
    assertTrue(GameCanvas.openingHintActive);
    // 160 tiles of 16 px make 2560 px.
    assertEquals(160 * 16, GameCanvas.mapPixelW);
    assertEquals(28, Actor.player.type);
    assertSame(FrameSet.sets[28], Actor.player.frames);
    assertEquals(200, GameCanvas.timeLeft);
    assertEquals(1, Emulator.field("currentTrack"));
    Emulator.frames(3);
    assertEquals("the first page", 0, GameCanvas.lastTextIndex);
    Emulator.press(Emulator.RIGHT_SOFT);
    Emulator.frames(1);
    assertEquals("the select key turns the page", 1, GameCanvas.lastTextIndex);
    assertEquals("the clock waits for the hints", 200, GameCanvas.timeLeft);
    Emulator.waitFor("the last page", () -> !GameCanvas.openingHintActive);
    assertEquals(2, GameCanvas.lastTextIndex);
    assertEquals(4, GameCanvas.state);
  }
}
