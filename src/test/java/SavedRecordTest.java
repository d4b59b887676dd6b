/*
 * Plays level 1 to its end with the billing stub answering paid, then reads record 1 of the store
 * directly to check its layout: the unlocked flag, the best level as a byte, then high scores as
 * ints. It then goes back to the title to check the canvas reads that record again, and that level
 * select offers only the levels reached.
 */
import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.ByteArrayInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The saved record after an unlock, read back on the title, and level select. */
public class SavedRecordTest
{
  @Test
  public void unlockSavesTheRecordAndLevelSelectOffersTheLevelsReached()
    throws Exception
  {
    Emulator.play();
    // Without this the stub answers unpaid and the unlock does not happen.
    ChannelCheck.answerPaid(true);
    GameCanvas.score = 20000;
    Emulator.finishLevel();
    Emulator.press(Emulator.LEFT_SOFT);
    Emulator.waitFor("level 2", () -> GameCanvas.state == 4 && GameCanvas.level == 2);
    int score = GameCanvas.score;
    RecordStore store = RecordStore.openRecordStore("PotoRecord", false);
    DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
    store.closeRecordStore();
    assertTrue("unlocked", in.readBoolean());
    assertEquals("best level", 2, in.readByte());
    assertEquals("the score ranks first", score, in.readInt());
    assertEquals(10000, in.readInt());
    // Back on the title the record is read back, and entry 0 is level select.
    GameCanvas.unlocked = false;
    GameCanvas.highScores[0] = 0;
    Emulator.skipHints();
    Emulator.press(Emulator.LEFT_SOFT);
    Emulator.press(Emulator.DOWN);
    Emulator.press(Emulator.DOWN);
    Emulator.press(Emulator.LEFT_SOFT);
    assertEquals(2, GameCanvas.state);
    assertEquals(0, GameCanvas.subState);
    assertTrue(GameCanvas.hasSave);
    assertTrue(GameCanvas.unlocked);
    assertEquals(2, GameCanvas.savedLevel);
    assertEquals(score, GameCanvas.highScores[0]);
    Emulator.press(Emulator.LEFT_SOFT);
    assertEquals("level select", 6, GameCanvas.subState);
    // With two entries, UP from index 0 wraps to 1, so 1 means exactly two levels are offered.
    Emulator.press(Emulator.UP);
    assertEquals("two levels offered", 1, GameCanvas.menuIndex);
    Emulator.press(Emulator.LEFT_SOFT);
    Emulator.waitFor("level 2", () -> GameCanvas.state == 4);
    assertEquals(2, GameCanvas.level);
  }
}
