/*
 * Drives the reader MIDlet end to end inside MicroEmulator's headless host and checks each job
 * against the sample database. A class setup starts the host and polls until a Form is current,
 * then keeps that instance in a static field that every test shares. Helpers type into the Goto
 * fields, fire commands by label from the host's list for the current screen, and poll the Display
 * until the screen changes. Because the MIDlet keeps running between tests, each test first
 * positions itself with the Goto form rather than relying on where the previous test stopped.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Arrays;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

/**
 * One test a job of the reader (shared/JOBS.md), on the shipped sample database. The MIDlet runs
 * once in MicroEmulator's Headless host; commands are fired as its soft keys fire them, keys go to
 * VerseCanvas.keyPressed. Tests run in name order, so Exit, which ends the MIDlet, comes last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ReaderTest {
  /**
   * These equal Canvas.KEY_NUM4, KEY_NUM6, KEY_NUM2 and KEY_NUM8, the keypad digits around 5 that
   * the canvas maps to previous, next, up and down.
   */
  private static final int LEFT = 52, RIGHT = 54, UP = 50, DOWN = 56;
  /**
   * Static so it outlives the separate test-class instance JUnit creates for each test; it is set
   * once by startReader.
   */
  private static QXPivM reader;

  @BeforeClass
  public static void startReader() throws Exception {
    // The in-memory record store keeps the saved position out of any file, and the system class
    // loader loads the MIDlet's classes alongside the test's, so statics such as
    // QXPivM.curInstance and LoadingCanvas.percent are the ones the MIDlet writes.
    Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "QXPivM"});
    // Up to 400 polls of 25 ms, ten seconds in all; waiting for the Form rather than for the
    // instance alone lets loading finish before job01 checks it.
    for (int i = 0; i < 400 && reader == null; i++) {
      Thread.sleep(25);
      if (QXPivM.curInstance != null && QXPivM.curInstance.getDisplay().getCurrent() instanceof Form) {
        reader = QXPivM.curInstance;
      }
    }
    assertNotNull("the Goto form was never shown", reader);
  }

  private static Displayable current() {
    return reader.getDisplay().getCurrent();
  }

  /** Waits, two seconds at most, for a screen change: the Display shows a screen a moment after it is set. */
  private static void waitUntil(BooleanSupplier shown) throws InterruptedException {
    // 200 polls of 10 ms; on timeout it returns quietly, so the caller's next assertion reports
    // the failure.
    for (int wait = 0; wait < 200 && !shown.getAsBoolean(); wait++) {
      Thread.sleep(10);
    }
  }

  /** Shows the Goto form, as its Goto command or a dismissed alert does, and waits for it. */
  private static void showGotoForm() throws InterruptedException {
    // setCurrent only requests the change, hence the wait for the form to become current.
    reader.getDisplay().setCurrent(reader.get_gotoForm());
    waitUntil(() -> current() == reader.get_gotoForm());
  }

  /** Fires the command labelled so on the current screen, as its soft key does; returns that screen. */
  private static Displayable fire(String label) {
    // Commands come from the host's record of the current screen, so only commands actually
    // attached to that screen can be fired.
    DisplayAccess host = MIDletBridge.getMIDletAccess(reader).getDisplayAccess();
    Displayable screen = host.getCurrent();
    Vector commands = host.getCurrentUI().getCommandsUI();
    for (int i = 0; i < commands.size(); i++) {
      Command command = ((CommandUI) commands.elementAt(i)).getCommand();
      if (command.getLabel().equals(label)) {
        // Dispatches through the host exactly as a soft key would, reaching the MIDlet's command
        // listener.
        host.commandAction(command, screen);
        return screen;
      }
    }
    // fail throws, so the return below never runs.
    fail("no command " + label + " on " + screen);
    return null;
  }

  /** Fires the command and waits for the next screen. */
  private static Displayable press(String label) throws InterruptedException {
    // The screen is captured before firing so any change counts, even to another screen of the
    // same type; a command that leaves the screen in place costs the full two-second wait.
    Displayable screen = fire(label);
    waitUntil(() -> current() != screen);
    return current();
  }

  /** Types chapter and verse on the Goto form and presses Go. */
  private static Displayable go(String chapter, String verse) throws InterruptedException {
    showGotoForm();
    reader.get_chapterField().setString(chapter);
    reader.get_verseField().setString(verse);
    return press("Go");
  }

  private static VerseCanvas canvas(String chapter, String verse) throws InterruptedException {
    return (VerseCanvas) go(chapter, verse);
  }

  /** Waits for the alert with this title. */
  private static void assertAlert(String title) throws InterruptedException {
    // Matching the title too avoids passing on an older alert that is still showing.
    waitUntil(() -> current() instanceof Alert && title.equals(current().getTitle()));
    assertEquals(title, current().getTitle());
  }

  /** Asserts the canvas shows exactly the verse with this label. */
  private static void assertVerse(String label, VerseCanvas canvas) {
    // verseChars can be longer than the verse; only the first textLength chars are shown text.
    String shown = new String(canvas.verseChars, 0, canvas.textLength);
    assertTrue(shown, shown.startsWith("[" + label + "] ") && shown.endsWith("(end of " + label + ")"));
    // Splitting "[2:3] ... (end of 2:3)" gives two pieces, so one marker; a neighbouring verse
    // drawn as well would add a piece.
    assertEquals(1, shown.split("end of").length - 1);
  }

  @Test
  public void job01StartLoadsTheIndexAndShowsTheGotoForm() {
    assertSame(reader.get_gotoForm(), current());
    assertEquals(100, LoadingCanvas.percent);
    assertEquals("1", reader.get_chapterField().getString());
    assertEquals("1", reader.get_verseField().getString());
    // Chapters 1 to 3 hold 7, 5 and 4 verses and the fourth holds none, so 7 + 5 + 4 = 16 verse
    // end offsets, the last at character 11040.
    assertArrayEquals(new short[] {7, 5, 4, 0}, Arrays.copyOf(reader.nverses, 4));
    assertEquals(16, reader.verseFinalCharPos.length);
    assertEquals(11040, reader.verseFinalCharPos[15]);
  }

  @Test
  public void job02GoShowsThatVerseAndTheFieldsFollow() throws Exception {
    // Leading zeros are accepted, and the fields are rewritten without them.
    assertVerse("2:3", canvas("02", "03"));
    assertEquals("2", reader.get_chapterField().getString());
    assertEquals("3", reader.get_verseField().getString());
  }

  @Test
  public void job02GoToWhatIsNotInTheDatabaseShowsNotFoundAndKeepsThePosition() throws Exception {
    VerseCanvas canvas = canvas("2", "3");
    // Empty chapter, chapter 0, chapter 115, chapter 4 (past the last chapter) and verse 8 of
    // chapter 1 (which has 7).
    String[][] missing = {{"", "1"}, {"0", "1"}, {"115", "1"}, {"4", "1"}, {"1", "8"}};
    for (int i = 0; i < missing.length; i++) {
      go(missing[i][0], missing[i][1]);
      assertAlert("Not Found");
    }
    // Stepping on to 2:4 shows that none of the failed Go presses moved the position.
    canvas.keyPressed(RIGHT);
    assertVerse("2:4", canvas);
  }

  @Test
  public void job03AVerseSpanningTwoDatFilesIsWhole() throws Exception {
    VerseCanvas canvas = canvas("3", "2");
    assertVerse("3:2", canvas);
    // The whole verse spans these two character offsets, so a verse cut short at the file boundary
    // would fail this length.
    assertEquals(10421 - 9003, canvas.textLength);
  }

  @Test
  public void job04NextVerseCrossesChaptersAndEndsWithTheEndAlert() throws Exception {
    VerseCanvas canvas = canvas("1", "6");
    canvas.keyPressed(RIGHT);
    assertVerse("1:7", canvas);
    canvas.keyPressed(RIGHT);
    assertVerse("2:1", canvas);
    // 3:4 is the last verse, so next has nowhere to go.
    canvas("3", "4").keyPressed(RIGHT);
    assertAlert("End");
  }

  @Test
  public void job05PreviousVerseCrossesChaptersAndStartsWithTheStartAlert() throws Exception {
    VerseCanvas canvas = canvas("2", "2");
    canvas.keyPressed(LEFT);
    assertVerse("2:1", canvas);
    canvas.keyPressed(LEFT);
    assertVerse("1:7", canvas);
    canvas("1", "1").keyPressed(LEFT);
    assertAlert("Start");
  }

  @Test
  public void job06ScrollMovesALineAtATimeWithinTheVerse() throws Exception {
    VerseCanvas canvas = canvas("1", "1");
    canvas.keyPressed(DOWN);
    assertEquals("a verse that fits does not scroll", 0, canvas.ypos);

    canvas = canvas("1", "3");
    canvas.keyPressed(DOWN);
    // ypos is the negative scroll offset, so one DOWN step gives the line height as its negation.
    int line = -canvas.ypos;
    assertTrue(line > 0);
    int steps = 1;
    int last;
    // Each DOWN either scrolls one line or, at the bottom, does nothing; the loop stops at the
    // first press that leaves ypos unchanged, and the 200 cap prevents an endless loop.
    do {
      last = canvas.ypos;
      canvas.keyPressed(DOWN);
      steps++;
      assertTrue(canvas.ypos == last || canvas.ypos == last - line);
    } while (canvas.ypos != last && steps < 200);
    assertTrue("stopped at the end of the verse", steps > 3 && steps < 200);
    // Painting onto an offscreen image leaves the Graphics holding the font the canvas draws with,
    // e.g. height 15 gives spacing 15 + 3 = 18.
    Graphics screen = Image.createImage(canvas.getWidth(), canvas.getHeight()).getGraphics();
    canvas.paint(screen);
    int height = screen.getFont().getHeight();
    assertEquals("lines are spaced by the drawn font's height and a fifth", height + height / 5, line);
    // Two more UP presses than DOWN presses check that scrolling stops at the top instead of going
    // past it.
    for (int i = 0; i < steps + 2; i++) {
      canvas.keyPressed(UP);
    }
    assertEquals(0, canvas.ypos);
  }

  @Test
  public void job07HelpStaysUntilDismissed() throws Exception {
    go("1", "1");
    press("Help");
    assertAlert("Help");
    // FOREVER keeps the alert up until the user dismisses it.
    assertEquals(Alert.FOREVER, ((Alert) current()).getTimeout());
  }

  @Test
  public void job08GotoReturnsToTheGotoForm() throws Exception {
    go("1", "1");
    assertSame(reader.get_gotoForm(), press("Goto"));
  }

  @Test
  public void job09AboutShowsTheCreditsAndOkReturns() throws Exception {
    showGotoForm();
    Displayable about = press("About");
    assertEquals("About", about.getTitle());
    assertTrue(((StringItem) ((Form) about).get(0)).getText().contains("Credits:"));
    assertSame(reader.get_gotoForm(), press("Ok"));
  }

  @Test
  public void job10ResumeKeepsTheVerseExitSavesItAndTheNextStartRestoresIt() throws Exception {
    VerseCanvas canvas = canvas("2", "4");
    MIDletAccess host = MIDletBridge.getMIDletAccess(reader);
    // Pausing and starting again simulates a resume, which must bring back the same canvas.
    host.pauseApp();
    host.startApp();
    assertSame(canvas, current());
    canvas.keyPressed(RIGHT);
    assertVerse("2:5", canvas);

    go("3", "3");
    showGotoForm();
    fire("Exit");
    // Record 1 of "strs" holds the chapter and then the verse as UTF strings, here from the 3:3
    // shown before Exit.
    RecordStore store = RecordStore.openRecordStore("strs", false);
    DataInputStream record = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
    assertEquals("3", record.readUTF());
    assertEquals("3", record.readUTF());

    // A one-element array lets the lambda hand the new instance back; join waits at most ten
    // seconds.
    QXPivM[] next = new QXPivM[1];
    Thread start = new Thread(() -> {
      next[0] = new QXPivM();
      next[0].startApp();
    });
    start.start();
    start.join(10000);
    assertEquals("3", next[0].get_chapterField().getString());
    assertEquals("3", next[0].get_verseField().getString());
  }
}
