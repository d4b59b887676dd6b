/*
 * Opens the pause menu with the left soft key, turns sound off and on, and resumes with the clock
 * unchanged. Then covers the canvas with a Form: the game falls back to the pause menu and the
 * frame loop stops counting frames until the canvas is shown again, after which the third menu
 * entry leaves for the title with track 0.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;

/** The pause menu, and pausing when the canvas is hidden. */
public class PauseTest
{
  @Test
  public void pauseMenuResumesTogglesSoundAndLeavesForTheTitle()
  {
    Emulator.play();
    Emulator.press(Emulator.LEFT_SOFT);
    assertEquals(2, GameCanvas.state);
    assertEquals(1, GameCanvas.subState);
    int time = GameCanvas.timeLeft;
    Emulator.press(Emulator.DOWN);
    Emulator.press(Emulator.LEFT_SOFT);
    assertFalse("sound off", GameCanvas.soundOn);
    Emulator.press(Emulator.LEFT_SOFT);
    assertTrue("sound on again", GameCanvas.soundOn);
    assertEquals(1, Emulator.field("currentTrack"));
    assertEquals("the clock stands still", time, GameCanvas.timeLeft);
    Emulator.press(Emulator.UP);
    Emulator.press(Emulator.LEFT_SOFT);
    assertEquals("resumed", 4, GameCanvas.state);
    // Another screen over the canvas pauses the game; showing it again lets the menu run.
    Display display = Display.getDisplay(GameCanvas.midlet);
    display.setCurrent(new Form(""));
    Emulator.waitFor("the pause menu", () -> GameCanvas.state == 2 && GameCanvas.subState == 1);
    // Waits out any frame still running before frameTicks is read.
    Emulator.sleep(100);
    long frames = GameCanvas.frameTicks;
    Emulator.sleep(300);
    assertEquals("the loop waits", frames, GameCanvas.frameTicks);
    display.setCurrent(Emulator.canvas);
    Emulator.frames(2);
    // Two steps down from the first entry reach the entry that returns to the title.
    Emulator.press(Emulator.DOWN);
    Emulator.press(Emulator.DOWN);
    Emulator.press(Emulator.LEFT_SOFT);
    assertEquals("back to the title", 0, GameCanvas.subState);
    assertEquals(0, Emulator.field("currentTrack"));
  }
}
