/*
 * Plays level 0 with the frame loop running and waits on the shared statics. With timeLeft at 1
 * the player dies (state 9), game over follows (state 13) with track 4, then the retry prompt
 * (state 7). The left soft key restarts level 0 with its starting score, 200 time and health 8;
 * the right soft key goes back to the title menu.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Death by time or health, game over, and the retry prompt. */
public class DeathTest
{
  @Test
  public void deathLeadsToGameOverThenRetryOrTheMenu()
  {
    Emulator.play();
    GameCanvas.score = 700;
    GameCanvas.timeLeft = 1;
    Emulator.waitFor("the death animation", () -> Actor.player.state == 9);
    Emulator.waitFor("game over", () -> GameCanvas.state == 13);
    assertEquals(4, Emulator.field("currentTrack"));
    Emulator.waitFor("the retry prompt", () -> GameCanvas.state == 7);
    assertEquals("the level's starting score", 0, GameCanvas.score);
    Emulator.press(Emulator.LEFT_SOFT);
    Emulator.waitFor("the level again", () -> GameCanvas.state == 4);
    assertEquals(0, GameCanvas.level);
    assertEquals(200, GameCanvas.timeLeft);
    assertEquals(8, Actor.player.health);
    // Health 0 is the second way to die and leads to the same prompt.
    Actor.player.health = 0;
    Emulator.waitFor("the retry prompt", () -> GameCanvas.state == 7);
    Emulator.press(Emulator.RIGHT_SOFT);
    assertEquals(2, GameCanvas.state);
    assertEquals(0, GameCanvas.subState);
  }
}
