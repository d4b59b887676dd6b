/*
 * Runs the game on a 208x208 full-screen canvas. The thread in run calls render on a frame of at
 * least 80 ms; render reads input, switches on state to the loading, menu, play, result and exit
 * screens, then counts the frame and applies deferred key releases. During play it centres the
 * view on the player and scrolls the tile map through a wrap-around offscreen buffer. It also
 * updates and draws the Actor lists and shows hint pages before and after each level. Strings,
 * sprite sheets and levels are read from bundled resources one frame-numbered step at a time,
 * music uses one MIDI Player per track, and scores and progress are kept in a record store. Key
 * bitmasks are shared with the event thread under the class lock.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class GameCanvas
  extends FullCanvas
  implements Runnable
{
  /**
   * Owner set by the constructor; used to read the channel property and, in run, to make the
   * platform request and reach the application on exit.
   */
  public static MIDlet midlet;
  /**
   * Time shown on the HUD; tickTimer takes one off it every 13 animating frames, and drawResult
   * turns what is left into bonus points.
   */
  static int timeLeft = 0;
  static int timeLimit = 0;
  /**
   * drawClosingHints subtracts this from frame, so its 20-frame pages are timed from this value
   * and not from the state change.
   */
  static int segmentBase = 0;
  static int tickCounter = 0;
  /**
   * Running score; level select and a new game set it to 0, and drawResult adds the end-of-level
   * bonus.
   */
  static int score = 0;
  /**
   * Copy of score taken by startGame; drawGameOver puts it back so a retried level does not keep
   * points earned in the failed try.
   */
  static int scoreAtStart = 0;
  static int keyCount = 0;
  /**
   * Per-level pickup counts shown on the result screen; startGame sets all five to 0.
   */
  static int bonus100Count = 0;
  static int bonus200Count = 0;
  static int bonus500Count = 0;
  static int bonus1000Count = 0;
  static int bonus300Count = 0;
  /**
   * Power-up flags that updatePowerUps recomputes each play frame from the two timers below.
   */
  static boolean invulnerable = false;
  static boolean speedBoost = false;
  /**
   * Timers count up to 300 and then park at 1000; starting at 200, the first 100 play frames run
   * with both flags set.
   */
  static int invulnerableTimer = 200;
  static int speedBoostTimer = 200;
  /**
   * Starts at 3 so the first frames run loadAsset.
   */
  static int state = 3;
  /**
   * Number of render calls since the last setState; loading steps, hint pages, logo and result
   * timing all read it.
   */
  public static int frame = 0;
  /**
   * Always the back buffer's Graphics: the constructor sets it, and run passes it back into
   * render, which stores it again.
   */
  static Graphics screenGraphics;
  Image backBuffer;
  public static boolean soundOn = true;
  /**
   * Track last asked for, or -1; it is kept while sound is off so the pause menu can restart it.
   */
  private static int currentTrack = -1;
  /**
   * Five slots; stopTrack closes a player and leaves null, and playTrack rebuilds it through
   * loadSoundAt.
   */
  private static Player[] players;
  static Font font = Font.getDefaultFont();
  /**
   * Text index whose break positions are held in lineBreaks; a different index makes
   * drawWrappedText measure again.
   */
  public static int lastTextIndex = -1;
  /**
   * Character positions where each wrapped line ends; the first -1 marks the last line, which runs
   * to the end of the text.
   */
  public static int[] lineBreaks = new int[4];
  public static boolean openingHintActive = false;
  public static boolean closingHintActive = false;
  /**
   * Menu scene chosen by setScene and switched on in drawMenu while state is 2.
   */
  public static int subState = 0;
  /**
   * Top-left of the view in map pixels, clamped to 0 through maxScrollX and maxScrollY.
   */
  static int scrollX = 0;
  static int scrollY = 0;
  /**
   * View position at the end of the previous camera update; a jump of more than one tile from it
   * forces a full redraw.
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
   * Tile words in row-major order, mapCols per row; the low 10 bits pick a tile and bits 15 and 14
   * give mirroring.
   */
  private static short[] frontTiles;
  private static short[] backTiles;
  /**
   * One attribute byte per map cell; getAttr reads the front layer's array.
   */
  private static byte[] frontAttrs;
  private static byte[] backAttrs;
  /**
   * Offscreen tile-cache size, a whole number of tiles, computed by loadLayers.
   */
  private static int bufferW;
  private static int bufferH;
  /**
   * Wrap-around cache of drawn tiles; map pixel (x, y) sits at (x mod bufferW, y mod bufferH).
   */
  private static Image bigBuffer;
  private static Graphics bigGraphics;
  private static Image frontLayer;
  private static Image backLayer;
  /**
   * One-tile scratch image; each tile is drawn here first so the strip image can be cut to a
   * single cell.
   */
  private static Image tileBuffer;
  private static Graphics tileGraphics;
  /**
   * Nokia DirectGraphics over tileGraphics, used only when a tile needs mirroring.
   */
  private static DirectGraphics tileDirect;
  /**
   * Indexes into strings that name the front and back tile-strip images.
   */
  public static int frontLayerIndex = 0;
  public static int backLayerIndex = 0;
  /**
   * Set when the cache no longer matches the view; the next drawVisibleTiles redraws every visible
   * tile.
   */
  private static boolean dirty;
  /**
   * Inclusive column and row range the cache held after the last draw, so drawVisibleTiles can
   * draw only the new edge.
   */
  private static int lastX0;
  private static int lastY0;
  private static int lastX1;
  private static int lastY1;
  /**
   * One shared Actor that draws HUD and menu icons by changing its animation state before each
   * draw.
   */
  static Actor interfaceIcons = new Actor();
  /**
   * Cleared while hint pages are on screen so tickTimer stops counting down.
   */
  boolean animating = true;
  /**
   * Best scores in descending order; insertScore keeps that order and saveRecord writes all five.
   */
  public static int[] highScores = { 10000, 9000, 8000, 7000, 6000 };
  private static boolean running = true;
  public static long frameTicks = 0L;
  public static DirectGraphics directGraphics = null;
  /**
   * Current level, always an even value from 0 to 8; drawResult advances it by 2.
   */
  public static int level = 0;
  /**
   * Highest level stored in the record; drawLevelSelect offers savedLevel / 2 + 1 entries.
   */
  public static int savedLevel = 0;
  public static Image logoImage;
  public static String logoFileName = "logo.png";
  /**
   * Channel property, forced by the constructor into the range 126 to 134 and passed to the
   * purchase request.
   */
  public static String channelId = "";
  /**
   * Stored in the record; drawResult only moves past level 0 without the purchase screen when it
   * is true.
   */
  public static boolean unlocked = false;
  /**
   * Output of wrapText, read by the exit screen and the scrolling text scene.
   */
  static String[] wrappedLines;
  public static Image coverBack;
  public static Image coverFront;
  public static Image menuSprite;
  public static Image interfaceSprite;
  public static Image endImage;
  public static Image digitsImage;
  /**
   * Refreshed by setScene(0); when false the main menu hides its first entry.
   */
  public static boolean hasSave = false;
  Actor playerIcon = new Actor();
  Actor bonus500Icon = new Actor();
  Actor bonus200Icon = new Actor();
  Actor bonus1000Icon = new Actor();
  Actor bonus100Icon = new Actor();
  Actor bonus300Icon = new Actor();
  /**
   * Set on the exit screen's action key; run then makes the platform request once the frame loop
   * has ended.
   */
  public static boolean exitRequested = false;
  public static int menuIndex = 0;
  /**
   * Y of the first line of the scrolling text; drops 1 px per frame and setScene puts it back to
   * 166.
   */
  private static int textY = 166;
  /**
   * Level data stream, kept open from loadStep step 25 to step 33 so later steps go on reading
   * where earlier ones stopped.
   */
  public static DataInputStream dataStream;
  private static boolean paused = false;
  /**
   * Bitmask of keys held down, written by the key event thread and read by the game thread.
   */
  private static int keysHeld = 0;
  private static int keysPressed = 0;
  /**
   * keysHeld as updateInput last saw it; comparing with it finds keys that went down this frame.
   */
  private static int keysPrevious = 0;
  /**
   * Releases that came before updateInput saw the press; clearPressed applies them at the end of
   * the frame.
   */
  private static int keysReleased = 0;
  /**
   * Swaps which soft key counts as action and which as select, and which corner gets which label.
   */
  public static boolean leftHanded = false;
  /**
   * Text table from the resource file; screen text, hint pages and layer image names are taken
   * from it by index.
   */
  public static String[] strings;
  /**
   * Highest scroll values; loadTileLayer sets them from the map size.
   */
  public static int maxScrollY;
  public static int maxScrollX;
  /**
   * Section sizes from the resource file's header, which loadStrings reads; loadStep uses
   * offsets[0] and loadSpriteSheets offsets[2].
   */
  public static int[] offsets;
  
  /**
   * Keeps the MIDlet, checks the channel property, makes the 208x208 back buffer all drawing goes
   * to, and builds the music players.
   */
  public GameCanvas(MIDlet owner)
  {
    midlet = owner;
    channelId = owner.getAppProperty("MIDlet-ChannelID");
    if (channelId == null) {
      channelId = "126";
    }
    // Any value not from 126 to 134 falls back to 126, so the purchase request always gets one of
    // those nine values.
    if ((!channelId.equals("126")) && (!channelId.equals("127")) && (!channelId.equals("128")) && (!channelId.equals("129")) && (!channelId.equals("130")) && (!channelId.equals("131")) && (!channelId.equals("132")) && (!channelId.equals("133")) && (!channelId.equals("134"))) {
      channelId = "126";
    }
    this.backBuffer = Image.createImage(208, 208);
    screenGraphics = this.backBuffer.getGraphics();
    loadSounds();
  }
  
  /**
   * Setting frame to 0 restarts the frame count that the new state's timing reads.
   */
  public static final void setState(int newState)
  {
    state = newState;
    frame = 0;
  }
  
  /**
   * Only copies the back buffer; render has already drawn the whole frame into it.
   */
  protected final void paint(Graphics g)
  {
    g.drawImage(this.backBuffer, 0, 0, 0);
  }
  
  /**
   * Steps one frame. updateInput must run first so the pressed checks in every handler see this
   * frame's new keys, and clearPressed must run last so a key pressed and released within one
   * frame still counts once.
   */
  protected final void render(Graphics g)
  {
    screenGraphics = g;
    directGraphics = DirectUtils.getDirectGraphics(g);
    updateInput();
    switch (state)
    {
    case 0: 
      g.setColor(0);
      g.fillRect(0, 0, 208, 208);
      loadStep(level, frame);
      break;
    case 2: 
      drawMenu();
      break;
    case 3: 
      g.setColor(0);
      g.fillRect(0, 0, 208, 208);
      loadAsset(frame);
      break;
    case 4: 
      updateCamera();
      tickTimer();
      updateSprites();
      drawVisibleTiles(scrollX, scrollY);
      drawSprites();
      drawHud();
      if (openingHintActive) {
        drawOpeningHints();
      }
      if (closingHintActive) {
        drawClosingHints();
      }
      // The action key opens the pause menu only when no hint page is showing, so skipping hints
      // cannot open it by mistake.
      if ((openingHintActive) || (closingHintActive) || (!actionPressed())) break;
      setState(2);
      setScene(1);
      
      break;
    case 10: 
      drawLogo();
      break;
    case 14: 
      drawCredits();
      break;
    case 11: 
      drawResult();
      break;
    case 9: 
      drawSoundPrompt();
      break;
    case 7: 
      drawRetryPrompt();
      break;
    case 13: 
      drawGameOver();
      break;
    case 12: 
      drawFinalScreen();
    }
    // A handler that calls setState sets frame to 0 and this line then makes it 1, so the next
    // state's first frame sees 1; for that reason loadStep starts at step 1.
    frame += 1;
    clearPressed();
  }
  
  /**
   * Reads the music file: an int count, then count ints of track boundaries, then the track bytes
   * back to back. Track i is bounds[i+1] - bounds[i] bytes, for example 1200 bytes for bounds 0
   * and 1200. A failure is caught and the remaining slots stay null.
   */
  private static void loadSounds()
  {
    try
    {
      DataInputStream in = new DataInputStream("/s.bin".getClass().getResourceAsStream("/s.bin"));
      int count = in.readInt();
      int[] bounds = new int[count];
      for (int i = 0; i < count; i++) {
        bounds[i] = in.readInt();
      }
      players = new Player[5];
      for (int track = 0; track < 5; track++)
      {
        byte[] data = new byte[bounds[(track + 1)] - bounds[track]];
        in.read(data);
        ByteArrayInputStream trackStream = new ByteArrayInputStream(data);
        // Each track becomes its own MIDI Player so playTrack can start one without touching the
        // others.
        players[track] = Manager.createPlayer(trackStream, "audio/midi");
        trackStream.close();
      }
      in.close();
    }
    catch (Exception e) {}
  }
  
  /**
   * Rebuilds a single player after stopTrack has cleared its slot. The table is read again, the
   * earlier tracks are skipped by their sizes, and the method returns once track index is built.
   */
  private static void loadSoundAt(int index)
  {
    try
    {
      DataInputStream in = new DataInputStream("/s.bin".getClass().getResourceAsStream("/s.bin"));
      int count = in.readInt();
      int[] bounds = new int[count];
      for (int i = 0; i < count; i++) {
        bounds[i] = in.readInt();
      }
      for (int track = 0; track < 5; track++)
      {
        int size = bounds[(track + 1)] - bounds[track];
        // The earlier tracks are skipped by their computed sizes, so the stream reaches track
        // index without reading their bytes.
        if (track < index) {
          in.skip(size);
        } else {
          byte[] data = new byte[size];
          in.read(data);
          ByteArrayInputStream trackStream = new ByteArrayInputStream(data);
          players[track] = Manager.createPlayer(trackStream, "audio/midi");
          trackStream.close();
          in.close();
          return;
        }
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
  
  /**
   * Starts a track looping. With sound off or track -1 it only records the track, so the pause
   * menu's sound toggle can start it later.
   */
  public static final void playTrack(int track)
  {
    if ((!soundOn) || (track == -1))
    {
      currentTrack = track;
    }
    else
    {
      try
      {
        // Stops and clears the old track first, because only one track is meant to play at a time.
        stopTrack();
        currentTrack = track;
        // stopTrack leaves the slot null, so a track that was played before is built again from
        // the file here.
        if (players[currentTrack] == null) {
          loadSoundAt(currentTrack);
        }
        players[currentTrack].realize();
        players[currentTrack].prefetch();
        // A loop count of -1 makes the track repeat until it is stopped.
        players[currentTrack].setLoopCount(-1);
        players[currentTrack].start();
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }
  }
  
  public static final void stopTrack()
  {
    // Returns at once when no track has been asked for, or when its slot is already empty.
    if (currentTrack == -1) {
      return;
    }
    if (players[currentTrack] == null) {
      return;
    }
    try
    {
      // The player is stepped down before close, and clearing it forces a reload on the next play.
      if (players[currentTrack].getState() == Player.STARTED) {
        players[currentTrack].stop();
      }
      if (players[currentTrack].getState() == Player.PREFETCHED) {
        players[currentTrack].deallocate();
      }
      players[currentTrack].close();
      players[currentTrack] = null;
    }
    catch (Exception e) {}
  }
  
  /**
   * Asks whether to play sound. Action turns sound on and starts track 0, select turns it off;
   * both go to the main menu, whose setScene(0) also reads the save.
   */
  public static final void drawSoundPrompt()
  {
    screenGraphics.setColor(0);
    screenGraphics.fillRect(0, 0, 208, 208);
    screenGraphics.setColor(16777215);
    String text = strings[35];
    drawOutlinedString(screenGraphics, text, 104, 104, Graphics.HCENTER | Graphics.TOP);
    drawSoftKeys();
    if (actionPressed())
    {
      soundOn = true;
      playTrack(0);
      setState(2);
      setScene(0);
    }
    else if (selectPressed())
    {
      soundOn = false;
      setState(2);
      setScene(0);
    }
  }
  
  /**
   * Draws the text four times in black, shifted one pixel along each diagonal, then once in the
   * highlight colour on top. Null or empty text draws nothing and leaves the colour unchanged.
   */
  public static final void drawOutlinedString(Graphics g, String text, int x, int y, int anchor)
  {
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
   * strings[43] is drawn over the key that actionPressed reads and strings[44] over the select
   * key, so the labels swap sides when leftHanded is set.
   */
  public static final void drawSoftKeys()
  {
    screenGraphics.setColor(3247855);
    if (leftHanded)
    {
      // The labels go in the screen's bottom corners.
      drawOutlinedString(screenGraphics, strings[43], 208, 208, Graphics.RIGHT | Graphics.BOTTOM);
      drawOutlinedString(screenGraphics, strings[44], 0, 208, Graphics.LEFT | Graphics.BOTTOM);
    }
    else
    {
      drawOutlinedString(screenGraphics, strings[44], 208, 208, Graphics.RIGHT | Graphics.BOTTOM);
      drawOutlinedString(screenGraphics, strings[43], 0, 208, Graphics.LEFT | Graphics.BOTTOM);
    }
  }
  
  /**
   * Lists levels up to the saved one. Entry i starts level 2 * i; for example savedLevel 4 gives
   * three entries, and picking the third loads level 4 with score set to 0.
   */
  public final void drawLevelSelect()
  {
    String[] levelNames = { strings[38], strings[39], strings[40], strings[41], strings[42] };
    screenGraphics.setColor(0, 0, 0);
    screenGraphics.fillRect(0, 0, 208, 208);
    // Each stored level step of 2 unlocks one entry, so the cursor wraps within savedLevel / 2 + 1
    // items.
    int maxIdx = savedLevel / 2;
    moveMenuCursor(maxIdx + 1);
    int idx = menuIndex;
    screenGraphics.setColor(3247855);
    screenGraphics.drawString(strings[37], 104, 20, Graphics.HCENTER | Graphics.TOP);
    for (int i = 0; i <= savedLevel / 2; i++) {
      if (i == idx)
      {
        screenGraphics.setColor(244, 161, 70);
        // Rows are 24 px apart from y 45; the selected row is drawn in orange and the rest in the
        // highlight colour.
        screenGraphics.drawString(levelNames[i], 104, 45 + 24 * i, Graphics.HCENTER | Graphics.TOP);
      }
      else
      {
        screenGraphics.setColor(3247855);
        screenGraphics.drawString(levelNames[i], 104, 45 + 24 * i, Graphics.HCENTER | Graphics.TOP);
      }
    }
    drawSoftKeys();
    if (actionPressed())
    {
      score = 0;
      switch (idx)
      {
      case 0: 
        level = 0;
        setState(0);
        break;
      case 1: 
        level = 2;
        setState(0);
        break;
      case 2: 
        level = 4;
        setState(0);
        break;
      case 3: 
        level = 6;
        setState(0);
        break;
      case 4: 
        level = 8;
        setState(0);
      }
    }
    if (selectPressed()) {
      setScene(0);
    }
  }
  
  /**
   * Offered after a game over. Action reloads the same level; select plays the menu music and
   * returns to the main menu.
   */
  public final void drawRetryPrompt()
  {
    screenGraphics.setColor(0);
    screenGraphics.fillRect(0, 0, 208, 208);
    screenGraphics.setColor(16777215);
    String text = strings[36];
    drawOutlinedString(screenGraphics, text, 104, 104, Graphics.HCENTER | Graphics.TOP);
    drawSoftKeys();
    if (actionPressed())
    {
      // Retry keeps the current level. drawGameOver has already restored the score from the start
      // of the level.
      setState(0);
    }
    else if (selectPressed())
    {
      playTrack(0);
      setState(2);
      setScene(0);
    }
  }
  
  /**
   * Sets the clip back to the full screen, since drawLayerPart leaves a narrow one, then draws the
   * page at y 115 inside the band the hint functions clear.
   */
  public static final void drawHintPage(int textIndex)
  {
    screenGraphics.setClip(0, 0, 208, 208);
    drawWrappedText(textIndex, 115, false);
  }
  
  public static final void drawWrappedText(int textIndex, int top, boolean indent)
  {
    String text;
    if (indent) {
      text = "        " + strings[textIndex];
    } else {
      text = strings[textIndex];
    }
    // The cache is keyed only by index, so a repeated page is drawn without measuring any widths
    // again.
    if (textIndex == lastTextIndex)
    {
      screenGraphics.setColor(3247855);
      int start = 0;
      for (int line = 0; line < lineBreaks.length; line++) {
        if (lineBreaks[line] == -1)
        {
          screenGraphics.drawString(text.substring(start), 0, top + 23 * line, Graphics.LEFT | Graphics.TOP);
          break;
        }
        screenGraphics.drawString(text.substring(start, lineBreaks[line]), 0, top + 23 * line, Graphics.LEFT | Graphics.TOP);
        start = lineBreaks[line];
      }
    }
    else
    {
      // Compute the line break positions once per text, then draw
      int lineWidth = 0;
      int charWidth = 0;
      int breakCount = 0;
      for (int i = 0; i < text.length(); i++)
      {
        charWidth = font.charWidth(text.charAt(i));
        lineWidth += charWidth;
        // A break goes before the character that overflowed, and the new line's width starts with
        // that character's width.
        if (lineWidth > 208)
        {
          lineWidth = charWidth;
          lineBreaks[breakCount] = i;
          breakCount++;
        }
      }
      // Unused slots are set to -1 so the drawing loop knows where the last line begins.
      for (int i = breakCount; i < lineBreaks.length; i++) {
        lineBreaks[i] = -1;
      }
      lastTextIndex = textIndex;
      // The second call finds the index cached and takes the drawing branch.
      drawWrappedText(textIndex, top, indent);
    }
  }
  
  /**
   * Shows the pages that open the level, one every 20 frames counted from setState(4) in loadStep;
   * select jumps straight to the next page. When the pages are done the flag clears and the timer
   * runs again.
   */
  public final void drawOpeningHints()
  {
    screenGraphics.setColor(0, 0, 0);
    screenGraphics.fillRect(0, 113, 208, 95);
    screenGraphics.setColor(49, 142, 239);
    // Stops the countdown while text covers the lower part of the screen.
    animating = false;
    switch (level)
    {
    case 0: 
      if (frame < 20)
      {
        drawHintPage(0);
        if (selectPressed()) {
          frame = 20;
        }
      }
      else if (frame < 40)
      {
        drawHintPage(1);
        if (selectPressed()) {
          frame = 40;
        }
      }
      else if (frame < 60)
      {
        drawHintPage(2);
        if (selectPressed()) {
          frame = 60;
        }
      }
      else
      {
        openingHintActive = false;
      }
      break;
    case 2: 
      if (frame < 20)
      {
        drawHintPage(8);
        if (selectPressed()) {
          frame = 20;
        }
      }
      else if (frame < 40)
      {
        drawHintPage(9);
        if (selectPressed()) {
          frame = 40;
        }
      }
      else
      {
        openingHintActive = false;
      }
      break;
    case 4: 
      if (frame < 20)
      {
        drawHintPage(0);
        if (selectPressed()) {
          frame = 20;
        }
      }
      else if (frame < 40)
      {
        drawHintPage(23);
        if (selectPressed()) {
          frame = 40;
        }
      }
      else
      {
        openingHintActive = false;
      }
      break;
    case 6: 
      if (frame < 20)
      {
        drawHintPage(26);
        if (selectPressed()) {
          frame = 20;
        }
      }
      else
      {
        openingHintActive = false;
      }
      break;
    case 8: 
      if (frame < 20)
      {
        drawHintPage(28);
        if (selectPressed()) {
          frame = 20;
        }
      }
      else if (frame < 40)
      {
        drawHintPage(29);
        if (selectPressed()) {
          frame = 40;
        }
      }
      else if (frame < 60)
      {
        drawHintPage(30);
        if (selectPressed()) {
          frame = 60;
        }
      }
      else
      {
        openingHintActive = false;
      }
      break;
    }
    // Stays paused while a page is showing; only after the last page does the level timer run
    // again.
    if (openingHintActive) {
      return;
    }
    animating = true;
  }
  
  /**
   * Shows the pages that close the level, timed from segmentBase. After the last page it moves to
   * the result screen and starts track 3. Example: segmentBase 500 and frame 530 give the second
   * page, and select moves frame to 540.
   */
  public final void drawClosingHints()
  {
    screenGraphics.setColor(0, 0, 0);
    screenGraphics.fillRect(0, 113, 208, 95);
    screenGraphics.setColor(3247855);
    animating = false;
    switch (level)
    {
    case 0: 
      // Each branch covers one 20-frame window; pressing select sets frame to the window's end, so
      // the next frame shows the next page.
      if (frame - segmentBase < 20)
      {
        drawHintPage(3);
        if (selectPressed()) {
          frame = (segmentBase + 20);
        }
      }
      else if (frame - segmentBase < 40)
      {
        drawHintPage(0);
        if (selectPressed()) {
          frame = (segmentBase + 40);
        }
      }
      else if (frame - segmentBase < 60)
      {
        drawHintPage(4);
        if (selectPressed()) {
          frame = (segmentBase + 60);
        }
      }
      else if (frame - segmentBase < 80)
      {
        drawHintPage(0);
        if (selectPressed()) {
          frame = (segmentBase + 80);
        }
      }
      else if (frame - segmentBase < 100)
      {
        drawHintPage(4);
        if (selectPressed()) {
          frame = (segmentBase + 100);
        }
      }
      else if (frame - segmentBase < 120)
      {
        drawHintPage(5);
        if (selectPressed()) {
          frame = (segmentBase + 120);
        }
      }
      else if (frame - segmentBase < 140)
      {
        drawHintPage(6);
        if (selectPressed()) {
          frame = (segmentBase + 140);
        }
      }
      else if (frame - segmentBase < 160)
      {
        drawHintPage(7);
        if (selectPressed()) {
          frame = (segmentBase + 160);
        }
      }
      else
      {
        closingHintActive = false;
        // The result screen then runs its own frame timeline from 0.
        setState(11);
        playTrack(3);
      }
      break;
    case 2: 
      if (frame - segmentBase < 20)
      {
        drawHintPage(10);
        if (selectPressed()) {
          frame = (segmentBase + 20);
        }
      }
      else if (frame - segmentBase < 40)
      {
        drawHintPage(11);
        if (selectPressed()) {
          frame = (segmentBase + 40);
        }
      }
      else if (frame - segmentBase < 60)
      {
        drawHintPage(12);
        if (selectPressed()) {
          frame = (segmentBase + 60);
        }
      }
      else if (frame - segmentBase < 80)
      {
        drawHintPage(0);
        if (selectPressed()) {
          frame = (segmentBase + 80);
        }
      }
      else if (frame - segmentBase < 100)
      {
        drawHintPage(13);
        if (selectPressed()) {
          frame = (segmentBase + 100);
        }
      }
      else if (frame - segmentBase < 120)
      {
        drawHintPage(14);
        if (selectPressed()) {
          frame = (segmentBase + 120);
        }
      }
      else if (frame - segmentBase < 140)
      {
        drawHintPage(15);
        if (selectPressed()) {
          frame = (segmentBase + 140);
        }
      }
      else if (frame - segmentBase < 160)
      {
        drawHintPage(16);
        if (selectPressed()) {
          frame = (segmentBase + 160);
        }
      }
      else if (frame - segmentBase < 180)
      {
        drawHintPage(17);
        if (selectPressed()) {
          frame = (segmentBase + 180);
        }
      }
      else if (frame - segmentBase < 200)
      {
        drawHintPage(18);
        if (selectPressed()) {
          frame = (segmentBase + 200);
        }
      }
      else if (frame - segmentBase < 220)
      {
        drawHintPage(19);
        if (selectPressed()) {
          frame = (segmentBase + 220);
        }
      }
      else if (frame - segmentBase < 240)
      {
        drawHintPage(20);
        if (selectPressed()) {
          frame = (segmentBase + 240);
        }
      }
      else if (frame - segmentBase < 260)
      {
        drawHintPage(0);
        if (selectPressed()) {
          frame = (segmentBase + 260);
        }
      }
      else if (frame - segmentBase < 280)
      {
        drawHintPage(4);
        if (selectPressed()) {
          frame = (segmentBase + 280);
        }
      }
      else if (frame - segmentBase < 300)
      {
        drawHintPage(0);
        if (selectPressed()) {
          frame = (segmentBase + 300);
        }
      }
      else if (frame - segmentBase < 320)
      {
        drawHintPage(4);
        if (selectPressed()) {
          frame = (segmentBase + 320);
        }
      }
      else if (frame - segmentBase < 340)
      {
        drawHintPage(5);
        if (selectPressed()) {
          frame = (segmentBase + 340);
        }
      }
      else if (frame - segmentBase < 360)
      {
        drawHintPage(21);
        if (selectPressed()) {
          frame = (segmentBase + 360);
        }
      }
      else if (frame - segmentBase < 380)
      {
        drawHintPage(22);
        if (selectPressed()) {
          frame = (segmentBase + 380);
        }
      }
      else
      {
        closingHintActive = false;
        setState(11);
        playTrack(3);
      }
      break;
    case 4: 
      if (frame - segmentBase < 20)
      {
        drawHintPage(24);
        if (selectPressed()) {
          frame = (segmentBase + 20);
        }
      }
      else if (frame - segmentBase < 40)
      {
        drawHintPage(25);
        if (selectPressed()) {
          frame = (segmentBase + 40);
        }
      }
      else
      {
        closingHintActive = false;
        setState(11);
        playTrack(3);
      }
      break;
    case 6: 
      if (frame - segmentBase < 20)
      {
        drawHintPage(27);
        if (selectPressed()) {
          frame = (segmentBase + 20);
        }
      }
      else
      {
        closingHintActive = false;
        setState(11);
        playTrack(3);
      }
      break;
    case 8: 
      if (frame - segmentBase < 20)
      {
        drawHintPage(31);
        if (selectPressed()) {
          frame = (segmentBase + 20);
        }
      }
      else if (frame - segmentBase < 40)
      {
        drawHintPage(32);
        if (selectPressed()) {
          frame = (segmentBase + 40);
        }
      }
      else
      {
        closingHintActive = false;
        setState(11);
        playTrack(3);
      }
      break;
    }
    if (closingHintActive) {
      return;
    }
    animating = true;
  }
  
  /**
   * Loads one asset per frame while state is 3, so the loading bar moves step / 12 of its width
   * each time. Steps 0, 2 and 3 load nothing. A failed load is printed and skipped; frame still
   * advances.
   */
  public final void loadAsset(int step)
  {
    drawLoadingBar(step, 12);
    try
    {
      switch (step)
      {
      case 0: 
        break;
      case 1: 
        // Strings come first because later screens and level loading look up text and image names
        // in them.
        loadStrings();
        break;
      case 4: 
        logoImage = Image.createImage("/" + logoFileName);
        break;
      case 5: 
        // Reads every FrameSet, which level loading and the HUD icons need later.
        loadSpriteSheets();
        break;
      case 10: 
        coverBack = Image.createImage("/cover_back.png");
        break;
      case 6: 
        coverFront = Image.createImage("/cover_front.png");
        break;
      case 7: 
        menuSprite = Image.createImage("/caidan.png");
        break;
      case 8: 
        interfaceSprite = Image.createImage("/interface0.png");
        break;
      case 9: 
        endImage = Image.createImage("/end.png");
        break;
      case 2: 
        break;
      case 11: 
        digitsImage = Image.createImage("/shuzi.png");
        break;
      case 3: 
        break;
      default: 
        // Step 12 or later ends loading and shows the logo.
        setState(10);
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
  
  /**
   * Centres the view on the player and clamps it to the map. For example a player at x 50 gives
   * scrollX -54, which is clamped to 0.
   */
  public static final void updateCamera()
  {
    int playerX = Actor.player.x;
    int playerY = Actor.player.y;
    scrollX = playerX - 104;
    scrollY = playerY - 104;
    scrollX = clamp(scrollX, 0, maxScrollX);
    scrollY = clamp(scrollY, 0, maxScrollY);
    // drawVisibleTiles can only fill in one new strip per axis each frame, so a move of more than
    // one tile must redraw everything.
    if ((Math.abs(cameraX - scrollX) > tileW) || (Math.abs(cameraY - scrollY) > tileH)) {
      dirty = true;
    }
    cameraX = scrollX;
    cameraY = scrollY;
  }
  
  /**
   * max is tested first, so when min is greater than max the result is max.
   */
  public static final int clamp(int value, int min, int max)
  {
    if (value > max) {
      return max;
    }
    return value < min ? min : value;
  }
  
  /**
   * Loads the two tile strips named by the level and makes the buffers for the new tile size. It
   * must run after loadTileLayer, which sets the layer indexes and tile size.
   */
  private static void loadLayers()
  {
    try
    {
      frontLayer = Image.createImage("/" + strings[frontLayerIndex]);
      backLayer = Image.createImage("/" + strings[backLayerIndex]);
      frontLayer.getWidth();
      backLayer.getWidth();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    // Rounds 208 + tileW - 1 up to whole tiles, the most width the inclusive column range in
    // drawVisibleTiles can cover. For example 16 px tiles give 239 / 16 = 14 columns, 224 px.
    bufferW = ((208 + (tileW << 1) - 1) / tileW * tileW);
    bufferH = ((208 + (tileH << 1) - 1) / tileH * tileH);
    bigBuffer = Image.createImage(bufferW, bufferH);
    bigGraphics = bigBuffer.getGraphics();
    tileBuffer = Image.createImage(tileW, tileH);
    tileGraphics = tileBuffer.getGraphics();
    tileDirect = DirectUtils.getDirectGraphics(tileGraphics);
    // The new cache is empty, so the first frame must draw every visible tile.
    dirty = true;
  }
  
  // The tile buffer wraps around; only newly exposed rows/columns are redrawn
  private static void drawVisibleTiles(int viewX, int viewY)
  {
    // The tile range is inclusive at both ends, so it covers the partial tiles at the left and
    // right edges of the view.
    int col0 = viewX / tileW;
    int row0 = viewY / tileH;
    int col1 = (viewX + 208) / tileW;
    int row1 = (viewY + 208) / tileH;
    if (dirty)
    {
      dirty = false;
      // Full redraw of the view's tiles, after a level load or a camera jump.
      drawTileRegion(col0, row0, col1, row1);
      lastX0 = col0;
      lastY0 = row0;
      lastX1 = col1;
      lastY1 = row1;
    }
    else
    {
      if ((lastX0 != col0) || (lastX1 != col1))
      {
        int fromCol;
        int toCol;
        // Moving right draws only the columns after the old last one. For example with 16 px tiles
        // and viewX going from 30 to 40, the range goes from 1..14 to 2..15, so only column 15 is
        // drawn; it lands at 240 mod 224 = 16, the slot column 1 used.
        if ((lastX0 < col0) || (lastX1 < col1))
        {
          fromCol = lastX1 + 1;
          toCol = col1;
        }
        else
        {
          fromCol = col0;
          toCol = lastX0 - 1;
        }
        // The new edge is drawn for the current rows; the row step below uses the current columns,
        // so a diagonal move also covers the corner.
        drawTileRegion(fromCol, row0, toCol, row1);
        lastX0 = col0;
        lastX1 = col1;
      }
      if ((lastY0 != row0) || (lastY1 != row1))
      {
        int fromRow;
        int toRow;
        if ((lastY0 < row0) || (lastY1 < row1))
        {
          fromRow = lastY1 + 1;
          toRow = row1;
        }
        else
        {
          fromRow = row0;
          toRow = lastY0 - 1;
        }
        drawTileRegion(col0, fromRow, col1, toRow);
        lastY0 = row0;
        lastY1 = row1;
      }
    }
    // View corners as positions in the wrap-around buffer; when right is not past left the view
    // crosses the buffer's right edge.
    int left = viewX % bufferW;
    int top = viewY % bufferH;
    int right = (viewX + 208) % bufferW;
    int bottom = (viewY + 208) % bufferH;
    if (right > left)
    {
      if (bottom > top)
      {
        // No wrap: the view is one rectangle of the buffer.
        drawLayerPart(left, top, 208, 208, 0, 0);
      }
      else
      {
        // Vertical wrap only: the top part of the view comes from the bottom of the buffer and the
        // rest from its top.
        drawLayerPart(left, top, 208, 208 - bottom, 0, 0);
        drawLayerPart(left, 0, 208, bottom, 0, 208 - bottom);
      }
    }
    else if (bottom > top)
    {
      // Horizontal wrap only. For example bufferW 224 and viewX 200 give left 200 and right 184,
      // so 24 px come from x 200 and 184 px from x 0, drawn at screen x 24.
      drawLayerPart(left, top, 208 - right, 208, 0, 0);
      drawLayerPart(0, top, right, 208, 208 - right, 0);
    }
    else
    {
      // Both axes wrap, so the view is put together from the buffer's four corners.
      drawLayerPart(left, top, 208 - right, 208 - bottom, 0, 0);
      drawLayerPart(left, 0, 208 - right, bottom, 0, 208 - bottom);
      drawLayerPart(0, top, right, 208 - bottom, 208 - right, 0);
      drawLayerPart(0, 0, right, bottom, 208 - right, 208 - bottom);
    }
    // Each drawLayerPart leaves a narrow clip, so later screen drawing needs the full clip back.
    screenGraphics.setClip(0, 0, 208, 208);
  }
  
  /**
   * Redraws the inclusive tile range into its wrap-around cells in bigBuffer. Each cell is built
   * in tileBuffer, back tile then front tile, and copied in after each one.
   */
  private static void drawTileRegion(int col0, int row0, int col1, int row1)
  {
    // Column x positions wrap by bufferW, and bufX wraps again as the loop moves across.
    int startX = col0 * tileW % bufferW;
    for (int row = row0; row <= row1; row++)
    {
      int bufX = startX;
      int bufY = row * tileH % bufferH;
      if (bufY >= bufferH) {
        bufY -= bufferH;
      }
      for (int col = col0; col <= col1; col++)
      {
        short backTile = backTiles[(row * mapCols + col)];
        short frontTile = frontTiles[(row * mapCols + col)];
        // The top two bits of a tile select its mirroring
        int frontTransform = FrameSet.transformFor((frontTile & 0x8000) != 0, (frontTile & 0x4000) != 0);
        int backTransform = FrameSet.transformFor((backTile & 0x8000) != 0, (backTile & 0x4000) != 0);
        // A front word of -1 means no front tile. It has every bit set, so this test uses the
        // whole word and not the masked index.
        if (frontTile != -1)
        {
          int frontIndex = frontTile & 0x3FF;
          int backIndex = backTile & 0x3FF;
          // Tile n sits at x n * tileW in a strip one tile tall.
          int frontSrcX = frontIndex * tileW;
          int frontSrcY = 0;
          int backSrcX = backIndex * tileW;
          int backSrcY = 0;
          // Mirroring the whole strip moves the tile. For example, in a 160 px strip with 16 px
          // tiles, index 2 goes from x 32 to 160 - 32 - 16 = 112.
          if (((frontTransform & DirectGraphics.FLIP_HORIZONTAL) != 0) || (frontTransform == DirectGraphics.ROTATE_180)) {
            frontSrcX = frontLayer.getWidth() - frontSrcX - tileW;
          }
          if (((frontTransform & DirectGraphics.FLIP_VERTICAL) != 0) || (frontTransform == DirectGraphics.ROTATE_180)) {
            // Flipping vertically moves the tile to the strip's height minus one tile, which is 0
            // for a strip exactly one tile tall.
            frontSrcY = frontLayer.getHeight() - tileH;
          }
          if (((backTransform & DirectGraphics.FLIP_HORIZONTAL) != 0) || (backTransform == DirectGraphics.ROTATE_180)) {
            backSrcX = backLayer.getWidth() - backSrcX - tileW;
          }
          if (((backTransform & DirectGraphics.FLIP_VERTICAL) != 0) || (backTransform == DirectGraphics.ROTATE_180)) {
            backSrcY = backLayer.getHeight() - tileH;
          }
          // Keeps the copy inside this one cell of the cache.
          bigGraphics.setClip(bufX, bufY, tileW, tileH);
          tileGraphics.setClip(0, 0, tileW, tileH);
          if (backTransform == 0)
          {
            // Drawing the strip at the negative source offset puts the wanted tile at tileBuffer's
            // origin; everything else is clipped off.
            tileGraphics.drawImage(backLayer, -backSrcX, -backSrcY, Graphics.LEFT | Graphics.TOP);
          }
          else
          {
            // Anchor 20 is TOP | LEFT. The manipulation mirrors the whole strip, which is why the
            // source offset was mirrored above.
            tileDirect.drawImage(backLayer, -backSrcX, -backSrcY, 20, backTransform);
          }
          bigGraphics.drawImage(tileBuffer, bufX, bufY, Graphics.LEFT | Graphics.TOP);
          if (frontTransform == 0)
          {
            tileGraphics.drawImage(frontLayer, -frontSrcX, -frontSrcY, Graphics.LEFT | Graphics.TOP);
          }
          else
          {
            tileDirect.drawImage(frontLayer, -frontSrcX, -frontSrcY, 20, frontTransform);
          }
          bigGraphics.drawImage(tileBuffer, bufX, bufY, Graphics.LEFT | Graphics.TOP);
        }
        else
        {
          int backIndex = backTile & 0x3FF;
          bigGraphics.setClip(bufX, bufY, tileW, tileH);
          int srcX = backIndex * tileW;
          int srcY = 0;
          if (((backTransform & DirectGraphics.FLIP_HORIZONTAL) != 0) || (backTransform == DirectGraphics.ROTATE_180)) {
            srcX = backLayer.getWidth() - srcX - tileW;
          }
          if (((backTransform & DirectGraphics.FLIP_VERTICAL) != 0) || (backTransform == DirectGraphics.ROTATE_180)) {
            srcY = backLayer.getHeight() - tileH;
          }
          tileGraphics.setClip(0, 0, tileW, tileH);
          if (backTransform == 0)
          {
            tileGraphics.drawImage(backLayer, -srcX, -srcY, Graphics.LEFT | Graphics.TOP);
          }
          else
          {
            tileDirect.drawImage(backLayer, -srcX, -srcY, 20, backTransform);
          }
          bigGraphics.drawImage(tileBuffer, bufX, bufY, Graphics.LEFT | Graphics.TOP);
        }
        bufX += tileW;
        if (bufX >= bufferW) {
          bufX -= bufferW;
        }
      }
    }
  }
  
  /**
   * Returns the front attribute under a map pixel, or 0 outside the map.
   */
  public static final int getAttr(int px, int py)
  {
    int index = tileIndexAt(px, py);
    if (index == -1) {
      return 0;
    }
    return frontAttrs[index];
  }
  
  /**
   * Turns a map pixel into a row-major cell index, or -1 outside the map. For example px 40 and py
   * 20 with 16 px tiles and 30 columns give column 2, row 1, index 32.
   */
  public static final int tileIndexAt(int px, int py)
  {
    int col = px / tileW;
    int row = py / tileH;
    // The separate px < 0 and py < 0 tests are needed because integer division truncates toward
    // zero. For example, -5 / 16 gives column 0.
    if ((col >= mapCols) || (col < 0) || (px < 0) || (row >= mapRows) || (row < 0) || (py < 0)) {
      return -1;
    }
    int index = row * mapCols + col;
    // Also returns -1 when the index is past the attribute array, in case the grid and the array
    // do not match.
    if ((index >= frontAttrs.length) || (index < 0)) {
      return -1;
    }
    return index;
  }
  
  /**
   * Draws three HUD icons, hides the lost part of the health bar, and writes score and time as
   * fixed-width digits.
   */
  public final void drawHud()
  {
    screenGraphics.setClip(0, 0, 208, 208);
    interfaceIcons.setState(2, false);
    interfaceIcons.frames.draw(screenGraphics, 25, 193, false, false, interfaceIcons.frame);
    interfaceIcons.setState(4, false);
    interfaceIcons.frames.draw(screenGraphics, 25, 10, false, false, interfaceIcons.frame);
    interfaceIcons.setState(3, false);
    interfaceIcons.frames.draw(screenGraphics, 25, 30, false, false, interfaceIcons.frame);
    screenGraphics.setColor(0, 0, 0);
    // Covers the bar past current health at 3 px a point, up to the 8 startGame gives. For example
    // health 5 blacks out 9 px from x 28.
    screenGraphics.fillRect(13 + Actor.player.health * 3, 191, (8 - Actor.player.health) * 3, 4);
    drawNumber(score, 5, 20, 7);
    drawNumber(timeLeft, 3, 20, 27);
  }
  
  /**
   * Draws value as a fixed number of digits with leading zeros, and drops higher digits. For
   * example 1234 in five digits draws 01234, and 12345 in three draws 345.
   */
  public final void drawNumber(int value, int digits, int x, int y)
  {
    int[] digitValues = new int[digits];
    int divisor = 10;
    for (int i = digits - 1; i >= 0; i--)
    {
      // value % 10^k / 10^(k-1) gives the k-th digit from the right.
      digitValues[i] = (value % divisor / (divisor / 10));
      divisor *= 10;
    }
    for (int i = 0; i < digits; i++) {
      // Glyph d is the 5x7 cell at x 5 * d in the digit image; digits are drawn 6 px apart.
      drawRegionAt(digitsImage, 5 * digitValues[i], 0, 5, 7, 0, x + 6 * i, y, 0);
    }
  }
  
  /**
   * Draws on-screen, collidable actors as items, enemies, obstacles and then hazards, so later
   * lists are drawn on top. Enemies get no advanceAnimation call here, and type 26 obstacles are
   * drawn only on level 2.
   */
  public final void drawSprites()
  {
    Actor actor;
    for (int i = 0; i < Actor.itemCount; i++) {
      actor = Actor.items[i];
      if (actor.collidable) {
        if (actor.onScreen) {
          actor.draw(screenGraphics, scrollX, scrollY);
          actor.advanceAnimation();
        }
      }
    }
    for (int i = 0; i < Actor.enemyCount; i++) {
      actor = Actor.enemies[i];
      if (actor.collidable) {
        if (actor.onScreen) {
          actor.draw(screenGraphics, scrollX, scrollY);
        }
      }
    }
    for (int i = 0; i < Actor.obstacleCount; i++) {
      actor = Actor.obstacles[i];
      if (actor.collidable) {
        if (actor.onScreen) {
          if (actor.type != 26)
          {
            actor.draw(screenGraphics, scrollX, scrollY);
            actor.advanceAnimation();
          }
          else if (level == 2)
          {
            actor.draw(screenGraphics, scrollX, scrollY);
            actor.advanceAnimation();
          }
        }
      }
    }
    for (int i = 0; i < Actor.hazardCount; i++) {
      actor = Actor.hazards[i];
      if (actor.collidable) {
        if (actor.onScreen)
        {
          actor.draw(screenGraphics, scrollX, scrollY);
          actor.advanceAnimation();
        }
      }
    }
  }
  
  /**
   * Counts 0 to 12 and takes one off timeLeft on the 13th animating frame, so the displayed time
   * falls once every 13 frames.
   */
  public final void tickTimer()
  {
    if (!animating) {
      return;
    }
    if (tickCounter < 12)
    {
      tickCounter += 1;
      return;
    }
    tickCounter = 0;
    timeLeft -= 1;
  }
  
  /**
   * Moves only actors within one zone of the player, for example zones 3 to 5 when the player is
   * in zone 4. Type 28 obstacles move only after the player has been stopped by tiles, so they see
   * the player's corrected position.
   */
  public final void updateSprites()
  {
    Actor actor;
    for (int i = Actor.enemyCount - 1; i >= 0; i--) {
      actor = Actor.enemies[i];
      if ((actor.zone <= Actor.player.zone + 1) && (actor.zone >= Actor.player.zone - 1) && (actor.collidable)) {
        actor.updatePosition();
      }
    }
    for (int i = Actor.hazardCount - 1; i >= 0; i--) {
      actor = Actor.hazards[i];
      if ((actor.zone <= Actor.player.zone + 1) && (actor.zone >= Actor.player.zone - 1) && (actor.collidable)) {
        actor.updatePosition();
      }
    }
    for (int i = Actor.itemCount - 1; i >= 0; i--) {
      actor = Actor.items[i];
      if ((actor.zone <= Actor.player.zone + 1) && (actor.zone >= Actor.player.zone - 1) && (actor.collidable))
      {
        actor.updatePosition();
        actor.update();
      }
    }
    for (int i = Actor.obstacleCount - 1; i >= 0; i--) {
      actor = Actor.obstacles[i];
      if ((actor.zone <= Actor.player.zone + 1) && (actor.zone >= Actor.player.zone - 1))
      {
        if (actor.collidable)
        {
          if (actor.type != 28)
          {
            actor.updatePosition();
            actor.update();
          }
        }
        else if ((actor.type == 24) || (actor.type == 21))
        {
          actor.updatePosition();
          actor.update();
        }
      }
      else if ((actor.collidable) && ((actor.type == 27) || (actor.type == 30) || (actor.type == 31)))
      {
        actor.updatePosition();
        actor.update();
      }
    }
    // Stops the player at solid tiles between the two obstacle passes; the second pass relies on
    // it.
    Actor.player.stopAtTiles();
    for (int i = Actor.obstacleCount - 1; i >= 0; i--) {
      actor = Actor.obstacles[i];
      if ((actor.zone <= Actor.player.zone + 1) && (actor.zone >= Actor.player.zone - 1) && (actor.collidable) && (actor.type == 28))
      {
        actor.updatePosition();
        actor.update();
      }
    }
    updatePowerUps();
  }
  
  public final void updatePowerUps()
  {
    // The parked value 1000 is above 300, so the flag stays clear until something sets the timer
    // below 300 again.
    if (invulnerableTimer < 300)
    {
      invulnerableTimer += 1;
      invulnerable = true;
    }
    else
    {
      // Each timer counts up to 300 with its flag set, then parks at 1000 with the flag cleared.
      // Setting a timer below 300 elsewhere restarts the power-up.
      invulnerableTimer = 1000;
      invulnerable = false;
    }
    if (speedBoostTimer < 300)
    {
      speedBoostTimer += 1;
      speedBoost = true;
    }
    else
    {
      speedBoostTimer = 1000;
      speedBoost = false;
    }
  }
  
  /**
   * Puts score above the first entry it strictly beats and shifts the lower entries down, so the
   * fifth drops out; a tie does not enter. For example 8500 in the default table gives 10000,
   * 9000, 8500, 8000, 7000.
   */
  public static final void insertScore()
  {
    for (int rank = 0; rank < 5; rank++) {
      if (score > highScores[rank])
      {
        for (int i = 4; i > rank; i--) {
          highScores[i] = highScores[(i - 1)];
        }
        highScores[rank] = score;
        return;
      }
    }
  }
  
  /**
   * Writes unlocked, the higher of level and savedLevel as one byte, and the five scores as ints;
   * loadRecord must read the same layout. savedLevel in memory is left as it was.
   */
  public static final void saveRecord()
  {
    try
    {
      RecordStore store = RecordStore.openRecordStore("PotoRecord", true);
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      out.writeBoolean(unlocked);
      if (level > savedLevel) {
        out.writeByte(level);
      } else {
        out.writeByte(savedLevel);
      }
      for (int i = 0; i < 5; i++) {
        out.writeInt(highScores[i]);
      }
      out.flush();
      byte[] data = bytes.toByteArray();
      // A new store gets the first record, with ID 1, so the following setRecord always has a
      // record to write over.
      if (store.getNumRecords() < 1) {
        store.addRecord(data, 0, data.length);
      }
      store.setRecord(1, data, 0, data.length);
      store.closeRecordStore();
      out.close();
      bytes.close();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
  
  /**
   * Reads the layout saveRecord writes into unlocked, savedLevel and highScores; an empty store
   * leaves the fields as they are.
   */
  public static final void loadRecord()
  {
    try
    {
      RecordStore store = RecordStore.openRecordStore("PotoRecord", true);
      if (store.getNumRecords() > 0)
      {
        ByteArrayInputStream bytes = new ByteArrayInputStream(store.getRecord(1));
        DataInputStream in = new DataInputStream(bytes);
        unlocked = in.readBoolean();
        savedLevel = in.readByte();
        for (int i = 0; i < 5; i++) {
          highScores[i] = in.readInt();
        }
        in.close();
        bytes.close();
      }
      store.closeRecordStore();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
  
  /**
   * Opens the store and, if it has a record, loads it as a side effect. It reports a save only
   * when the stored level is above 0, so a record that was only ever written at level 0 hides the
   * first menu entry.
   */
  public static final boolean hasSaveData()
  {
    boolean found = false;
    try
    {
      RecordStore store = RecordStore.openRecordStore("PotoRecord", true);
      if (store.getNumRecords() < 1)
      {
        found = false;
      }
      else
      {
        loadRecord();
        if (savedLevel == 0) {
          found = false;
        } else {
          found = true;
        }
      }
      store.closeRecordStore();
      return found;
    }
    catch (Exception e)
    {
      e.printStackTrace();
      return found;
    }
  }
  
  /**
   * Clips to the target rectangle and draws the whole cache shifted so the source point lands on
   * it. For example source (200, 0) to destination (0, 0) draws the cache at x -200.
   */
  private static void drawLayerPart(int srcX, int srcY, int width, int height, int destX, int destY)
  {
    screenGraphics.setClip(destX, destY, width, height);
    screenGraphics.drawImage(bigBuffer, destX - srcX, destY - srcY, 0);
  }
  
  /**
   * Fills step * 136 / total px of the bar, for example 68 px for step 6 of 12.
   */
  static final void drawLoadingBar(int step, int total)
  {
    screenGraphics.setColor(16777215);
    screenGraphics.drawRect(36, 152, 138, 5);
    screenGraphics.setColor(3247855);
    screenGraphics.fillRect(37, 154, step * 136 / total, 2);
    String label = "载入中...";
    screenGraphics.drawString(label, (208 - screenGraphics.getFont().stringWidth(label)) / 2, 127, Graphics.LEFT | Graphics.TOP);
  }
  
  public static final void releaseLogo()
  {
    logoImage = null;
  }
  
  /**
   * Shows the logo centred on white for 30 frames, then drops the image and moves to the sound
   * prompt.
   */
  public static final void drawLogo()
  {
    screenGraphics.setColor(16777215);
    screenGraphics.fillRect(0, 0, 208, 208);
    Image logo = logoImage;
    if (frame < 30)
    {
      screenGraphics.drawImage(logo, (208 - logo.getWidth()) / 2, (208 - logo.getHeight()) / 2, Graphics.LEFT | Graphics.TOP);
    }
    else
    {
      releaseLogo();
      setState(9);
    }
  }
  
  /**
   * Draws the game-over banner over the last frame without clearing it. After 40 frames it puts
   * back the level's starting score, stops music and offers a retry.
   */
  public final void drawGameOver()
  {
    drawRegionAt(endImage, 60, 0, 73, 22, 0, 68, 30, 0);
    if (frame > 40)
    {
      score = scoreAtStart;
      setState(7);
      stopTrack();
    }
  }
  
  /**
   * Reveals the level summary one row every 10 frames from frame 30. At frame 110 it adds the
   * bonus, and from frame 120 it moves on. After frame 30 either soft key jumps the timeline to
   * 110.
   */
  public final void drawResult()
  {
    screenGraphics.setColor(0);
    screenGraphics.fillRect(0, 0, 208, 208);
    drawRegionAt(endImage, 0, 0, 60, 22, 0, 74, 10, 0);
    if (frame < 20) {
      return;
    }
    if (frame < 120)
    {
      playerIcon.type = 28;
      playerIcon.frames = FrameSet.sets[playerIcon.type];
      playerIcon.setState(0, false);
      playerIcon.advanceAnimation();
      playerIcon.frames.draw(screenGraphics, 60, 55, false, false, playerIcon.frame);
      screenGraphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
      screenGraphics.setColor(3247855);
      if (frame > 30)
      {
        if ((actionPressed()) || (selectPressed())) {
          frame = 110;
        }
        // Anchor 0 counts as TOP | LEFT for drawString.
        screenGraphics.drawString(" X ", 86, 45, 0);
        screenGraphics.drawString(String.valueOf(Actor.player.health), 110, 45, 0);
        if (frame > 40)
        {
          bonus200Icon.type = 25;
          bonus200Icon.frames = FrameSet.sets[bonus200Icon.type];
          bonus200Icon.setState(5, false);
          bonus200Icon.advanceAnimation();
          bonus200Icon.frames.draw(screenGraphics, 70, 75, false, false, bonus200Icon.frame);
          screenGraphics.drawString(" X ", 86, 65, 0);
          screenGraphics.drawString(String.valueOf(bonus200Count), 110, 65, 0);
          if (frame > 50)
          {
            bonus100Icon.type = 25;
            bonus100Icon.frames = FrameSet.sets[bonus100Icon.type];
            bonus100Icon.setState(6, false);
            bonus100Icon.advanceAnimation();
            bonus100Icon.frames.draw(screenGraphics, 70, 95, false, false, bonus100Icon.frame);
            screenGraphics.drawString(" X ", 86, 85, 0);
            screenGraphics.drawString(String.valueOf(bonus100Count), 110, 85, 0);
            if (frame > 60)
            {
              bonus300Icon.type = 25;
              bonus300Icon.frames = FrameSet.sets[bonus300Icon.type];
              bonus300Icon.setState(7, false);
              bonus300Icon.advanceAnimation();
              bonus300Icon.frames.draw(screenGraphics, 70, 115, false, false, bonus300Icon.frame);
              screenGraphics.drawString(" X ", 86, 105, 0);
              screenGraphics.drawString(String.valueOf(bonus300Count), 110, 105, 0);
              if (frame > 70)
              {
                bonus500Icon.type = 25;
                bonus500Icon.frames = FrameSet.sets[bonus500Icon.type];
                bonus500Icon.setState(8, false);
                bonus500Icon.advanceAnimation();
                bonus500Icon.frames.draw(screenGraphics, 70, 135, false, false, bonus500Icon.frame);
                screenGraphics.drawString(" X ", 86, 125, 0);
                screenGraphics.drawString(String.valueOf(bonus500Count), 110, 125, 0);
                if (frame > 80)
                {
                  bonus1000Icon.type = 25;
                  bonus1000Icon.frames = FrameSet.sets[bonus1000Icon.type];
                  bonus1000Icon.setState(9, false);
                  bonus1000Icon.advanceAnimation();
                  bonus1000Icon.frames.draw(screenGraphics, 70, 155, false, false, bonus1000Icon.frame);
                  screenGraphics.drawString(" X ", 86, 145, 0);
                  screenGraphics.drawString(String.valueOf(bonus1000Count), 110, 145, 0);
                  if (frame > 90)
                  {
                    screenGraphics.drawString(" 时间  X ", 36, 165, 0);
                    screenGraphics.drawString(String.valueOf(timeLeft), 110, 165, 0);
                    if (frame > 100)
                    {
                      screenGraphics.drawString(" 分数  = ", 36, 185, 0);
                      screenGraphics.drawString(String.valueOf(score), 110, 185, 0);
                      // frame is exactly 110 only once unless a key sets it back. Health and time
                      // are set to 0 after they are added, so a repeat adds nothing. For example
                      // health 5 and time 40 add 1000 + 600 = 1600.
                      if (frame == 110)
                      {
                        score += Actor.player.health * 200 + timeLeft * 15;
                        Actor.player.health = 0;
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
      screenGraphics.setFont(Font.getDefaultFont());
    }
    else
    {
      // Runs on every frame from 120 on. Past level 8 the game ends on the final screen with level
      // kept at 8; reaching 8 or less saves and loads the next level.
      level += 2;
      if (level <= 8)
      {
        if (level == 2)
        {
          if (unlocked)
          {
            insertScore();
            saveRecord();
            setState(0);
          }
          else
          {
            // Goes back to level 0, so each frame of the purchase screen runs these same steps
            // until a key is pressed.
            level -= 2;
            int lineIndex = 0;
            screenGraphics.setColor(0, 0, 0);
            screenGraphics.fillRect(0, 88, 208, 120);
            String[] lines = { "正版游戏收费一次", "只需2元终身使用", "超级有趣海底世界" };
            drawOutlinedString(screenGraphics, lines[(lineIndex++)], 104, 93, Graphics.HCENTER | Graphics.TOP);
            drawOutlinedString(screenGraphics, lines[(lineIndex++)], 104, 113, Graphics.HCENTER | Graphics.TOP);
            drawOutlinedString(screenGraphics, lines[(lineIndex++)], 104, 133, Graphics.HCENTER | Graphics.TOP);
            drawSoftKeys();
            if (actionPressed())
            {
              // A true result unlocks the game, saves, and loads level 2; otherwise the player
              // returns to the main menu.
              if (ChannelCheck.requestPurchase(channelId, 7))
              {
                level += 2;
                unlocked = true;
                insertScore();
                saveRecord();
                setState(0);
              }
              else
              {
                playTrack(0);
                setState(2);
                setScene(0);
              }
            }
            else if (selectPressed())
            {
              playTrack(0);
              setState(2);
              setScene(0);
            }
          }
        }
        else
        {
          insertScore();
          saveRecord();
          setState(0);
        }
      }
      else
      {
        level = 8;
        insertScore();
        saveRecord();
        setState(12);
      }
    }
  }
  
  /**
   * Draws a 5x5 grid of icons 20 px apart from (64, 64) with the player icon at the centre; either
   * soft key returns to the main menu with menu music.
   */
  public final void drawFinalScreen()
  {
    screenGraphics.setColor(0);
    screenGraphics.fillRect(0, 0, 208, 208);
    bonus100Icon.setState(6, false);
    bonus100Icon.advanceAnimation();
    for (int col = 0; col < 5; col++) {
      for (int row = 0; row < 5; row++)
      {
        int drawX = 64 + col * 20;
        int drawY = 64 + row * 20;
        bonus100Icon.frames.draw(screenGraphics, drawX, drawY, false, false, bonus100Icon.frame);
      }
    }
    playerIcon.setState(7, false);
    playerIcon.advanceAnimation();
    playerIcon.frames.draw(screenGraphics, 104, 104, false, false, playerIcon.frame);
    if ((actionPressed()) || (selectPressed()))
    {
      setState(2);
      setScene(0);
      playTrack(0);
    }
  }
  
  // Splits text on '|', '\n' or when a line reaches the given pixel width
  static final void wrapText(String text, int width) {
    // Example: "ab|cd" counts two lines and gives "ab" and "cd", since the mark ends the first
    // line and is not copied.
    int lineCount = 1;
    int charPos = 0;
    
    for (int i = 0; i < text.length(); i++) {
        // The width is checked before a character is added, so a line can run one character past
        // the width. This first pass only counts lines to size the array; a mark starts its line
        // at width 0, as in the second pass.
        if (text.charAt(i) == '|' || text.charAt(i) == '\n' || charPos >= width) {
            lineCount++;
            charPos = 0;
        }
        if (text.charAt(i) != '|' && text.charAt(i) != '\n') {
            charPos += font.charWidth(text.charAt(i));
        }
    }
    wrappedLines = new String[lineCount];
    
    int lineIndex = 0;
    int startPos = 0;
    int i = 0;
    charPos = 0;
    // A mark at the very end leaves one empty last line.
    while (lineIndex < lineCount) {
        while (i < text.length() && text.charAt(i) != '|' && text.charAt(i) != '\n' && charPos < width) {
            charPos += font.charWidth(text.charAt(i));
            i++;
        }
        // Each line runs from the end of the previous one up to a mark or to where the width was
        // reached.
        wrappedLines[lineIndex] = text.substring(startPos, i);
        lineIndex++;
        charPos = 0;
        // The mark is skipped so it does not start the next line.
        if (i < text.length() && (text.charAt(i) == '|' || text.charAt(i) == '\n')) {
            i++;
        }
        startPos = i;
    }
}
  /**
   * Passes straight to MIDP 2.0 drawRegion on the current screen Graphics.
   */
  public static final void drawRegionAt(Image image, int srcX, int srcY, int width, int height, int transform, int x, int y, int anchor)
  {
    screenGraphics.drawRegion(image, srcX, srcY, width, height, transform, x, y, anchor);
  }
  
  /**
   * Redraws the cover background as 52 strips of 4 px, each shifted left 0 to 4 px. The shift
   * depends on the row's place in an 8-row cycle and on the frame's phase in an 18-frame cycle, so
   * the rows sway out of step. Odd phases match no branch and redraw nothing.
   */
  public final void drawWaves()
  {
    for (int row = 0; row < 52; row++) {
      switch (row % 8)
      {
      case 0: 
        if (frame % 18 == 0) {
          // Source strips are 212 px wide from x 5, so even a 4 px left shift still covers all 208
          // screen columns.
          drawRegionAt(coverBack, 5, row * 4, 212, 4, 0, -2, row * 4, 0);
        } else if (frame % 18 == 2) {
          drawRegionAt(coverBack, 5, row * 4, 212, 4, 0, -1, row * 4, 0);
        } else if (frame % 18 == 4) {
          drawRegionAt(coverBack, 5, row * 4, 212, 4, 0, 0, row * 4, 0);
        } else if (frame % 18 == 6) {
          drawRegionAt(coverBack, 5, row * 4, 212, 4, 0, -1, row * 4, 0);
        } else if (frame % 18 == 8) {
          drawRegionAt(coverBack, 5, row * 4, 212, 4, 0, -2, row * 4, 0);
        } else if (frame % 18 == 10) {
          drawRegionAt(coverBack, 5, row * 4, 212, 4, 0, -3, row * 4, 0);
        } else if (frame % 18 == 12) {
          drawRegionAt(coverBack, 5, row * 4, 212, 4, 0, -4, row * 4, 0);
        } else if (frame % 18 == 14) {
          drawRegionAt(coverBack, 5, row * 4, 212, 4, 0, -3, row * 4, 0);
        } else if (frame % 18 == 16) {
          drawRegionAt(coverBack, 5, row * 4, 212, 4, 0, -2, row * 4, 0);
        }
        break;
      case 1: 
        if (frame % 18 == 0) {
          drawRegionAt(coverBack, 5, row * 4, 212, 4, 0, -1, row * 4, 0);
        } else if (frame % 18 == 2) {
          drawRegionAt(coverBack, 5, row * 4, 212, 4, 0, 0, row * 4, 0);
        } else if (frame % 18 == 4) {
          drawRegionAt(coverBack, 5, row * 4, 212, 4, 0, -1, row * 4, 0);
        } else if (frame % 18 == 6) {
          drawRegionAt(coverBack, 5, row * 4, 212, 4, 0, -2, row * 4, 0);
        } else if (frame % 18 == 8) {
          drawRegionAt(coverBack, 5, row * 4, 212, 4, 0, -3, row * 4, 0);
        } else if (frame % 18 == 10) {
          drawRegionAt(coverBack, 5, row * 4, 212, 4, 0, -4, row * 4, 0);
        } else if (frame % 18 == 12) {
          drawRegionAt(coverBack, 5, row * 4, 212, 4, 0, -3, row * 4, 0);
        } else if (frame % 18 == 14) {
          drawRegionAt(coverBack, 5, row * 4, 212, 4, 0, -2, row * 4, 0);
        } else if (frame % 18 == 16) {
          drawRegionAt(coverBack, 5, row * 4, 212, 4, 0, -1, row * 4, 0);
        }
        break;
      case 2: 
        if (frame % 18 == 0) {
          drawRegionAt(coverBack, 5, row * 4, 212, 4, 0, 0, row * 4, 0);
        } else if (frame % 18 == 2) {
          drawRegionAt(coverBack, 5, row * 4, 212, 4, 0, -1, row * 4, 0);
        } else if (frame % 18 == 4) {
          drawRegionAt(coverBack, 5, row * 4, 212, 4, 0, -2, row * 4, 0);
        } else if (frame % 18 == 6) {
          drawRegionAt(coverBack, 5, row * 4, 212, 4, 0, -3, row * 4, 0);
        } else if (frame % 18 == 8) {
          drawRegionAt(coverBack, 5, row * 4, 212, 4, 0, -4, row * 4, 0);
        } else if (frame % 18 == 10) {
          drawRegionAt(coverBack, 5, row * 4, 212, 4, 0, -3, row * 4, 0);
        } else if (frame % 18 == 12) {
          drawRegionAt(coverBack, 5, row * 4, 212, 4, 0, -2, row * 4, 0);
        } else if (frame % 18 == 14) {
          drawRegionAt(coverBack, 5, row * 4, 212, 4, 0, -1, row * 4, 0);
        } else if (frame % 18 == 16) {
          drawRegionAt(coverBack, 5, row * 4, 212, 4, 0, 0, row * 4, 0);
        }
        break;
      case 3: 
        if (frame % 18 == 0) {
          drawRegionAt(coverBack, 5, row * 4, 212, 4, 0, -1, row * 4, 0);
        } else if (frame % 18 == 2) {
          drawRegionAt(coverBack, 5, row * 4, 212, 4, 0, 0, row * 4, 0);
        } else if (frame % 18 == 4) {
          drawRegionAt(coverBack, 5, row * 4, 212, 4, 0, -1, row * 4, 0);
        } else if (frame % 18 == 6) {
          drawRegionAt(coverBack, 5, row * 4, 212, 4, 0, -2, row * 4, 0);
        } else if (frame % 18 == 8) {
          drawRegionAt(coverBack, 5, row * 4, 212, 4, 0, -3, row * 4, 0);
        } else if (frame % 18 == 10) {
          drawRegionAt(coverBack, 5, row * 4, 212, 4, 0, -4, row * 4, 0);
        } else if (frame % 18 == 12) {
          drawRegionAt(coverBack, 5, row * 4, 212, 4, 0, -3, row * 4, 0);
        } else if (frame % 18 == 14) {
          drawRegionAt(coverBack, 5, row * 4, 212, 4, 0, -2, row * 4, 0);
        } else if (frame % 18 == 16) {
          drawRegionAt(coverBack, 5, row * 4, 212, 4, 0, -1, row * 4, 0);
        }
        break;
      case 4: 
        if (frame % 18 == 0) {
          drawRegionAt(coverBack, 5, row * 4, 212, 4, 0, -2, row * 4, 0);
        } else if (frame % 18 == 2) {
          drawRegionAt(coverBack, 5, row * 4, 212, 4, 0, -1, row * 4, 0);
        } else if (frame % 18 == 4) {
          drawRegionAt(coverBack, 5, row * 4, 212, 4, 0, 0, row * 4, 0);
        } else if (frame % 18 == 6) {
          drawRegionAt(coverBack, 5, row * 4, 212, 4, 0, -1, row * 4, 0);
        } else if (frame % 18 == 8) {
          drawRegionAt(coverBack, 5, row * 4, 212, 4, 0, -2, row * 4, 0);
        } else if (frame % 18 == 10) {
          drawRegionAt(coverBack, 5, row * 4, 212, 4, 0, -3, row * 4, 0);
        } else if (frame % 18 == 12) {
          drawRegionAt(coverBack, 5, row * 4, 212, 4, 0, -4, row * 4, 0);
        } else if (frame % 18 == 14) {
          drawRegionAt(coverBack, 5, row * 4, 212, 4, 0, -3, row * 4, 0);
        } else if (frame % 18 == 16) {
          drawRegionAt(coverBack, 5, row * 4, 212, 4, 0, -2, row * 4, 0);
        }
        break;
      case 5: 
        if (frame % 18 == 0) {
          drawRegionAt(coverBack, 5, row * 4, 212, 4, 0, -3, row * 4, 0);
        } else if (frame % 18 == 2) {
          drawRegionAt(coverBack, 5, row * 4, 212, 4, 0, -2, row * 4, 0);
        } else if (frame % 18 == 4) {
          drawRegionAt(coverBack, 5, row * 4, 212, 4, 0, -1, row * 4, 0);
        } else if (frame % 18 == 6) {
          drawRegionAt(coverBack, 5, row * 4, 212, 4, 0, 0, row * 4, 0);
        } else if (frame % 18 == 8) {
          drawRegionAt(coverBack, 5, row * 4, 212, 4, 0, -1, row * 4, 0);
        } else if (frame % 18 == 10) {
          drawRegionAt(coverBack, 5, row * 4, 212, 4, 0, -2, row * 4, 0);
        } else if (frame % 18 == 12) {
          drawRegionAt(coverBack, 5, row * 4, 212, 4, 0, -3, row * 4, 0);
        } else if (frame % 18 == 14) {
          drawRegionAt(coverBack, 5, row * 4, 212, 4, 0, -4, row * 4, 0);
        } else if (frame % 18 == 16) {
          drawRegionAt(coverBack, 5, row * 4, 212, 4, 0, -3, row * 4, 0);
        }
        break;
      case 6: 
        if (frame % 18 == 0) {
          drawRegionAt(coverBack, 5, row * 4, 212, 4, 0, -4, row * 4, 0);
        } else if (frame % 18 == 2) {
          drawRegionAt(coverBack, 5, row * 4, 212, 4, 0, -3, row * 4, 0);
        } else if (frame % 18 == 4) {
          drawRegionAt(coverBack, 5, row * 4, 212, 4, 0, -2, row * 4, 0);
        } else if (frame % 18 == 6) {
          drawRegionAt(coverBack, 5, row * 4, 212, 4, 0, -1, row * 4, 0);
        } else if (frame % 18 == 8) {
          drawRegionAt(coverBack, 5, row * 4, 212, 4, 0, 0, row * 4, 0);
        } else if (frame % 18 == 10) {
          drawRegionAt(coverBack, 5, row * 4, 212, 4, 0, -1, row * 4, 0);
        } else if (frame % 18 == 12) {
          drawRegionAt(coverBack, 5, row * 4, 212, 4, 0, -2, row * 4, 0);
        } else if (frame % 18 == 14) {
          drawRegionAt(coverBack, 5, row * 4, 212, 4, 0, -3, row * 4, 0);
        } else if (frame % 18 == 16) {
          drawRegionAt(coverBack, 5, row * 4, 212, 4, 0, -4, row * 4, 0);
        }
        break;
      case 7: 
        if (frame % 18 == 0) {
          drawRegionAt(coverBack, 5, row * 4, 212, 4, 0, -3, row * 4, 0);
        } else if (frame % 18 == 2) {
          drawRegionAt(coverBack, 5, row * 4, 212, 4, 0, -2, row * 4, 0);
        } else if (frame % 18 == 4) {
          drawRegionAt(coverBack, 5, row * 4, 212, 4, 0, -1, row * 4, 0);
        } else if (frame % 18 == 6) {
          drawRegionAt(coverBack, 5, row * 4, 212, 4, 0, 0, row * 4, 0);
        } else if (frame % 18 == 8) {
          drawRegionAt(coverBack, 5, row * 4, 212, 4, 0, -1, row * 4, 0);
        } else if (frame % 18 == 10) {
          drawRegionAt(coverBack, 5, row * 4, 212, 4, 0, -2, row * 4, 0);
        } else if (frame % 18 == 12) {
          drawRegionAt(coverBack, 5, row * 4, 212, 4, 0, -3, row * 4, 0);
        } else if (frame % 18 == 14) {
          drawRegionAt(coverBack, 5, row * 4, 212, 4, 0, -4, row * 4, 0);
        } else if (frame % 18 == 16) {
          drawRegionAt(coverBack, 5, row * 4, 212, 4, 0, -3, row * 4, 0);
        }
        break;
      case 8: 
        if (frame % 18 == 0) {
          drawRegionAt(coverBack, 5, row * 4, 212, 4, 0, -2, row * 4, 0);
        } else if (frame % 18 == 2) {
          drawRegionAt(coverBack, 5, row * 4, 212, 4, 0, -1, row * 4, 0);
        } else if (frame % 18 == 4) {
          drawRegionAt(coverBack, 5, row * 4, 212, 4, 0, 0, row * 4, 0);
        } else if (frame % 18 == 6) {
          drawRegionAt(coverBack, 5, row * 4, 212, 4, 0, -1, row * 4, 0);
        } else if (frame % 18 == 8) {
          drawRegionAt(coverBack, 5, row * 4, 212, 4, 0, -2, row * 4, 0);
        } else if (frame % 18 == 10) {
          drawRegionAt(coverBack, 5, row * 4, 212, 4, 0, -3, row * 4, 0);
        } else if (frame % 18 == 12) {
          drawRegionAt(coverBack, 5, row * 4, 212, 4, 0, -4, row * 4, 0);
        } else if (frame % 18 == 14) {
          drawRegionAt(coverBack, 5, row * 4, 212, 4, 0, -3, row * 4, 0);
        } else if (frame % 18 == 16) {
          drawRegionAt(coverBack, 5, row * 4, 212, 4, 0, -2, row * 4, 0);
        }
        break;
      }
    }
  }
  
  /**
   * Draws the menu scene chosen by subState: 1 pause menu, 0 main menu, 3 high scores, 2 exit
   * question, 4 scrolling text, 5 waiting for a key, 6 level select.
   */
  public final void drawMenu()
  {
    switch (subState)
    {
    case 1: 
      interfaceIcons.setState(1, false);
      interfaceIcons.frames.draw(screenGraphics, 153, 104, false, false, interfaceIcons.frame);
      // The cursor is two halves of one sprite piece, the second mirrored with transform 2, placed
      // on the row 29 px per entry from y 64.
      drawRegionAt(interfaceSprite, 0, 0, 40, 22, 0, 153, 64 + 29 * menuIndex, Graphics.RIGHT | Graphics.TOP);
      drawRegionAt(interfaceSprite, 0, 0, 40, 22, 2, 193, 64 + 29 * menuIndex, Graphics.RIGHT | Graphics.TOP);
      drawRegionAt(menuSprite, 0, 60, 55, 12, 0, 181, 69, Graphics.RIGHT | Graphics.TOP);
      if (soundOn) {
        drawRegionAt(menuSprite, 0, 96, 55, 12, 0, 181, 98, Graphics.RIGHT | Graphics.TOP);
      } else {
        drawRegionAt(menuSprite, 0, 72, 55, 12, 0, 181, 98, Graphics.RIGHT | Graphics.TOP);
      }
      drawRegionAt(menuSprite, 0, 84, 55, 12, 0, 181, 127, Graphics.RIGHT | Graphics.TOP);
      // Three entries: resume play, switch sound, and back to the main menu.
      moveMenuCursor(3);
      if (actionPressed()) {
        switch (menuIndex)
        {
        case 0: 
          setState(4);
          // currentTrack was kept by stopTrack and hideNotify, so the level's music starts again
          // where play resumes.
          playTrack(currentTrack);
          break;
        case 1: 
          soundOn = !soundOn;
          if (soundOn) {
            playTrack(currentTrack);
          } else {
            stopTrack();
          }
          break;
        case 2: 
          setScene(0);
          playTrack(0);
        }
      }
      if (selectPressed())
      {
        setState(4);
        playTrack(currentTrack);
        return;
      }
      break;
    case 0: 
      drawWaves();
      drawRegionAt(coverFront, 0, 0, 208, 208, 0, 0, 0, 0);
      drawRegionAt(interfaceSprite, 0, 0, 40, 22, 0, 64, 203, Graphics.LEFT | Graphics.BOTTOM);
      drawRegionAt(interfaceSprite, 0, 0, 40, 22, 2, 104, 203, Graphics.LEFT | Graphics.BOTTOM);
      int selected;
      // Without a save the "continue" entry is skipped
      if (hasSave)
      {
        moveMenuCursor(5);
        selected = menuIndex;
      }
      else
      {
        moveMenuCursor(4);
        // Adding 1 makes the entries 1 to 4, which also picks the label row 12 * selected in the
        // menu sprite.
        selected = menuIndex + 1;
      }
      screenGraphics.setColor(0);
      drawRegionAt(menuSprite, 0, 12 * selected, 55, 12, 0, 76, 198, Graphics.LEFT | Graphics.BOTTOM);
      if (actionPressed()) {
        switch (selected)
        {
        // Starts a new game from level 0 with score 0.
        case 1: 
          score = 0;
          level = 0;
          setState(0);
          break;
        case 3: 
          setScene(3);
          break;
        case 5: 
          setScene(5);
          break;
        case 4: 
          setScene(2);
          break;
        case 2: 
          setScene(4);
          break;
        // Entry 0, shown only with a save, opens level select.
        case 0: 
          setScene(6);
        }
      }
      break;
    case 3: 
      drawRegionAt(coverBack, 5, 0, 208, 208, 0, 0, 0, Graphics.LEFT | Graphics.TOP);
      screenGraphics.setColor(0);
      screenGraphics.fillRect(44, 29, 120, 150);
      interfaceIcons.type = 29;
      interfaceIcons.frames = FrameSet.sets[interfaceIcons.type];
      interfaceIcons.setState(5, false);
      interfaceIcons.frames.draw(screenGraphics, 104, 104, false, false, interfaceIcons.frame);
      screenGraphics.setColor(3247855);
      screenGraphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
      screenGraphics.drawString(strings[46], 104, 49, Graphics.HCENTER | Graphics.TOP);
      for (int i = 47; i < 52; i++)
      {
        // Score rows are 20 px apart, starting at y 69 for the first entry.
        screenGraphics.drawString(strings[i], 52, 29 + 20 * (i + 1 - 47) + 20, Graphics.LEFT | Graphics.TOP);
        screenGraphics.drawString(String.valueOf(highScores[(i - 47)]), 156, 29 + 20 * (i + 1 - 47) + 20, Graphics.RIGHT | Graphics.TOP);
      }
      screenGraphics.setFont(Font.getDefaultFont());
      if ((actionPressed()) || (selectPressed())) {
        setScene(0);
      }
      break;
    case 2: 
      screenGraphics.setColor(0);
      screenGraphics.fillRect(0, 0, 208, 208);
      drawOutlinedString(screenGraphics, "退出游戏？", 104, 104, Graphics.HCENTER | Graphics.TOP);
      drawSoftKeys();
      if (selectPressed()) {
        setScene(0);
      } else if (actionPressed()) {
        // Wraps the exit message to 168 px before the exit screen, which only draws wrappedLines.
        wrapText("百万下载,超激爽游戏免费体验,与四十万玩家畅玩示例工作室作品!", 168);
        setState(14);
      }
      break;
    case 4: 
      screenGraphics.setColor(0, 0, 0);
      screenGraphics.fillRect(0, 0, 208, 208);
      screenGraphics.setColor(3247855);
      // The text is wrapped again every frame and scrolls up 1 px a frame; only lines between y 20
      // and 168 are drawn.
      wrapText(strings[53], 168);
      textY -= 1;
      for (int line = 0; line < wrappedLines.length; line++)
      {
        int lineY = textY + line * 22;
        if ((lineY > 168) || (lineY < 20)) {
          continue;
        }
        screenGraphics.drawString(wrappedLines[line], 104 - screenGraphics.getFont().stringWidth(wrappedLines[line]) / 2, lineY, Graphics.LEFT | Graphics.TOP);
      }
      if ((actionPressed()) || (selectPressed())) {
        setScene(0);
      }
      break;
    case 5: 
      if ((actionPressed()) || (selectPressed())) {
        setScene(0);
      }
      break;
    case 6: 
      drawLevelSelect();
    }
  }
  
  /**
   * Shows the wrapped exit text. Both keys end the loop, but only action sets exitRequested for
   * the platform request in run.
   */
  public static final void drawCredits()
  {
    screenGraphics.setColor(0);
    screenGraphics.fillRect(0, 0, 208, 208);
    screenGraphics.setColor(16777215);
    for (int line = 0; line < wrappedLines.length; line++) {
      drawOutlinedString(screenGraphics, wrappedLines[line], 10, 50 + 24 * line, Graphics.LEFT | Graphics.TOP);
    }
    drawSoftKeys();
    if (actionPressed())
    {
      try
      {
        exitRequested = true;
        soundOn = false;
        quit();
      }
      catch (Exception e) {}
    }
    else if (selectPressed())
    {
      quit();
    }
  }
  
  /**
   * Changes scene and resets the cursor and text scroll; going to the main menu also reads the
   * save to decide whether the first entry is shown.
   */
  private static void setScene(int scene)
  {
    subState = scene;
    menuIndex = 0;
    if (scene == 0) {
      hasSave = hasSaveData();
    }
    textY = 166;
  }
  
  /**
   * Masks 16 and 4 move down and 1 and 64 move up, and the index wraps. For example moving up from
   * 0 with 3 items gives (-1 + 3) % 3 = 2.
   */
  private static void moveMenuCursor(int itemCount)
  {
    if ((isKeyPressed(16)) || (isKeyPressed(4))) {
      menuIndex += 1;
    } else if ((isKeyPressed(1)) || (isKeyPressed(64))) {
      menuIndex -= 1;
    }
    // Adding itemCount first keeps the result 0 or more, since Java's % keeps the sign of a
    // negative index.
    menuIndex = (menuIndex + itemCount) % itemCount;
  }
  
  /**
   * Loads a level over 39 frames with one step per frame, keeping the game responsive. Steps with
   * no case of their own only collect garbage and sleep 200 ms. Steps 25 to 33 read the level file
   * in order, because each one goes on from where the previous one left the stream.
   */
  private static void loadStep(int levelIndex, int step)
  {
    drawLoadingBar(step, 39);
    try
    {
      switch (step)
      {
      case 1: 
        stopTrack();
        break;
      case 7: 
        releaseBuffers();
        break;
      case 13: 
        break;
      case 19: 
        releaseSprites();
        break;
      case 25: 
        // An already open stream is kept and not opened again.
        if (dataStream == null)
        {
          dataStream = new DataInputStream("/o.bin".getClass().getResourceAsStream("/o.bin"));
          dataStream.skip(18L);
          // Skips the header and the first section, whose size loadStrings stored in offsets[0],
          // to reach the level data.
          dataStream.skip(offsets[0]);
        }
        break;
      case 27: 
        loadTileLayer(dataStream, levelIndex);
        break;
      case 29: 
        loadSpriteLayer(dataStream, levelIndex);
        break;
      case 31: 
        // Needs the actors loaded at step 29 and the frame sets loaded during startup.
        assignFrameSets(dataStream);
        break;
      case 33: 
        dataStream.close();
        dataStream = null;
        Thread.sleep(200L);
        break;
      case 35: 
        // Layer images need frontLayerIndex and backLayerIndex, which the tile layer read at step
        // 27 supplies.
        loadLayers();
        break;
      case 37: 
        // setState resets frame to 0, so the opening hint pages in drawOpeningHints start their
        // 20-frame count here.
        startGame();
        setState(4);
        openingHintActive = true;
        break;
      default: 
        gcAndSleep();
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
  
  /**
   * Drops the previous level's images and tile arrays before the new level is allocated, so both
   * are not held at once.
   */
  public static final void releaseBuffers()
  {
    try
    {
      bigGraphics = null;
      bigBuffer = null;
      backLayer = null;
      frontLayer = null;
      frontTiles = null;
      backTiles = null;
      frontAttrs = null;
      backAttrs = null;
      gcAndSleep();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
  
  /**
   * Clears every slot before dropping the array, so no actor stays reachable through it.
   */
  public static final void releaseSprites()
  {
    try
    {
      if (Actor.actors != null)
      {
        for (int i = 0; i < Actor.actors.length; i++) {
          Actor.actors[i] = null;
        }
        Actor.actors = null;
      }
      gcAndSleep();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
  
  public static final void gcAndSleep()
    throws InterruptedException
  {
    System.gc();
    Thread.sleep(200L);
  }
  
  /**
   * Sets the time limit for the level, saves the score for retries, resets the pickup counts,
   * gives the player 8 health and starts the level's music.
   */
  public static final void startGame()
  {
    switch (level)
    {
    case 0: 
      timeLimit = 200;
      break;
    case 2: 
      timeLimit = 300;
      break;
    case 4: 
      timeLimit = 200;
      break;
    case 6: 
      timeLimit = 120;
      break;
    case 8: 
      timeLimit = 100;
    }
    scoreAtStart = score;
    tickCounter = 0;
    keyCount = 0;
    invulnerable = false;
    speedBoost = false;
    bonus500Count = 0;
    bonus1000Count = 0;
    bonus100Count = 0;
    bonus300Count = 0;
    bonus200Count = 0;
    Actor.player.health = 8;
    timeLeft = timeLimit;
    interfaceIcons.type = 29;
    interfaceIcons.frames = FrameSet.sets[interfaceIcons.type];
    Actor.player.setState(0, true);
    Actor.player.direction = 1;
    switch (level)
    {
    case 0: 
    case 2: 
    case 8: 
      playTrack(1);
      break;
    case 4: 
    case 6: 
      playTrack(2);
    }
  }
  
  /**
   * Draws one frame and then spins until at least 80 ms have passed since it began. After running
   * goes false it can make the platform request and then ends the application through
   * Submarie.instance.
   */
  public final void run()
  {
    while (running)
    {
      if (paused)
      {
        Thread.yield();
      }
      else
      {
        long frameEnd = System.currentTimeMillis() + 80L;
        render(screenGraphics);
        repaint();
        serviceRepaints();
        // Yields instead of sleeping while it waits for the frame's 80 ms to end.
        while (System.currentTimeMillis() < frameEnd) {
          Thread.yield();
        }
        frameTicks += 1L;
      }
    }
    if (exitRequested) {
      try
      {
        midlet.platformRequest("http://portal.example");
      }
      catch (Exception e) {}
    }
    Submarie.instance.destroyApp(true);
    Submarie.instance = null;
  }
  
  /**
   * Stops music and lets run leave its loop at the next check.
   */
  private static void quit()
  {
    try
    {
      stopTrack();
    }
    catch (Exception e) {}
    running = false;
  }
  
  /**
   * Pauses the loop and clears held keys, so a key released while hidden does not stay down. It
   * also moves play to the pause menu and stops music.
   */
  protected final void hideNotify()
  {
    paused = true;
    keysHeld = 0;
    if (state == 4)
    {
      setState(2);
      setScene(1);
    }
    stopTrack();
  }
  
  protected final void showNotify()
  {
    paused = false;
  }
  
  // Keys that went down since the previous frame
  private static synchronized void updateInput()
  {
    keysPressed = ~keysPrevious & keysHeld;
    keysPrevious = keysHeld;
  }
  
  /**
   * Applies the releases deferred by keyReleased, after this frame's handlers have seen the press.
   */
  private static synchronized void clearPressed()
  {
    keysHeld &= ~keysReleased;
    keysReleased = 0;
  }
  
  protected final void keyPressed(int keyCode)
  {
    // The key thread takes the same lock as updateInput and clearPressed, so no change is lost.
    synchronized (GameCanvas.class)
    {
      keysHeld |= keyToMask(keyCode);
    }
  }
  
  protected final void keyReleased(int keyCode)
  {
    synchronized (GameCanvas.class)
    {
      // If updateInput has already seen the key down, the release applies now. Otherwise it waits
      // for clearPressed, so a tap shorter than one frame is still seen as a press.
      if ((keysPrevious & keyToMask(keyCode)) != 0) {
        keysHeld &= ~keyToMask(keyCode);
      } else {
        keysReleased |= keyToMask(keyCode);
      }
    }
  }
  
  public static final boolean isKeyHeld(int mask)
  {
    return (keysHeld & mask) != 0;
  }
  
  public static final boolean isKeyPressed(int mask)
  {
    return (keysPressed & mask) != 0;
  }
  
  public static final boolean anyKeyHeld()
  {
    return keysHeld != 0;
  }
  
  public static final boolean anyGameKeyPressed()
  {
    // Mask 4095 covers bits 0 to 11, so the two soft-key masks 4096 and 8192 are excluded.
    return isKeyPressed(4095);
  }
  
  /**
   * Each negative code shares a mask with one number key, so both act the same. Unknown codes give
   * 0 and are ignored.
   */
  private static int keyToMask(int keyCode)
  {
    // The soft-key codes -6 and -7 get masks 4096 and 8192, which actionPressed and selectPressed
    // read; number keys 2, 4, 6 and 8 share masks with codes -1, -3, -4 and -2.
    switch (keyCode)
    {
    case -5: 
    case KEY_NUM5: 
      return 256;
    case -6: 
      return 4096;
    case -1: 
    case KEY_NUM2: 
      return 1;
    case -3: 
    case KEY_NUM4: 
      return 64;
    case -4: 
    case KEY_NUM6: 
      return 4;
    case -2: 
    case KEY_NUM8: 
      return 16;
    case -7: 
      return 8192;
    case KEY_STAR: 
      return 2048;
    case KEY_NUM0: 
      return 1024;
    case KEY_NUM1: 
      return 128;
    case KEY_NUM3: 
      return 2;
    case KEY_NUM7: 
      return 32;
    case KEY_POUND: 
      return 512;
    case KEY_NUM9: 
      return 8;
    }
    return 0;
  }
  
  /**
   * Select is soft-key mask 8192 normally and 4096 when leftHanded, always the opposite of
   * actionPressed.
   */
  public static final boolean selectPressed()
  {
    int mask;
    if (leftHanded) {
      mask = 4096;
    } else {
      mask = 8192;
    }
    return isKeyPressed(mask);
  }
  
  public static final boolean actionPressed()
  {
    int mask;
    if (leftHanded) {
      mask = 8192;
    } else {
      mask = 4096;
    }
    return isKeyPressed(mask);
  }
  
  /**
   * Links each loaded actor to the FrameSet at its type index, which loadSpriteSheets must have
   * filled.
   */
  private static void assignFrameSets(DataInputStream in)
    throws Exception
  {
    for (int i = 0; i < Actor.actorCount; i++)
    {
      Actor actor = Actor.actors[i];
      actor.frames = FrameSet.sets[actor.type];
    }
  }
  
  /**
   * Reads a table of cumulative end offsets, skips the earlier levels, loads one, then skips the
   * rest so the stream stops after this section. For example level 2 skips levelOffsets[1] bytes
   * first. Actor.loadLevel must read exactly the level's bytes for the final skip to land right.
   */
  private static void loadSpriteLayer(DataInputStream in, int levelIndex)
    throws Exception
  {
    int count = in.readUnsignedShort();
    int[] levelOffsets = new int[count];
    for (int i = 0; i < count; i++) {
      levelOffsets[i] = in.readInt();
    }
    if (levelIndex > 0) {
      in.skip(levelOffsets[(levelIndex - 1)]);
    }
    Actor.loadLevel(in);
    if (levelIndex < count - 1) {
      in.skip(levelOffsets[(count - 1)] - levelOffsets[levelIndex]);
    }
  }
  
  /**
   * Reads one level's front and back tile layers. Each has a string index for its image, columns,
   * rows and tile size as unsigned bytes, then a tile word and an attribute byte per cell. The
   * back layer's header overwrites mapCols, mapRows and tile size, so both layers are expected to
   * share them.
   */
  private static void loadTileLayer(DataInputStream in, int levelIndex)
    throws Exception
  {
    int count = in.readUnsignedShort();
    int[] levelOffsets = new int[count];
    for (int i = 0; i < count; i++) {
      levelOffsets[i] = in.readInt();
    }
    if (levelIndex > 0) {
      in.skip(levelOffsets[(levelIndex - 1)]);
    }
    frontLayerIndex = in.readUnsignedByte();
    mapCols = in.readUnsignedByte();
    mapRows = in.readUnsignedByte();
    tileW = in.readUnsignedByte();
    tileH = in.readUnsignedByte();
    mapPixelW = mapCols * tileW;
    mapPixelH = mapRows * tileH;
    frontTiles = new short[mapCols * mapRows];
    for (int i = 0; i < frontTiles.length; i++) {
      frontTiles[i] = in.readShort();
    }
    frontAttrs = new byte[mapCols * mapRows];
    for (int i = 0; i < frontTiles.length; i++) {
      frontAttrs[i] = in.readByte();
    }
    backLayerIndex = in.readUnsignedByte();
    mapCols = in.readUnsignedByte();
    mapRows = in.readUnsignedByte();
    tileW = in.readUnsignedByte();
    tileH = in.readUnsignedByte();
    backTiles = new short[mapCols * mapRows];
    for (int i = 0; i < backTiles.length; i++) {
      backTiles[i] = in.readShort();
    }
    backAttrs = new byte[mapCols * mapRows];
    for (int i = 0; i < backTiles.length; i++) {
      backAttrs[i] = in.readByte();
    }
    if (levelIndex < count - 1) {
      in.skip(levelOffsets[(count - 1)] - levelOffsets[levelIndex]);
    }
    // The last view position whose right edge is still inside the map: 40 columns of 16 px give
    // 640 - 209 = 431.
    maxScrollX = (mapCols * tileW - 208 - 1);
    maxScrollY = (mapRows * tileH - 208 - 1);
  }
  
  /**
   * Reads the header of section sizes into offsets, then the string count; it skips four bytes per
   * string and reads each string as UTF.
   */
  private static void loadStrings()
  {
    try
    {
      DataInputStream in = new DataInputStream("/o.bin".getClass().getResourceAsStream("/o.bin"));
      int sectionCount = in.readUnsignedShort();
      offsets = new int[sectionCount];
      for (int i = 0; i < sectionCount; i++) {
        offsets[i] = in.readInt();
      }
      int stringCount = in.readUnsignedShort();
      in.skipBytes(stringCount * 4);
      strings = new String[stringCount];
      for (int i = 0; i < stringCount; i++) {
        strings[i] = in.readUTF();
      }
      in.close();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
  
  /**
   * Reads the header again, skips offsets[2] bytes to reach the frame sets, and loads them one
   * after another. Errors go up to loadAsset, which prints them.
   */
  private static void loadSpriteSheets()
    throws Exception
  {
    DataInputStream in = new DataInputStream("/o.bin".getClass().getResourceAsStream("/o.bin"));
    int sectionCount = in.readUnsignedShort();
    offsets = new int[sectionCount];
    for (int i = 0; i < sectionCount; i++) {
      offsets[i] = in.readInt();
    }
    in.skip(offsets[2]);
    int setCount = in.readUnsignedShort();
    FrameSet.sets = new FrameSet[setCount];
    for (int i = 0; i < setCount; i++)
    {
      FrameSet.sets[i] = new FrameSet();
      FrameSet.sets[i].load(in);
    }
    in.close();
  }
}
