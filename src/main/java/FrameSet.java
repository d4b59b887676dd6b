import com.nokia.mid.ui.DirectGraphics;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The animation of one actor type: an image holding its frames side by side, all of one size,
 * and per state a sequence of entries whose low 10 bits are a frame number and bits 10 to 15
 * its duration in ticks.
 */
public final class FrameSet
{
  public static FrameSet[] sets;
  public short[][] sequences;
  private Image image;
  private int frameW;
  private int frameH;
  
  /**
   * A record in o.bin's frame-set section: the image name (UTF), frame width and height (u8),
   * the state count (u8), then per state its entry count (u8) and that many shorts.
   */
  public final void load(DataInputStream in)
    throws Exception
  {
    image = Image.createImage("/" + in.readUTF());
    frameW = in.readUnsignedByte();
    frameH = in.readUnsignedByte();
    sequences = new short[in.readUnsignedByte()][];
    for (int state = 0; state < sequences.length; state++)
    {
      sequences[state] = new short[in.readUnsignedByte()];
      for (int i = 0; i < sequences[state].length; i++) {
        sequences[state][i] = in.readShort();
      }
    }
  }
  
  /**
   * Draws frame number frame centred on (x, y), mirrored as asked.
   */
  public final void draw(Graphics g, int x, int y, boolean flipX, boolean flipY, int frame)
  {
    int transform = Sprite.TRANS_NONE;
    if (flipX) {
      transform = flipY ? Sprite.TRANS_ROT180 : Sprite.TRANS_MIRROR;
    } else if (flipY) {
      transform = Sprite.TRANS_MIRROR_ROT180;
    }
    g.drawRegion(image, frame * frameW, 0, frameW, frameH, transform, x, y, Graphics.HCENTER | Graphics.VCENTER);
  }
  
  /**
   * The DirectGraphics manipulation for a tile's mirror bits; both together turn it by 180.
   */
  public static int transformFor(boolean flipX, boolean flipY)
  {
    if (flipX && flipY) {
      return DirectGraphics.ROTATE_180;
    }
    if (flipX) {
      return DirectGraphics.FLIP_HORIZONTAL;
    }
    return flipY ? DirectGraphics.FLIP_VERTICAL : 0;
  }
}
