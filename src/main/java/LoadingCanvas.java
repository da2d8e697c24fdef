/*
 * Draws a startup progress screen: a title, a footer line, a bar whose width and colour grow with
 * a percentage, and that percentage as up to three digits with a percent sign. One shared instance
 * lives in a static field. Callers get it through getInstance, push progress with updatePercent or
 * incrementPercent, and call stop when done, which may release the instance if memory is low.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class LoadingCanvas extends Canvas {
  public static LoadingCanvas curInstance = null;
  
  public static final char[] loadingStr = new char[] {'L', 'o', 
    'a', 'd', 'i', 'n', 'g', ' ', 'Q', 'X', 'P'};
  
  /**
   * Three digit slots plus a percent sign, rewritten in place by paint on every redraw.
   */
  private static char[] percentChars = new char[] {' ', ' ', '0', '%'};

  private static final char[] footerStr = new char[] {'A',
    'p', 'p', 'S', 'i', 't', 'e', '.', 'e', 'x', 'a', 'm', 'p', 'l', 'e'};
  
  /**
   * Static, so the value is shared by whichever instance paints; the constructor resets it to 0.
   */
  public static int percent = 0;

    private Font font;
    
  private LoadingCanvas() {
    percent = 0;
    font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
    curInstance = this;
  }

  public void updatePercent(int percent) {
    // serviceRepaints first lets any pending paint finish before the shared value changes, then
    // repaint queues a redraw showing the new value.
    this.serviceRepaints();
    LoadingCanvas.percent = percent;
    repaint();
  }

  public void incrementPercent() {        
    this.serviceRepaints();
    ++percent;
    repaint();
  };
 
  public void paint(Graphics g) {
    g.setColor(0xffffff);
    g.fillRect(0, 0, getWidth(), getHeight());
    
    g.setFont(font);
    g.setColor(0xaaaa);
    g.drawChars(loadingStr, 0, loadingStr.length, getWidth() / 2, getHeight() / 2 - 20, Graphics.HCENTER | Graphics.BOTTOM);
    g.drawChars(footerStr, 0, footerStr.length, getWidth() / 2, getHeight() / 2 - 20 + 80, Graphics.HCENTER | Graphics.BOTTOM);
    
    // Clamping writes back into the static field. Leading zeros become blanks, so 7 paints as "
    // 7%" and 100 as "100%".
    if(percent < 0) percent = 0;
    if(percent > 100) percent = 100;
    
    if(percent > 99) {
      percentChars[0] = (char)('0' + (percent / 100));              
    } else {
      percentChars[0] = ' ';                
    }

    if(percent > 9) {
      percentChars[1] = (char)('0' + (percent % 100) / 10);              
    } else {
      percentChars[1] = ' ';                
    }
    
    percentChars[2] = (char)('0' + (percent % 10));
    
    // Channels are percent, twice percent and 54 plus twice percent, so at 100 they reach 100, 200
    // and 254 and stay within 0..255; the bar spans (width - 20) * percent / 100 pixels.
    g.setColor(percent, percent << 1, 54 + (percent << 1));
    g.fillRect(10, getHeight() / 2, (getWidth() - 20) * percent / 100, 10);
    g.drawChars(percentChars, 0, percentChars.length, getWidth() / 2, getHeight() / 2 + 20, Graphics.HCENTER | Graphics.TOP);
  }

  public void stop() {
    System.gc();
    // Below 200000 free bytes after a collection, the instance and its font are dropped so they
    // can be reclaimed; a later getInstance builds a new one.
    if(Runtime.getRuntime().freeMemory() < 200000) {
      nullify();
      System.gc();
    }
  }

  public void nullify() {
    curInstance = null;
    font = null;
  }
  
  public static LoadingCanvas getInstance() {
    if(curInstance != null) return curInstance;
    return curInstance = new LoadingCanvas();
  }

}
