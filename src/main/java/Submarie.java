import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. It shows one GameCanvas and runs the canvas's frame loop on a thread of its own;
 * the loop ends the MIDlet through instance when the player quits.
 */
public class Submarie
  extends MIDlet
{
  public static Submarie instance;
  private GameCanvas canvas;
  
  public Submarie()
  {
    instance = this;
  }
  
  protected void startApp()
  {
    if (canvas == null)
    {
      canvas = new GameCanvas(this);
      Display.getDisplay(this).setCurrent(canvas);
      new Thread(canvas).start();
    }
  }
  
  protected void pauseApp() {}
  
  protected void destroyApp(boolean unconditional)
  {
    notifyDestroyed();
  }
}
