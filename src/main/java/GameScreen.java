/*
 * Runs a full-screen MIDP game on a 240x320 canvas. The run() thread calls render() about every 80
 * ms; render draws into an off-screen back buffer, and paint() copies that buffer to the display.
 * The static screenState picks what each frame does: asset loading and splash, menus, stage
 * loading spread over several frames, gameplay with hint pages, and the score tally. setScreen()
 * resets stateTick, the per-screen frame counter that most screens use for timing. Gameplay
 * scrolls a two-layer tile map through a wrap-around buffer that redraws only newly exposed tile
 * rows and columns. Key events set bits in masks shared under the class lock; latchKeys() turns
 * them into per-frame presses before each render, and clearReleasedKeys() drops short taps after
 * it.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Extends the Nokia FullCanvas, so the game draws the whole display itself. Nearly all state is
 * static, so the static helpers and every instance share one game state.
 */
public final class GameScreen extends FullCanvas implements Runnable {
  public static MIDlet midlet;
  /**
   * Countdown shown in the HUD with three digits. updateAnimTicks lowers it by one every 13 frames
   * while canScroll is true, and the ranking screen turns each remaining unit into 15 points.
   */
  static int timeLeft = 0;
  static int levelTime = 0;
  /**
   * The stateTick value that drawStageHintB counts its ending pages from. Page k shows while
   * stateTick - stepBase is below 20 * (k + 1).
   */
  static int stepBase = 0;
  /**
   * Frame counter from 0 to 12 that paces the timeLeft countdown.
   */
  static int frameTick = 0;
  static int score = 0;
  /**
   * Score when the current stage started; the game-over banner puts score back to this value
   * before offering a retry.
   */
  static int startScore = 0;
  static int bonusA = 0;
  static int countA = 0;
  static int countB = 0;
  static int countC = 0;
  static int countD = 0;
  static int countE = 0;
  static boolean blinkA = false;
  static boolean blinkB = false;
  /**
   * Counts up to 300 with blinkA true, then jumps to 1000 with blinkA false (see
   * updateBlinkTimers). Starting at 200 gives 100 frames with the flag set.
   */
  static int blinkTimerA = 200;
  static int blinkTimerB = 200;
  /**
   * Selects the render() branch: 0 stage loading, 2 menus (see subState), 3 asset loading, 4
   * gameplay, 7 retry prompt, 9 sound prompt, 10 splash, 11 ranking tally, 12 final screen, 13
   * game-over banner, 14 exit screen. Values 5, 6 and 8 draw nothing.
   */
  static int screenState = 3;
  /**
   * Frames spent on the current screen. setScreen sets it to 0, and render adds 1 after every
   * frame, so a screen entered during a frame sees 1 on its first own frame.
   */
  public static int stateTick = 0;
  /**
   * Graphics that every draw helper writes to. The constructor sets it to the back buffer's
   * graphics, and run() passes it back into render(), so all drawing lands in backBuffer.
   */
  static Graphics currentGraphics;
  public Image backBuffer;
  public static boolean soundOn = true;

  /**
   * Index of the music slot last asked for, or -1. It is recorded even while sound is off, so
   * turning sound back on can replay the same track.
   */
  private static int currentTrack = -1;
  /**
   * Five MIDI players, one per track. stopTrack closes a player and nulls its slot, and playTrack
   * then rebuilds it from the resource.
   */
  private static Player[] musicPlayers;

  static Font defaultFont = Font.getDefaultFont();
  /**
   * strings index whose line breaks are cached in lineBreaks; -1 means nothing is cached yet.
   */
  public static int lastTextIndex = -1;
  /**
   * Character positions where drawWrappedText starts each new line; -1 marks the end of the list.
   */
  public static int[] lineBreaks = new int[4];

  /**
   * True while the stage-intro hint pages are shown. render() draws them over gameplay and blocks
   * the pause key while either flag is set.
   */
  public static boolean showingIntro = false;
  public static boolean showingEnding = false;

  /**
   * Which page drawSubScreen shows while screenState is 2: 0 main menu, 1 pause menu, 2 quit
   * prompt, 3 high scores, 4 scrolling help, 5 empty page, 6 stage select.
   */
  public static int subState = 0;
  /**
   * Camera position in map pixels for this frame, clamped by updateCamera.
   */
  static int scrollX = 0;
  static int scrollY = 0;
  /**
   * Camera position of the previous frame, used to detect a jump of more than one tile.
   */
  public static int cameraX = 0;
  public static int cameraY = 0;

  private static int mapCols;
  private static int mapRows;
  public static int tileW;
  public static int tileH;
  public static int mapPixelW;
  public static int mapPixelH;

  /**
   * Per-cell tile entries in row-major order, mapCols * mapRows long. Layer A is drawn over layer
   * B, and an entry of -1 in A means the cell shows only layer B.
   */
  private static short[] tileLayerA;
  private static short[] tileLayerB;

  /**
   * Per-cell attribute bytes of layer A, read through tileAttrAt.
   */
  private static byte[] attrLayerA;
  private static byte[] attrLayerB;

  /**
   * Size of the wrap-around map buffer in pixels, always a whole number of tiles (see
   * buildTileBuffers).
   */
  private static int bufW;
  private static int bufH;
  /**
   * Wrap-around cache of the map. Cell (col, row) lives at (col * tileW % bufW, row * tileH %
   * bufH), so scrolling only needs the newly exposed tiles redrawn.
   */
  private static Image mapBuffer;
  private static Graphics mapBufGraphics;
  private static Image tileImageA;
  private static Image tileImageB;
  /**
   * One-tile image where each tile is composed, with flipping, before it is copied into mapBuffer.
   */
  private static Image tileScratch;
  private static Graphics scratchGraphics;
  private static DirectGraphics directScratch;

  public static int tilesetIndexA = 0;
  public static int tilesetIndexB = 0;
  /**
   * Forces renderMapView to redraw every visible tile instead of only the new edge rows and
   * columns.
   */
  private static boolean mapDirty;
  /**
   * Tile columns and rows that mapBuffer currently holds, inclusive at both ends.
   */
  private static int visibleX0;
  private static int visibleY0;
  private static int visibleX1;
  private static int visibleY1;

  static Sprite heroSprite = new Sprite();
  /**
   * False while hint pages are shown. updateAnimTicks checks it, so the countdown stops during
   * hints.
   */
  boolean canScroll = true;
  /**
   * Five best scores in descending order; insertHighScore keeps that order and saveProgress stores
   * them.
   */
  public static int[] highScores = { 10000, 9000, 8000, 7000, 6000 };
  private static boolean running = true;
  public static long frameCount = 0L;
  public static DirectGraphics directGraphics = null;
  /**
   * Current stage number. The menus only set even values from 0 to 8, and the number is used
   * directly as the entry index in the map and sprite blocks.
   */
  public static int stage = 0;
  /**
   * Highest stage reached, as read from the record store. It sets how many entries the
   * stage-select menu offers.
   */
  public static int savedStage = 0;
  public static Image introImage;
  public static String introImageName = "logo.png";
  /**
   * Value of the ChannelID application property, forced to "126" unless it is one of "126" to
   * "134".
   */
  public static String channelId = "";
  /**
   * Stored with the progress record; ranking after stage 0 shows the purchase prompt while it is
   * false.
   */
  public static boolean fullVersion = false;
  /**
   * Lines produced by wrapText, drawn by the help page and the exit screen.
   */
  static String[] wrappedLines;
  public static Image coverBack;
  public static Image coverFront;
  public static Image menuSprites;
  public static Image interfaceImage;
  public static Image endImage;
  public static Image digitImage;
  /**
   * Whether the main menu shows its first entry (stage select); refreshed by setSubState(0).
   */
  public static boolean hasSave = false;
  Sprite showcaseA = new Sprite();
  Sprite showcaseB = new Sprite();
  Sprite showcaseC = new Sprite();
  Sprite showcaseD = new Sprite();
  Sprite showcaseE = new Sprite();
  Sprite showcaseF = new Sprite();
  public static boolean openWebsite = false;
  public static int menuCursor = 0;
  /**
   * y of the first help line; it drops by one pixel a frame so the text scrolls up, and
   * setSubState resets it to 256.
   */
  private static int textY = 256;
  /**
   * Resource stream kept open across loading steps 25 to 33 so each step can continue where the
   * previous one stopped.
   */
  public static DataInputStream dataStream;
  private static boolean paused = false;
  /**
   * Key bit masks from keyToMask. keysDown holds keys currently down, keysPressed the keys newly
   * down this frame, keysPrevDown the previous frame's keysDown, and keysReleased the keys
   * released before any frame had seen them.
   */
  private static int keysDown = 0;
  private static int keysPressed = 0;
  private static int keysPrevDown = 0;
  private static int keysReleased = 0;
  /**
   * Swaps the meaning of the two soft keys (masks 4096 and 8192) and the side their labels are
   * drawn on.
   */
  public static boolean leftHanded = false;
  /**
   * Text table read by loadStrings. Indexes are fixed throughout the code: 0 to 32 hint pages, 35
   * to 53 menu texts, and small indexes also name tileset images.
   */
  public static String[] strings;
  /**
   * Largest camera offsets, one pixel less than map size minus screen size, so the tile just past
   * the right or bottom screen edge still lies inside the map.
   */
  public static int maxScrollY;
  public static int maxScrollX;
  /**
   * First offset table of o.bin. loadFrames skips offsets[2] bytes to reach the frame data, and
   * loading step 25 skips offsets[0] bytes.
   */
  public static int[] offsets;

  /**
   * Stores the MIDlet for platform requests, fixes the channel id, creates the 240x320 back buffer
   * that all screens draw into, and loads the music players.
   */
  public GameScreen(MIDlet app) {
    midlet = app;
    channelId = app.getAppProperty("ChannelID");
    if (channelId == null) {
      channelId = "126";
    }
    // Any id outside "126" to "134" falls back to "126", the same value used when the property is
    // absent.
    if ((channelId.equals("126")) || (channelId.equals("127")) || (channelId.equals("128")) || (channelId.equals("129")) || (channelId.equals("130")) || (channelId.equals("131"))
        || (channelId.equals("132")) || (channelId.equals("133")) || (channelId.equals("134"))) {
    } else {
      channelId = "126";
    }
    backBuffer = Image.createImage(240, 320);
    currentGraphics = backBuffer.getGraphics();
    loadMusic();
  }

  /**
   * Every screen change goes through here so that stateTick-based timers start from zero on the
   * new screen.
   */
  public static final void setScreen(int screen) {
    screenState = screen;
    stateTick = 0;
  }

  /**
   * One frame of the current screen. It is called from run() with the back buffer's graphics, not
   * by the system paint cycle.
   */
  protected final void render(Graphics g) {
    currentGraphics = g;
    directGraphics = DirectUtils.getDirectGraphics(g);
    // Must run before any screen code so that isPressed reports this frame's new presses.
    latchKeys();
    try {
      switch (screenState) {
      case 0:
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        runLoadStep(stage, stateTick);
        break;
      case 3:
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        loadImageAsset(stateTick);
        break;
      case 4:
        // Order matters: the camera follows the hero's position from the previous update, actors
        // then move, and the map, sprites and HUD are drawn over each other in that order.
        updateCamera();
        updateAnimTicks();
        updateActors();
        renderMapView(scrollX, scrollY);
        drawSprites();
        drawHud();
        if (showingIntro) {
          drawStageHintA();
        }
        if (showingEnding) {
          drawStageHintB();
        }
        // The pause key is ignored while hint pages are up, since the same soft keys flip the
        // pages.
        if ((!showingIntro) && (!showingEnding)) {
          if (!isSelectPressed()) {
            break;
          }
          setScreen(2);
          setSubState(1);
        }
        break;
      case 2:
        drawSubScreen();
        break;
      case 7:
        drawConfirmBox();
        break;
      case 9:
        updateStartMenu();
        break;
      case 10:
        drawIntroSplash();
        break;
      case 11:
        drawRankingScreen();
        break;
      case 13:
        drawGameOverBanner();
        break;
      case 14:
        drawCreditsScreen();
        break;
      case 5:
      case 6:
      case 8:
      case 12:
      default:
        // Of the values grouped here, only 12 draws anything; the others leave the back buffer
        // unchanged.
        if (screenState != 12) {
          break;
        }
        drawStartTransition();
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    // Runs after the screen code, so a setScreen during this frame leaves stateTick at 1, not 0.
    stateTick += 1;
    // Drops keys released before any frame saw them, once this frame has had a chance to read them
    // as pressed.
    clearReleasedKeys();
  }

  /**
   * Only copies the finished back buffer; all drawing has already been done by render.
   */
  protected final void paint(Graphics g) {
    g.drawImage(backBuffer, 0, 0, 0);
  }

  /**
   * s.bin starts with an int count and that many int offsets, followed by the tracks back to back.
   * Track i is z[i+1] - z[i] bytes long, so the table needs at least six entries for five tracks.
   * Any failure is ignored, and the players that were not built stay unset.
   */
  private static void loadMusic() {
    try {
      DataInputStream in = new DataInputStream("/s.bin".getClass().getResourceAsStream("/s.bin"));
      int y = in.readInt();
      int[] z = new int[y];
      for (int i = 0; i < y; i++) {
        z[i] = in.readInt();
      }
      musicPlayers = new Player[5];
      for (int i = 0; i < 5; i++) {
        // Example: offsets 0, 3000, 5200 make track 0 3000 bytes and track 1 2200 bytes, each read
        // in file order.
        int len = z[(i + 1)] - z[i];
        byte[] a = new byte[len];
        in.read(a);
        InputStream is = new ByteArrayInputStream(a);
        musicPlayers[i] = Manager.createPlayer(is, "audio/midi");
        is.close();
      }
      in.close();
    } catch (Exception e) {
    }
  }

  /**
   * Rebuilds only player n. It reads the same offset table, skips the bytes of tracks 0 to n-1,
   * and returns as soon as track n is built.
   */
  private static void loadMusicTrack(int n) {
    try {
      DataInputStream in = new DataInputStream("/s.bin".getClass().getResourceAsStream("/s.bin"));

      int y = in.readInt();
      int[] z = new int[y];
      for (int i = 0; i < y; i++) {
        z[i] = in.readInt();
      }
      for (int i = 0; i < 5; i++) {
        int len = z[(i + 1)] - z[i];
        if (i < n) {
          in.skip(len);
        } else {
          byte[] a = new byte[len];
          in.read(a);
          InputStream is = new ByteArrayInputStream(a);
          musicPlayers[i] = Manager.createPlayer(is, "audio/midi");
          is.close();
          in.close();
          return;
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Starts track n looping forever (loop count -1). When sound is off or n is -1 it only records
   * n, so the track can be started later from currentTrack.
   */
  public static final void playTrack(int n) {
    if ((!soundOn) || (n == -1)) {
      currentTrack = n;
      return;
    }
    try {
      // Stops and closes the old player first; this also nulls its slot, which is why the null
      // check below reloads the track.
      stopTrack();
      currentTrack = n;
      if (musicPlayers[currentTrack] == null) {
        loadMusicTrack(currentTrack);
      }
      musicPlayers[currentTrack].realize();
      musicPlayers[currentTrack].prefetch();
      musicPlayers[currentTrack].setLoopCount(-1);
      musicPlayers[currentTrack].start();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Stops, deallocates and closes the current player, then nulls its slot so the next playTrack
   * rebuilds it. It returns at once when no track or no player is set, and it swallows errors.
   */
  public static final void stopTrack() {
    if (currentTrack == -1) {
      return;
    }
    if (musicPlayers[currentTrack] == null) {
      return;
    }
    try {
      if (musicPlayers[currentTrack].getState() == Player.STARTED) {
        musicPlayers[currentTrack].stop();
      }
      if (musicPlayers[currentTrack].getState() == Player.PREFETCHED) {
        musicPlayers[currentTrack].deallocate();
      }
      musicPlayers[currentTrack].close();
      // The slot is cleared because a closed Player cannot be started again.
      musicPlayers[currentTrack] = null;
    } catch (Exception localException) {
    }
  }

  /**
   * Sound prompt shown after the splash. The select key starts with music and track 0, the confirm
   * key starts muted, and both go to the main menu.
   */
  public static final void updateStartMenu() {
    currentGraphics.setColor(0);
    currentGraphics.fillRect(0, 0, 240, 320);
    currentGraphics.setColor(16777215);
    String text1 = strings[35];
    drawOutlinedText(currentGraphics, text1, 120, 160, 17);
    drawSoftKeyLabels();
    if (isSelectPressed()) {
      soundOn = true;
      playTrack(0);
      setScreen(2);
      setSubState(0);
    } else if (isConfirmPressed()) {
      soundOn = false;
      setScreen(2);
      setSubState(0);
    }
  }

  /**
   * Draws text in colour 3247855 (0x318EEF, the same as RGB 49, 142, 239) with a black outline
   * made from four diagonal one-pixel copies. Null or empty text draws nothing, and the colour set
   * by the caller does not affect the text.
   */
  public static final void drawOutlinedText(Graphics g, String text, int x, int y, int anchor) {
    if ((text == null) || (text.equals(""))) {
      return;
    }
    g.setColor(0);
    g.drawString(text, x - 1, y - 1, anchor);
    g.drawString(text, x - 1, y + 1, anchor);
    g.drawString(text, x + 1, y - 1, anchor);
    g.drawString(text, x + 1, y + 1, anchor);
    g.setColor(3247855);
    g.drawString(text, x, y, anchor);
  }

  /**
   * Draws the two soft-key captions in the bottom corners: anchor 40 is bottom-right and 36 is
   * bottom-left. In the default layout strings[43] sits on the left and belongs to mask 4096
   * (isSelectPressed); leftHanded mirrors both.
   */
  public static final void drawSoftKeyLabels() {
    currentGraphics.setColor(3247855);
    if (leftHanded) {
      drawOutlinedText(currentGraphics, strings[43], 240, 320, 40);
      drawOutlinedText(currentGraphics, strings[44], 0, 320, 36);
    } else {
      drawOutlinedText(currentGraphics, strings[44], 240, 320, 40);
      drawOutlinedText(currentGraphics, strings[43], 0, 320, 36);
    }
  }

  /**
   * Stage select (subState 6). It lists savedStage / 2 + 1 entries; choosing entry k starts stage
   * 2k from score 0 through the loading screen.
   */
  public final void drawMenuOptions() {
    String[] menuLabels = { strings[38], strings[39], strings[40], strings[41], strings[42] };

    currentGraphics.setColor(0, 0, 0);
    currentGraphics.fillRect(0, 0, 240, 320);
    // The cursor wraps within the shown entries; for example savedStage 4 gives 3 entries for
    // stages 0, 2 and 4.
    moveMenuCursor(savedStage / 2 + 1);
    int selected = menuCursor;

    currentGraphics.setColor(3247855);
    currentGraphics.drawString(strings[37], 120, 35, 17);

    for (int i = 0; i <= savedStage / 2; i++) {
      if (i == selected) {
        currentGraphics.setColor(244, 161, 70);
        currentGraphics.drawString(menuLabels[i], 120, 75 + 30 * i, 17);
      } else {
        currentGraphics.setColor(3247855);
        currentGraphics.drawString(menuLabels[i], 120, 75 + 30 * i, 17);
      }
    }
    drawSoftKeyLabels();
    if (isSelectPressed()) {
      score = 0;
      switch (selected) {
      case 0:
        stage = 0;
        setScreen(0);
        break;
      case 1:
        stage = 2;
        setScreen(0);
        break;
      case 2:
        stage = 4;
        setScreen(0);
        break;
      case 3:
        stage = 6;
        setScreen(0);
        break;
      case 4:
        stage = 8;
        setScreen(0);
        break;
      }
    }
    if (isConfirmPressed()) {
      setSubState(0);
    }
  }

  /**
   * Retry prompt reached from the game-over banner. The select key reloads the same stage, since
   * stage is unchanged, while confirm returns to the main menu with track 0.
   */
  public final void drawConfirmBox() {
    currentGraphics.setColor(0);
    currentGraphics.fillRect(0, 0, 240, 320);
    currentGraphics.setColor(16777215);

    String text1 = strings[36];
    drawOutlinedText(currentGraphics, text1, 120, 160, 17);
    drawSoftKeyLabels();

    if (isSelectPressed()) {
      setScreen(0);
    } else if (isConfirmPressed()) {
      playTrack(0);
      setScreen(2);
      setSubState(0);
    }
  }

  /**
   * Draws a hint page into the bottom panel at y 227 after resetting the clip to the full screen,
   * since map drawing leaves a narrower clip behind.
   */
  public static final void drawHelpText(int index) {
    currentGraphics.setClip(0, 0, 240, 320);
    currentGraphics.clipRect(0, 0, 240, 320);
    drawWrappedText(index, 227, false);
  }

  /**
   * Draws strings[index] wrapped to 240 pixels, 23 pixels per line. Line breaks are computed once
   * per index and cached in lineBreaks, then the method calls itself to draw from the cache.
   */
  public static final void drawWrappedText(int index, int y, boolean indent) {
    String text;
    if (indent) {
      text = "        " + strings[index];
    } else {
      text = strings[index];
    }
    String a;
    // Cache hit: each line ends at the next stored break, and the text after the last break is
    // drawn when a -1 is found.
    if (index == lastTextIndex) {
      currentGraphics.setColor(3247855);
      int a2 = 0;
      for (int i = 0; i < lineBreaks.length; i++) {
        if (lineBreaks[i] == -1) {
          a = text.substring(a2);
          currentGraphics.drawString(a, 0, y + 23 * i, 20);
          break;
        }
        a = text.substring(a2, lineBreaks[i]);
        currentGraphics.drawString(a, 0, y + 23 * i, 20);
        a2 = lineBreaks[i];
      }
    } else {
      // compute line break positions for a 240 pixel wide screen, then draw
      int w0 = 0;
      int w1 = 0;
      int w2 = 0;
      int i = 0;
      while (w1 < text.length()) {
        // A character starts a new line when adding its width would pass 240. With 12-pixel
        // characters, 20 fit (240) and the 21st gives 12 + 240 > 240, so a break is stored at
        // index 20 and the new line starts at width 12.
        if ((w0 = defaultFont.charWidth(text.charAt(w1))) + w2 > 240) {
          w2 = w0;
          lineBreaks[i] = w1;
          i += 1;
        } else {
          w2 += w0;
        }
        w1 += 1;
      }
      // Unused slots get -1 so the drawing loop knows where the last line ends.
      while (i < lineBreaks.length) {
        lineBreaks[i] = -1;
        i += 1;
      }
      lastTextIndex = index;
      // The recursive call finds index == lastTextIndex and takes the drawing branch above.
      drawWrappedText(index, y, indent);
    }
  }

  /**
   * Stage intro pages. Each page stays for 20 frames, and the confirm key jumps stateTick to the
   * next 20-frame boundary; after the last page showingIntro is cleared.
   */
  public final void drawStageHintA() {
    currentGraphics.setColor(0, 0, 0);
    currentGraphics.fillRect(0, 225, 240, 95);
    currentGraphics.setColor(49, 142, 239);
    // Cleared on every frame a page is shown, so the countdown halts; it is set again below once
    // the pages are done.
    canScroll = false;
    switch (stage) {
    case 2:
      if (stateTick < 20) {
        drawHelpText(8);
        if (isConfirmPressed()) {
          // Setting the tick to the next boundary shows the following page on the next frame,
          // since render then adds 1.
          stateTick = 20;
          break;
        }
      } else {
        if (stateTick < 40) {
          drawHelpText(9);
          if (isConfirmPressed()) {
            stateTick = 40;
            break;
          }
          break;
        }
        showingIntro = false;
      }
      break;
    case 4:
      if (stateTick < 20) {
        drawHelpText(0);
        if (isConfirmPressed()) {
          stateTick = 20;
          break;
        }
      } else {
        if (stateTick < 40) {
          drawHelpText(23);
          if (isConfirmPressed()) {
            stateTick = 40;
            break;
          }
          break;
        }
        showingIntro = false;
      }
      break;
    case 6:
      if (stateTick < 20) {
        drawHelpText(26);
        if (isConfirmPressed()) {
          stateTick = 20;
          break;
        }
      } else {
        showingIntro = false;
      }
      break;
    case 8:
      if (stateTick < 20) {
        drawHelpText(28);
        if (isConfirmPressed()) {
          stateTick = 20;
          break;
        }
      } else {
        if (stateTick < 40) {
          drawHelpText(29);
          if (isConfirmPressed()) {
            stateTick = 40;
            break;
          }
          break;
        }
        if (stateTick < 60) {
          drawHelpText(30);
          if (isConfirmPressed()) {
            stateTick = 60;
            break;
          }
          break;
        }
        showingIntro = false;
      }
      break;
    case 0:
      if (stateTick < 20) {
        drawHelpText(0);
        if (isConfirmPressed()) {
          stateTick = 20;
          break;
        }
      } else {
        if (stateTick < 40) {
          drawHelpText(1);
          if (isConfirmPressed()) {
            stateTick = 40;
            break;
          }
          break;
        }
        if (stateTick < 60) {
          drawHelpText(2);
          if (isConfirmPressed()) {
            stateTick = 60;
            break;
          }
          break;
        }
        showingIntro = false;
      }
      break;
    case 1:
    case 3:
    case 5:
    case 7:
    default:
      break;
    }
    if (!showingIntro) {
      canScroll = true;
    }
  }

  /**
   * Stage ending pages, timed like drawStageHintA but counted from stepBase. After the last page
   * the ranking screen (11) starts with track 3.
   */
  public final void drawStageHintB() {
    currentGraphics.setColor(0, 0, 0);
    currentGraphics.fillRect(0, 225, 240, 95);
    currentGraphics.setColor(3247855);
    canScroll = false;
    switch (stage) {
    case 2:
      // Subtracting stepBase lets the pages start at any point in the stage. With stepBase 500 and
      // stateTick 530, page two shows and confirm sets stateTick to 540.
      if (stateTick - stepBase < 20) {
        drawHelpText(10);
        if (isConfirmPressed()) {
          stateTick = (stepBase + 20);
          break;
        }
      } else {
        if (stateTick - stepBase < 40) {
          drawHelpText(11);
          if (isConfirmPressed()) {
            stateTick = (stepBase + 40);
            break;
          }
          break;
        }
        if (stateTick - stepBase < 60) {
          drawHelpText(12);
          if (isConfirmPressed()) {
            stateTick = (stepBase + 60);
            break;
          }
          break;
        }
        if (stateTick - stepBase < 80) {
          drawHelpText(0);
          if (isConfirmPressed()) {
            stateTick = (stepBase + 80);
            break;
          }
          break;
        }
        if (stateTick - stepBase < 100) {
          drawHelpText(13);
          if (isConfirmPressed()) {
            stateTick = (stepBase + 100);
            break;
          }
          break;
        }
        if (stateTick - stepBase < 120) {
          drawHelpText(14);
          if (isConfirmPressed()) {
            stateTick = (stepBase + 120);
            break;
          }
          break;
        }
        if (stateTick - stepBase < 140) {
          drawHelpText(15);
          if (isConfirmPressed()) {
            stateTick = (stepBase + 140);
            break;
          }
          break;
        }
        if (stateTick - stepBase < 160) {
          drawHelpText(16);
          if (isConfirmPressed()) {
            stateTick = (stepBase + 160);
            break;
          }
          break;
        }
        if (stateTick - stepBase < 180) {
          drawHelpText(17);
          if (isConfirmPressed()) {
            stateTick = (stepBase + 180);
            break;
          }
          break;
        }
        if (stateTick - stepBase < 200) {
          drawHelpText(18);
          if (isConfirmPressed()) {
            stateTick = (stepBase + 200);
            break;
          }
          break;
        }
        if (stateTick - stepBase < 220) {
          drawHelpText(19);
          if (isConfirmPressed()) {
            stateTick = (stepBase + 220);
            break;
          }
          break;
        }
        if (stateTick - stepBase < 240) {
          drawHelpText(20);
          if (isConfirmPressed()) {
            stateTick = (stepBase + 240);
            break;
          }
          break;
        }
        if (stateTick - stepBase < 260) {
          drawHelpText(0);
          if (isConfirmPressed()) {
            stateTick = (stepBase + 260);
            break;
          }
          break;
        }
        if (stateTick - stepBase < 280) {
          drawHelpText(4);
          if (isConfirmPressed()) {
            stateTick = (stepBase + 280);
          }
        } else {
          if (stateTick - stepBase < 300) {
            drawHelpText(0);
            if (isConfirmPressed()) {
              stateTick = (stepBase + 300);
              break;
            }
            break;
          }
          if (stateTick - stepBase < 320) {
            drawHelpText(4);
            if (isConfirmPressed()) {
              stateTick = (stepBase + 320);
              break;
            }
            break;
          }
          if (stateTick - stepBase < 340) {
            drawHelpText(5);
            if (isConfirmPressed()) {
              stateTick = (stepBase + 340);
              break;
            }
            break;
          }
          if (stateTick - stepBase < 360) {
            drawHelpText(21);
            if (isConfirmPressed()) {
              stateTick = (stepBase + 360);
              break;
            }
            break;
          }
          if (stateTick - stepBase < 380) {
            drawHelpText(22);
            if (isConfirmPressed()) {
              stateTick = (stepBase + 380);
              break;
            }
            break;
          }
          // 游戏结束之后的动画
          showingEnding = false;
          setScreen(11);
          playTrack(3);
          break;
        }
      }
      break;
    case 4:
      if (stateTick - stepBase < 20) {
        drawHelpText(24);
        if (isConfirmPressed()) {
          stateTick = (stepBase + 20);
          break;
        }
      } else {
        if (stateTick - stepBase < 40) {
          drawHelpText(25);
          if (isConfirmPressed()) {
            stateTick = (stepBase + 40);
            break;
          }
          break;
        }
        showingEnding = false;
        setScreen(11);
        playTrack(3);
      }
      break;
    case 6:
      if (stateTick - stepBase < 20) {
        drawHelpText(27);
        if (isConfirmPressed()) {
          stateTick = (stepBase + 20);
          break;
        }
      } else {
        showingEnding = false;
        setScreen(11);
        playTrack(3);
      }
      break;
    case 8:
      if (stateTick - stepBase < 20) {
        drawHelpText(31);
        if (isConfirmPressed()) {
          stateTick = (stepBase + 20);
          break;
        }
      } else {
        if (stateTick - stepBase < 40) {
          drawHelpText(32);
          if (isConfirmPressed()) {
            stateTick = (stepBase + 40);
            break;
          }
          break;
        }
        showingEnding = false;
        setScreen(11);
        playTrack(3);
      }
      break;
    case 0:
      if (stateTick - stepBase < 20) {
        drawHelpText(3);
        if (isConfirmPressed()) {
          stateTick = (stepBase + 20);
          break;
        }
      } else {
        if (stateTick - stepBase < 40) {
          drawHelpText(0);
          if (isConfirmPressed()) {
            stateTick = (stepBase + 40);
            break;
          }
          break;
        }
        if (stateTick - stepBase < 60) {
          drawHelpText(4);
          if (isConfirmPressed()) {
            stateTick = (stepBase + 60);
            break;
          }
          break;
        }
        if (stateTick - stepBase < 80) {
          drawHelpText(0);
          if (isConfirmPressed()) {
            stateTick = (stepBase + 80);
            break;
          }
          break;
        }
        if (stateTick - stepBase < 100) {
          drawHelpText(4);
          if (isConfirmPressed()) {
            stateTick = (stepBase + 100);
            break;
          }
          break;
        }
        if (stateTick - stepBase < 120) {
          drawHelpText(5);
          if (isConfirmPressed()) {
            stateTick = (stepBase + 120);
            break;
          }
          break;
        }
        if (stateTick - stepBase < 140) {
          drawHelpText(6);
          if (isConfirmPressed()) {
            stateTick = (stepBase + 140);
            break;
          }
          break;
        }
        if (stateTick - stepBase < 160) {
          drawHelpText(7);
          if (isConfirmPressed()) {
            stateTick = (stepBase + 160);
            break;
          }
          break;
        }
        // 游戏结束之后的动画
        showingEnding = false;
        setScreen(11);
        playTrack(3);
      }
      break;
    case 1:
    case 3:
    case 5:
    case 7:
    default:
      break;
    }
    if (!showingEnding) {
      canScroll = true;
    }
  }

  /**
   * Startup loading, one step per frame: stateTick is the step number and the bar's maximum is 12.
   * Step 1 must come before the image steps that depend on strings, and step 12 moves to the
   * splash (screen 10).
   */
  public final void loadImageAsset(int which) {
    drawLoadingBar(which, 12);
    try {
      switch (which) {
      case 0:
        break;
      case 1:
        loadStrings();
        break;
      case 2:
        break;
      case 3:
        break;
      case 4:
        introImage = Image.createImage("/" + introImageName);
        break;
      case 5:
        loadFrames();
        break;
      case 6:
        coverFront = Image.createImage("/cover_front.png");
        break;
      case 10:
        coverBack = Image.createImage("/cover_back.png");
        break;
      case 7:
        menuSprites = Image.createImage("/caidan.png");
        break;
      case 8:
        interfaceImage = Image.createImage("/interface0.png");
        break;
      case 9:
        endImage = Image.createImage("/end.png");
        break;
      case 11:
        digitImage = Image.createImage("/shuzi.png");
        break;
      // Reached at stateTick 12, after all assets; the splash then starts its own 30-frame timer.
      default:
        setScreen(10);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Centres the view on the hero (half of 240x320 is 120x160) and clamps it to the map. For
   * example, hero x 100 gives -20, which is clamped to 0.
   */
  public static final void updateCamera() {
    scrollX = (Sprite.hero.x - 120);
    scrollY = (Sprite.hero.y - 160);
    scrollX = clamp(scrollX, 0, maxScrollX);
    scrollY = clamp(scrollY, 0, maxScrollY);
    // renderMapView only adds one row or column per edge, so a move of more than one tile in a
    // frame needs a full redraw.
    if ((Math.abs(cameraX - scrollX) > tileW) || (Math.abs(cameraY - scrollY) > tileH)) {
      mapDirty = true;
    }
    cameraX = scrollX;
    cameraY = scrollY;
  }

  /**
   * Checks hi before lo, so when hi is below lo the result is hi for any v above hi.
   */
  public static final int clamp(int v, int lo, int hi) {
    if (v > hi) {
      return hi;
    }
    if (v < lo) {
      return lo;
    }
    return v;
  }

  /**
   * Loads the two tileset images named by the strings table and sizes the wrap-around buffer and
   * the one-tile scratch image for the current tile size. It must run after the map data has set
   * tileW, tileH and the tileset indices.
   */
  private static void buildTileBuffers() {
    try {
      tileImageA = Image.createImage("/" + strings[tilesetIndexA]);
      tileImageB = Image.createImage("/" + strings[tilesetIndexB]);
      tileImageA.getWidth();
      tileImageB.getWidth();
    } catch (Exception e) {
      e.printStackTrace();
    }
    // Room for every column the view can touch. With 16-pixel tiles, bufW = 271 / 16 * 16 = 256
    // (16 columns, the most that columns camX/16 to (camX+240)/16 can span) and bufH = 351 / 16 *
    // 16 = 336.
    bufW = ((240 + (tileW << 1) - 1) / tileW * tileW);
    bufH = ((320 + (tileH << 1) - 1) / tileH * tileH);
    mapBuffer = Image.createImage(bufW, bufH);
    mapBufGraphics = mapBuffer.getGraphics();
    tileScratch = Image.createImage(tileW, tileH);
    scratchGraphics = tileScratch.getGraphics();
    directScratch = DirectUtils.getDirectGraphics(scratchGraphics);
    // The new buffer is empty, so the next frame must draw every visible tile.
    mapDirty = true;
  }

  // Redraws only the newly exposed tile columns/rows into the wrap-around buffer,
  // then copies the visible window from it to the screen.
  private static void renderMapView(int camX, int camY) {
    // Inclusive tile range under the 240x320 view; with 16-pixel tiles and camX 100 this is
    // columns 6 to 21.
    int tx0 = camX / tileW;
    int ty0 = camY / tileH;
    int tx1 = (camX + 240) / tileW;
    int ty1 = (camY + 320) / tileH;
    if (mapDirty) {
      mapDirty = false;
      renderTileRegion(tx0, ty0, tx1, ty1);
      visibleX0 = tx0;
      visibleY0 = ty0;
      visibleX1 = tx1;
      visibleY1 = ty1;
    } else {
      if ((visibleX0 != tx0) || (visibleX1 != tx1)) {
        int rx0;
        int rx1;
        // Moving right or down draws the columns past the old right edge; otherwise the columns
        // before the old left edge. Either way it is at most one tile, since a larger jump sets
        // mapDirty.
        if ((visibleX0 < tx0) || (visibleX1 < tx1)) {
          rx0 = visibleX1 + 1;
          rx1 = tx1;
        } else {
          rx0 = tx0;
          rx1 = visibleX0 - 1;
        }
        renderTileRegion(rx0, ty0, rx1, ty1);
        visibleX0 = tx0;
        visibleX1 = tx1;
      }
      if ((visibleY0 != ty0) || (visibleY1 != ty1)) {
        int ry0;
        int ry1;
        if ((visibleY0 < ty0) || (visibleY1 < ty1)) {
          ry0 = visibleY1 + 1;
          ry1 = ty1;
        } else {
          ry0 = ty0;
          ry1 = visibleY0 - 1;
        }
        // Uses the already updated column range, so a diagonal move also fills the corner tile.
        renderTileRegion(tx0, ry0, tx1, ry1);
        visibleY0 = ty0;
        visibleY1 = ty1;
      }
    }
    // The view's position inside the wrap-around buffer. When bx1 is not above bx0, the view
    // crosses the buffer edge and is copied in two or four pieces.
    int bx0 = camX % bufW;
    int by0 = camY % bufH;
    int bx1 = (camX + 240) % bufW;
    int by1 = (camY + 320) % bufH;
    if (bx1 > bx0) {
      if (by1 > by0) {
        drawBufferRegion(bx0, by0, 240, 320, 0, 0);
      } else {
        drawBufferRegion(bx0, by0, 240, 320 - by1, 0, 0);
        drawBufferRegion(bx0, 0, 240, by1, 0, 320 - by1);
      }
    } else if (by1 > by0) {
      // Example with bufW 256 and camX 100: bx0 100 and bx1 84, so pixels 100 to 255 (156 wide) go
      // to x 0 and pixels 0 to 83 go to x 156.
      drawBufferRegion(bx0, by0, 240 - bx1, 320, 0, 0);
      drawBufferRegion(0, by0, bx1, 320, 240 - bx1, 0);
    } else {
      drawBufferRegion(bx0, by0, 240 - bx1, 320 - by1, 0, 0);
      drawBufferRegion(bx0, 0, 240 - bx1, by1, 0, 320 - by1);
      drawBufferRegion(0, by0, bx1, 320 - by1, 240 - bx1, 0);
      drawBufferRegion(0, 0, bx1, by1, 240 - bx1, 320 - by1);
    }
    // drawBufferRegion narrowed the clip; it is reset so that sprites and the HUD can draw
    // anywhere.
    currentGraphics.setClip(0, 0, 240, 320);
    currentGraphics.clipRect(0, 0, 240, 320);
  }

  /**
   * Draws the tiles in the inclusive tile rectangle into mapBuffer at their wrapped positions,
   * column by column from the wrapped x of x0.
   */
  private static void renderTileRegion(int x0, int y0, int x1, int y1) {
    int baseX = (x0 * tileW % bufW);
    for (int y = y0; y <= y1; y++) {
      int x = baseX;
      int z = y * tileH % bufH;
      if (z >= bufH) {
        z -= bufH;
      }
      for (int x2 = x0; x2 <= x1; x2++) {
        int idx = y * mapCols + x2;
        short w0 = tileLayerB[idx];
        short t0 = tileLayerA[idx];
        // top two bits of a tile entry select mirroring, the low 10 bits the tile number
        int c0 = Frame.attrBits((t0 & 0x8000) != 0, (t0 & 0x4000) != 0);
        int c1 = Frame.attrBits((w0 & 0x8000) != 0, (w0 & 0x4000) != 0);
        // A foreground entry of -1 leaves only the background tile. Otherwise the background is
        // drawn into the scratch tile first and the foreground over it, so transparent foreground
        // pixels keep the background.
        if (t0 != -1) {
          short q0 = (short) (t0 & 0x3FF);
          short q1 = (short) (w0 & 0x3FF);
          // Tilesets are one row of tiles, so tile number q starts at x = q * tileW.
          int sx0 = q0 * tileW;
          int sy0 = 0;
          int sx1 = q1 * tileW;
          int sy1 = 0;
          // The Nokia flip flags (0x2000 horizontal, 0x4000 vertical, 180 rotate) mirror the whole
          // tileset, so the source offset is mirrored too. In a 160-pixel-wide set, tile 2 at x 32
          // becomes 160 - 32 - 16 = 112.
          if (((c0 & 0x2000) != 0) || (c0 == 180)) {
            sx0 = tileImageA.getWidth() - sx0 - tileW;
          }
          if (((c0 & 0x4000) != 0) || (c0 == 180)) {
            sy0 = tileImageA.getHeight() - sy0 - tileH;
          }
          if (((c1 & 0x2000) != 0) || (c1 == 180)) {
            sx1 = tileImageB.getWidth() - sx1 - tileW;
          }
          if (((c1 & 0x4000) != 0) || (c1 == 180)) {
            sy1 = tileImageB.getHeight() - sy1 - tileH;
          }
          mapBufGraphics.setClip(x, z, tileW, tileH);
          mapBufGraphics.clipRect(x, z, tileW, tileH);
          scratchGraphics.setClip(0, 0, tileW, tileH);
          scratchGraphics.clipRect(0, 0, tileW, tileH);
          // 0 means no flip, so the plain MIDP drawImage is used; any other value goes through
          // DirectGraphics with that manipulation.
          if (c1 == 0) {
            scratchGraphics.drawImage(tileImageB, -sx1, -sy1, 20);
          } else {
            directScratch.drawImage(tileImageB, -sx1, -sy1, 20, c1);
          }
          mapBufGraphics.drawImage(tileScratch, x, z, 20);
          if (c0 == 0) {
            scratchGraphics.drawImage(tileImageA, -sx0, -sy0, 20);
          } else {
            directScratch.drawImage(tileImageA, -sx0, -sy0, 20, c0);
          }
          mapBufGraphics.drawImage(tileScratch, x, z, 20);
        } else {
          short q1 = (short) (w0 & 0x3FF);
          mapBufGraphics.setClip(x, z, tileW, tileH);
          mapBufGraphics.clipRect(x, z, tileW, tileH);
          int sx1 = q1 * tileW;
          int sy1 = 0;
          if (((c1 & 0x2000) != 0) || (c1 == 180)) {
            sx1 = tileImageB.getWidth() - sx1 - tileW;
          }
          if (((c1 & 0x4000) != 0) || (c1 == 180)) {
            sy1 = tileImageB.getHeight() - sy1 - tileH;
          }
          scratchGraphics.setClip(0, 0, tileW, tileH);
          scratchGraphics.clipRect(0, 0, tileW, tileH);
          if (c1 == 0) {
            scratchGraphics.drawImage(tileImageB, -sx1, -sy1, 20);
          } else {
            directScratch.drawImage(tileImageB, -sx1, -sy1, 20, c1);
          }
          mapBufGraphics.drawImage(tileScratch, x, z, 20);
        }
        // Wraps to the buffer's left edge instead of running past it.
        x += tileW;
        if (x >= bufW) {
          x -= bufW;
        }
      }
    }
  }

  /**
   * Attribute byte of layer A under map pixel (x, y), or 0 outside the map.
   */
  public static final int tileAttrAt(int x, int y) {
    int idx;
    if ((idx = tileIndexAt(x, y)) == -1) {
      return 0;
    }
    return attrLayerA[idx];
  }

  /**
   * Returns -1 for points outside the map. x < 0 and y < 0 are tested separately because integer
   * division rounds toward zero, so x from -1 to -(tileW - 1) would otherwise land in column 0.
   */
  public static final int tileIndexAt(int x, int y) {
    int indice2 = x / tileW;
    int indice3 = y / tileH;
    if ((indice2 >= mapCols) || (indice2 < 0) || (x < 0)) {
      return -1;
    }
    if ((indice3 >= mapRows) || (indice3 < 0) || (y < 0)) {
      return -1;
    }
    int idx = indice3 * mapCols + indice2;
    if ((idx >= attrLayerA.length) || (idx < 0)) {
      return -1;
    }
    return idx;
  }

  /**
   * Draws the HUD icons from three animations of heroSprite, then the health bar, score and timer.
   */
  public final void drawHud() {
    currentGraphics.setClip(0, 0, 240, 320);
    currentGraphics.clipRect(0, 0, 240, 320);
    heroSprite.setAnim(2, false);
    heroSprite.frame.draw(currentGraphics, 25, 305, false, false, heroSprite.flags);
    heroSprite.setAnim(4, false);
    heroSprite.frame.draw(currentGraphics, 25, 10, false, false, heroSprite.flags);
    heroSprite.setAnim(3, false);
    heroSprite.frame.draw(currentGraphics, 25, 30, false, false, heroSprite.flags);
    currentGraphics.setColor(0, 0, 0);
    // Blacks out the lost part of a 24-pixel bar, 3 pixels per health point. With health 5 it
    // covers x 28 to 36, 9 pixels wide.
    currentGraphics.fillRect(13 + Sprite.hero.health * 3, 303, (8 - Sprite.hero.health) * 3, 4);
    drawDigits(score, 5, 20, 7);
    drawDigits(timeLeft, 3, 20, 27);
  }

  /**
   * Draws number with exactly count digits from digitImage: 5x7 glyphs side by side, drawn 6
   * pixels apart. Leading zeros are kept, and digits above count are dropped, so 123456 shown with
   * 5 digits is 23456.
   */
  public final void drawDigits(int number, int count, int x, int y) {
    int[] digits = new int[count];
    int v1 = 10;
    for (int i = count - 1; i >= 0; i--) {
      // Digit i = number % 10^k / 10^(k-1), filled from the right. For 1234 with 5 digits this
      // gives 0, 1, 2, 3, 4.
      digits[i] = (number % v1 / (v1 / 10));
      v1 *= 10;
    }
    for (int i = 0; i < count; i++) {
      drawRegionImage(digitImage, 5 * digits[i], 0, 5, 7, 0, x + 6 * i, y, 0);
    }
  }

  /**
   * Draws live, visible sprites relative to the camera in four passes, so items end up on top and
   * the first pass at the bottom. Bullets are drawn but not advanced in animation here.
   */
  public final void drawSprites() {
    for (int i = 0; i < Sprite.spriteCount; i++) {
      Sprite obj;
      if (((obj = Sprite.activeSprites[i]).alive) && (obj.visible)) {
        obj.draw(currentGraphics, scrollX, scrollY);
        obj.animate();
      }
    }
    for (int i = 0; i < Sprite.bulletCount; i++) {
      Sprite obj;
      if (((obj = Sprite.bullets[i]).alive) && (obj.visible)) {
        obj.draw(currentGraphics, scrollX, scrollY);
      }
    }
    for (int i = 0; i < Sprite.enemyCount; i++) {
      Sprite obj;
      if (((obj = Sprite.enemies[i]).alive) && (obj.visible)) {
        // Enemies of kind 26 are drawn only on stage 2, although updateActors still updates them.
        if (obj.kind != 26) {
          obj.draw(currentGraphics, scrollX, scrollY);
          obj.animate();
        } else if (stage == 2) {
          obj.draw(currentGraphics, scrollX, scrollY);
          obj.animate();
        }
      }
    }
    for (int i = 0; i < Sprite.itemCount; i++) {
      Sprite obj;
      if (((obj = Sprite.items[i]).alive) && (obj.visible)) {
        obj.draw(currentGraphics, scrollX, scrollY);
        obj.animate();
      }
    }
  }

  /**
   * Counts 12 frames and lowers timeLeft on the 13th, about 1.04 s per unit at 80 ms frames; the
   * count is held while canScroll is false.
   */
  public final void updateAnimTicks() {
    if ((canScroll == true)) {
      if (frameTick < 12) {
        frameTick += 1;
        return;
      }
      frameTick = 0;
      timeLeft -= 1;
    }
  }

  /**
   * Updates only actors whose row is within one of the hero's row, in a fixed order: bullets,
   * items, other sprites, enemies, the hero's fire, then enemies of kind 28, then the blink
   * timers.
   */
  public final void updateActors() {
    int i = Sprite.bulletCount - 1;
    Sprite obj;
    while (i >= 0) {
      if ((obj = Sprite.bullets[i]).row <= Sprite.hero.row + 1) {
        if (obj.row >= Sprite.hero.row - 1) {
          if ((obj.alive)) {
            obj.think();
          }
        }
      }
      i--;
    }
    i = Sprite.itemCount - 1;
    while (i >= 0) {
      if ((obj = Sprite.items[i]).row <= Sprite.hero.row + 1) {
        if (obj.row >= Sprite.hero.row - 1) {
          if ((obj.alive)) {
            obj.think();
          }
        }
      }
      i--;
    }
    i = Sprite.spriteCount - 1;
    while (i >= 0) {
      if ((obj = Sprite.activeSprites[i]).row <= Sprite.hero.row + 1) {
        if (obj.row >= Sprite.hero.row - 1) {
          if (obj.alive) {
            obj.think();
            obj.interact();
          }
        }
      }
      i--;
    }
    i = Sprite.enemyCount - 1;
    while (i >= 0) {
      if (((obj = Sprite.enemies[i]).row <= Sprite.hero.row + 1) && (obj.row >= Sprite.hero.row - 1)) {
        if ((obj.alive)) {
          if (obj.kind != 28) {
            obj.think();
            obj.interact();
          }
        } else if ((obj.kind == 24) || (obj.kind == 21)) {
          obj.think();
          obj.interact();
        }
      } else if ((obj.alive) && ((obj.kind == 27) || (obj.kind == 30) || (obj.kind == 31))) {
        obj.think();
        obj.interact();
      }
      i--;
    }
    // Kind 28 enemies are held back until here, so they act after the hero has fired this frame.
    Sprite.hero.fire();
    i = Sprite.enemyCount - 1;
    while (i >= 0) {
      if ((obj = Sprite.enemies[i]).row <= Sprite.hero.row + 1) {
        if (obj.row >= Sprite.hero.row - 1) {
          if ((obj.alive)) {
            if (obj.kind == 28) {
              obj.think();
              obj.interact();
            }
          }
        }
      }
      i--;
    }
    updateBlinkTimers();
  }

  /**
   * Each timer keeps its flag true until it reaches 300, then parks at 1000 with the flag false;
   * only code that sets the timer below 300 again restarts it.
   */
  public final void updateBlinkTimers() {
    if (blinkTimerA < 300) {
      blinkTimerA += 1;
      blinkA = true;
    } else {
      blinkTimerA = 1000;
      blinkA = false;
    }
    if (blinkTimerB < 300) {
      blinkTimerB += 1;
      blinkB = true;
    } else {
      blinkTimerB = 1000;
      blinkB = false;
    }
  }

  /**
   * Inserts score into the descending list, pushing lower entries down and dropping the last one.
   * A tie does not enter. Example: 8500 into 10000 to 6000 gives 10000, 9000, 8500, 8000, 7000.
   */
  public static final void insertHighScore() {
    for (int i = 0; i < 5; i++) {
      if (score > highScores[i]) {
        for (int j = 4; j > i; j--) {
          highScores[j] = highScores[(j - 1)];
        }
        highScores[i] = score;
        break;
      }
    }
  }

  /**
   * Writes record 1 as: boolean fullVersion, byte of the highest stage, five int scores.
   * loadProgress reads the same order.
   */
  public static final void saveProgress() {
    try {
      RecordStore rs = RecordStore.openRecordStore("PotoRecord", true);

      ByteArrayOutputStream b = new ByteArrayOutputStream();
      DataOutputStream ds;
      (ds = new DataOutputStream(b)).writeBoolean(fullVersion);
      // Stores the larger of the current and saved stage, so replaying an early stage keeps later
      // progress.
      if (stage > savedStage) {
        ds.writeByte(stage);
      } else {
        ds.writeByte(savedStage);
      }
      for (int i = 0; i < 5; i++) {
        ds.writeInt(highScores[i]);
      }
      ds.flush();
      byte[] a = b.toByteArray();
      // Record 1 is created when the store is empty, so the setRecord below always has a record to
      // replace.
      if (rs.getNumRecords() < 1) {
        rs.addRecord(a, 0, a.length);
      }
      rs.setRecord(1, a, 0, a.length);
      rs.closeRecordStore();
      ds.close();
      b.close();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Reads record 1 back into fullVersion, savedStage and highScores; with no record the defaults
   * stay.
   */
  public static final void loadProgress() {
    try {
      RecordStore rs = RecordStore.openRecordStore("PotoRecord", true);
      if (rs.getNumRecords() > 0) {
        ByteArrayInputStream b = new ByteArrayInputStream(rs.getRecord(1));
        DataInputStream ds;
        fullVersion = (ds = new DataInputStream(b)).readBoolean();
        savedStage = ds.readByte();
        for (int i = 0; i < 5; i++) {
          highScores[i] = ds.readInt();
        }
        ds.close();
        b.close();
      }
      rs.closeRecordStore();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * True when a record exists and its stage is above 0. It also loads the record, so fullVersion
   * and the scores are refreshed each time it runs.
   */
  public static final boolean hasSaveData() {
    boolean flag = false;
    try {
      RecordStore rs = RecordStore.openRecordStore("PotoRecord", true);
      if (rs.getNumRecords() < 1) {
        flag = false;
      } else {
        loadProgress();
        if (savedStage == 0) {
          flag = false;
        } else {
          flag = true;
        }
      }
      rs.closeRecordStore();
    } catch (Exception e) {
      e.printStackTrace();
    }
    return flag;
  }

  /**
   * Copies the buffer rectangle at (srcX, srcY) to (dstX, dstY) by clipping to the target and
   * offsetting the whole mapBuffer.
   */
  private static void drawBufferRegion(int srcX, int srcY, int w, int h, int dstX, int dstY) {
    currentGraphics.setClip(dstX, dstY, w, h);
    currentGraphics.clipRect(dstX, dstY, w, h);
    currentGraphics.drawImage(mapBuffer, dstX - srcX, dstY - srcY, 0);
  }

  /**
   * Progress bar 168 pixels wide inside a frame. Step p of max fills p * 168 / max pixels, so step
   * 20 of 39 fills 86.
   */
  static final void drawLoadingBar(int p, int max) {
    currentGraphics.setColor(16777215);
    currentGraphics.drawRect(36, 240, 170, 5);
    currentGraphics.setColor(3247855);
    currentGraphics.fillRect(37, 242, p * 168 / max, 2);
    currentGraphics.drawString("载入中...", (240 - currentGraphics.getFont().stringWidth("载入中...")) / 2, 215, 20);
  }

  public static final void clearIntroImage() {
    introImage = null;
  }

  /**
   * White splash with the intro image centred for 30 frames (about 2.4 s). The image is then
   * released and the sound prompt (screen 9) follows.
   */
  public static final void drawIntroSplash() {
    currentGraphics.setColor(16777215);
    currentGraphics.fillRect(0, 0, 240, 320);
    Image a = introImage;
    if (stateTick < 30) {
      currentGraphics.drawImage(a, (240 - a.getWidth()) / 2, (320 - a.getHeight()) / 2, 20);
    } else {
      clearIntroImage();
      setScreen(9);
    }
  }

  /**
   * Drawn over the last game frame without clearing it. After 40 frames score goes back to
   * startScore, the music stops and the retry prompt (screen 7) opens.
   */
  public final void drawGameOverBanner() {
    drawRegionImage(endImage, 60, 0, 73, 22, 0, 84, 30, 0);
    if (stateTick > 40) {
      score = startScore;
      setScreen(7);
      stopTrack();
    }
  }

  /**
   * Stage tally. After 20 frames of title the rows appear one every 10 frames from frame 30, the
   * bonus is added at frame 110, and from frame 120 the next stage is chosen.
   */
  public final void drawRankingScreen() {
    currentGraphics.setColor(0);
    currentGraphics.fillRect(0, 0, 240, 320);
    drawRegionImage(endImage, 0, 0, 60, 22, 0, 90, 10, 0);
    if (stateTick < 20) {
      return;
    }
    if (stateTick < 120) {
      showcaseA.kind = 28;
      showcaseA.frame = Frame.frames[showcaseA.kind];
      showcaseA.setAnim(0, false);
      showcaseA.animate();
      showcaseA.frame.draw(currentGraphics, 65, 50, false, false, showcaseA.flags);
      currentGraphics.setFont(Font.getFont(0, 1, 0));
      currentGraphics.setColor(3247855);
      // After frame 30 either soft key skips to 110. The nested checks below then see 110 in the
      // same frame, so the bonus is still added.
      if (stateTick > 30) {
        if (isSelectPressed()) {
          stateTick = 110;
        } else if (isConfirmPressed()) {
          stateTick = 110;
        }
        currentGraphics.drawString(" X ", 96, 45, 0);
        currentGraphics.drawString(String.valueOf(Sprite.hero.health), 118, 45, 0);
        if (stateTick > 40) {
          showcaseC.kind = 25;
          showcaseC.frame = Frame.frames[showcaseC.kind];
          showcaseC.setAnim(5, false);
          showcaseC.animate();
          showcaseC.frame.draw(currentGraphics, 80, 85, false, false, showcaseC.flags);
          currentGraphics.drawString(" X ", 96, 75, 0);
          currentGraphics.drawString(String.valueOf(countB), 118, 75, 0);
          if (stateTick > 50) {
            showcaseE.kind = 25;
            showcaseE.frame = Frame.frames[showcaseE.kind];
            showcaseE.setAnim(6, false);
            showcaseE.animate();
            showcaseE.frame.draw(currentGraphics, 80, 115, false, false, showcaseE.flags);
            currentGraphics.drawString(" X ", 96, 105, 0);
            currentGraphics.drawString(String.valueOf(countA), 118, 105, 0);
            if (stateTick > 60) {
              showcaseF.kind = 25;
              showcaseF.frame = Frame.frames[showcaseF.kind];
              showcaseF.setAnim(7, false);
              showcaseF.animate();
              showcaseF.frame.draw(currentGraphics, 80, 145, false, false, showcaseF.flags);
              currentGraphics.drawString(" X ", 96, 135, 0);
              currentGraphics.drawString(String.valueOf(countE), 118, 135, 0);
              if (stateTick > 70) {
                showcaseB.kind = 25;
                showcaseB.frame = Frame.frames[showcaseB.kind];
                showcaseB.setAnim(8, false);
                showcaseB.animate();
                showcaseB.frame.draw(currentGraphics, 80, 175, false, false, showcaseB.flags);
                currentGraphics.drawString(" X ", 96, 165, 0);
                currentGraphics.drawString(String.valueOf(countC), 118, 165, 0);
                if (stateTick > 80) {
                  showcaseD.kind = 25;
                  showcaseD.frame = Frame.frames[showcaseD.kind];
                  showcaseD.setAnim(9, false);
                  showcaseD.animate();
                  showcaseD.frame.draw(currentGraphics, 80, 205, false, false, showcaseD.flags);
                  currentGraphics.drawString(" X ", 96, 195, 0);
                  currentGraphics.drawString(String.valueOf(countD), 118, 195, 0);
                  if (stateTick > 90) {
                    currentGraphics.drawString(" 时间  X ", 46, 225, 0);
                    currentGraphics.drawString(String.valueOf(timeLeft), 118, 225, 0);
                    if (stateTick > 100) {
                      currentGraphics.drawString(" 分数  = ", 46, 255, 0);
                      currentGraphics.drawString(String.valueOf(score), 118, 255, 0);
                      // Bonus = health * 200 + timeLeft * 15; health 5 and time 40 give 1600. Both
                      // are zeroed so the rows show 0 and a later skip back to 110 adds nothing.
                      if (stateTick == 110) {
                        score += Sprite.hero.health * 200 + timeLeft * 15;
                        Sprite.hero.health = 0;
                        timeLeft = 0;
                      }
                    }
                  }
                }
              }
            }
          }
        }
      }
      // Back to the default font, which later text is measured with.
      currentGraphics.setFont(Font.getDefaultFont());
    } else {
      // This branch runs every frame from tick 120. When the purchase prompt is shown, stage goes
      // up and back down each frame, so it stays unchanged until a key is chosen.
      stage += 2;
      if (stage <= 8) {
        if (stage == 2) {
          if (fullVersion) {
            insertHighScore();
            saveProgress();
            setScreen(0);
          } else {
            // the next stage needs the full version: show the purchase prompt
            stage -= 2;
            int option = 0;
            currentGraphics.setColor(0, 0, 0);
            currentGraphics.fillRect(0, 170, 240, 150);
            String[] options = { "正版游戏收费一次", "只需2元终身使用", "超级有趣海底世界" };
            drawOutlinedText(currentGraphics, options[0], 120, 175, 17);
            drawOutlinedText(currentGraphics, options[1], 120, 195, 17);
            drawOutlinedText(currentGraphics, options[2], 120, 215, 17);
            drawSoftKeyLabels();
            if (isSelectPressed()) {
              boolean flag;
              // Only a true result moves on to stage 4 with fullVersion set and saved; a false
              // result or the confirm key returns to the main menu.
              if ((flag = ChannelCheck.check(channelId, 7))) {
                stage += 2;
                fullVersion = true;
                insertHighScore();
                saveProgress();
                setScreen(0);
              } else {
                playTrack(0);
                setScreen(2);
                setSubState(0);
              }
            } else if (isConfirmPressed()) {
              playTrack(0);
              setScreen(2);
              setSubState(0);
            }
          }
        } else {
          insertHighScore();
          saveProgress();
          setScreen(0);
        }
      } else {
        // Past stage 8 the stage is held at 8, the result is saved and the final screen (12)
        // follows.
        stage = 8;
        insertHighScore();
        saveProgress();
        setScreen(12);
      }
    }
  }

  /**
   * Final screen after the last stage: a 5x5 grid of one animation plus one centred figure. Either
   * soft key returns to the main menu with track 0.
   */
  public final void drawStartTransition() {
    currentGraphics.setColor(0);
    currentGraphics.fillRect(0, 0, 240, 320);
    showcaseE.setAnim(6, false);
    showcaseE.animate();
    for (int i = 0; i < 5; i++) {
      for (int j = 0; j < 5; j++) {
        showcaseE.frame.draw(currentGraphics, 80 + i * 20, 120 + j * 20, false, false, showcaseE.flags);
      }
    }
    showcaseA.setAnim(7, false);
    showcaseA.animate();
    showcaseA.frame.draw(currentGraphics, 120, 160, false, false, showcaseA.flags);
    if (isSelectPressed()) {
      setScreen(2);
      setSubState(0);
      playTrack(0);
    } else if (isConfirmPressed()) {
      setScreen(2);
      setSubState(0);
      playTrack(0);
    }
  }

  // Splits text at '|', '\n' or when a line reaches the given pixel width.
  static final void wrapText(String input, int width) {
    // The first pass counts lines to size wrappedLines and the second pass fills it. Both test the
    // width before adding a character, so the character that reaches the width still ends its line
    // and the two passes agree on the count. '|' and '\n' break the line and are dropped, and a
    // new line starts at width 0 in both passes; a mark at the very end leaves an empty last line.
    int count = 0;
    int c2 = 0;
    String text = input;
    int base = 1;
    for (int i = 0; i < text.length(); i++) {
      if ((text.charAt(i) == '|') || (text.charAt(i) == '\n') || (c2 >= width)) {
        base += 1;
        c2 = 0;
      }
      if ((text.charAt(i) != '|') && (text.charAt(i) != '\n')) {
        c2 += defaultFont.charWidth(text.charAt(i));
      }
    }
    wrappedLines = new String[base];
    base = count = c2 = 0;
    int start = 0;
    while (c2 < wrappedLines.length) {
      while ((count < text.length()) && (text.charAt(count) != '|') && (text.charAt(count) != '\n') && (base < width)) {
        base += defaultFont.charWidth(text.charAt(count));
        count++;
      }
      // Each pass takes characters until a mark, the end, or the width is reached. For example,
      // "ab|cd" gives the lines "ab" and "cd", with the mark skipped below.
      wrappedLines[c2] = text.substring(start, count);
      c2 += 1;
      base = 0;
      if ((count < text.length()) && ((text.charAt(count) == '|') || (text.charAt(count) == '\n'))) {
        count += 1;
      }
      start = count;
    }
  }

  /**
   * Thin wrapper so every region draw uses currentGraphics.
   */
  public static final void drawRegionImage(Image image, int x_src, int y_src, int width, int height, int transform, int x_dest, int y_dest, int anchor) {
    currentGraphics.drawRegion(image, x_src, y_src, width, height, transform, x_dest, y_dest, anchor);
  }

  /**
   * Animates the menu background as 80 strips, each 4 pixels tall. Each strip is shifted left by 0
   * to 4 pixels, by an amount that depends on the strip's row modulo 8 and on stateTick % 18, so
   * the strips ripple. Copying 244 pixels from x 5 keeps the 240-pixel screen covered at every
   * shift.
   */
  public final void drawCoverScroll() {
    for (int i = 0; i < 80; i++) {
      // The residue is always 0 to 7; only even tick residues 0 to 16 redraw. On the other ticks
      // no strip is drawn, and the back buffer keeps the previous frame's strips.
      switch ((i + 8) % 8) {
      case 0:
        if (stateTick % 18 == 0) {
          drawRegionImage(coverBack, 5, 0 + i * 4, 244, 4, 0, -2, i * 4, 0);
          break;
        } else if ((stateTick % 18 == 0 + 2)) {
          drawRegionImage(coverBack, 5, 0 + i * 4, 244, 4, 0, -1, i * 4, 0);
          break;
        } else if ((stateTick % 18 == 0 + 4)) {
          drawRegionImage(coverBack, 5, 0 + i * 4, 244, 4, 0, 0, i * 4, 0);
          break;
        } else if ((stateTick % 18 == 0 + 6)) {
          drawRegionImage(coverBack, 5, 0 + i * 4, 244, 4, 0, -1, i * 4, 0);
          break;
        } else if ((stateTick % 18 == 0 + 8)) {
          drawRegionImage(coverBack, 5, 0 + i * 4, 244, 4, 0, -2, i * 4, 0);
          break;
        } else if ((stateTick % 18 == 0 + 10)) {
          drawRegionImage(coverBack, 5, 0 + i * 4, 244, 4, 0, -3, i * 4, 0);
          break;
        } else if ((stateTick % 18 == 0 + 12)) {
          drawRegionImage(coverBack, 5, 0 + i * 4, 244, 4, 0, -4, i * 4, 0);
          break;
        } else if ((stateTick % 18 == 0 + 14)) {
          drawRegionImage(coverBack, 5, 0 + i * 4, 244, 4, 0, -3, i * 4, 0);
          break;
        } else if ((stateTick % 18 == 0 + 16)) {
          drawRegionImage(coverBack, 5, 0 + i * 4, 244, 4, 0, -2, i * 4, 0);
        }
        break;
      case 1:
        if (stateTick % 18 == 0) {
          drawRegionImage(coverBack, 5, 0 + i * 4, 244, 4, 0, -1, i * 4, 0);
          break;
        } else if ((stateTick % 18 == 0 + 2)) {
          drawRegionImage(coverBack, 5, 0 + i * 4, 244, 4, 0, 0, i * 4, 0);
          break;
        } else if ((stateTick % 18 == 0 + 4)) {
          drawRegionImage(coverBack, 5, 0 + i * 4, 244, 4, 0, -1, i * 4, 0);
          break;
        } else if ((stateTick % 18 == 0 + 6)) {
          drawRegionImage(coverBack, 5, 0 + i * 4, 244, 4, 0, -2, i * 4, 0);
          break;
        } else if ((stateTick % 18 == 0 + 8)) {
          drawRegionImage(coverBack, 5, 0 + i * 4, 244, 4, 0, -3, i * 4, 0);
          break;
        } else if ((stateTick % 18 == 0 + 10)) {
          drawRegionImage(coverBack, 5, 0 + i * 4, 244, 4, 0, -4, i * 4, 0);
          break;
        } else if ((stateTick % 18 == 0 + 12)) {
          drawRegionImage(coverBack, 5, 0 + i * 4, 244, 4, 0, -3, i * 4, 0);
          break;
        } else if ((stateTick % 18 == 0 + 14)) {
          drawRegionImage(coverBack, 5, 0 + i * 4, 244, 4, 0, -2, i * 4, 0);
          break;
        } else if ((stateTick % 18 == 0 + 16)) {
          drawRegionImage(coverBack, 5, 0 + i * 4, 244, 4, 0, -1, i * 4, 0);
        }
        break;
      case 2:
        if (stateTick % 18 == 0) {
          drawRegionImage(coverBack, 5, 0 + i * 4, 244, 4, 0, 0, i * 4, 0);
          break;
        } else if ((stateTick % 18 == 0 + 2)) {
          drawRegionImage(coverBack, 5, 0 + i * 4, 244, 4, 0, -1, i * 4, 0);
          break;
        } else if ((stateTick % 18 == 0 + 4)) {
          drawRegionImage(coverBack, 5, 0 + i * 4, 244, 4, 0, -2, i * 4, 0);
          break;
        } else if ((stateTick % 18 == 0 + 6)) {
          drawRegionImage(coverBack, 5, 0 + i * 4, 244, 4, 0, -3, i * 4, 0);
          break;
        } else if ((stateTick % 18 == 0 + 8)) {
          drawRegionImage(coverBack, 5, 0 + i * 4, 244, 4, 0, -4, i * 4, 0);
          break;
        } else if ((stateTick % 18 == 0 + 10)) {
          drawRegionImage(coverBack, 5, 0 + i * 4, 244, 4, 0, -3, i * 4, 0);
          break;
        } else if ((stateTick % 18 == 0 + 12)) {
          drawRegionImage(coverBack, 5, 0 + i * 4, 244, 4, 0, -2, i * 4, 0);
          break;
        } else if ((stateTick % 18 == 0 + 14)) {
          drawRegionImage(coverBack, 5, 0 + i * 4, 244, 4, 0, -1, i * 4, 0);
          break;
        } else if ((stateTick % 18 == 0 + 16)) {
          drawRegionImage(coverBack, 5, 0 + i * 4, 244, 4, 0, 0, i * 4, 0);
        }
        break;
      case 3:
        if (stateTick % 18 == 0) {
          drawRegionImage(coverBack, 5, 0 + i * 4, 244, 4, 0, -1, i * 4, 0);
          break;
        } else if ((stateTick % 18 == 0 + 2)) {
          drawRegionImage(coverBack, 5, 0 + i * 4, 244, 4, 0, 0, i * 4, 0);
          break;
        } else if ((stateTick % 18 == 0 + 4)) {
          drawRegionImage(coverBack, 5, 0 + i * 4, 244, 4, 0, -1, i * 4, 0);
          break;
        } else if ((stateTick % 18 == 0 + 6)) {
          drawRegionImage(coverBack, 5, 0 + i * 4, 244, 4, 0, -2, i * 4, 0);
          break;
        } else if ((stateTick % 18 == 0 + 8)) {
          drawRegionImage(coverBack, 5, 0 + i * 4, 244, 4, 0, -3, i * 4, 0);
          break;
        } else if ((stateTick % 18 == 0 + 10)) {
          drawRegionImage(coverBack, 5, 0 + i * 4, 244, 4, 0, -4, i * 4, 0);
          break;
        } else if ((stateTick % 18 == 0 + 12)) {
          drawRegionImage(coverBack, 5, 0 + i * 4, 244, 4, 0, -3, i * 4, 0);
          break;
        } else if ((stateTick % 18 == 0 + 14)) {
          drawRegionImage(coverBack, 5, 0 + i * 4, 244, 4, 0, -2, i * 4, 0);
          break;
        } else if ((stateTick % 18 == 0 + 16)) {
          drawRegionImage(coverBack, 5, 0 + i * 4, 244, 4, 0, -1, i * 4, 0);
        }
        break;
      case 4:
        if (stateTick % 18 == 0) {
          drawRegionImage(coverBack, 5, 0 + i * 4, 244, 4, 0, -2, i * 4, 0);
          break;
        } else if ((stateTick % 18 == 0 + 2)) {
          drawRegionImage(coverBack, 5, 0 + i * 4, 244, 4, 0, -1, i * 4, 0);
          break;
        } else if ((stateTick % 18 == 0 + 4)) {
          drawRegionImage(coverBack, 5, 0 + i * 4, 244, 4, 0, 0, i * 4, 0);
          break;
        } else if ((stateTick % 18 == 0 + 6)) {
          drawRegionImage(coverBack, 5, 0 + i * 4, 244, 4, 0, -1, i * 4, 0);
          break;
        } else if ((stateTick % 18 == 0 + 8)) {
          drawRegionImage(coverBack, 5, 0 + i * 4, 244, 4, 0, -2, i * 4, 0);
          break;
        } else if ((stateTick % 18 == 0 + 10)) {
          drawRegionImage(coverBack, 5, 0 + i * 4, 244, 4, 0, -3, i * 4, 0);
          break;
        } else if ((stateTick % 18 == 0 + 12)) {
          drawRegionImage(coverBack, 5, 0 + i * 4, 244, 4, 0, -4, i * 4, 0);
          break;
        } else if ((stateTick % 18 == 0 + 14)) {
          drawRegionImage(coverBack, 5, 0 + i * 4, 244, 4, 0, -3, i * 4, 0);
          break;
        } else if ((stateTick % 18 == 0 + 16)) {
          drawRegionImage(coverBack, 5, 0 + i * 4, 244, 4, 0, -2, i * 4, 0);
        }
        break;
      case 5:
        if (stateTick % 18 == 0) {
          drawRegionImage(coverBack, 5, 0 + i * 4, 244, 4, 0, -3, i * 4, 0);
          break;
        } else if ((stateTick % 18 == 0 + 2)) {
          drawRegionImage(coverBack, 5, 0 + i * 4, 244, 4, 0, -2, i * 4, 0);
          break;
        } else if ((stateTick % 18 == 0 + 4)) {
          drawRegionImage(coverBack, 5, 0 + i * 4, 244, 4, 0, -1, i * 4, 0);
          break;
        } else if ((stateTick % 18 == 0 + 6)) {
          drawRegionImage(coverBack, 5, 0 + i * 4, 244, 4, 0, 0, i * 4, 0);
          break;
        } else if ((stateTick % 18 == 0 + 8)) {
          drawRegionImage(coverBack, 5, 0 + i * 4, 244, 4, 0, -1, i * 4, 0);
          break;
        } else if ((stateTick % 18 == 0 + 10)) {
          drawRegionImage(coverBack, 5, 0 + i * 4, 244, 4, 0, -2, i * 4, 0);
          break;
        } else if ((stateTick % 18 == 0 + 12)) {
          drawRegionImage(coverBack, 5, 0 + i * 4, 244, 4, 0, -3, i * 4, 0);
          break;
        } else if ((stateTick % 18 == 0 + 14)) {
          drawRegionImage(coverBack, 5, 0 + i * 4, 244, 4, 0, -4, i * 4, 0);
          break;
        } else if ((stateTick % 18 == 0 + 16)) {
          drawRegionImage(coverBack, 5, 0 + i * 4, 244, 4, 0, -3, i * 4, 0);
        }
        break;
      case 6:
        if (stateTick % 18 == 0) {
          drawRegionImage(coverBack, 5, 0 + i * 4, 244, 4, 0, -4, i * 4, 0);
          break;
        } else if ((stateTick % 18 == 0 + 2)) {
          drawRegionImage(coverBack, 5, 0 + i * 4, 244, 4, 0, -3, i * 4, 0);
          break;
        } else if ((stateTick % 18 == 0 + 4)) {
          drawRegionImage(coverBack, 5, 0 + i * 4, 244, 4, 0, -2, i * 4, 0);
          break;
        } else if ((stateTick % 18 == 0 + 6)) {
          drawRegionImage(coverBack, 5, 0 + i * 4, 244, 4, 0, -1, i * 4, 0);
          break;
        } else if ((stateTick % 18 == 0 + 8)) {
          drawRegionImage(coverBack, 5, 0 + i * 4, 244, 4, 0, 0, i * 4, 0);
          break;
        } else if ((stateTick % 18 == 0 + 10)) {
          drawRegionImage(coverBack, 5, 0 + i * 4, 244, 4, 0, -1, i * 4, 0);
          break;
        } else if ((stateTick % 18 == 0 + 12)) {
          drawRegionImage(coverBack, 5, 0 + i * 4, 244, 4, 0, -2, i * 4, 0);
          break;
        } else if ((stateTick % 18 == 0 + 14)) {
          drawRegionImage(coverBack, 5, 0 + i * 4, 244, 4, 0, -3, i * 4, 0);
          break;
        } else if ((stateTick % 18 == 0 + 16)) {
          drawRegionImage(coverBack, 5, 0 + i * 4, 244, 4, 0, -4, i * 4, 0);
        }
        break;
      case 7:
        if (stateTick % 18 == 0) {
          drawRegionImage(coverBack, 5, 0 + i * 4, 244, 4, 0, -3, i * 4, 0);
          break;
        } else if ((stateTick % 18 == 0 + 2)) {
          drawRegionImage(coverBack, 5, 0 + i * 4, 244, 4, 0, -2, i * 4, 0);
          break;
        } else if ((stateTick % 18 == 0 + 4)) {
          drawRegionImage(coverBack, 5, 0 + i * 4, 244, 4, 0, -1, i * 4, 0);
          break;
        } else if ((stateTick % 18 == 0 + 6)) {
          drawRegionImage(coverBack, 5, 0 + i * 4, 244, 4, 0, 0, i * 4, 0);
          break;
        } else if ((stateTick % 18 == 0 + 8)) {
          drawRegionImage(coverBack, 5, 0 + i * 4, 244, 4, 0, -1, i * 4, 0);
          break;
        } else if ((stateTick % 18 == 0 + 10)) {
          drawRegionImage(coverBack, 5, 0 + i * 4, 244, 4, 0, -2, i * 4, 0);
          break;
        } else if ((stateTick % 18 == 0 + 12)) {
          drawRegionImage(coverBack, 5, 0 + i * 4, 244, 4, 0, -3, i * 4, 0);
          break;
        } else if ((stateTick % 18 == 0 + 14)) {
          drawRegionImage(coverBack, 5, 0 + i * 4, 244, 4, 0, -4, i * 4, 0);
          break;
        } else if ((stateTick % 18 == 0 + 16)) {
          drawRegionImage(coverBack, 5, 0 + i * 4, 244, 4, 0, -3, i * 4, 0);
        }
        break;
      case 8:
        if (stateTick % 18 == 0) {
          drawRegionImage(coverBack, 5, 0 + i * 4, 244, 4, 0, -2, i * 4, 0);
          break;
        } else if ((stateTick % 18 == 0 + 2)) {
          drawRegionImage(coverBack, 5, 0 + i * 4, 244, 4, 0, -1, i * 4, 0);
          break;
        } else if ((stateTick % 18 == 0 + 4)) {
          drawRegionImage(coverBack, 5, 0 + i * 4, 244, 4, 0, 0, i * 4, 0);
          break;
        } else if ((stateTick % 18 == 0 + 6)) {
          drawRegionImage(coverBack, 5, 0 + i * 4, 244, 4, 0, -1, i * 4, 0);
          break;
        } else if ((stateTick % 18 == 0 + 8)) {
          drawRegionImage(coverBack, 5, 0 + i * 4, 244, 4, 0, -2, i * 4, 0);
          break;
        } else if ((stateTick % 18 == 0 + 10)) {
          drawRegionImage(coverBack, 5, 0 + i * 4, 244, 4, 0, -3, i * 4, 0);
          break;
        } else if ((stateTick % 18 == 0 + 12)) {
          drawRegionImage(coverBack, 5, 0 + i * 4, 244, 4, 0, -4, i * 4, 0);
          break;
        } else if ((stateTick % 18 == 0 + 14)) {
          drawRegionImage(coverBack, 5, 0 + i * 4, 244, 4, 0, -3, i * 4, 0);
          break;
        } else if ((stateTick % 18 == 0 + 16)) {
          drawRegionImage(coverBack, 5, 0 + i * 4, 244, 4, 0, -2, i * 4, 0);
        }
      }
    }
  }

  /**
   * Menu pages for screen 2, chosen by subState; each page reads the soft keys and moves to
   * another page or screen.
   */
  public final void drawSubScreen() {
    switch (subState) {
    case 0:
      drawCoverScroll();
      drawRegionImage(coverFront, 0, 0, 240, 320, 0, 0, 0, 0);
      drawRegionImage(interfaceImage, 0, 0, 40, 22, 0, 80, 315, 36);
      drawRegionImage(interfaceImage, 0, 0, 40, 22, 2, 120, 315, 36);
      int selected;
      // Without a save the first entry is hidden: the cursor runs over 4 entries and selected =
      // cursor + 1, so the values are 1 to 4.
      if (hasSave) {
        moveMenuCursor(5);
        selected = menuCursor;
      } else {
        moveMenuCursor(4);
        selected = menuCursor + 1;
      }
      currentGraphics.setColor(0);
      // Menu labels are stacked 12-pixel rows in menuSprites, so entry k is the row at y 12 * k;
      // the frame around it is one interface piece drawn plain and mirrored (transform 2).
      drawRegionImage(menuSprites, 0, 12 * selected, 55, 12, 0, 92, 310, 36);

      if (isSelectPressed()) {
        switch (selected) {
        case 0:
          setSubState(6);
          break;
        case 1:
          score = 0;
          stage = 0;
          setScreen(0);
          break;
        case 2:
          setSubState(4);
          break;
        case 3:
          setSubState(3);
          break;
        case 4:
          setSubState(2);
          break;
        case 5:
          setSubState(5);
          break;
        }
      }
      break;
    case 1:
      heroSprite.setAnim(1, false);
      heroSprite.frame.draw(currentGraphics, 185, 160, false, false, heroSprite.flags);

      // The frame is placed from the cursor before moveMenuCursor runs, so it reaches a new entry
      // one frame after the key press.
      drawRegionImage(interfaceImage, 0, 0, 40, 22, 0, 185, 120 + 29 * menuCursor, 24);
      drawRegionImage(interfaceImage, 0, 0, 40, 22, 2, 225, 120 + 29 * menuCursor, 24);

      drawRegionImage(menuSprites, 0, 60, 55, 12, 0, 213, 125, 24);
      // The sound entry shows the row at y 96 when sound is on and the row at y 72 when it is off.
      if (soundOn) {
        drawRegionImage(menuSprites, 0, 96, 55, 12, 0, 213, 154, 24);
      } else {
        drawRegionImage(menuSprites, 0, 72, 55, 12, 0, 213, 154, 24);
      }
      drawRegionImage(menuSprites, 0, 84, 55, 12, 0, 213, 183, 24);

      moveMenuCursor(3);
      if (isSelectPressed()) {
        switch (menuCursor) {
        case 0:
          setScreen(4);
          // Resuming restarts the track remembered in currentTrack, because pausing stopped it.
          playTrack(currentTrack);
          break;
        case 1:
          soundOn = (!soundOn);
          if (soundOn) {
            playTrack(currentTrack);
          } else {
            stopTrack();
          }
          break;
        case 2:
          setSubState(0);
          playTrack(0);
          break;
        }
      }
      if (isConfirmPressed()) {
        setScreen(4);
        playTrack(currentTrack);
      }
      break;
    case 2:
      currentGraphics.setColor(0);
      currentGraphics.fillRect(0, 0, 240, 320);
      String text = "退出游戏？";
      drawOutlinedText(currentGraphics, text, 120, 160, 17);
      drawSoftKeyLabels();
      if (isConfirmPressed()) {
        setSubState(0);
      } else if (isSelectPressed()) {
        // Wraps the exit text to 200 pixels for the exit screen, which draws wrappedLines.
        wrapText("百万下载,超激爽游戏免费体验,与四十万玩家畅玩示例平台!", 200);
        setScreen(14);
      }
      break;
    case 3:
      drawRegionImage(coverBack, 5, 0, 240, 320, 0, 0, 0, 20);
      currentGraphics.setColor(0);
      currentGraphics.fillRect(60, 85, 120, 150);
      heroSprite.kind = 29;
      heroSprite.frame = Frame.frames[heroSprite.kind];
      heroSprite.setAnim(5, false);
      heroSprite.frame.draw(currentGraphics, 120, 160, false, false, heroSprite.flags);
      currentGraphics.setColor(3247855);
      currentGraphics.setFont(Font.getFont(0, 1, 8));
      currentGraphics.drawString(strings[46], 120, 105, 17);
      // strings 47 to 51 are the row captions. Scores are right-aligned at x 172, and rows start
      // at y 125, 20 pixels apart.
      for (int i = 47; i < 52; i++) {
        currentGraphics.drawString(strings[i], 68, 85 + 20 * (i + 1 - 47) + 20, 20);
        currentGraphics.drawString(String.valueOf(highScores[(i - 47)]), 172, 85 + 20 * (i + 1 - 47) + 20, 24);
      }
      currentGraphics.setFont(Font.getDefaultFont());
      if (isSelectPressed() || isConfirmPressed()) {
        setSubState(0);
      }
      break;
    case 4:
      currentGraphics.setColor(0, 0, 0);
      currentGraphics.fillRect(0, 0, 240, 320);
      currentGraphics.setColor(3247855);
      // The help text is wrapped again every frame; each line moves up one pixel per frame and is
      // drawn only between y 20 and 280.
      wrapText(strings[53], 200);
      textY -= 1;
      int i = 0;
      int j = textY;
      while (i < wrappedLines.length) {
        if ((j <= 280) && (j >= 20)) {
          currentGraphics.drawString(wrappedLines[i], 120 - currentGraphics.getFont().stringWidth(wrappedLines[i]) / 2, j, 20);
        }
        i += 1;
        j += 22;
      }
      if (isSelectPressed() || isConfirmPressed()) {
        setSubState(0);
      }
      break;
    case 5:
      if (isSelectPressed() || isConfirmPressed()) {
        setSubState(0);
      }
      break;
    case 6:
      drawMenuOptions();
      break;
    default:
      break;
    }
  }

  /**
   * Exit screen. Both soft keys end the run loop; the select key also sets openWebsite so run()
   * makes a platform request before the app is destroyed.
   */
  public static final void drawCreditsScreen() {
    currentGraphics.setColor(0);
    currentGraphics.fillRect(0, 0, 240, 320);
    currentGraphics.setColor(16777215);

    for (int i = 0; i < wrappedLines.length; i++) {
      drawOutlinedText(currentGraphics, wrappedLines[i], 10, 50 + 24 * i, 20);
    }
    drawSoftKeyLabels();
    if (isSelectPressed()) {
      try {
        openWebsite = true;
        soundOn = false;
        stopGame();
      } catch (Exception localException) {
      }
    } else if (isConfirmPressed()) {
      stopGame();
    }
  }

  /**
   * Every page change starts the cursor at 0 and the help scroll at y 256; returning to the main
   * menu also rechecks the save record.
   */
  private static void setSubState(int a) {
    subState = a;
    menuCursor = 0;
    if (a == 0) {
      hasSave = hasSaveData();
    }
    textY = 256;
  }

  /**
   * Moves the cursor on a new press of mask 16 or 4 (forward) or 1 or 64 (back) and wraps it into
   * 0..i-1. Adding i first keeps -1 from staying negative: with i 4, -1 becomes 3.
   */
  private static void moveMenuCursor(int i) {
    if ((isPressed(16)) || (isPressed(4))) {
      menuCursor += 1;
    } else if ((isPressed(1)) || (isPressed(64))) {
      menuCursor -= 1;
    }
    menuCursor = ((menuCursor + i) % i);
  }

  // Stage loading is spread over several frames; each step does one part of the work.
  private static void runLoadStep(int p1, int p2) {
    // Runs one step per frame, chosen by stateTick, with the bar's maximum at 39. The numbered
    // steps must run in order: release old data, open the resource, read the map, read the
    // sprites, bind frames, build the tile buffers, then start the stage at step 37. The other
    // ticks only run gcPause.
    drawLoadingBar(p2, 39);
    try {
      switch (p2) {
      case 1:
        stopTrack();
        break;
      case 7:
        releaseMapData();
        break;
      case 13:
        break;
      case 19:
        releaseSpriteData();
        break;
      case 25:
        if (dataStream == null) {
          // The stream is opened once and left positioned at the block that steps 27 and 29 read
          // in turn, after a fixed 18 bytes plus offsets[0].
          dataStream = new DataInputStream("/o.bin".getClass().getResourceAsStream("/o.bin"));
          dataStream.skip(18L);
          dataStream.skip(offsets[0]);
        }
        break;
      case 27:
        // Reads the map entry for the stage number p1.
        reloadSprites(dataStream, p1);
        break;
      case 29:
        loadSpriteChunk(dataStream, p1);
        break;
      case 31:
        reloadSprites(dataStream);
        break;
      case 33:
        // The stream is closed and nulled so step 25 opens a new one on the next stage load.
        dataStream.close();
        dataStream = null;
        Thread.sleep(200L);
        break;
      case 35:
        buildTileBuffers();
        break;
      case 37:
        startStage();
        setScreen(4);
        showingIntro = true;
        break;
      default:
        gcPause();
        break;
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Drops the map layers, tileset images and wrap-around buffer so the next stage's data can be
   * allocated.
   */
  public static final void releaseMapData() {
    try {
      mapBufGraphics = null;
      mapBuffer = null;
      tileImageB = null;
      tileImageA = null;
      tileLayerA = null;
      tileLayerB = null;
      attrLayerA = null;
      attrLayerB = null;
      gcPause();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Drops every pooled sprite reference and the pool itself before the new stage's sprites are
   * read.
   */
  public static final void releaseSpriteData() {
    try {
      if (Sprite.pool != null) {
        for (int i = 0; i < Sprite.pool.length; i++) {
          Sprite.pool[i] = null;
        }
        Sprite.pool = null;
      }
      gcPause();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Requests garbage collection and waits 200 ms; a loading step that only runs this takes at
   * least 200 ms.
   */
  public static final void gcPause() throws InterruptedException {
    System.gc();
    Thread.sleep(200L);
  }

  /**
   * Resets the per-stage values and starts the stage music. Stage time is 200 for stages 0 and 4,
   * 300 for stage 2, 120 for stage 6 and 100 for stage 8; any other stage keeps the previous
   * levelTime.
   */
  public static final void startStage() {
    switch (stage) {
    case 4:
      levelTime = 200;
      break;
    case 6:
      levelTime = 120;
      break;
    case 8:
      levelTime = 100;
      break;
    case 0:
      levelTime = 200;
      break;
    case 2:
      levelTime = 300;
    }
    // Saved so the game-over banner can undo points scored during a failed attempt.
    startScore = score;
    frameTick = 0;
    bonusA = 0;
    blinkA = false;
    blinkB = false;
    countC = 0;
    countD = 0;
    countA = 0;
    countE = 0;
    countB = 0;
    Sprite.hero.health = 8;
    timeLeft = levelTime;
    heroSprite.kind = 29;
    heroSprite.frame = Frame.frames[heroSprite.kind];
    Sprite.hero.setAnim(0, true);
    Sprite.hero.speed = 1;
    // Stages 0, 2 and 8 use track 1, stages 4 and 6 use track 2.
    switch (stage) {
    case 0:
      playTrack(1);
      break;
    case 2:
      playTrack(1);
      break;
    case 4:
      playTrack(2);
      break;
    case 6:
      playTrack(2);
      break;
    case 8:
      playTrack(1);
      break;
    }
  }

  /**
   * Game loop: render a frame into the back buffer, show it at once, then yield until 80 ms after
   * the frame began. While paused it only yields. When running is cleared it may open the web
   * page, then calls destroyApp(true) on the static app reference and clears that reference.
   */
  public final void run() {
    while (running) {
      if (paused) {
        Thread.yield();
      } else {
        // The deadline is taken before rendering, so a slow frame shortens the wait instead of
        // adding to it.
        long e = System.currentTimeMillis() + 80L;
        render(currentGraphics);
        repaint();
        serviceRepaints();
        while (System.currentTimeMillis() < e) {
          Thread.yield();
        }
        frameCount += 1L;
      }
    }
    if (openWebsite) {
      try {
        midlet.platformRequest("http://wap.publisher.example");
      } catch (Exception localException) {
      }
    }
    Submarie.app.destroyApp(true);
    Submarie.app = null;
  }

  /**
   * Stops the music and clears running, which ends the loop in run() after the current frame.
   */
  private static void stopGame() {
    try {
      stopTrack();
    } catch (Exception localException) {
    }
    running = false;
  }

  /**
   * Called when the canvas is hidden. It pauses the loop, forgets held keys, turns gameplay into
   * the pause menu and stops the music.
   */
  protected final void hideNotify() {
    paused = true;
    keysDown = 0;
    if (screenState == 4) {
      setScreen(2);
      setSubState(1);
    }
    stopTrack();
  }

  /**
   * Only resumes the loop; music restarts when the player resumes from the pause menu.
   */
  protected final void showNotify() {
    paused = false;
  }

  /**
   * Newly pressed = down now and not down at the previous latch; remembering keysDown makes a held
   * key report a press only once.
   */
  private static synchronized void latchKeys() {
    keysPressed = (~keysPrevDown & keysDown);
    keysPrevDown = keysDown;
  }

  /**
   * Removes keys whose release came before any frame had seen them, after one frame has shown them
   * as pressed.
   */
  private static synchronized void clearReleasedKeys() {
    keysDown &= ~keysReleased;
    keysReleased = 0;
  }

  protected final void keyPressed(int keyCode) {
    // The key thread takes the same lock as latchKeys and clearReleasedKeys, so no change is lost.
    synchronized (GameScreen.class) {
      keysDown |= keyToMask(keyCode);
    }
  }

  protected final void keyReleased(int keyCode) {
    synchronized (GameScreen.class) {
      // If the key was down at the last latch, it is cleared now. Otherwise the release is
      // deferred, so a tap between two frames is still seen as pressed once.
      if ((keysPrevDown & keyToMask(keyCode)) != 0) {
        keysDown &= ~keyToMask(keyCode);
      } else {
        keysReleased |= keyToMask(keyCode);
      }
    }
  }

  /**
   * True while the key is down, on every frame.
   */
  public static final boolean isHeld(int button) {
    return (keysDown & button) != 0;
  }

  /**
   * True only on the frame the key went down.
   */
  public static final boolean isPressed(int button) {
    return (keysPressed & button) != 0;
  }

  public static final boolean anyKeyHeld() {
    return keysDown != 0;
  }

  /**
   * True on any new press of a key whose mask is below 4096; 4095 covers every bit except the two
   * soft keys (4096 and 8192).
   */
  public static final boolean isFireKeyHeld() {
    return isPressed(4095);
  }

  /**
   * Maps key codes to mask bits. The number keys '0' to '9', '*' and '#' use their character
   * codes; the four direction codes and the centre code share bits with '2', '8', '6', '4' and
   * '5'; -6 and -7 map to the soft-key bits. Unknown keys give 0.
   */
  private static int keyToMask(int keyCode) {
    switch (keyCode) {
    case -6:
      return 4096;
    case -7:
      return 8192;
    case 42:
      return 2048;
    case 35:
      return 512;
    case -1:
    case 50:
      return 1;
    case -2:
    case 56:
      return 16;
    case -5:
    case 53:
      return 256;
    case 54:
    case -4:
      return 4;
    case 52:
    case -3:
      return 64;
    case 48:
      return 1024;
    case 49:
      return 128;
    case 51:
      return 2;
    case 55:
      return 32;
    case 57:
      return 8;
    }
    return 0;
  }

  /**
   * Mask 8192, or 4096 when leftHanded, so it is always the opposite soft key to isSelectPressed.
   */
  public static final boolean isConfirmPressed() {
    if (leftHanded) {
      return isPressed(4096);
    }
    return isPressed(8192);
  }

  public static final boolean isSelectPressed() {
    int v1 = 0;
    if (leftHanded) {
      v1 = 8192;
    } else {
      v1 = 4096;
    }
    return isPressed(v1);
  }

  /**
   * Reads one map entry from a block: an unsigned short count and count int end offsets, then the
   * entries. Each layer has five header bytes (tileset index, columns, rows, tile width, tile
   * height), then short tile entries and byte attributes per cell.
   */
  private static void reloadSprites(DataInputStream in, int idx) throws Exception {
    int n;
    int[] offset = new int[n = in.readUnsignedShort()];
    for (int i = 0; i < n; i++) {
      offset[i] = in.readInt();
    }
    if (idx > 0) {
      // Entry idx starts where entry idx-1 ends, so its start offset is skipped; entry 0 starts
      // right after the table.
      in.skip(offset[(idx - 1)]);
    }
    tilesetIndexA = in.readUnsignedByte();
    mapCols = in.readUnsignedByte();
    mapRows = in.readUnsignedByte();
    tileW = in.readUnsignedByte();
    tileH = in.readUnsignedByte();
    mapPixelW = (mapCols * tileW);
    mapPixelH = (mapRows * tileH);
    tileLayerA = new short[mapCols * mapRows];
    for (int i = 0; i < tileLayerA.length; i++) {
      tileLayerA[i] = in.readShort();
    }
    attrLayerA = new byte[mapCols * mapRows];
    for (int i = 0; i < tileLayerA.length; i++) {
      attrLayerA[i] = in.readByte();
    }
    tilesetIndexB = in.readUnsignedByte();
    // The second header overwrites the map size, so both layers must have the same size for the
    // arrays to line up.
    mapCols = in.readUnsignedByte();
    mapRows = in.readUnsignedByte();
    tileW = in.readUnsignedByte();
    tileH = in.readUnsignedByte();
    tileLayerB = new short[mapCols * mapRows];
    for (int i = 0; i < tileLayerB.length; i++) {
      tileLayerB[i] = in.readShort();
    }
    attrLayerB = new byte[mapCols * mapRows];
    for (int i = 0; i < tileLayerB.length; i++) {
      attrLayerB[i] = in.readByte();
    }
    // Skips to the block's end, where the next block begins. With offsets 100, 250, 400 and idx 1:
    // skip 100, read 150, skip 150.
    if (idx < n - 1) {
      in.skip(offset[(n - 1)] - offset[idx]);
    }
    // Example: 40 columns of 16 pixels give 640 - 240 - 1 = 399, so the right view edge at 639
    // stays in column 39.
    maxScrollX = (mapCols * tileW - 240 - 1);
    maxScrollY = (mapRows * tileH - 320 - 1);
  }

  /**
   * Same block layout as the map reader, but entry idx holds sprite data handed to
   * Sprite.readSprites; the final skip leaves the stream after this block.
   */
  private static void loadSpriteChunk(DataInputStream in, int idx) throws Exception {
    int n;
    int[] offset = new int[n = in.readUnsignedShort()];
    for (int i = 0; i < n; i++) {
      offset[i] = in.readInt();
    }
    if (idx > 0) {
      in.skip(offset[(idx - 1)]);
    }
    Sprite.readSprites(in);
    if (idx < n - 1) {
      in.skip(offset[(n - 1)] - offset[idx]);
    }
  }

  /**
   * Binds each pooled sprite to the frame set of its kind, once both frames and sprites are
   * loaded; the stream is not read.
   */
  private static void reloadSprites(DataInputStream in) throws Exception {
    for (int i = 0; i < Sprite.poolCount; i++) {
      Sprite a;
      (a = Sprite.pool[i]).frame = Frame.frames[a.kind];
    }
  }

  /**
   * o.bin begins with a count and int offsets, kept in offsets, followed by a second count, that
   * many ints (skipped) and that many UTF strings.
   */
  private static void loadStrings() {
    try {
      DataInputStream in = new DataInputStream("/o.bin".getClass().getResourceAsStream("/o.bin"));
      int y = in.readUnsignedShort();
      offsets = new int[y];
      for (int i = 0; i < y; i++) {
        offsets[i] = in.readInt();
      }
      y = in.readUnsignedShort();
      in.skipBytes(y * 4);
      strings = new String[y];
      for (int i = 0; i < y; i++) {
        strings[i] = in.readUTF();
      }
      in.close();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Reads the header table again, skips offsets[2] bytes measured from the end of that table, then
   * reads a count and that many Frame records.
   */
  private static void loadFrames() throws Exception {
    DataInputStream in = new DataInputStream("/o.bin".getClass().getResourceAsStream("/o.bin"));
    int y = in.readUnsignedShort();
    offsets = new int[y];
    for (int i = 0; i < y; i++) {
      offsets[i] = in.readInt();
    }
    in.skip(offsets[2]);
    Frame.frames = new Frame[y = in.readUnsignedShort()];
    for (int i = 0; i < y; i++) {
      Frame.frames[i] = new Frame();
      Frame.frames[i].read(in);
    }
    in.close();
  }
}
