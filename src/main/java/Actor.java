/*
 * Holds every object placed in a level, loads them from a binary stream, and runs their per-tick
 * behaviour. loadLevel fills the shared static actors array. It then splits the same objects into
 * item, enemy, obstacle and hazard arrays by type, and keeps the player, shadow and ghost in
 * statics that the update methods read directly. On each tick, update dispatches on type: the
 * player reads keys and brakes, most other types set a velocity through path, chase, bob or blink
 * logic and then test contact with the player, and the shadow and ghost trail the player on a
 * timer. Movement methods mostly set velocities, which updatePosition adds to the position while
 * also recomputing the onScreen flag that contact tests read. Results flow out through GameCanvas
 * statics such as score, timeLeft, keyCount and the hint flags.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class Actor
{
    /**
     * Only the player's value is read. Contact decrements it, a state 0 pickup adds 4 up to 8, and
     * checkDeath starts state 9 once it reaches 0 or below.
     */
    public int health = 8;
    
    /**
     * Set by loadLevel from records of type 28, 30 and 31 and not reset between loads. A later
     * record of the same type replaces an earlier one, and a level without one keeps whatever was
     * set before. The update methods dereference these without null checks.
     */
    public static Actor player;
    public static Actor shadow;
    public static Actor ghost;
    
    /**
     * Every loaded actor in file order; actorCount equals its length after loadLevel.
     */
    public static int actorCount;
    public static Actor[] actors;
    
    /**
     * Category views over the same Actor objects held in actors, sized by the counting pass of
     * loadLevel. Types that fall in no category appear only in actors.
     */
    static int itemCount;
    static int enemyCount;
    static int obstacleCount;
    static int hazardCount;
    static Actor[] items;
    static Actor[] enemies;
    static Actor[] obstacles;
    static Actor[] hazards;
    
    /**
     * Raw shorts following a record's header, or null when the record has none. patrolPath expects
     * exactly five entries with the speed last. followPath reads the speed from index 8, and types
     * 3 and 4 read indexes 0 to 3 as a pursuit area relative to the spawn point.
     */
    public short[] path;
    public int type;
    /**
     * Supplies the sequences[state] arrays of packed entries read by setState and
     * advanceAnimation, and draws the selected frame.
     */
    public FrameSet frames;
    
    /**
     * Index into frames.sequences. For the player, checkDeath and the type 27 actor set 9, contact
     * sets 8, 10 or 11, and handlePlayerInput sets 0 to 4.
     */
    protected int state;
    /**
     * When false, advanceAnimation holds the last entry of a sequence instead of wrapping to the
     * first.
     */
    protected boolean looping = true;
    /**
     * Raised once a sequence runs past its last entry and cleared only by setState, so it stays
     * true through later loops of a looping sequence.
     */
    protected boolean animationEnded;
    protected int frameIndex;
    public int frame;
    protected int frameTicks;
    protected boolean flipX;
    protected boolean flipY;
    protected boolean collidable;
    
    public int x;
    public int y;
    /**
     * Position at load time. returnToSpawn heads back here, and the pursuit area of types 3 and 4
     * is offset from it.
     */
    public int spawnX;
    public int spawnY;
    public int velocityX;
    public int velocityY;
    
    /**
     * Recomputed by updatePosition. collectPickup and checkCollision do nothing while it is false,
     * so contact tests use the value from the last position update.
     */
    public boolean onScreen;
    /**
     * Box edges as offsets from x and y, so the box moves with the actor. They come from absolute
     * coordinates in the level record minus the load position.
     */
    public int boundLeft;
    public int boundTop;
    public int boundRight;
    public int boundBottom;
    
    /**
     * Which ninth of the map width x lies in, 1 to 9. It is 0 until updateZone first matches, and
     * it is left unchanged when x is off the map.
     */
    int zone;
    /**
     * 0 faces negative x and makes handlePlayerInput set flipX on the player; 1 faces positive x.
     * Only handlePlayerInput changes it.
     */
    public int direction = 1;
    /**
     * Static velocity steps for the player logic. applySpeedSettings swaps the acceleration and
     * braking pairs, and handlePlayerInput clamps player speed to minSpeed..maxSpeed.
     */
    public static int accelPos = 2;
    public static int accelNeg = -2;
    public static int decelPos = 1;
    public static int decelNeg = -1;
    public static int maxSpeed = 9;
    public static int minSpeed = -9;
    
    /**
     * Tick counter whose meaning depends on the actor: hurt recovery and the death delay for the
     * player, the blink cycle of types 21 and 24, the bob cycle of type 20, and the remaining
     * trailing ticks for the shadow and ghost.
     */
    int timer = 0;
    /**
     * Gates checkCollision in updateAI. Types 21 and 24 toggle it on a timer, and type 33 clears
     * it when a key is spent.
     */
    boolean active = true;
    /**
     * Static switch for updateFollower, set by collectPickup and by a damaging type 23 contact.
     */
    static boolean followerActive = false;
    /**
     * Set on the player by damaging contact. While it is true, input is ignored and most contact
     * tests are skipped, until updateHurt clears it.
     */
    boolean hurt = false;
    /**
     * Current leg of the path and the ticks spent on it, advanced by patrolPath and followPath.
     */
    public int pathIndex = 0;
    public int pathStep = 0;
    
    /**
     * Whether the player box overlaps this actor's pursuit area. checkCollision writes it, and
     * updateAI reads it on the following update of types 3 and 4.
     */
    boolean pursuing;
    
    /**
     * Starts a sequence from its first entry. Without force, asking for the current state does
     * nothing. This lets per-tick callers such as handlePlayerInput repeat setState(1) without
     * restarting the animation each tick.
     */
    public final void setState(final int newState, final boolean force) {
        if (!force && this.state == newState) {
            return;
        }
        this.state = newState;
        this.frameIndex = 0;
        // The low 10 bits of a sequence entry hold the frame, the bits above it the duration in ticks.
        this.frame = (this.frames.sequences[this.state][0] & 0x3FF);
        this.frameTicks = 0;
        this.animationEnded = false;
    }
    
    /**
     * Counts ticks on the current entry and moves to the next once the count reaches that entry's
     * duration. Example: entry 0x0C05 gives frame 5 and duration 3, so the frame changes on the
     * third call. A duration of 0 or 1 advances on every call.
     */
    public final void advanceAnimation() {
        ++this.frameTicks;
        // Masking to 16 bits first means only bits 10 to 15 form the duration, whatever lies above
        // them.
        if (this.frameTicks < (this.frames.sequences[this.state][this.frameIndex] & 0xFFFF) >> 10) {
            return;
        }
        ++this.frameIndex;
        if (this.frameIndex >= this.frames.sequences[this.state].length) {
            this.animationEnded = true;
            if (this.looping) {
                this.frameIndex = 0;
            }
            else {
                // A non-looping sequence steps back to its last entry, so the frame stays on the
                // final image while animationEnded reports completion.
                --this.frameIndex;
            }
        }
        this.frame = (this.frames.sequences[this.state][this.frameIndex] & 0x3FF);
        this.frameTicks = 0;
    }
    
    /**
     * Converts world coordinates to screen coordinates by subtracting the camera origin, then lets
     * FrameSet draw the current frame with both flip flags.
     */
    public final void draw(final Graphics graphics, final int camX, final int camY) {
        final int sx = this.x - camX;
        final int sy = this.y - camY;
        this.frames.draw(graphics, sx, sy, this.flipX, this.flipY, this.frame);
    }
    
    /**
     * Reads a count, then that many records, building actors in file order. A second pass
     * distributes the same object references into the category arrays, so a change to an actor is
     * visible through every array that holds it.
     */
    public static final void loadLevel(final DataInputStream input) throws Exception {
        // The first unsigned short is the record count, 0 to 65535; a count of 0 leaves every
        // array empty.
        Actor.actorCount = input.readUnsignedShort();
        Actor.actors = new Actor[Actor.actorCount];
        Actor.itemCount = 0;
        Actor.enemyCount = 0;
        Actor.obstacleCount = 0;
        Actor.hazardCount = 0;
        for (int i = 0; i < Actor.actorCount; ++i) {
            // Each record has a 16 byte header followed by the path as shorts.
            // The record size does not count its own two bytes, because the fields read after it
            // take 16 bytes. Example: a record size of 26 gives (26 - 16) / 2 = 5 path shorts.
            final int pathLen = (input.readShort() - 16) / 2;
            // After the size come the type, initial state and flag bytes, one skipped byte, the x
            // and y position, then the absolute box left, top, right and bottom, all read
            // big-endian as DataInputStream does.
            final int type = input.readUnsignedByte();
            final Actor actor = Actor.actors[i] = new Actor();
            actor.type = type;
            actor.state = input.readUnsignedByte();
            // Flag bit 0x1 sets flipX, 0x2 sets flipY and 0x8 sets collidable.
            final int flags = input.readUnsignedByte();
            actor.flipX = ((flags & 0x1) != 0x0);
            actor.flipY = ((flags & 0x2) != 0x0);
            actor.collidable = ((flags & 0x8) != 0x0);
            input.skipBytes(1);
            actor.x = input.readShort();
            actor.y = input.readShort();
            // updateZone reads GameCanvas.mapPixelW, so the map size must be set before loadLevel
            // runs for the zones to be correct.
            actor.updateZone();
            actor.spawnX = actor.x;
            actor.spawnY = actor.y;
            // Example: a box left of 90 with x 100 stores boundLeft -10.
            actor.boundLeft = input.readShort() - actor.x;
            actor.boundTop = input.readShort() - actor.y;
            actor.boundRight = input.readShort() - actor.x;
            actor.boundBottom = input.readShort() - actor.y;
            // Record sizes of 15 and 16 give no path and leave path null. A size below 15 gives a
            // negative length, and new short[] throws NegativeArraySizeException.
            if (pathLen != 0) {
                actor.path = new short[pathLen];
                for (int j = 0; j < pathLen; ++j) {
                    actor.path[j] = input.readShort();
                }
            }
            // This pass only counts, because the category array sizes must be known before they
            // are allocated. Types 28, 30 and 31 count as obstacles too, and types not listed
            // belong to no category.
            switch (type) {
                case 13: {
                    ++Actor.hazardCount;
                    break;
                }
                case 8:
                case 10:
                case 11:
                case 15: {
                    ++Actor.enemyCount;
                    break;
                }
                case 34:
                case 35:
                case 36: {
                    ++Actor.itemCount;
                    break;
                }
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 14:
                case 17:
                case 18:
                case 19:
                case 20:
                case 21:
                case 23:
                case 24:
                case 25:
                case 26:
                case 27:
                case 28:
                case 30:
                case 31:
                case 33: {
                    ++Actor.obstacleCount;
                    break;
                }
                case 37:
                case 16:
                case 12:
                case 9:
                case 22:
                case 32: {
                    ++Actor.hazardCount;
                    break;
                }
            }
            // The player, ghost and shadow are kept in statics as well as in the arrays.
            switch (type) {
                case 28: {
                    Actor.player = actor;
                    continue;
                }
                case 31: {
                    Actor.ghost = actor;
                    continue;
                }
                case 30: {
                    Actor.shadow = actor;
                    continue;
                }
            }
        }
        // Each array is sized by the counting pass, so the second switch must put exactly the same
        // types in each category. A type counted in one category but stored in another would
        // overflow one array and leave null slots in another.
        Actor.items = new Actor[Actor.itemCount];
        Actor.enemies = new Actor[Actor.enemyCount];
        Actor.obstacles = new Actor[Actor.obstacleCount];
        Actor.hazards = new Actor[Actor.hazardCount];
        int itemIndex = 0;
        int enemyIndex = 0;
        int obstacleIndex = 0;
        int hazardIndex = 0;
        for (int index = 0; index < Actor.actorCount; ++index) {
            final Actor actor = Actor.actors[index];
            switch (actor.type) {
                case 13: {
                    Actor.hazards[hazardIndex] = actor;
                    ++hazardIndex;
                    continue;
                }
                case 9: {
                    Actor.hazards[hazardIndex] = actor;
                    ++hazardIndex;
                    continue;
                }
                case 22: {
                    Actor.hazards[hazardIndex] = actor;
                    ++hazardIndex;
                    continue;
                }
                case 32: {
                    Actor.hazards[hazardIndex] = actor;
                    ++hazardIndex;
                    continue;
                }
                case 37: {
                    Actor.hazards[hazardIndex] = actor;
                    ++hazardIndex;
                    continue;
                }
                case 16: {
                    Actor.hazards[hazardIndex] = actor;
                    ++hazardIndex;
                    continue;
                }
                case 12: {
                    Actor.hazards[hazardIndex] = actor;
                    ++hazardIndex;
                    continue;
                }
                case 35: {
                    Actor.items[itemIndex] = actor;
                    ++itemIndex;
                    continue;
                }
                case 36: {
                    Actor.items[itemIndex] = actor;
                    ++itemIndex;
                    continue;
                }
                case 34: {
                    Actor.items[itemIndex] = actor;
                    ++itemIndex;
                    continue;
                }
                case 8: {
                    Actor.enemies[enemyIndex] = actor;
                    ++enemyIndex;
                    continue;
                }
                case 11: {
                    Actor.enemies[enemyIndex] = actor;
                    ++enemyIndex;
                    continue;
                }
                case 10: {
                    Actor.enemies[enemyIndex] = actor;
                    ++enemyIndex;
                    continue;
                }
                case 15: {
                    Actor.enemies[enemyIndex] = actor;
                    ++enemyIndex;
                    continue;
                }
                case 7: {
                    Actor.obstacles[obstacleIndex] = actor;
                    ++obstacleIndex;
                    continue;
                }
                case 31: {
                    Actor.obstacles[obstacleIndex] = actor;
                    ++obstacleIndex;
                    continue;
                }
                case 17: {
                    Actor.obstacles[obstacleIndex] = actor;
                    ++obstacleIndex;
                    continue;
                }
                case 27: {
                    Actor.obstacles[obstacleIndex] = actor;
                    ++obstacleIndex;
                    continue;
                }
                case 30: {
                    Actor.obstacles[obstacleIndex] = actor;
                    ++obstacleIndex;
                    continue;
                }
                case 18: {
                    Actor.obstacles[obstacleIndex] = actor;
                    ++obstacleIndex;
                    continue;
                }
                case 33: {
                    Actor.obstacles[obstacleIndex] = actor;
                    ++obstacleIndex;
                    continue;
                }
                case 28: {
                    Actor.obstacles[obstacleIndex] = actor;
                    ++obstacleIndex;
                    continue;
                }
                case 0: {
                    Actor.obstacles[obstacleIndex] = actor;
                    ++obstacleIndex;
                    continue;
                }
                case 26: {
                    Actor.obstacles[obstacleIndex] = actor;
                    ++obstacleIndex;
                    continue;
                }
                case 24: {
                    Actor.obstacles[obstacleIndex] = actor;
                    ++obstacleIndex;
                    continue;
                }
                case 21: {
                    Actor.obstacles[obstacleIndex] = actor;
                    ++obstacleIndex;
                    continue;
                }
                case 3: {
                    Actor.obstacles[obstacleIndex] = actor;
                    ++obstacleIndex;
                    continue;
                }
                case 4: {
                    Actor.obstacles[obstacleIndex] = actor;
                    ++obstacleIndex;
                    continue;
                }
                case 1: {
                    Actor.obstacles[obstacleIndex] = actor;
                    ++obstacleIndex;
                    continue;
                }
                case 2: {
                    Actor.obstacles[obstacleIndex] = actor;
                    ++obstacleIndex;
                    continue;
                }
                case 5: {
                    Actor.obstacles[obstacleIndex] = actor;
                    ++obstacleIndex;
                    continue;
                }
                case 19: {
                    Actor.obstacles[obstacleIndex] = actor;
                    ++obstacleIndex;
                    continue;
                }
                case 20: {
                    Actor.obstacles[obstacleIndex] = actor;
                    ++obstacleIndex;
                    continue;
                }
                case 23: {
                    Actor.obstacles[obstacleIndex] = actor;
                    ++obstacleIndex;
                    continue;
                }
                case 6: {
                    Actor.obstacles[obstacleIndex] = actor;
                    ++obstacleIndex;
                    continue;
                }
                case 14: {
                    Actor.obstacles[obstacleIndex] = actor;
                    ++obstacleIndex;
                    continue;
                }
                case 25: {
                    Actor.obstacles[obstacleIndex] = actor;
                    ++obstacleIndex;
                }
            }
        }
    }
    
    /**
     * speedBoost raises acceleration from 2 to 3 and braking from 1 to 2 per tick; top speed stays
     * 9.
     */
    public static final void applySpeedSettings() {
        if (GameCanvas.speedBoost) {
            Actor.accelPos = 3;
            Actor.accelNeg = -3;
            Actor.decelPos = 2;
            Actor.decelNeg = -2;
        }
        else {
            Actor.accelPos = 2;
            Actor.accelNeg = -2;
            Actor.decelPos = 1;
            Actor.decelNeg = -1;
        }
    }
    
    /**
     * Moves by the current velocity. It then marks the actor on screen when its box comes within 9
     * pixels of the 208 by 208 view at scrollX, scrollY.
     */
    public final void updatePosition() {
        this.x += this.velocityX;
        this.y += this.velocityY;
        // Example: with scrollX 100 the right-edge test needs x + boundRight >= 91, so a box
        // ending at 90 is off screen.
        this.onScreen = (this.x + this.boundRight >= GameCanvas.scrollX - 9 && this.x + this.boundLeft <= GameCanvas.scrollX + 208 + 9 && this.y + this.boundBottom >= GameCanvas.scrollY - 9 && this.y + this.boundTop <= GameCanvas.scrollY + 208 + 9);
    }
    
    /**
     * Maps x to a ninth of the map width, 1 to 9, computing each boundary as mapPixelW * k / 9 so
     * rounding happens once. Example: with mapPixelW 900, x 250 lies in [200, 300) and gets zone
     * 3.
     */
    public final void updateZone() {
        if (0 <= this.x && this.x < GameCanvas.mapPixelW / 9) {
            this.zone = 1;
        }
        else if (GameCanvas.mapPixelW / 9 <= this.x && this.x < GameCanvas.mapPixelW * 2 / 9) {
            this.zone = 2;
        }
        else if (GameCanvas.mapPixelW * 2 / 9 <= this.x && this.x < GameCanvas.mapPixelW * 3 / 9) {
            this.zone = 3;
        }
        else if (GameCanvas.mapPixelW * 3 / 9 <= this.x && this.x < GameCanvas.mapPixelW * 4 / 9) {
            this.zone = 4;
        }
        else if (GameCanvas.mapPixelW * 4 / 9 <= this.x && this.x < GameCanvas.mapPixelW * 5 / 9) {
            this.zone = 5;
        }
        else if (GameCanvas.mapPixelW * 5 / 9 <= this.x && this.x < GameCanvas.mapPixelW * 6 / 9) {
            this.zone = 6;
        }
        else if (GameCanvas.mapPixelW * 6 / 9 <= this.x && this.x < GameCanvas.mapPixelW * 7 / 9) {
            this.zone = 7;
        }
        else if (GameCanvas.mapPixelW * 7 / 9 <= this.x && this.x < GameCanvas.mapPixelW * 8 / 9) {
            this.zone = 8;
        }
        else if (GameCanvas.mapPixelW * 8 / 9 <= this.x && this.x <= GameCanvas.mapPixelW) {
            this.zone = 9;
        }
    }
    
    /**
     * Player tick. It checks for death and refreshes the speed steps, then either reads input or
     * brakes while hurt or during a hint, then runs hurt recovery. In state 9 it instead waits out
     * the death animation. The position clamp runs last in every case.
     */
    public final void updatePlayer() {
        // Runs first so that a death this tick puts the player in state 9 before any input is
        // read.
        this.checkDeath();
        // Refreshed every tick so braking below and acceleration in handlePlayerInput follow the
        // current speedBoost.
        applySpeedSettings();
        if (this.state != 9) {
            if (!Actor.player.hurt && !GameCanvas.openingHintActive && !GameCanvas.closingHintActive) {
                this.handlePlayerInput();
            }
            else if (!GameCanvas.anyKeyHeld() && !GameCanvas.anyGameKeyPressed()) {
                if (Actor.player.velocityX > 0) {
                    Actor.player.velocityX += Actor.decelNeg;
                    if (Actor.player.velocityX <= 0) {
                        Actor.player.velocityX = 0;
                    }
                }
                if (Actor.player.velocityX < 0) {
                    Actor.player.velocityX += Actor.decelPos;
                    if (Actor.player.velocityX >= 0) {
                        Actor.player.velocityX = 0;
                    }
                }
                if (Actor.player.velocityY > 0) {
                    Actor.player.velocityY += Actor.decelNeg;
                    if (Actor.player.velocityY <= 0) {
                        Actor.player.velocityY = 0;
                    }
                }
                if (Actor.player.velocityY < 0) {
                    Actor.player.velocityY += Actor.decelPos;
                    if (Actor.player.velocityY >= 0) {
                        Actor.player.velocityY = 0;
                    }
                }
            }
            this.updateHurt();
        }
        else if (this.animationEnded) {
            ++this.timer;
            // Counts on from the timer's current value. From 0, the switch to GameCanvas state 13
            // happens on the fourth call after the animation ends.
            if (this.timer > 3) {
                this.timer = 0;
                GameCanvas.setState(13);
                GameCanvas.playTrack(4);
            }
        }
        this.clampToLevel();
    }
    
    /**
     * Counts hurt ticks on the player. From timer 0, ten calls raise it to 10, and the eleventh
     * clears hurt, resets the timer and returns the player to state 0.
     */
    public final void updateHurt() {
        if (Actor.player.hurt) {
            if (Actor.player.timer < 10) {
                ++Actor.player.timer;
            }
            else {
                Actor.player.timer = 0;
                Actor.player.hurt = false;
                Actor.player.setState(0, false);
            }
        }
    }
    
    /**
     * Enters state 9 when health or timeLeft is 0 or below. setState without force leaves a
     * running state 9 untouched, but GameCanvas.frame is zeroed on every call while the condition
     * holds.
     */
    public final void checkDeath() {
        if (Actor.player.health <= 0 || GameCanvas.timeLeft <= 0) {
            GameCanvas.frame = 0;
            this.setState(9, false);
        }
    }
    
    /**
     * The clamps leave the box one pixel inside the map. Example: boundLeft -8 with x + boundLeft =
     * -3 puts x at 9, so the box starts at 1.
     */
    private void clampToLevel() {
        if (Actor.player.x + Actor.player.boundLeft <= 0) {
            Actor.player.x = 0 - Actor.player.boundLeft + 1;
        }
        if (Actor.player.y + Actor.player.boundTop <= 0) {
            Actor.player.y = 0 - Actor.player.boundTop + 1;
        }
        if (Actor.player.x + Actor.player.boundRight >= GameCanvas.mapPixelW) {
            Actor.player.x = GameCanvas.mapPixelW - Actor.player.boundRight - 1;
        }
        if (Actor.player.y + Actor.player.boundBottom >= GameCanvas.mapPixelH) {
            Actor.player.y = GameCanvas.mapPixelH - Actor.player.boundBottom - 1;
        }
    }
    
    /**
     * First sets this tick's velocity or flags by type, then runs checkCollision. The velocity is
     * not applied here; it takes effect at the next updatePosition.
     */
    public final void updateAI() {
        switch (this.type) {
            case 1:
            case 5:
            case 34:
            case 35:
            case 36: {
                this.patrolPath();
                break;
            }
            case 2: {
                this.followPath();
                break;
            }
            case 3:
            case 4: {
                // pursuing comes from the last on-screen checkCollision, so chasing reacts one
                // update late and keeps its last value while off screen.
                if (this.pursuing) {
                    this.chaseTarget();
                }
                else {
                    this.returnToSpawn();
                }
                // Facing follows horizontal velocity, with flipX for positive x as in patrolPath;
                // a zero velocity keeps the previous facing.
                if (this.velocityX > 0) {
                    this.flipX = true;
                }
                if (this.velocityX < 0) {
                    this.flipX = false;
                    break;
                }
                break;
            }
            case 20: {
                this.bob();
                break;
            }
            case 21: {
                // Only states 0 to 5 blink; in any other state a type 21 actor keeps its current
                // flags and timer.
                switch (this.state) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5: {
                        // A 41-call cycle: timer 0 to 19 is inactive, 20 to 39 is active and
                        // collidable, then one call resets the timer and leaves the actor active.
                        if (this.timer < 20) {
                            ++this.timer;
                            this.active = false;
                            this.collidable = false;
                            break;
                        }
                        if (this.timer < 40) {
                            ++this.timer;
                            this.active = true;
                            this.collidable = true;
                            break;
                        }
                        this.timer = 0;
                        break;
                    }
                }
                break;
            }
            // The same 41-call blink as type 21, without the state check.
            case 24: {
                if (this.timer < 20) {
                    ++this.timer;
                    this.active = false;
                    this.collidable = false;
                    break;
                }
                if (this.timer < 40) {
                    ++this.timer;
                    this.active = true;
                    this.collidable = true;
                    break;
                }
                this.timer = 0;
                break;
            }
            case 27: {
                // Stops during either hint; otherwise it moves 5 pixels per tick toward positive
                // x.
                if (GameCanvas.openingHintActive || GameCanvas.closingHintActive) {
                    this.velocityX = 0;
                    this.velocityY = 0;
                }
                else {
                    this.velocityX = 5;
                    this.velocityY = 0;
                }
                // Example: with mapPixelW 960, once x passes 930 the player is put in state 9, and
                // updatePlayer moves GameCanvas on after that animation ends.
                if (this.x > GameCanvas.mapPixelW - 30) {
                    Actor.player.setState(9, false);
                    break;
                }
                break;
            }
            case 33: {
                // Once the state 1 animation has ended, this actor stops being collidable. State 1
                // is set in checkCollision when a key is spent.
                if (this.state == 1 && this.animationEnded) {
                    this.collidable = false;
                    break;
                }
                break;
            }
        }
        // The listed types skip contact while the player is hurt or a hint is shown, which gives
        // the player recovery time after a hit; other types only need active.
        switch (this.type) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 7:
            case 19:
            case 20:
            case 21:
            case 23:
            case 24:
            case 27: {
                if (!Actor.player.hurt && !GameCanvas.openingHintActive && !GameCanvas.closingHintActive && this.active) {
                    this.checkCollision();
                    return;
                }
                break;
            }
            // Types 6, 14, 17, 18, 26 and 33 fall here, so they keep blocking even while the
            // player is hurt.
            default: {
                if (this.active) {
                    this.checkCollision();
                }
                break;
            }
        }
    }
    
    /**
     * Moves the shadow and ghost while followerActive is set. Each call takes one tick off the
     * timer and places the follower on the player. Once the timer is spent, the follower is parked
     * at (-100, 100), outside the map.
     */
    public final void updateFollower() {
        if (Actor.followerActive) {
            switch (this.type) {
                case 30: {
                    if (this.timer > 0) {
                        --this.timer;
                        // A shadow in state 0, which checkCollision places on a hit actor, stays
                        // where it was put; in other states it tracks the player.
                        if (Actor.shadow.state != 0) {
                            Actor.shadow.x = Actor.player.x;
                            Actor.shadow.y = Actor.player.y;
                            break;
                        }
                        break;
                    }
                    else {
                        this.timer = 0;
                        this.x = -100;
                        this.y = 100;
                        break;
                    }
                }
                case 31: {
                    if (this.timer > 0) {
                        --this.timer;
                        Actor.ghost.x = Actor.player.x;
                        Actor.ghost.y = Actor.player.y;
                        break;
                    }
                    this.timer = 0;
                    this.x = -100;
                    this.y = 100;
                    break;
                }
            }
        }
    }
    
    /**
     * Pickup test for type 25. The actor's origin point, not its box, must lie inside the player's
     * box while on screen. Each hit starts the shadow trailing the player for 8 ticks, then
     * applies the effect chosen by this actor's state; states without a case give only the shadow.
     */
    public final void collectPickup() {
        if (this.onScreen) {
            final int pLeft = Actor.player.x + Actor.player.boundLeft;
            final int pRight = Actor.player.x + Actor.player.boundRight;
            final int pTop = Actor.player.y + Actor.player.boundTop;
            final int pBottom = Actor.player.y + Actor.player.boundBottom;
            if (pointInRect(this.x, this.y, pLeft, pRight, pTop, pBottom)) {
                this.collidable = false;
                Actor.followerActive = true;
                Actor.shadow.setState(1, false);
                Actor.shadow.timer = 8;
                switch (this.state) {
                    case 0: {
                        Actor.player.health += 4;
                        // Example: health 6 plus 4 is 10, capped back to 8.
                        if (Actor.player.health >= 8) {
                            Actor.player.health = 8;
                            break;
                        }
                        break;
                    }
                    case 1: {
                        GameCanvas.timeLeft += 10;
                        // Capped at timeLimit; for example, timeLeft 55 with a limit of 60 becomes
                        // 60.
                        if (GameCanvas.timeLeft >= GameCanvas.timeLimit) {
                            GameCanvas.timeLeft = GameCanvas.timeLimit;
                            break;
                        }
                        break;
                    }
                    case 2: {
                        // Resetting speedBoostTimer restarts the boost even when it was already
                        // on; updatePlayer applies the faster steps on its next call.
                        GameCanvas.speedBoost = true;
                        GameCanvas.speedBoostTimer = 0;
                        break;
                    }
                    case 4: {
                        // invulnerable stops checkCollision from taking health; the ghost follows
                        // the player for 300 updates.
                        GameCanvas.invulnerable = true;
                        GameCanvas.invulnerableTimer = 0;
                        Actor.ghost.setState(0, false);
                        Actor.ghost.timer = 300;
                        break;
                    }
                    case 5: {
                        // States 5 to 9 add 200, 100, 300, 500 or 1000 to the score and count
                        // toward their bonus tally.
                        ++GameCanvas.bonus200Count;
                        GameCanvas.score += 200;
                        break;
                    }
                    case 6: {
                        ++GameCanvas.bonus100Count;
                        GameCanvas.score += 100;
                        break;
                    }
                    case 7: {
                        ++GameCanvas.bonus300Count;
                        GameCanvas.score += 300;
                        break;
                    }
                    case 8: {
                        ++GameCanvas.bonus500Count;
                        GameCanvas.score += 500;
                        break;
                    }
                    case 9: {
                        ++GameCanvas.bonus1000Count;
                        GameCanvas.score += 1000;
                        break;
                    }
                    case 10: {
                        // A key, spent one at a time by type 33 actors in checkCollision.
                        ++GameCanvas.keyCount;
                        break;
                    }
                }
            }
        }
    }
    
    /**
     * Turns keys into player velocity and animation state. With no key, both axes brake toward 0
     * and the state becomes 0. Keys 64 and 4 drive x and keys 1 and 16 drive y, each also braking
     * the other axis. Keys are checked in order, so opposing keys held together both apply, and
     * speeds are clamped to plus or minus 9 at the end.
     */
    public final void handlePlayerInput() {
        if (!GameCanvas.anyKeyHeld() && !GameCanvas.anyGameKeyPressed()) {
            if (Actor.player.velocityX > 0) {
                Actor.player.velocityX += Actor.decelNeg;
                if (Actor.player.velocityX <= 0) {
                    Actor.player.velocityX = 0;
                }
            }
            if (Actor.player.velocityX < 0) {
                Actor.player.velocityX += Actor.decelPos;
                if (Actor.player.velocityX >= 0) {
                    Actor.player.velocityX = 0;
                }
            }
            if (Actor.player.velocityY > 0) {
                Actor.player.velocityY += Actor.decelNeg;
                if (Actor.player.velocityY <= 0) {
                    Actor.player.velocityY = 0;
                }
            }
            if (Actor.player.velocityY < 0) {
                Actor.player.velocityY += Actor.decelPos;
                if (Actor.player.velocityY >= 0) {
                    Actor.player.velocityY = 0;
                }
            }
            // setState without force keeps the idle animation running across ticks.
            this.setState(0, false);
        }
        if (GameCanvas.isKeyPressed(64) || GameCanvas.isKeyHeld(64)) {
            // Pressing against the current direction only turns the actor when it is standing
            // still and the key was newly pressed. Otherwise the step accelNeg + decelNeg
            // (normally -3) brakes and stops at 0, so a held key never reverses movement by
            // itself.
            if (Actor.player.direction == 0) {
                Actor.player.velocityX += Actor.accelNeg;
                this.setState(1, false);
            }
            else if (Actor.player.direction == 1 && Actor.player.velocityX == 0 && GameCanvas.isKeyPressed(64)) {
                this.direction = 0;
                this.setState(1, false);
            }
            else {
                Actor.player.velocityX += Actor.accelNeg + Actor.decelNeg;
                if (Actor.player.velocityX <= 0) {
                    Actor.player.velocityX = 0;
                }
                this.setState(2, false);
            }
            // Braking the other axis stops at 0 instead of crossing it. Example: velocityY 1 with
            // decelNeg -2 gives -1, which is set to 0.
            if (Actor.player.velocityY > 0) {
                Actor.player.velocityY += Actor.decelNeg;
                if (Actor.player.velocityY < 0) {
                    Actor.player.velocityY = 0;
                }
            }
            if (Actor.player.velocityY < 0) {
                Actor.player.velocityY += Actor.decelPos;
                if (Actor.player.velocityY > 0) {
                    Actor.player.velocityY = 0;
                }
            }
        }
        if (GameCanvas.isKeyPressed(4) || GameCanvas.isKeyHeld(4)) {
            if (Actor.player.direction == 1) {
                Actor.player.velocityX += Actor.accelPos;
                this.direction = 1;
                this.setState(1, false);
            }
            else if (Actor.player.direction == 0 && Actor.player.velocityX == 0 && GameCanvas.isKeyPressed(4)) {
                this.direction = 1;
                this.setState(1, false);
            }
            else {
                // With direction 0, adding accelPos + decelPos (normally +3) brakes toward 0
                // from below. Example: -5 becomes -2, then 1, which is set to 0.
                Actor.player.velocityX += Actor.accelPos + Actor.decelPos;
                if (Actor.player.velocityX >= 0) {
                    Actor.player.velocityX = 0;
                }
                this.setState(2, false);
            }
            if (Actor.player.velocityY > 0) {
                Actor.player.velocityY += Actor.decelNeg;
                if (Actor.player.velocityY < 0) {
                    Actor.player.velocityY = 0;
                }
            }
            if (Actor.player.velocityY < 0) {
                Actor.player.velocityY += Actor.decelPos;
                if (Actor.player.velocityY > 0) {
                    Actor.player.velocityY = 0;
                }
            }
        }
        // Vertical keys have no facing rule. Key 1 adds accelNeg directly, so holding it against a
        // positive velocityY brakes and then reverses. Example: 4 becomes 2, then 0, then -2.
        if (GameCanvas.isKeyPressed(1) || GameCanvas.isKeyHeld(1)) {
            Actor.player.velocityY += Actor.accelNeg;
            this.setState(3, false);
            if (Actor.player.velocityX > 0) {
                Actor.player.velocityX += Actor.decelNeg;
                if (Actor.player.velocityX < 0) {
                    Actor.player.velocityX = 0;
                }
            }
            if (Actor.player.velocityX < 0) {
                Actor.player.velocityX += Actor.decelPos;
                if (Actor.player.velocityX > 0) {
                    Actor.player.velocityX = 0;
                }
            }
        }
        if (GameCanvas.isKeyPressed(16) || GameCanvas.isKeyHeld(16)) {
            Actor.player.velocityY += Actor.accelPos;
            this.setState(4, false);
            if (Actor.player.velocityX > 0) {
                Actor.player.velocityX += Actor.decelNeg;
                if (Actor.player.velocityX < 0) {
                    Actor.player.velocityX = 0;
                }
            }
            if (Actor.player.velocityX < 0) {
                Actor.player.velocityX += Actor.decelPos;
                if (Actor.player.velocityX > 0) {
                    Actor.player.velocityX = 0;
                }
            }
        }
        // Example: velocityX 8 plus accelPos 2 gives 10, clamped to 9.
        if (Actor.player.velocityX < Actor.minSpeed) {
            Actor.player.velocityX = Actor.minSpeed;
        }
        if (Actor.player.velocityX > Actor.maxSpeed) {
            Actor.player.velocityX = Actor.maxSpeed;
        }
        if (Actor.player.velocityY < Actor.minSpeed) {
            Actor.player.velocityY = Actor.minSpeed;
        }
        if (Actor.player.velocityY > Actor.maxSpeed) {
            Actor.player.velocityY = Actor.maxSpeed;
        }
        // flipX follows direction rather than velocity.
        if (this.direction == 0) {
            Actor.player.flipX = true;
        }
        else {
            Actor.player.flipX = false;
        }
    }
    
    /**
     * Per-tick dispatch on type. Most listed types run updateZone then updateAI, the player runs
     * updatePlayer, type 25 tests for pickup, and types 30 and 31 follow the player. Other types,
     * such as 8 to 13, do nothing here. Position and animation are not advanced by this method.
     */
    public final void update() {
        switch (this.type) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 14:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 23:
            case 24:
            case 26:
            case 27:
            case 33:
            case 34:
            case 35:
            case 36: {
                this.updateZone();
                this.updateAI();
                return;
            }
            case 28: {
                this.updateZone();
                this.updatePlayer();
                return;
            }
            case 25: {
                this.collectPickup();
                break;
            }
            case 30:
            case 31: {
                this.updateFollower();
                return;
            }
            default: {}
        }
    }
    
    /**
     * Walks a two-leg path of (dx, dy) pairs with the speed at index 4. Each leg lasts (dx + dy) /
     * speed ticks along one axis: a positive dx moves +x, otherwise +y, and a negative total
     * reverses the direction. Example: {40, 0, -40, 0, 4} moves +4 in x for 10 ticks, then -4 for
     * 10 ticks, and repeats.
     */
    public final void patrolPath() {
        // Any other path length, including no path, leaves the velocity untouched.
        if (this.path == null || this.path.length != 5) {
            return;
        }
        final int speed = Math.abs(this.path[4]);
        // A speed of 0 divides by zero and throws ArithmeticException.
        int count = (this.path[this.pathIndex * 2] + this.path[this.pathIndex * 2 + 1]) / speed;
        if (count > 0) {
            if (this.path[this.pathIndex * 2] > 0) {
                this.velocityX = speed;
                this.flipX = true;
            }
            else {
                this.velocityY = speed;
            }
        }
        else {
            if (this.path[this.pathIndex * 2] < 0) {
                this.velocityX = -speed;
                this.flipX = false;
            }
            else {
                this.velocityY = -speed;
            }
            count = -count;
        }
        // count is recomputed from the path on each call, so pathStep is compared against the full
        // length of the current leg.
        ++this.pathStep;
        if (this.pathStep == count) {
            this.pathStep = 0;
            ++this.pathIndex;
        }
        // Wraps after the last leg. With five entries, length / 2 is 2 legs, so index 4 is read
        // only as the speed.
        if (this.pathIndex >= this.path.length / 2) {
            this.pathIndex = 0;
        }
    }
    
    /**
     * The same leg rule as patrolPath, but with the speed at index 8, so path must be non-null
     * with at least nine entries; nine entries give four legs. Each call also sets the unused axis
     * to 0.
     */
    public final void followPath() {
        final int speed = Math.abs(this.path[8]);
        int count = (this.path[this.pathIndex * 2] + this.path[this.pathIndex * 2 + 1]) / speed;
        if (count > 0) {
            if (this.path[this.pathIndex * 2] > 0) {
                this.velocityX = speed;
                this.velocityY = 0;
                this.flipX = true;
            }
            else {
                this.velocityY = speed;
                this.velocityX = 0;
            }
        }
        else {
            if (this.path[this.pathIndex * 2] < 0) {
                this.velocityX = -speed;
                this.velocityY = 0;
                this.flipX = false;
            }
            else {
                this.velocityX = 0;
                this.velocityY = -speed;
            }
            count = -count;
        }
        ++this.pathStep;
        if (this.pathStep == count) {
            this.pathStep = 0;
            ++this.pathIndex;
        }
        if (this.pathIndex >= this.path.length / 2) {
            this.pathIndex = 0;
        }
    }
    
    /**
     * Timed vertical motion over a 45-call cycle: 20 calls still in state 0, 10 at -10, 5 still, 9
     * at +10, and a reset call. The reset leaves velocityY at 10, so with one position update per
     * call the actor descends ten steps, matching the ten steps of the rise.
     */
    public final void bob() {
        if (this.timer < 20) {
            this.velocityY = 0;
            ++this.timer;
            this.setState(0, false);
        }
        else if (this.timer < 30) {
            this.velocityY = -10;
            ++this.timer;
            this.setState(1, false);
        }
        else if (this.timer < 35) {
            this.velocityY = 0;
            ++this.timer;
            this.setState(1, false);
        }
        else if (this.timer < 44) {
            this.velocityY = 10;
            ++this.timer;
            this.setState(1, false);
        }
        else {
            this.velocityX = 0;
            this.timer = 0;
            this.setState(0, false);
        }
    }
    
    /**
     * Steps toward the player: 3 on the longer axis and 1 on the shorter, or 2 on both when they
     * are equal, each capped at the remaining distance. Magnitudes are set first, then negated on
     * axes where the actor is past the player. Example: actor (100, 50) and player (90, 80) give
     * adx 10 and ady 30, so speeds 1 and 3; x is greater, so the x speed becomes -1.
     */
    public final void chaseTarget() {
        final int adx = Math.abs(this.x - Actor.player.x);
        final int ady = Math.abs(this.y - Actor.player.y);
        if (adx < ady) {
            if (adx >= 1) {
                this.velocityX = 1;
            }
            else {
                this.velocityX = adx;
            }
            if (ady >= 3) {
                this.velocityY = 3;
            }
            else {
                this.velocityY = ady;
            }
        }
        else if (adx > ady) {
            if (adx >= 3) {
                this.velocityX = 3;
            }
            else {
                this.velocityX = adx;
            }
            if (ady >= 1) {
                this.velocityY = 1;
            }
            else {
                this.velocityY = ady;
            }
        }
        else if (adx >= 2) {
            this.velocityX = 2;
            this.velocityY = 2;
        }
        else {
            this.velocityX = adx;
            this.velocityY = ady;
        }
        // When neither difference is positive, the speeds stay positive. Otherwise the branch
        // taken negates x, y or both, for the axes where the actor is ahead of the player.
        if (this.x - Actor.player.x > 0 || this.y - Actor.player.y > 0) {
            if (this.x - Actor.player.x <= 0 && this.y - Actor.player.y >= 0) {
                this.velocityY = -this.velocityY;
            }
            else if (this.x - Actor.player.x >= 0 && this.y - Actor.player.y <= 0) {
                this.velocityX = -this.velocityX;
            }
            else if (this.x - Actor.player.x >= 0 && this.y - Actor.player.y >= 0) {
                this.velocityX = -this.velocityX;
                this.velocityY = -this.velocityY;
            }
        }
        if (adx == 0) {
            this.velocityX = 0;
        }
        if (ady == 0) {
            this.velocityY = 0;
        }
    }
    
    /**
     * The same stepping rule as chaseTarget with the spawn point as the target, plus a snap:
     * within 3 pixels on both axes, the actor is placed on the spawn point and stopped.
     */
    public final void returnToSpawn() {
        // Already home: the velocity is cleared so updatePosition leaves the actor there.
        if (this.x == this.spawnX && this.y == this.spawnY) {
            this.x = this.spawnX;
            this.y = this.spawnY;
            this.velocityX = 0;
            this.velocityY = 0;
        }
        else {
            // dx and dy point from the actor to the spawn point and feed only the snap test.
            // Example: dx 3 and dy -2 snap, while dx 4 does not.
            final int dx = this.spawnX - this.x;
            final int dy = this.spawnY - this.y;
            final int adx = Math.abs(this.x - this.spawnX);
            final int ady = Math.abs(this.y - this.spawnY);
            if (adx < ady) {
                if (adx >= 1) {
                    this.velocityX = 1;
                }
                else {
                    this.velocityX = adx;
                }
                if (ady >= 3) {
                    this.velocityY = 3;
                }
                else {
                    this.velocityY = ady;
                }
            }
            else if (adx > ady) {
                if (adx >= 3) {
                    this.velocityX = 3;
                }
                else {
                    this.velocityX = adx;
                }
                if (ady >= 1) {
                    this.velocityY = 1;
                }
                else {
                    this.velocityY = ady;
                }
            }
            else if (adx >= 2) {
                this.velocityX = 2;
                this.velocityY = 2;
            }
            else {
                this.velocityX = adx;
                this.velocityY = ady;
            }
            if (this.x - this.spawnX > 0 || this.y - this.spawnY > 0) {
                if (this.x - this.spawnX <= 0 && this.y - this.spawnY >= 0) {
                    this.velocityY = -this.velocityY;
                }
                else if (this.x - this.spawnX >= 0 && this.y - this.spawnY <= 0) {
                    this.velocityX = -this.velocityX;
                }
                else if (this.x - this.spawnX >= 0 && this.y - this.spawnY >= 0) {
                    this.velocityX = -this.velocityX;
                    this.velocityY = -this.velocityY;
                }
            }
            if (adx == 0) {
                this.velocityX = 0;
            }
            if (ady == 0) {
                this.velocityY = 0;
            }
            // Snap home once close enough.
            if (Math.abs(dx) < 4 && Math.abs(dy) < 4) {
                this.velocityX = 0;
                this.velocityY = 0;
                this.x = this.spawnX;
                this.y = this.spawnY;
            }
        }
    }
    
    /**
     * Player contact by category. Knockback sets the player's speed to 7 away from the actor on
     * each axis where their coordinates differ; an axis where they match keeps its speed. Health
     * drops by 1 unless invulnerable is set.
     */
    public final void checkCollision() {
        // Off-screen actors skip every test, so pursuing keeps its last value.
        if (this.onScreen) {
            final int aLeft = this.x + this.boundLeft;
            final int aRight = this.x + this.boundRight;
            final int aTop = this.y + this.boundTop;
            final int aBottom = this.y + this.boundBottom;
            switch (this.type) {
                case 0:
                case 1:
                case 2:
                case 5:
                case 7:
                case 19:
                case 20:
                case 23:
                case 24: {
                    // Damage types test the boxes at their current positions, with edges
                    // inclusive.
                    boolean hit = rectOverlap(Actor.player.x + Actor.player.boundLeft, Actor.player.x + Actor.player.boundRight, Actor.player.y + Actor.player.boundTop, Actor.player.y + Actor.player.boundBottom, aLeft, aRight, aTop, aBottom);
                    if (hit) {
                        if (this.x > Actor.player.x) {
                            Actor.player.velocityX = -7;
                        }
                        if (this.x < Actor.player.x) {
                            Actor.player.velocityX = 7;
                        }
                        if (this.y > Actor.player.y) {
                            Actor.player.velocityY = -7;
                        }
                        if (this.y < Actor.player.y) {
                            Actor.player.velocityY = 7;
                        }
                        if (!GameCanvas.invulnerable) {
                            Actor.player.hurt = true;
                            --Actor.player.health;
                            // Types 23 and 24 put the player in state 11; the others use state 8.
                            if (this.type == 24 || this.type == 23) {
                                Actor.player.setState(11, false);
                            }
                            else {
                                Actor.player.setState(8, false);
                            }
                        }
                        else {
                            // hit is cleared when invulnerable blocked the damage, so a type 23
                            // actor only triggers its effect when it actually hurt the player.
                            hit = false;
                        }
                        // A damaging type 23 contact places the shadow on this actor in state 0
                        // for 6 trailing ticks, and updateFollower leaves a state 0 shadow in
                        // place.
                        if (this.type == 23 && hit) {
                            this.collidable = false;
                            Actor.followerActive = true;
                            Actor.shadow.setState(0, false);
                            Actor.shadow.timer = 6;
                            Actor.shadow.x = this.x;
                            Actor.shadow.y = this.y;
                            break;
                        }
                        break;
                    }
                    break;
                }
                // Types 3 and 4 need a path of at least four entries. Indexes 0 and 2 give the
                // pursuit area's left and right, and 1 and 3 its top and bottom, each added to the
                // spawn point. Example: {-50, -30, 50, 30} spans 100 by 60 around the spawn point.
                case 3:
                case 4: {
                    final int pLeft = Actor.player.x + Actor.player.boundLeft;
                    final int pRight = Actor.player.x + Actor.player.boundRight;
                    final int pTop = Actor.player.y + Actor.player.boundTop;
                    final int pBottom = Actor.player.y + Actor.player.boundBottom;
                    // Chase the player while he is inside the area given by the path, relative to the spawn point.
                    this.pursuing = rectOverlap(pLeft, pRight, pTop, pBottom, this.spawnX + this.path[0], this.spawnX + this.path[2], this.spawnY + this.path[1], this.spawnY + this.path[3]);
                    if (rectOverlap(pLeft, pRight, pTop, pBottom, aLeft, aRight, aTop, aBottom)) {
                        if (this.x > Actor.player.x) {
                            Actor.player.velocityX = -7;
                        }
                        if (this.x < Actor.player.x) {
                            Actor.player.velocityX = 7;
                        }
                        if (this.y > Actor.player.y) {
                            Actor.player.velocityY = -7;
                        }
                        if (this.y < Actor.player.y) {
                            Actor.player.velocityY = 7;
                        }
                        if (!GameCanvas.invulnerable) {
                            Actor.player.hurt = true;
                            --Actor.player.health;
                            Actor.player.setState(8, false);
                            break;
                        }
                        break;
                    }
                    break;
                }
                // Blocking types test the player box shifted by its velocity, where it would be
                // after the next updatePosition, and stop the player before it enters. No health
                // is taken.
                case 6:
                case 14:
                case 17:
                case 18:
                case 26:
                case 27:
                case 33: {
                    if (rectOverlap(Actor.player.x + Actor.player.boundLeft + Actor.player.velocityX, Actor.player.x + Actor.player.boundRight + Actor.player.velocityX, Actor.player.y + Actor.player.boundTop + Actor.player.velocityY, Actor.player.y + Actor.player.boundBottom + Actor.player.velocityY, aLeft, aRight, aTop, aBottom)) {
                        Actor.player.velocityX = 0;
                        Actor.player.velocityY = 0;
                        // Types 26 and 27 also idle the player and raise closingHintActive, which
                        // blocks input in updatePlayer and halts type 27 in updateAI.
                        if (this.type == 26 || this.type == 27) {
                            Actor.player.setState(0, false);
                            GameCanvas.segmentBase = GameCanvas.frame;
                            GameCanvas.closingHintActive = true;
                        }
                        if (this.type == 33) {
                            // Each pass spends one key and stops further collision checks for
                            // this actor. Without a key it keeps blocking.
                            if (GameCanvas.keyCount > 0) {
                                this.active = false;
                                --GameCanvas.keyCount;
                                this.setState(1, false);
                            }
                            else {
                                this.active = true;
                            }
                        }
                        break;
                    }
                    break;
                }
                // Type 21 hurts only in states 0 to 5, the same states in which updateAI makes it
                // blink; damage sets the player to state 10.
                case 21: {
                    switch (this.state) {
                        case 0:
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                        case 5: {
                            if (rectOverlap(Actor.player.x + Actor.player.boundLeft, Actor.player.x + Actor.player.boundRight, Actor.player.y + Actor.player.boundTop, Actor.player.y + Actor.player.boundBottom, aLeft, aRight, aTop, aBottom)) {
                                if (this.x > Actor.player.x) {
                                    Actor.player.velocityX = -7;
                                }
                                if (this.x < Actor.player.x) {
                                    Actor.player.velocityX = 7;
                                }
                                if (this.y > Actor.player.y) {
                                    Actor.player.velocityY = -7;
                                }
                                if (this.y < Actor.player.y) {
                                    Actor.player.velocityY = 7;
                                }
                                if (!GameCanvas.invulnerable) {
                                    Actor.player.hurt = true;
                                    --Actor.player.health;
                                    Actor.player.setState(10, false);
                                }
                                break;
                            }
                            break;
                        }
                    }
                    break;
                }
            }
        }
    }
    
    /**
     * Probes GameCanvas.getAttr at eight points of this actor's box at its next position: the four
     * corners, plus four edge points level with the origin. Any probe returning 0 zeroes both axes
     * of the player's velocity, so a block on one axis also stops motion along the other.
     */
    public final void stopAtTiles() {
        final int nextX = this.x + this.velocityX;
        final int nextY = this.y + this.velocityY;
        final int areaLeft = GameCanvas.getAttr(nextX + this.boundLeft, nextY);
        final int areaTop = GameCanvas.getAttr(nextX, nextY + this.boundTop);
        final int areaRight = GameCanvas.getAttr(nextX + this.boundRight, nextY);
        final int areaBottom = GameCanvas.getAttr(nextX, nextY + this.boundBottom);
        final int areaLeftTop = GameCanvas.getAttr(nextX + this.boundLeft, nextY + this.boundTop);
        final int areaRightTop = GameCanvas.getAttr(nextX + this.boundRight, nextY + this.boundTop);
        final int areaRightBottom = GameCanvas.getAttr(nextX + this.boundRight, nextY + this.boundBottom);
        final int areaLeftBottom = GameCanvas.getAttr(nextX + this.boundLeft, nextY + this.boundBottom);
        if (areaLeft == 0 || areaTop == 0 || areaRight == 0 || areaBottom == 0 || areaLeftTop == 0 || areaRightTop == 0 || areaRightBottom == 0 || areaLeftBottom == 0) {
            Actor.player.velocityX = 0;
            Actor.player.velocityY = 0;
        }
    }
    
    /**
     * Inclusive overlap test that takes each box as left, right, top, bottom, not the usual left,
     * top order. Boxes that only share an edge count as overlapping; for example, a right edge of
     * 10 and a left edge of 10 overlap.
     */
    public static final boolean rectOverlap(final int ax1, final int ax2, final int ay1, final int ay2, final int bx1, final int bx2, final int by1, final int by2) {
        if (ax1 <= bx2 && ax2 >= bx1 && ay1 <= by2 && ay2 >= by1) {
            return true;
        }
        return false;
    }
    
    /**
     * Inclusive, so a point on any edge counts as inside. Uses the same left, right, top, bottom
     * argument order as rectOverlap.
     */
    public static final boolean pointInRect(final int px, final int py, final int left, final int right, final int top, final int bottom) {
        if (px >= left && px <= right && py >= top && py <= bottom) {
            return true;
        }
        return false;
    }
}
