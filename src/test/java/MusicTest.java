/*
 * Checks which track GameCanvas records for each screen: with sound off none plays on the title, a
 * new game records track 1, turning sound on in the pause menu keeps it, and a game started at
 * level 4 uses track 2.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The tracks follow the screens; with sound off they are only recorded. */
public class MusicTest
{
  @Test
  public void tracksFollowTheScreensAndTheSoundSetting()
  {
    Emulator.toTitle(Emulator.RIGHT_SOFT);
    assertFalse(GameCanvas.soundOn);
    assertEquals("nothing plays with sound off", -1, Emulator.field("currentTrack"));
    Emulator.newGame();
    assertEquals("recorded for later", 1, Emulator.field("currentTrack"));
    Emulator.skipHints();
    Emulator.press(Emulator.LEFT_SOFT);
    Emulator.press(Emulator.DOWN);
    Emulator.press(Emulator.LEFT_SOFT);
    assertTrue(GameCanvas.soundOn);
    assertEquals(1, Emulator.field("currentTrack"));
    // startGame is called straight with level 4 to pick that level's track without playing
    // through.
    GameCanvas.level = 4;
    GameCanvas.startGame();
    assertEquals("levels 4 and 6", 2, Emulator.field("currentTrack"));
  }
}
