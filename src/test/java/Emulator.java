import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;

import org.junit.Assert;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts the game once per test JVM in MicroEmulator's headless runner, as a
 * 208x208 device, and drives its GameCanvas with the device's key codes.
 */
final class Emulator
{
  static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, LEFT_SOFT = -6, RIGHT_SOFT = -7;
  static GameCanvas canvas;

  interface Condition
  {
    boolean holds();
  }

  static GameCanvas start()
  {
    if (canvas == null)
    {
      Headless.main(new String[] { "--resizableDevice", "208", "208", "--rms", "memory", "--appclassloader", "system", "Submarie" });
      Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
      waitFor("the canvas to be shown", () -> display.getCurrent() != null);
      canvas = (GameCanvas)display.getCurrent();
    }
    return canvas;
  }

  /** Starts the game and answers the sound prompt with the given soft key. */
  static GameCanvas toTitle(int softKey)
  {
    start();
    waitFor("the sound prompt", () -> GameCanvas.state == 9);
    press(softKey);
    waitFor("the title menu", () -> GameCanvas.state == 2 && GameCanvas.subState == 0);
    return canvas;
  }

  /** From the title menu, starts a new game and waits for play with the opening hints. */
  static void newGame()
  {
    press(LEFT_SOFT);
    waitFor("the level load", () -> GameCanvas.state == 0);
    waitFor("play", () -> GameCanvas.state == 4);
  }

  /** Starts a new game with sound on and skips the opening hint pages. */
  static void play()
  {
    toTitle(LEFT_SOFT);
    newGame();
    skipHints();
  }

  /** The select key turns the hint pages. */
  static void skipHints()
  {
    while (GameCanvas.openingHintActive || GameCanvas.closingHintActive) {
      press(RIGHT_SOFT);
    }
  }

  /** Puts the player before the level's exit and swims into it. */
  static void reachExit()
  {
    Actor exit = find(26);
    Actor.player.x = exit.x - 30;
    Actor.player.y = exit.y;
    canvas.keyPressed(RIGHT);
    waitFor("the exit", () -> GameCanvas.closingHintActive);
    canvas.keyReleased(RIGHT);
  }

  /** Reaches the exit, turns the closing pages and waits for the results tally to finish. */
  static void finishLevel()
  {
    reachExit();
    skipHints();
    waitFor("the results", () -> GameCanvas.state == 11 && GameCanvas.frame > 31);
    press(LEFT_SOFT);
    waitFor("the tally's end", () -> GameCanvas.state != 11 || GameCanvas.frame > 121);
  }

  /** Stops the frame loop the way the canvas being hidden does, so a test can run it by hand. */
  static void pause()
  {
    toTitle(RIGHT_SOFT);
    canvas.hideNotify();
    sleep(300);
  }

  /** The level's first actor of the given type. */
  static Actor find(int type)
  {
    for (int i = 0; i < Actor.actorCount; i++) {
      if (Actor.actors[i].type == type) {
        return Actor.actors[i];
      }
    }
    throw new AssertionError("no actor of type " + type);
  }

  static void waitFor(String what, Condition condition)
  {
    long end = System.currentTimeMillis() + 30000;
    while (!condition.holds())
    {
      if (System.currentTimeMillis() > end) {
        Assert.fail("timed out waiting for " + what + " (state " + GameCanvas.state + ")");
      }
      sleep(5);
    }
  }

  /** Waits until the frame loop has run n more frames. */
  static void frames(int n)
  {
    long end = GameCanvas.frameTicks + n;
    waitFor(n + " frames", () -> GameCanvas.frameTicks >= end);
  }

  /** A tap, held until a whole frame has seen it. */
  static void press(int keyCode)
  {
    hold(keyCode, 2);
  }

  static void hold(int keyCode, int frameCount)
  {
    canvas.keyPressed(keyCode);
    frames(frameCount);
    canvas.keyReleased(keyCode);
    frames(1);
  }

  /** A private static field of GameCanvas. */
  static Object field(String name)
  {
    try
    {
      Field field = GameCanvas.class.getDeclaredField(name);
      field.setAccessible(true);
      return field.get(null);
    }
    catch (Exception e)
    {
      throw new AssertionError(e);
    }
  }

  /** Runs a private static method of GameCanvas. */
  static void call(String name)
  {
    try
    {
      Method method = GameCanvas.class.getDeclaredMethod(name);
      method.setAccessible(true);
      method.invoke(null);
    }
    catch (Exception e)
    {
      throw new AssertionError(e);
    }
  }

  static void sleep(long ms)
  {
    try
    {
      Thread.sleep(ms);
    }
    catch (InterruptedException e)
    {
      throw new AssertionError(e);
    }
  }
}
