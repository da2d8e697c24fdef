/*
 * Shows the loaded verse in white on black with word wrapping, vertical scrolling and a scroll
 * bar, and maps keys to verse navigation. GotoVerse fills verseChars and textLength and resets
 * ypos; every paint re-wraps the text and recounts lineCount, which the scroll bar and the
 * down-scroll limit read. Commands and keys call back into the MIDlet through its static instance.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class VerseCanvas extends Canvas implements CommandListener {
  private int lineStart;
  private int lineCount;
  private int lineHeight;
  private Font font;
  public int ypos;
  private int lineAnchor;
  public char[] verseChars;
  /**
   * Lines start margin / 2 from the left and wrap once they reach the width less twice the margin.
   */
  private int margin = getWidth() / 12;
  public int textLength;
  private int lineY;


          public VerseCanvas() {
    LoadingCanvas.curInstance.updatePercent(20);
    ypos = 0;
    font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    LoadingCanvas.curInstance.updatePercent(25);
    lineHeight = font.getHeight();
    // Adds a fifth of the font height as spacing; a height of 15 becomes 18.
    lineHeight += lineHeight / 5;
    LoadingCanvas.curInstance.updatePercent(30);
    lineAnchor = Graphics.LEFT | Graphics.BOTTOM ;
    LoadingCanvas.curInstance.updatePercent(35);
    // Fixed buffer that GotoVerse fills; only the first textLength chars are drawn.
    verseChars = new char[3072];
    LoadingCanvas.curInstance.updatePercent(45);
    addCommand(QXPivM.curInstance.get_gotoCommand());
    addCommand(QXPivM.curInstance.get_helpCommand());
    setCommandListener(this);
  }

  protected void paint(Graphics g) {
    drawChars(g, verseChars);

    try {
      g.setColor(0x0);
      g.fillRect(getWidth() - 4, 0, 4, getHeight());
      g.setColor(0xffffff);
      // The thumb top is -ypos scaled by screen height over total text height, and its length is
      // the screen height times the visible fraction of the text.
      g.fillRect(getWidth() - 4, Math.abs(ypos * getHeight() / (lineCount * lineHeight)), 4, getHeight() * getHeight() / (lineCount * lineHeight));
    } catch (Exception e) {

    }
  }

  public void drawChars(Graphics g, char[] s) {
    g.setColor(0x0);
    g.fillRect(0, 0, getWidth(), getHeight());
    g.setColor(0xffffff);
    g.setFont(font);
    lineStart = 0;
    int lineEnd = 0;
    lineCount = 0;

    try {
      for (lineEnd = 0; lineEnd < textLength; lineEnd++) {
        // ypos is zero or negative, shifting every baseline up. Lines outside 0 to one line below
        // the screen are counted but not drawn.
        lineY = lineHeight * (lineCount + 1) + ypos;
        if (s[lineEnd] == '\n') {
          if (this.lineY >= 0 && this.lineY <= getHeight() + lineHeight) {
            g.drawChars(s, lineStart, lineEnd - lineStart, margin/2, lineY, lineAnchor);
          }
          lineCount++;
          lineStart = lineEnd + 1;
        } else if (g.getFont().charsWidth(s, lineStart, lineEnd - lineStart) >= getWidth() - (margin<<1)) {

          // At the wrap width, search back for the last space where the text before it fits; the
          // next line starts at that space. Setting lineStart to spaceIndex ends the search on its
          // next check.
          boolean spaceMet = false;
          int spaceIndex;
          for (spaceIndex = lineEnd; spaceIndex > lineStart; spaceIndex--) {
            if (s[spaceIndex] == ' ' && g.getFont().charsWidth(s, lineStart, spaceIndex - lineStart) < getWidth() - (margin<<1)) {
              if (this.lineY >= 0 && this.lineY <= getHeight() + lineHeight) {
                g.drawChars(s, lineStart, spaceIndex - lineStart, margin/2, lineY, lineAnchor);
              }
              spaceMet = true;
              lineStart = spaceIndex;
              lineEnd = spaceIndex;
              lineCount++;
            }
          }

          // With no space that fits, the line is cut at the longest prefix that fits.
          if (!spaceMet) {

            for (spaceIndex = lineEnd; spaceIndex > lineStart; spaceIndex--) {
              if (g.getFont().charsWidth(s, lineStart, spaceIndex - lineStart) < getWidth() - (margin<<1)) {
                if (this.lineY >= 0 && this.lineY <= getHeight() + lineHeight) {
                  g.drawChars(s, lineStart, spaceIndex - lineStart, margin/2, lineY, lineAnchor);  
                }
                lineStart = spaceIndex;
                lineEnd = spaceIndex;
                lineCount++;
              }
            }
          }
        }
      }

      // Draws the text left after the last break and counts it as a line.
      lineY = lineHeight * (lineCount + 1) + ypos;
      if (lineY >= 0 && lineY <= getHeight() + lineHeight) {
        g.drawChars(s, lineStart, lineEnd - lineStart, margin/2, lineY, lineAnchor);
      }
      lineCount++;
    } catch (Exception e) {}
  }

  public void commandAction(Command cmd, Displayable dsp) {
    if (cmd == QXPivM.curInstance.get_gotoCommand()) {
      QXPivM.curInstance.getDisplay().setCurrent(QXPivM.curInstance.get_gotoForm());
    } else if (cmd == QXPivM.curInstance.get_helpCommand()) {
      Alert myAlert = new Alert("Help", "Move the joystick right or press keypad 6 to go to the next verse. Move left or press keypad 4 to go to the previous verse. Move joystick up or press keypad 2 to scroll up. Move joystick down or press keypad 8 to scroll down.", null, AlertType.INFO);
      myAlert.setTimeout(Alert.FOREVER);
      QXPivM.curInstance.getDisplay().setCurrent(myAlert);
    }
  }

  // Left/right (keypad 4/6) change verse, up/down (keypad 2/8) scroll
  public void keyPressed(int code) {


    // 52, 54, 50 and 56 are the key codes of keypad 4, 6, 2 and 8.
    if (code == getKeyCode(LEFT)  || code == 52) {
        QXPivM.curInstance.GotoPreviousVerse();
    } else if (code == getKeyCode(RIGHT) || code == 54) {
        QXPivM.curInstance.GotoNextVerse();
    } else if (code == getKeyCode(UP) || code == 50) {
        // Each press scrolls one line height and stops at 0, the top.
        if (ypos < 0) {
          ypos += lineHeight;
          if (ypos > 0) ypos = 0;
          repaint();
          serviceRepaints();
        }
    } else if (code == getKeyCode(DOWN) || code == 56) {
        // Scrolling down is allowed while ypos is above height minus (lineCount + 2) line heights.
        // Height 200 with 20 lines of 18 gives -196, so ypos can reach -198.
        if (ypos > getHeight() - (lineCount + 2) * lineHeight) {
          ypos -= lineHeight;
          repaint();
          serviceRepaints();
        }
    }
 
  }
}
