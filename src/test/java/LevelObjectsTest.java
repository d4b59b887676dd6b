import static org.junit.Assert.*;

import org.junit.Test;

/** Pickups, followers, moving actors, the gate and the moving goal. */
public class LevelObjectsTest
{
  @Test
  public void pickupsMoversGateAndGoalAct()
  {
    Emulator.play();
    Actor player = Actor.player;
    Actor patrol = Emulator.find(1), follower = Emulator.find(2), item = Emulator.find(34), bobbing = Emulator.find(20);
    // The lane at y 128 holds one pickup of each state from x 100 to 352.
    Emulator.canvas.keyPressed(Emulator.RIGHT);
    Emulator.waitFor("the pickups", () -> player.x > 370);
    Emulator.canvas.keyReleased(Emulator.RIGHT);
    assertEquals("200 + 100 + 300 + 500 + 1000", 2100, GameCanvas.score);
    assertEquals("the key", 1, GameCanvas.keyCount);
    assertTrue("faster", GameCanvas.speedBoost);
    assertEquals(3, Actor.accelPos);
    assertTrue("invulnerable", GameCanvas.invulnerable);
    assertEquals("the ghost follows", player.x, Actor.ghost.x, 9);
    assertEquals(8, player.health);
    assertTrue(GameCanvas.timeLeft <= GameCanvas.timeLimit);
    Emulator.waitFor("the movers near the player", () -> patrol.y != patrol.spawnY
        && (follower.x != follower.spawnX || follower.y != follower.spawnY) && item.x != item.spawnX && bobbing.y != bobbing.spawnY);
    // The gate spends the key and opens.
    Actor gate = Emulator.find(33);
    player.x = gate.x - 40;
    player.y = gate.y;
    Emulator.canvas.keyPressed(Emulator.RIGHT);
    Emulator.waitFor("the gate to open", () -> !gate.collidable);
    Emulator.waitFor("the way through", () -> player.x > gate.x + 20);
    Emulator.canvas.keyReleased(Emulator.RIGHT);
    assertEquals(0, GameCanvas.keyCount);
    // The moving goal kills the player when it reaches the map's edge.
    Actor goal = Emulator.find(27);
    goal.x = GameCanvas.mapPixelW - 40;
    Emulator.waitFor("the goal at the edge", () -> player.state == 9);
    Emulator.waitFor("game over", () -> GameCanvas.state == 13);
  }
}
