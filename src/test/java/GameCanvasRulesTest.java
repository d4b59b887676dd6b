/*
 * Checks GameCanvas's input, text wrapping, map loading, score table, save record, clock and
 * level-order rules with the frame loop paused, calling the private methods through Emulator.call
 * or reflection. Each test sets the statics it reads before acting.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules in GameCanvas that the screens rest on, run by hand with the frame loop paused. */
public class GameCanvasRulesTest
{
  @BeforeClass
  public static void pauseTheGame()
  {
    Emulator.pause();
  }

  @Test
  public void aPressIsSeenByOneFrameAndAQuickTapIsNotLost()
  {
    // A press is seen by updateInput for one frame only, then counts as held until it is released.
    GameCanvas canvas = Emulator.canvas;
    canvas.keyPressed(Emulator.RIGHT);
    Emulator.call("updateInput");
    assertTrue(GameCanvas.isKeyPressed(4));
    Emulator.call("clearPressed");
    Emulator.call("updateInput");
    assertFalse("one frame only", GameCanvas.isKeyPressed(4));
    assertTrue(GameCanvas.isKeyHeld(4));
    canvas.keyReleased(Emulator.RIGHT);
    assertFalse("a seen key is released at once", GameCanvas.isKeyHeld(4));
    // Key code 53 maps to bit 256; released before any updateInput, it still counts as held, so
    // the next frame sees it as pressed.
    canvas.keyPressed(53);
    canvas.keyReleased(53);
    assertTrue("a tap no frame has seen stays held", GameCanvas.isKeyHeld(256));
    Emulator.call("updateInput");
    assertTrue(GameCanvas.isKeyPressed(256));
    Emulator.call("clearPressed");
    assertFalse(GameCanvas.anyKeyHeld());
    // Code 99 maps to no key and sets nothing.
    canvas.keyPressed(99);
    assertFalse("unknown codes are ignored", GameCanvas.anyKeyHeld());
    canvas.keyPressed(Emulator.LEFT_SOFT);
    Emulator.call("updateInput");
    assertTrue(GameCanvas.actionPressed());
    assertFalse(GameCanvas.anyGameKeyPressed());
    // With leftHanded set, the left soft key also counts as select.
    GameCanvas.leftHanded = true;
    assertTrue("the soft keys swap", GameCanvas.selectPressed());
    GameCanvas.leftHanded = false;
    // The left soft key is released and cleared so no press is left for later tests.
    canvas.keyReleased(Emulator.LEFT_SOFT);
    Emulator.call("clearPressed");
    Emulator.call("updateInput");
  }

  @Test
  public void textWrapsAtMarksAndWidth()
  {
    // Both | and newline start a new line.
    GameCanvas.wrapText("ab|cd\nef", 1000);
    assertArrayEquals(new String[] { "ab", "cd", "ef" }, GameCanvas.wrappedLines);
    String text = "WWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWW";
    int width = GameCanvas.font.charWidth('W');
    // Forty W glyphs at ten glyphs per width give four lines of ten.
    GameCanvas.wrapText(text, 10 * width);
    assertEquals(4, GameCanvas.wrappedLines.length);
    assertEquals(10, GameCanvas.wrappedLines[0].length());
    // A line after a mark starts at width 0 in the count too, and a closing mark ends in an empty
    // line, so every counted line is filled.
    GameCanvas.wrapText("ab|WW\n", width + 1);
    assertArrayEquals(new String[] { "ab", "WW", "" }, GameCanvas.wrappedLines);
    // Hint pages: a break where a character passes 208 px, -1 in the unused slots.
    GameCanvas.strings[33] = text;
    GameCanvas.drawWrappedText(33, 115, false);
    // The first break falls after as many W glyphs as fit in 208 px, and slot 3 is unused because
    // the text needs fewer breaks.
    int perLine = 208 / width;
    assertEquals(perLine, GameCanvas.lineBreaks[0]);
    assertEquals(-1, GameCanvas.lineBreaks[3]);
    assertEquals(33, GameCanvas.lastTextIndex);
  }

  @Test
  public void aLevelMapIsReadToTheEndOfTheMapSection()
    throws Exception
  {
    // Two 1x1 maps of 16 bytes each (two layers: header, one tile, one attribute), then the
    // actor section's entry count.
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    out.writeShort(2);
    out.writeInt(16);
    out.writeInt(32);
    for (int layer = 0; layer < 4; layer++) {
      out.write(new byte[] { 0, 1, 1, 16, 16, 0, 0, 1 });
    }
    out.writeShort(9);
    DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
    // After map 0 is loaded, the stream must stand at the actor count, so the whole map section is
    // read past even though only one map was asked for.
    Method load = GameCanvas.class.getDeclaredMethod("loadTileLayer", DataInputStream.class, int.class);
    load.setAccessible(true);
    load.invoke(null, in, 0);
    assertEquals("the actor section follows", 9, in.readUnsignedShort());
  }

  @Test
  public void onlyAHigherScoreEntersTheTable()
  {
    // 8500 enters at position 2 and pushes 6000 out.
    GameCanvas.highScores = new int[] { 10000, 9000, 8000, 7000, 6000 };
    GameCanvas.score = 8500;
    GameCanvas.insertScore();
    assertArrayEquals(new int[] { 10000, 9000, 8500, 8000, 7000 }, GameCanvas.highScores);
    // 7000 only equals the lowest entry, so the table stays as it was.
    GameCanvas.score = 7000;
    GameCanvas.insertScore();
    assertArrayEquals(new int[] { 10000, 9000, 8500, 8000, 7000 }, GameCanvas.highScores);
  }

  @Test
  public void theRecordKeepsTheBestLevelAndLevelZeroIsNoSave()
  {
    // Level 0 saves no progress, so no save data is reported.
    GameCanvas.level = 0;
    GameCanvas.savedLevel = 0;
    GameCanvas.saveRecord();
    assertFalse(GameCanvas.hasSaveData());
    GameCanvas.level = 4;
    GameCanvas.unlocked = true;
    GameCanvas.saveRecord();
    GameCanvas.unlocked = false;
    assertTrue(GameCanvas.hasSaveData());
    assertEquals(4, GameCanvas.savedLevel);
    assertTrue(GameCanvas.unlocked);
    // Saving level 2 after level 4 keeps 4 when the record is read back.
    GameCanvas.level = 2;
    GameCanvas.saveRecord();
    GameCanvas.savedLevel = 0;
    GameCanvas.loadRecord();
    assertEquals("progress never goes back", 4, GameCanvas.savedLevel);
  }

  @Test
  public void theClockTicksEveryThirteenFramesUnlessFrozen()
  {
    GameCanvas canvas = Emulator.canvas;
    // Twelve ticks leave the time at 50 and the thirteenth takes it to 49.
    GameCanvas.tickCounter = 0;
    GameCanvas.timeLeft = 50;
    for (int i = 0; i < 12; i++) {
      canvas.tickTimer();
    }
    assertEquals(50, GameCanvas.timeLeft);
    canvas.tickTimer();
    assertEquals(49, GameCanvas.timeLeft);
    // With animating off, thirty ticks take no time.
    canvas.animating = false;
    for (int i = 0; i < 30; i++) {
      canvas.tickTimer();
    }
    canvas.animating = true;
    assertEquals("frozen while a hint shows", 49, GameCanvas.timeLeft);
  }

  @Test
  public void levelsFollowOnUpToTheFinalScreen()
  {
    GameCanvas canvas = Emulator.canvas;
    // With frame at 120 the tally is over and drawResult moves on: from level 4 the level goes up
    // by 2 to 6 and state 0 loads it.
    GameCanvas.unlocked = false;
    GameCanvas.level = 4;
    GameCanvas.frame = 120;
    canvas.drawResult();
    assertEquals("no purchase needed past level 2", 6, GameCanvas.level);
    assertEquals(0, GameCanvas.state);
    // Level 0 with no unlock stays on the results screen.
    GameCanvas.level = 0;
    GameCanvas.setState(11);
    GameCanvas.frame = 120;
    canvas.drawResult();
    assertEquals("the purchase prompt holds level 0", 0, GameCanvas.level);
    assertEquals(11, GameCanvas.state);
    // From level 8 the game goes to the final screen, state 12, and the level is kept.
    GameCanvas.level = 8;
    GameCanvas.frame = 120;
    canvas.drawResult();
    assertEquals(8, GameCanvas.level);
    assertEquals("the final screen", 12, GameCanvas.state);
  }
}
