/*
 * Starts the MIDlet and follows its boot order: the loading bar (state 3) until the frame loop
 * ticks, then the logo (state 10) once the strings, frame sets and digits are loaded, then the
 * sound prompt (state 9) after the logo is released. Answering with the left soft key turns sound
 * on and opens the title menu on track 0.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Loading bar, logo, sound prompt. */
public class StartTest
{
  @Test
  public void loadsThenShowsTheLogoAndTheSoundPrompt()
  {
    GameCanvas canvas = Emulator.start();
    assertNotNull("the MIDlet shows its GameCanvas", canvas);
    assertSame(Submarie.instance, GameCanvas.midlet);
    assertEquals("the loading bar runs first", 3, GameCanvas.state);
    Emulator.waitFor("the frame loop", () -> GameCanvas.frameTicks > 0);
    Emulator.waitFor("the logo", () -> GameCanvas.state == 10);
    assertEquals(56, GameCanvas.strings.length);
    assertNotNull(FrameSet.sets[28]);
    assertNotNull(GameCanvas.digitsImage);
    Emulator.waitFor("the sound prompt", () -> GameCanvas.state == 9);
    assertNull("the logo is released", GameCanvas.logoImage);
    Emulator.press(Emulator.LEFT_SOFT);
    Emulator.waitFor("the title menu", () -> GameCanvas.state == 2);
    assertEquals(0, GameCanvas.subState);
    assertTrue(GameCanvas.soundOn);
    assertEquals(0, Emulator.field("currentTrack"));
  }
}
