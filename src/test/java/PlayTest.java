import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Moving, facing, camera, walls, the clock and the HUD. */
public class PlayTest
{
  @Test
  public void movesBrakesTurnsScrollsStopsAtWallsAndCountsDown()
  {
    Emulator.play();
    Actor player = Actor.player;
    int time = GameCanvas.timeLeft;
    // Down to the bottom wall (row 15 starts at y 240): the walls stop the player.
    Emulator.hold(Emulator.DOWN, 40);
    Emulator.frames(15);
    assertEquals(0, player.velocityY);
    assertTrue("stopped above the wall", player.y + player.boundBottom < 240 && player.y > 200);
    // Right: accelerates by 2 a frame up to 9, faces right, the camera follows.
    Emulator.canvas.keyPressed(Emulator.RIGHT);
    Emulator.frames(2);
    int early = player.velocityX;
    Emulator.frames(40);
    assertTrue(early > 0 && early < 9);
    assertEquals(9, player.velocityX);
    assertFalse(player.flipX);
    assertTrue(player.x > 300);
    assertTrue("the camera keeps the player centred", Math.abs(GameCanvas.scrollX - (player.x - 104)) <= 9);
    Emulator.canvas.keyReleased(Emulator.RIGHT);
    Emulator.frames(3);
    assertTrue("brakes by 1 a frame", player.velocityX > 0 && player.velocityX < 9);
    Emulator.frames(12);
    assertEquals(0, player.velocityX);
    // Left from standing turns the player.
    Emulator.press(Emulator.LEFT);
    assertEquals(0, player.direction);
    assertTrue(player.flipX);
    assertTrue("the clock counts down", GameCanvas.timeLeft < time);
    // The HUD's health bar blacks out the health lost.
    Image screen = Emulator.canvas.backBuffer;
    int[] pixel = new int[1];
    screen.getRGB(pixel, 0, 1, 31, 192, 1, 1);
    assertNotEquals(0, pixel[0] & 0xFFFFFF);
    player.health = 5;
    Emulator.frames(2);
    screen.getRGB(pixel, 0, 1, 31, 192, 1, 1);
    assertEquals(0, pixel[0] & 0xFFFFFF);
  }
}
