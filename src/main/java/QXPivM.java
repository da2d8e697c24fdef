/*
 * A MIDlet that shows one verse of a text at a time. On start it shows the progress screen,
 * restores the last chapter and verse from a record store, and loads index tables from resources:
 * verse counts per chapter and a position table marking where each verse ends. GotoVerse turns a
 * chapter and verse into a character range, reads that range from numbered data files of up to
 * 10240 bytes each into the verse canvas's buffer, and shows the canvas. Next, previous and the
 * form's Go command all go through GotoVerse, which alone updates the position that destroyApp
 * saves.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class  QXPivM
        extends MIDlet
        implements CommandListener {

  private Form gotoForm;

  private StringItem messageItem;

  private Command exitCommand;

  private Command goCommand;

  private Command helpCommand;

  /**
   * Created once and reused, so VerseCanvas can match the command by identity.
   */
  public Command get_helpCommand() {
    if (helpCommand == null) {
      helpCommand = new Command("Help", Command.HELP, 1);
    }
    return helpCommand;
  }

  private TextField chapterField;

  private TextField verseField;

  private Command gotoCommand;

  private StringItem verseLabelItem;

  private TextField notesField;

  private Command okCommand;

  private Command backCommand;

  private Command aboutCommand;

  private StringItem statusItem;

  private TextField searchField;

  private List searchResultList;

  private VerseCanvas verseCanvas;

  private int chapter;

  private int verse;


  public QXPivM() {
  }

  public void commandAction(Command command, Displayable displayable) {
    // Only gotoForm carries Exit, Go and About; Ok comes from the About form and leads back to
    // gotoForm.
    if (displayable == gotoForm) {
      if (command == exitCommand) {
        exitMIDlet();
      } else if (command == goCommand) {
        Go();
      } else if (command == aboutCommand) {
        // A new About form is built on each selection.
        Form aboutForm = new Form("About");
        aboutForm.append("Quran As it Explains Itself, 4th Edtion (for Moble): QXPiv-M by www.AppSite.example\n\nCredits:\n\n" +
        "Alex Carter, MD (Florida) - QXPiv Rendition\n\n" +
        "Sam Rivers (California) - Chief Editor and Advisor\n\n" +
        "Jordan Hale (Hijaz) - Manuscript Review\n\n" +
        "Casey Moore (Canada) - Formatting, Editing and Review for QXPiv-M\n\n" +
        "\"Nova\" (Free-minds.org Forum) - Mobile software developer for QXPiv-M\n\n" +
        "Robin Vale (Holland) - Final Review for QXPiv-M");
       
        

        aboutForm.addCommand(get_okCommand());
        aboutForm.setCommandListener(this);
        Display.getDisplay(this).setCurrent(aboutForm);

      }
    } else if (command == get_okCommand()) {
      Display.getDisplay(this).setCurrent(gotoForm);
    }
  }

  public Display getDisplay() {
    return Display.getDisplay(this);
  }

  public void exitMIDlet() {
    getDisplay().setCurrent(null);
    destroyApp(true);
    notifyDestroyed();
  }

  public Form get_gotoForm() {
    if (gotoForm == null) {
      gotoForm = new Form(null, new Item[] {get_messageItem(), get_chapterField(), get_verseField()});
      gotoForm.addCommand(get_goCommand());
      gotoForm.addCommand(get_exitCommand());
      // aboutCommand is added as stored, not through a getter, so startApp assigns it before
      // calling get_gotoForm.
      gotoForm.addCommand(aboutCommand);
      gotoForm.setCommandListener(this);

    }
    return gotoForm;
  }

  public StringItem get_messageItem() {
    if (messageItem == null) {
      messageItem = new StringItem("QXPiv-M",
        "Quran As it Explains Itself, 4th Edtion (for Moble)");
    }
    return messageItem;
  }

  public Command get_exitCommand() {
    if (exitCommand == null) {
      exitCommand = new Command("Exit", Command.EXIT, 4);
    }
    return exitCommand;
  }

  public Command get_goCommand() {
    if (goCommand == null) {
      goCommand = new Command("Go", Command.OK, 1);
    }
    return goCommand;
  }

  public TextField get_chapterField() {
    if (chapterField == null) {
      // Numeric fields of at most three characters, read by Go and rewritten by GotoVerse and
      // startApp.
      chapterField = new TextField("Goto Chapter:", "1", 3, TextField.NUMERIC);
    }
    return chapterField;
  }

  public TextField get_verseField() {
    if (verseField == null) {
      verseField = new TextField("Verse:", "1", 3, TextField.NUMERIC);
    }
    return verseField;
  }

  public Command get_gotoCommand() {
    if (gotoCommand == null) {
      gotoCommand = new Command("Goto", Command.BACK, 1);
    }
    return gotoCommand;
  }

  public StringItem get_verseLabelItem() {
    if (verseLabelItem == null) {
      verseLabelItem = new StringItem("Verse:", "");
    }
    return verseLabelItem;
  }

  public TextField get_notesField() {
    if (notesField == null) {
      notesField = new TextField("Notes:", null, 120, TextField.ANY);
    }
    return notesField;
  }

  public Command get_okCommand() {
    if (okCommand == null) {
      okCommand = new Command("Ok", Command.OK, 1);
    }
    return okCommand;
  }

  public Command get_backCommand() {
    if (backCommand == null) {
      backCommand = new Command("Back", Command.BACK, 2);
    }
    return backCommand;
  }

  public StringItem get_statusItem() {
    if (statusItem == null) {
      statusItem = new StringItem("Status", "Please enter your search phrase");
    }
    return statusItem;
  }

  public TextField get_searchField() {
    if (searchField == null) {
      searchField = new TextField("Search Phrase", null, 120, TextField.ANY);
    }
    return searchField;
  }

  public List get_searchResultList() {
    if (searchResultList == null) {
      searchResultList = new List(null, List.IMPLICIT, new String[0], new Image[0]);
      searchResultList.setCommandListener(this);
      searchResultList.setSelectedFlags(new boolean[0]);

    }
    return searchResultList;
  }

  /**
   * Order matters here. The loading canvas and curInstance must exist before new VerseCanvas(),
   * because its constructor calls both. A resume after pauseApp keeps the screen, the position and
   * the loaded data.
   */
  public void startApp() {
    if (verseCanvas != null) return;
    LoadingCanvas.getInstance();
    getDisplay().setCurrent(LoadingCanvas.curInstance);
    
    curInstance = this;
    // Defaults kept when no saved position can be read.
    chapter = 1;
    verse = 1;


    aboutCommand = new Command("About", Command.HELP, 2);


    get_gotoForm();
    LoadingCanvas.curInstance.updatePercent(15);
    verseCanvas = new VerseCanvas();
    
    get_messageItem();
    get_exitCommand();
    get_chapterField();
    get_verseField();
    get_gotoCommand();
    
    try {
      // Record 1 of store "strs" holds chapter and verse as two UTF strings written by destroyApp.
      // A missing store leaves both defaults, and the inner catch keeps an already parsed chapter
      // if only the verse fails.
      RecordStore rs = RecordStore.openRecordStore("strs", false);
      byte[] rec = rs.getRecord(1);
      ByteArrayInputStream bais = new ByteArrayInputStream(rec);
      DataInputStream dis = new DataInputStream(bais);
      try {
        chapter = Integer.parseInt(dis.readUTF());
        chapterField.setString(Integer.toString(chapter));
        verse = Integer.parseInt(dis.readUTF());
        verseField.setString(Integer.toString(verse));
      } catch (Exception e) {
      
      }
      dis.close();
      bais.close();
      rs.closeRecordStore();
    } catch (Exception e) {

    }
    LoadingCanvas.curInstance.updatePercent(50);

      try {
        // One short per chapter, giving its verse count; reading ends when readShort throws at end
        // of stream or when the index passes the 114th slot.
        nverses = new short[114];
        LoadingCanvas.curInstance.updatePercent(55);
        InputStream is = getClass().getResourceAsStream("/data/nv.key");
        DataInputStream dis = new DataInputStream(is);
        int index = 0;
        try {
          
          while(true) {
            nverses[index++] = dis.readShort();
          }
        } catch(Exception e) {
          is.close();
        }
        
       LoadingCanvas.curInstance.updatePercent(65);
       is = getClass().getResourceAsStream("/data/t.dat");
       dis = new DataInputStream(is);
       
      
       try {
        // The first short of t.dat sizes the table that endchar.key fills next.
        int sz = dis.readShort();

        verseFinalCharPos = new int[sz];
       } catch(Exception e) {

       }
       
      is.close();
      LoadingCanvas.curInstance.updatePercent(85);
      is = getClass().getResourceAsStream("/data/endchar.key");
      dis = new DataInputStream(is);
      
      index = 0;
      try {
        
        // Reads ints until the stream ends or the table is full. Entry k, counted over all verses
        // from 0, is where the verse after verse k begins; verse k itself ends one position
        // earlier.
        while(true) {
          verseFinalCharPos[index++] = dis.readInt();
        }
      } catch(Exception e) {
        is.close();
      }
       
      LoadingCanvas.curInstance.updatePercent(99);
      
      } catch(Exception e) {
        
      }
    
    LoadingCanvas.curInstance.updatePercent(100);
    
    // The form is shown before stop, so the progress screen is off screen if stop releases it.
    getDisplay().setCurrent(get_gotoForm());
    LoadingCanvas.curInstance.stop();

  }

  public void pauseApp() {
  }

  public void destroyApp(boolean unconditional) {
    try {
      // Opens or creates the store; an empty store gets its first record by addRecord, otherwise
      // record 1, the one startApp reads, is overwritten.
      RecordStore rs = RecordStore.openRecordStore("strs", true);


      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      DataOutputStream dos = new DataOutputStream(baos);
      try {
        dos.writeUTF(Integer.toString(chapter));
        dos.writeUTF(Integer.toString(verse));
        
        if(rs.getNumRecords() == 0)
          rs.addRecord(baos.toByteArray(), 0, baos.size());
        else 
          rs.setRecord(1, baos.toByteArray(), 0, baos.size());
        dos.close();
        baos.close();
      } catch (Exception e) {
      
      }
      rs.closeRecordStore();
    } catch (Exception e) {

    }
  }

  /**
   * Set in startApp; VerseCanvas reaches the MIDlet's getters and navigation through it.
   */
  public static QXPivM curInstance = null;
  /**
   * Verse count per chapter, indexed by chapter minus one.
   */
  public short[] nverses = null;
  public int[] verseFinalCharPos = null;
  /**
   * Size of each numbered data file: global position p lies in /data/(p / 10240 + 1).dat at offset
   * p % 10240.
   */
  public static final int DATFILEMAXSIZE = 10240;

  public synchronized void GotoNextVerse() {
    // The next verse is tried first. GotoVerse throws past the chapter's count, so verse 1 of the
    // next chapter is tried. After chapter 114 the count lookup indexes past nverses and throws,
    // which shows the End alert.
    int tempChapter = chapter;
    int tempVerse = verse;
    tempVerse++;

    try {
       GotoVerse(tempChapter, tempVerse);
    }
    catch (Exception e) {
      //try next chapter
      tempChapter++;
      try {
        GotoVerse(tempChapter, 1);
      }
      catch (Exception ee) {
        Alert myAlert = new Alert("End", "Already at the last verse of translation", null, AlertType.INFO);
        getDisplay().setCurrent(myAlert);
      }
    }
  }

  public synchronized void GotoPreviousVerse() {
    int tempChapter = chapter;
    int tempVerse = verse;
    tempVerse--;
    // From verse 1 this moves to the last verse of the previous chapter; chapter 0 gets a count of
    // 0, which shows the Start alert.
    if (tempVerse > 0)
    {
      try {
         GotoVerse(tempChapter, tempVerse);
      }
      catch (Exception e) {
        Alert myAlert = new Alert("Failed", "Load verse failed.", null, AlertType.INFO);
        getDisplay().setCurrent(myAlert);
      }
    }
    else {
      //try prev chapter
      tempChapter--;
      int tempNVerses = GetNumberOfVerses(tempChapter);
      if (tempNVerses > 0) {
        try {
          GotoVerse(tempChapter, tempNVerses);
        }
        catch (Exception ee) {
          Alert myAlert = new Alert("Failed", "Load verse failed.", null, AlertType.INFO);
          getDisplay().setCurrent(myAlert);
        }
      }
      else {
        Alert myAlert = new Alert("Start", "Already at the first verse of translation", null, AlertType.INFO);
        getDisplay().setCurrent(myAlert);
      }
    }
  }

  /**
   * Chapters are 1-based. A cp beyond the table throws ArrayIndexOutOfBoundsException, which the
   * navigation methods' catch blocks turn into their alerts.
   */
  public int GetNumberOfVerses(int cp) {
    if (cp == 0) return 0;//refuse invalid input for cp
    else return nverses[cp-1];
  }

  /**
   * Written by GetVersePos and read by GotoVerse right after it, to find this verse's end entry;
   * the two calls must stay in that order.
   */
  private int versePosIndex;

  public int GetVersePos(int cp, int vp) {
    // Counts of earlier chapters plus vp - 1 give the verse's 0-based global index; one less
    // points at the preceding verse's entry. With 7 verses in chapter 1, chapter 2 verse 3 is
    // index 9 and its start is entry 8. Chapter 1 verse 1 gives -1 and starts at 0.
    versePosIndex = 0;
    for (int cc = 1; cc < cp; cc++)
      versePosIndex += GetNumberOfVerses(cc);
    versePosIndex += vp-1;
    versePosIndex--;
    if (versePosIndex < 0) return 0;
    return verseFinalCharPos[versePosIndex];
  }

  public synchronized void GotoVerse(int tempChapter, int tempVerse) throws IOException {
    // IOException only marks a position that does not exist.
    if (tempChapter < 1 || tempVerse < 1 || //refuse invalid input
        tempVerse > GetNumberOfVerses(tempChapter))
      throw new IOException();

    int verseStartPos = GetVersePos(tempChapter, tempVerse);

    // Entry versePosIndex + 1 belongs to this verse; one less than its value is the last
    // character, so the range is inclusive at both ends.
    int verseEndPos = verseFinalCharPos[versePosIndex+1]-1;
    InputStream is;
    String fPath = "/data/";
    // Example: start 25000 gives sf 2, file /data/3.dat and offset 4520; if the end is also below
    // 30720 the single-file branch is used.
    int sf = verseStartPos / DATFILEMAXSIZE;
    String datfile = fPath + (sf+1) + ".dat";

    int ef = verseEndPos / DATFILEMAXSIZE;
    int charIndex = 0;

   if (sf == ef)//means it doesn't need to take chars from 2 dat files
    {//takes verse's chars from 1 dat file

      is = getClass().getResourceAsStream(datfile);

      int ss = verseStartPos - sf * DATFILEMAXSIZE;
      int es = verseEndPos - sf * DATFILEMAXSIZE;

      try {
        int c = 0;
        // c takes the count actually skipped, so it tracks the offset of the next byte read.
        // Offsets ss through es are copied, one byte per char, and reading stops past es: ss 4520
        // and es 4600 copy 81 chars.
        if (ss - 1 > 0) c = (int)is.skip(ss-1);
        int datchar;
        while ((datchar = is.read()) != -1)
        {
          if (c >= ss && c <= es)
            verseCanvas.verseChars[charIndex++] = (char)datchar;
          else if (c > es)
            break;
          c++;
        }
      } catch (Exception e) {}
      is.close();
    } else { //takes verse's chars from 2 dat files
      is = getClass().getResourceAsStream(datfile);
      int ss = verseStartPos - sf * DATFILEMAXSIZE;

      try {
        int c = 0;
        // First file: copy from offset ss through the end of the 10240-byte file.
        if (ss - 1 > 0) c = (int)is.skip(ss-1);
        int datchar;
        while ((datchar = is.read()) != -1)
        {
          if (c >= ss && c < DATFILEMAXSIZE)
            verseCanvas.verseChars[charIndex++] = (char)datchar;
          c++;
        }
      } catch (Exception e) {}

      is.close();
      String datfile2 = fPath + (ef+1) + ".dat";
      is = getClass().getResourceAsStream(datfile2);
      // Second file: copy offsets 0 through es, continuing at the same buffer index.
      int es = verseEndPos - ef * DATFILEMAXSIZE;

      try {
        int c = 0;
        int datchar;
        while ((datchar = is.read()) != -1)
        {
          if (c <= es)
            verseCanvas.verseChars[charIndex++] = (char)datchar;
          c++;
        }
      } catch (Exception e) {}
      is.close();
    }

    // Position and fields change only after the range is read, so an out-of-range request thrown
    // above leaves the current verse in place; ypos 0 scrolls back to the top.
    verseCanvas.textLength = charIndex;
    verseCanvas.ypos = 0;
    chapter = tempChapter;
    verse = tempVerse;
    try {
      chapterField.setString(Integer.toString(chapter));
      verseField.setString(Integer.toString(verse));   
    } catch(Exception e) {
      
    }
    getDisplay().setCurrent(verseCanvas);
    verseCanvas.repaint();
  }


  public synchronized void Go() {
    // A verse that does not parse stays 1, and hasVerse chooses which Not Found message appears
    // when GotoVerse throws.
    boolean hasVerse = false;
    int tempChapter = -1;
    int tempVerse = 1;
    try {
      tempChapter = Integer.parseInt(chapterField.getString());
      if (tempChapter <= 0 || tempChapter > 114) {
        throw new Exception();
      }
    }
    catch (Exception e) {
      Alert myAlert = new Alert("Invalid", "Please enter a valid chapter number: from 1 to 114", null, AlertType.ERROR);
      getDisplay().setCurrent(myAlert);
    }

    try {
      tempVerse = Integer.parseInt(verseField.getString());
      hasVerse = true;
    } catch (Exception e) {}

    try {
      GotoVerse(tempChapter, tempVerse);
    }
    catch (Exception e) {
      if (!hasVerse) {
        Alert myAlert = new Alert("Not Found", "The entered chapter does not exist in database.", null, AlertType.ERROR);
        getDisplay().setCurrent(myAlert);

      } else {
        Alert myAlert = new Alert("Not Found", "The entered chapter:verse  does not exist in database.", null, AlertType.ERROR);
        getDisplay().setCurrent(myAlert);
      }
    }
  }

}
