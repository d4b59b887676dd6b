/*
 * From the title, UP and the left soft key open the exit prompt, and confirming shows the credits
 * (state 14) with their text wrapped over several lines. A left soft key on the credits ends the
 * MIDlet, which leaves Submarie.instance null, exitRequested set and sound off.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Exit prompt, credits, and the MIDlet destroyed. */
public class ExitTest
{
  @Test
  public void creditsThenTheLeftSoftKeyQuitsAskingForThePortal()
  {
    Emulator.toTitle(Emulator.LEFT_SOFT);
    Emulator.press(Emulator.UP);
    Emulator.press(Emulator.LEFT_SOFT);
    assertEquals("exit prompt", 2, GameCanvas.subState);
    Emulator.press(Emulator.LEFT_SOFT);
    assertEquals("credits", 14, GameCanvas.state);
    assertTrue(GameCanvas.wrappedLines.length > 1);
    Emulator.canvas.keyPressed(Emulator.LEFT_SOFT);
    Emulator.waitFor("the MIDlet destroyed", () -> Submarie.instance == null);
    assertTrue(GameCanvas.exitRequested);
    assertFalse(GameCanvas.soundOn);
  }
}
