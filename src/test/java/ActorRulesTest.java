/*
 * Checks Actor's rules one method at a time, with the game started in MicroEmulator and its frame
 * loop stopped by Emulator.pause, so each test calls update, updateAI and the movement methods
 * itself and no frame thread changes the statics underneath. Actor and GameCanvas keep the level
 * in static fields, so a fresh player, shadow and ghost are built before each test and the flags
 * the rules read are reset. Each test then sets only the fields its case needs, acts, and asserts
 * the resulting velocities, health, states and counters.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules in Actor that play rests on, run by hand with the frame loop paused. */
public class ActorRulesTest
{
  /**
   * Rebuilt before every test and also stored in Actor.player, which is the actor the other
   * actors' rules react to.
   */
  Actor player;

  /**
   * Runs once per class, so the frame loop is already still when any test writes the shared
   * statics.
   */
  @BeforeClass
  public static void pauseTheGame()
  {
    Emulator.pause();
  }

  @Before
  public void placeThePlayer()
  {
    // A half size of 7 gives the player bounds from -7 to 7 around (100, 100).
    player = Actor.player = actor(28, 100, 100, 7);
    // The shadow and ghost start at x -100, left of the map, which is also where a shadow with no
    // time left goes back to.
    Actor.shadow = actor(30, -100, 100, 8);
    Actor.ghost = actor(31, -100, 100, 8);
    // These flags are static and outlive a test, so each one is cleared here rather than left from
    // the last test.
    GameCanvas.invulnerable = false;
    GameCanvas.speedBoost = false;
    GameCanvas.openingHintActive = false;
    GameCanvas.closingHintActive = false;
    // A 900 px map makes nine strips of 100 px each for updateZone.
    GameCanvas.mapPixelW = 900;
  }

  /**
   * Builds an actor by hand: square bounds of plus and minus half, spawn point equal to the start,
   * collidable and on screen at once, and a path only when values are given; each path value is
   * cast to short, so it must fit in 16 bits.
   */
  static Actor actor(int type, int x, int y, int half, int... path)
  {
    Actor actor = new Actor();
    actor.type = type;
    actor.frames = FrameSet.sets[type];
    actor.x = actor.spawnX = x;
    actor.y = actor.spawnY = y;
    actor.boundLeft = actor.boundTop = -half;
    actor.boundRight = actor.boundBottom = half;
    if (path.length > 0)
    {
      actor.path = new short[path.length];
      for (int i = 0; i < path.length; i++) {
        actor.path[i] = (short)path[i];
      }
    }
    actor.collidable = true;
    actor.onScreen = true;
    return actor;
  }

  @Test
  public void contactKnocksBackAndCostsOneHealthPerHurtPeriodUnlessBlinking()
  {
    // The patrol is 10 px right of the player, nearer than the half sizes 7 + 8, so the two touch;
    // the player is pushed left at -7, loses one health and enters state 8.
    Actor patrol = actor(1, 110, 100, 8);
    patrol.updateAI();
    assertEquals("away from the actor", -7, player.velocityX);
    assertEquals("same y keeps its speed", 0, player.velocityY);
    assertEquals(7, player.health);
    assertTrue(player.hurt);
    assertEquals(8, player.state);
    // A second touch while hurt costs nothing.
    patrol.updateAI();
    assertEquals("no second loss while hurt", 7, player.health);
    // Eleven updateHurt calls end the hurt period and put the player back in state 0.
    for (int i = 0; i < 11; i++) {
      player.updateHurt();
    }
    assertFalse(player.hurt);
    assertEquals(0, player.state);
    // A type 23 actor 10 px below still pushes the player up at -7 while invulnerable, but health
    // stays and the trap stays collidable.
    GameCanvas.invulnerable = true;
    Actor trap = actor(23, 100, 110, 8);
    trap.updateAI();
    assertEquals("knockback still applies", -7, player.velocityY);
    assertEquals("invulnerable protects", 7, player.health);
    assertTrue("a blocked type 23 hit has no effect", trap.collidable);
    GameCanvas.invulnerable = false;
    // Without invulnerability the same touch costs one health, gives state 11 and uses up the
    // trap.
    trap.updateAI();
    assertEquals(6, player.health);
    assertEquals(11, player.state);
    assertFalse(trap.collidable);
    // The shadow is moved to the trap's y with a timer of 6.
    assertEquals("the shadow drops on the trap", 110, Actor.shadow.y);
    assertEquals(6, Actor.shadow.timer);
  }

  @Test
  public void eachPickupStateHasItsEffect()
  {
    // Starts with health 6 and 5 time below the 200 limit so both caps can be seen.
    GameCanvas.score = 0;
    GameCanvas.timeLimit = 200;
    GameCanvas.timeLeft = 195;
    GameCanvas.keyCount = 0;
    player.health = 6;
    // Running score totals after each state: states 5 to 9 add 200, 100, 300, 500 and 1000, and
    // states 0 to 4 and 10 add nothing.
    int[] scores = { 0, 0, 0, 0, 0, 200, 300, 600, 1100, 2100, 2100 };
    for (int state = 0; state <= 10; state++)
    {
      if (state == 3) {
        continue;
      }
      // Each pickup sits 3 px right and 2 px above the player, well inside the touching range.
      Actor pickup = actor(25, 103, 98, 6);
      pickup.state = state;
      pickup.update();
      assertFalse(pickup.collidable);
      assertEquals("state " + state, scores[state], GameCanvas.score);
    }
    // Health goes from 6 to 8 and time from 195 to 200, so both stop at their cap.
    assertEquals("healed up to 8", 8, player.health);
    assertEquals("time up to the limit", 200, GameCanvas.timeLeft);
    assertTrue(GameCanvas.speedBoost);
    assertTrue(GameCanvas.invulnerable);
    assertEquals(300, Actor.ghost.timer);
    assertEquals(1, GameCanvas.keyCount);
    // The counters must sum to 5, one for each scoring state from 5 to 9.
    assertEquals(1, GameCanvas.bonus200Count + GameCanvas.bonus100Count + GameCanvas.bonus300Count + GameCanvas.bonus500Count + GameCanvas.bonus1000Count - 4);
    assertEquals("the shadow follows", 1, Actor.shadow.state);
    // Once set going, the shadow and ghost each move onto the player's x on their next update.
    Actor.shadow.update();
    Actor.ghost.update();
    assertEquals(player.x, Actor.shadow.x);
    assertEquals(player.x, Actor.ghost.x);
    // With its timer run out the shadow goes back to x -100.
    Actor.shadow.timer = 0;
    Actor.shadow.update();
    assertEquals("parked off the map", -100, Actor.shadow.x);
    // A pickup 100 px away is not touched and stays collidable.
    Actor far = actor(25, 200, 98, 6);
    far.update();
    assertTrue("out of reach", far.collidable);
  }

  @Test
  public void patrolAndPathLegs()
  {
    // A path of 50, 0, -48, 0 and a speed of 4: over 24 ticks the velocity is +4 for 12 ticks,
    // then -4 for 12, and pathIndex ends back at 0.
    Actor patrol = actor(1, 0, 0, 8, 50, 0, -48, 0, 4);
    for (int tick = 0; tick < 24; tick++)
    {
      patrol.patrolPath();
      assertEquals("tick " + tick, tick < 12 ? 4 : -4, patrol.velocityX);
    }
    assertEquals(0, patrol.pathIndex);
    // A path of three values gives no movement.
    Actor odd = actor(1, 0, 0, 8, 50, 0, 4);
    odd.patrolPath();
    assertEquals("other lengths never move", 0, odd.velocityX);
    // Four 8 px legs at speed 4, right, down, left and up, each lasting two ticks; the ninth tick
    // starts the first leg again.
    Actor follower = actor(2, 0, 0, 8, 8, 0, 0, 8, -8, 0, 0, -8, 4);
    int[][] legs = { { 4, 0 }, { 4, 0 }, { 0, 4 }, { 0, 4 }, { -4, 0 }, { -4, 0 }, { 0, -4 }, { 0, -4 }, { 4, 0 } };
    for (int tick = 0; tick < legs.length; tick++)
    {
      follower.followPath();
      assertEquals(legs[tick][0], follower.velocityX);
      assertEquals(legs[tick][1], follower.velocityY);
    }
  }

  @Test
  public void chasersPursueInsideTheirAreaAndReturnToSpawn()
  {
    // The path gives the area the chaser watches; the player at (150, 120) is 50 left of and 20
    // below its spawn, inside it.
    Actor chaser = actor(3, 200, 100, 4, -64, -32, 64, 32);
    player.x = 150;
    player.y = 120;
    // The first updateAI only turns on pursuit and the second sets the velocity.
    chaser.updateAI();
    assertTrue(chaser.pursuing);
    chaser.updateAI();
    // An offset of (-50, 20) gives (-3, 1): the larger axis gets speed 3 and the other a smaller
    // share.
    assertEquals(-3, chaser.velocityX);
    assertEquals(1, chaser.velocityY);
    assertFalse(chaser.flipX);
    chaser.x = 100;
    chaser.y = 50;
    player.x = 90;
    player.y = 80;
    // With (-10, 30) the shares swap and give (-1, 3).
    chaser.chaseTarget();
    assertEquals(-1, chaser.velocityX);
    assertEquals(3, chaser.velocityY);
    // The player far outside the area ends pursuit, and the next update heads back toward the
    // spawn at +3, facing with flipX set.
    player.x = 500;
    chaser.updateAI();
    assertFalse(chaser.pursuing);
    chaser.updateAI();
    assertEquals("back toward the spawn", 3, chaser.velocityX);
    assertTrue(chaser.flipX);
    // Within 3 px of the spawn, returnToSpawn puts the chaser exactly on it and stops it.
    chaser.x = 197;
    chaser.y = 102;
    chaser.returnToSpawn();
    assertEquals("snaps home", 200, chaser.x);
    assertEquals(0, chaser.velocityX);
  }

  @Test
  public void speedSettingsAccelerateBrakeAndClamp()
  {
    GameCanvas canvas = Emulator.canvas;
    // Right is held for the rest of the test.
    canvas.keyPressed(Emulator.RIGHT);
    player.velocityX = 8;
    // An input at velocity 8 would pass the top speed, so it ends clamped at 9.
    Actor.applySpeedSettings();
    player.handlePlayerInput();
    assertEquals("clamped to 9", 9, player.velocityX);
    player.velocityX = 0;
    // Without the boost one call accelerates from 0 to 2.
    player.handlePlayerInput();
    assertEquals(2, player.velocityX);
    GameCanvas.speedBoost = true;
    Actor.applySpeedSettings();
    // With the boost one call accelerates from 2 to 5.
    player.handlePlayerInput();
    assertEquals(5, player.velocityX);
    canvas.keyReleased(Emulator.RIGHT);
    canvas.hideNotify();
    player.handlePlayerInput();
    // With right released the player brakes, from 5 to 3 while boosted and from 3 to 2 after the
    // boost ends.
    assertEquals("brakes by 2 when fast", 3, player.velocityX);
    GameCanvas.speedBoost = false;
    Actor.applySpeedSettings();
    player.handlePlayerInput();
    assertEquals(2, player.velocityX);
  }

  @Test
  public void zonesSplitTheMapIntoNineStrips()
  {
    // Pairs of player x and expected zone: strips of 100 px numbered 1 to 9, with x 900 still
    // counted as zone 9.
    int[][] cases = { { 0, 1 }, { 99, 1 }, { 250, 3 }, { 899, 9 }, { 900, 9 } };
    for (int[] c : cases)
    {
      player.x = c[0];
      player.updateZone();
      assertEquals("x " + c[0], c[1], player.zone);
    }
    // An x left of the map leaves the zone from the last case unchanged.
    player.x = -5;
    player.updateZone();
    assertEquals("outside keeps the zone", 9, player.zone);
  }

  @Test
  public void animationEntriesLastTheirDurationThenLoopOrHold()
  {
    Actor actor = new Actor();
    actor.frames = new FrameSet();
    // 0x0C05 is frame 5 for 3 ticks (0x0C05 >> 10 is 3) and 0x0406 is frame 6 for 1 tick; state 1
    // holds only frame 7, with duration 0.
    actor.frames.sequences = new short[][] { { 0x0C05, 0x0406 }, { 7 } };
    actor.setState(0, true);
    assertEquals(5, actor.frame);
    // Frame 5 shows for setState plus two advances, and the third advance reaches frame 6.
    actor.advanceAnimation();
    actor.advanceAnimation();
    assertEquals(5, actor.frame);
    actor.advanceAnimation();
    assertEquals(6, actor.frame);
    // The next advance ends the sequence and, with looping on, starts again at frame 5.
    actor.advanceAnimation();
    assertTrue(actor.animationEnded);
    assertEquals("loops", 5, actor.frame);
    // Setting the current state again does not restart it.
    actor.setState(0, false);
    assertTrue("the same state keeps running", actor.animationEnded);
    // With looping off, state 1 ends after two advances and stays on frame 7.
    actor.looping = false;
    actor.setState(1, false);
    actor.advanceAnimation();
    actor.advanceAnimation();
    assertTrue(actor.animationEnded);
    assertEquals("holds", 7, actor.frame);
  }

  @Test
  public void loadLevelSortsActorsIntoTheirGroups()
    throws Exception
  {
    // One actor of each type the loader sorts, written in the loader's format: a count, then per
    // actor its byte length, four bytes, six shorts and any path shorts.
    int[] types = { 28, 13, 8, 34, 25, 9, 30, 31, 29 };
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    out.writeShort(types.length);
    for (int i = 0; i < types.length; i++)
    {
      // Only the type 34 actor gets a path, 5 shorts long, which adds 10 bytes to its record
      // length.
      int pathLength = types[i] == 34 ? 5 : 0;
      out.writeShort(16 + 2 * pathLength);
      out.write(new byte[] { (byte)types[i], 2, (byte)(i == 0 ? 9 : 8), 0 });
      // Boxes from 42 + i to 58 + i around x 50 + i and from 52 to 68 around y 60, so the player's
      // bounds come out as -8 and 8 relative to its position.
      int[] shorts = { 50 + i, 60, 42 + i, 52, 58 + i, 68 };
      for (int value : shorts) {
        out.writeShort(value);
      }
      for (int j = 0; j < pathLength; j++) {
        out.writeShort(j + 1);
      }
    }
    Actor.loadLevel(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
    assertEquals(9, Actor.actorCount);
    // Types 13 and 9 end up as the two hazards, kept in level order.
    assertEquals(2, Actor.hazardCount);
    assertSame(Actor.actors[1], Actor.hazards[0]);
    assertSame(Actor.actors[5], Actor.hazards[1]);
    assertEquals(1, Actor.enemyCount);
    assertEquals(1, Actor.itemCount);
    assertEquals(4, Actor.obstacleCount);
    assertSame(Actor.actors[0], Actor.player);
    assertSame(Actor.actors[6], Actor.shadow);
    assertSame(Actor.actors[7], Actor.ghost);
    assertTrue(Actor.player.flipX && Actor.player.collidable && !Actor.player.flipY);
    assertEquals(2, Actor.player.state);
    assertEquals(-8, Actor.player.boundLeft);
    assertEquals(8, Actor.player.boundBottom);
    // The item's path is read back as written, while an actor with no path shorts keeps a null
    // path.
    assertArrayEquals(new short[] { 1, 2, 3, 4, 5 }, Actor.items[0].path);
    assertNull(Actor.actors[1].path);
  }

  @Test
  public void theGateBlocksUntilAKeyIsSpent()
  {
    // The gate is 12 px right of the player, close enough for the two to touch.
    Actor gate = actor(33, 112, 100, 4);
    GameCanvas.keyCount = 0;
    // With no keys the gate stops the player and stays in state 0.
    player.velocityX = 5;
    gate.updateAI();
    assertEquals("blocked", 0, player.velocityX);
    assertEquals(0, gate.state);
    // With one key the gate spends it and moves to state 1.
    GameCanvas.keyCount = 1;
    player.velocityX = 5;
    gate.updateAI();
    assertEquals(0, GameCanvas.keyCount);
    assertEquals(1, gate.state);
    // While it opens the gate no longer stops the player.
    player.velocityX = 5;
    gate.updateAI();
    assertEquals("no longer tested", 5, player.velocityX);
    // Once the opening animation has ended, the next updateAI clears collidable.
    while (!gate.animationEnded) {
      gate.advanceAnimation();
    }
    gate.updateAI();
    assertFalse(gate.collidable);
  }

  @Test
  public void bobbingAndBlinkingRunTheirCycles()
  {
    // A type 20 actor bobbing under updateAI and updatePosition rises 100 px by tick 29 and is
    // back at its start after 45 ticks.
    Actor bobbing = actor(20, 500, 200, 8);
    int y = bobbing.y;
    for (int tick = 0; tick < 45; tick++)
    {
      bobbing.updateAI();
      bobbing.updatePosition();
      if (tick == 29) {
        assertEquals("up 100 px", y - 100, bobbing.y);
      }
    }
    assertEquals("back where it started", y, bobbing.y);
    // A type 24 actor is untouchable for its first 20 ticks, then collidable, and after 41 ticks
    // its timer is back at 0.
    Actor blinking = actor(24, 500, 500, 8);
    for (int tick = 0; tick < 41; tick++)
    {
      blinking.updateAI();
      assertEquals("tick " + tick, tick >= 20, blinking.collidable);
    }
    assertEquals(0, blinking.timer);
  }
}
