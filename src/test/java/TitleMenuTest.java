import static org.junit.Assert.*;

import org.junit.Test;

/** The title menu's cursor, help, high scores and exit prompt. */
public class TitleMenuTest
{
  @Test
  public void cursorWrapsAndEntriesOpenTheirScreens()
  {
    Emulator.toTitle(Emulator.RIGHT_SOFT);
    assertFalse("no save yet", GameCanvas.hasSave);
    Emulator.press(Emulator.UP);
    assertEquals("up from the first entry wraps to the last of four", 3, GameCanvas.menuIndex);
    Emulator.press(Emulator.DOWN);
    assertEquals(0, GameCanvas.menuIndex);
    // Entry 1 (second without a save) is the help text, which scrolls up.
    Emulator.press(Emulator.DOWN);
    Emulator.press(Emulator.LEFT_SOFT);
    assertEquals(4, GameCanvas.subState);
    int top = (Integer)Emulator.field("textY");
    Emulator.frames(5);
    assertTrue("the help text scrolls", (Integer)Emulator.field("textY") < top);
    Emulator.press(Emulator.RIGHT_SOFT);
    assertEquals("back on the title with the cursor reset", 0, GameCanvas.subState);
    assertEquals(0, GameCanvas.menuIndex);
    // Entry 2: high scores.
    Emulator.press(Emulator.DOWN);
    Emulator.press(Emulator.DOWN);
    Emulator.press(Emulator.LEFT_SOFT);
    assertEquals(3, GameCanvas.subState);
    Emulator.press(Emulator.LEFT_SOFT);
    assertEquals(0, GameCanvas.subState);
    // Entry 3: the exit prompt, which the right soft key leaves.
    Emulator.press(Emulator.UP);
    Emulator.press(Emulator.LEFT_SOFT);
    assertEquals(2, GameCanvas.subState);
    Emulator.press(Emulator.RIGHT_SOFT);
    assertEquals(0, GameCanvas.subState);
    assertEquals(2, GameCanvas.state);
  }
}
