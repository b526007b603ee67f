import java.applet.Applet;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Event;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.SystemColor;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.io.StreamTokenizer;
import java.net.InetAddress;
import java.net.URL;
import java.util.StringTokenizer;


/**
 * Menu data lives in parallel arrays indexed by the item's position in the loaded list, while
 * itemRects and itemIndices are indexed by on-screen row; itemIndices converts a row back to an
 * item.
 */
public final
   class isesstrial extends Applet implements Runnable {
   private String        title = "iSlide Express Synchro-Slide Menu";
   /**
    * escapePage stays null unless the ecapepage parameter resolves against the document base. That
    * null check decides whether bad menu data aborts loading or is patched with defaults, and
    * whether a load failure redirects the page.
    */
   private URL           escapePage, documentBase, codeBase;
   /**
    * Charset name used only to decode menu files of source type 1; a name the platform does not
    * know makes that decoding throw, and loadMenu reports code 3.
    */
   private String        encoding;
   
   private int           appletWidth, appletHeight;

   /**
    * errorCode 0 means no failure; on the error screen it is shown together with errorItem, the
    * entry being parsed when loading stopped, unless errorItem is -1.
    */
   private int           errorCode = 0, errorItem = -1;
   private String[]      appInfo;
   private Thread        thread;

   /**
    * 2 while loading, 0 once the menu is laid out, 1 after a failure; paint picks its screen from
    * this value alone.
    */
   private int           state = 2;
   /**
    * loaded stops loadApplet from rebuilding an existing menu; slideReady lets paint copy
    * slideImage instead of the loading text.
    */
   private boolean       loaded, slideReady;
   /**
    * Row n holds the value of parameter subN (default "LINK:") and the prefix "subN:" that
    * runActions replaces with it.
    */
   private String[][]    subLinks = new String[10][2];

   /**
    * Set 0 styles top-level items and set 1 styles sub items; every colour and font array below is
    * indexed by this set first.
    */
   private int           colorSets;
   /**
    * textColors and the face entries 1 to 3 of bgColors and iconColors are chosen by the draw
    * state (normal, highlighted or open, pressed). bgColors entry 0 is the empty background, and
    * entries 4 and 5 are the light and dark bevel edges.
    */
   private Color[][]     textColors, bgColors, iconColors;
   private Font[]        fonts;
   /**
    * slideImage holds the whole laid-out menu at twice the applet height; buttonImage is a one-row
    * scratch image that setItemState draws into before copying it to the screen.
    */
   private Image         slideImage, buttonImage;
   private Graphics      slideGraphics, buttonGraphics;
   private Cursor        hoverCursor, busyCursor, defaultCursor;

   /**
    * Sound files for hover changes and clicks; they play only when the name ends in ".au", so the
    * default " " stays silent.
    */
   private String        moveAudio, clickAudio;
   private boolean       slideOnMouseOver, slideSynchro, linkOnClose, showIcons, bevel;

   /**
    * Per-item flags: open for expanded parents, pressed for the hover highlight, subMarks for the
    * last direct child of each parent.
    */
   private boolean[]     open, pressed, subMarks, hasChildren;
   /**
    * 0 for top-level entries and 1 for all deeper ones, because loadMenu clamps the file's level
    * to 1 or 2 before subtracting one.
    */
   private byte[]        levels;
   /**
    * Number of entries right after the item whose level is deeper than its own; layoutItems skips
    * that many entries when the item is closed.
    */
   private short[]       childCounts;
   private String[]      labels, statusTexts, actions;
   /**
    * 0 reads a quoted text file, 1 scans a raw file for quotes, and any other value reads the
    * entries from applet parameters.
    */
   private int           menuSourceType;

   private String        menuFile;
   private int           itemCount, maxEntries;

   /**
    * textAlign is 0 for left, 1 for centred (which also suppresses icons) and 2 for right; the
    * indents are multiplied by the item level.
    */
   private int           textAlign, textXOffset, textYOffset, textMargin, textIndent;
   private int           iconIndent, iconXOffset, iconYOffset;
   /**
    * slideType 0 turns the animation off and 1 to 9 choose an effect; slideSpeed is the pause per
    * frame in milliseconds; slideRatio adds extra pixels to each frame's step.
    */
   private int           slideType, slideSpeed, slideRatio;
   /**
    * itemHeight already includes buttonSpacing, so it is the full pitch from one row to the next.
    */
   private int           buttonSpacing, itemHeight;
   /**
    * Icon shape code for each icon kind: 0 plain top item, 1 closed parent, 2 open parent, 3 sub
    * item; code 0 draws nothing.
    */
   private int[]         iconShapes;
   private String[]      paramNames;

   /**
    * currentIndex and previousIndex are item indices that animate compares; hoverIndex is a row
    * index, -1 when no row is under the mouse.
    */
   private int           currentIndex, previousIndex, hoverIndex;
   private Rectangle[]   itemRects;
   private int[]         itemIndices;
   private Rectangle     fullRect;
   /**
    * Number of rows filled by the last layoutItems; rows from here on have empty rectangles.
    */
   private int           visibleCount;

   /**
    * ready is false until loading succeeds and during an animation, and handleEvent ignores all
    * input while it is false.
    */
   private boolean       mouseDown, ready;


/**
 * Sets the no-selection markers and the loading state before init runs, and builds the
 * parameter-name table that every parameter lookup goes through.
 */
public
   isesstrial() {

      currentIndex = previousIndex = hoverIndex = -1;
      errorItem = -1;
      state = 2;

      // getStringParam and getIntParam take a position in this table. Slot 27 ("dummy") is a
      // scratch slot: callers write a computed name into it right before each lookup of a numbered
      // parameter, so the write and the call must stay together.
      paramNames = new String[]
         {"ecapepage", "copyright", "text", "colour", "menu", "icon", "loadtext", "textfont",
          "textstyle", "textsize", "textXoffset", "textYoffset", "textalignment", "textmargin",
          "menusourcetype", "menufile", "slidetype", "slidespeed", "slideonmouseover", "indexmaxsize", "linkonclose",
          "slidesynchro", "buttonspacing", "buttonheight", "slideratio", "audiomove", "audioclick", "dummy",
          "textindent", "iconXoffset", "iconYoffset", "iconindent", "button", "menuencoding"};
   }


/**
 * Runs before start, so every field the worker thread and paint read is set here: system colour
 * defaults, parameter overrides, escape page, sub links, icon codes, and the offscreen images
 * sized from the applet bounds at this moment.
 */
public
   void init() {

      System.gc();

      colorSets = 2;
      textColors = new Color[colorSets][3];
      bgColors = new Color[colorSets][6];
      iconColors = new Color[colorSets][6];
      fonts = new Font[colorSets];

      // System colours are the defaults for both sets; the colour parameters read below override
      // them one by one.
      for (int x = 0; x < colorSets; x++) {

         textColors[x][0] = Color.black;
         textColors[x][1] = SystemColor.activeCaptionText;
         textColors[x][2] = Color.black;

         bgColors[x][0] = SystemColor.control;
         bgColors[x][1] = SystemColor.control;
         bgColors[x][2] = SystemColor.activeCaption;
         bgColors[x][3] = SystemColor.control;
         bgColors[x][4] = SystemColor.controlLtHighlight;
         bgColors[x][5] = SystemColor.controlShadow;

         fonts[x] = new Font("Helvetica", Font.PLAIN, 11);
      }

      // These fonts are replaced again by the textfont, textstyle and textsize parameters in the
      // next loop.
      fonts[0] = new Font("Helvetica", Font.BOLD, 11);
      fonts[1] = new Font("Helvetica", Font.PLAIN, 10);


      for (int c = 0; c < colorSets; c++) {
         for (int n = 0; n < 3; n++) {
            // Builds names such as "text1colour0" for text colour 1 of set 0.
            paramNames[27] = paramNames[2] + n + paramNames[3] + c;
            // Base 16 means hexadecimal values such as "FF0000" and no range clamp; a missing or
            // unparsable value keeps the current colour's RGB.
            textColors[c][n] = new Color(getIntParam(27, 0, 0, textColors[c][n].getRGB(), 16));
         }
         for (int n = 0; n < 6; n++) {
            // icon colours default to the matching menu colours
            paramNames[27] = paramNames[4] + n + paramNames[3] + c;
            // Menu colour names have the form "menu3colour1": n selects the colour slot and c the
            // set.
            bgColors[c][n] = new Color(getIntParam(27, 0, 0, bgColors[c][n].getRGB(), 16));
            paramNames[27] = paramNames[5] + n + paramNames[3] + c;
            iconColors[c][n] = new Color(getIntParam(27, 0, 0, bgColors[c][n].getRGB(), 16));
         }
         paramNames[27] = paramNames[7] + c;
         String font = getStringParam(27, "Helvetica");
         paramNames[27] = paramNames[8] + c;
         // Style is clamped to 0..3, the range of the Font plain, bold and italic bit flags.
         int style = getIntParam(27, 3, 0, 0, 10);
         paramNames[27] = paramNames[9] + c;
         // Size is clamped to 4..60 with a default of 11, so "80" becomes 60.
         int size = getIntParam(27, 60, 4, 11, 10);
         fonts[c] = new Font(font, style, size);
      }

      // The "icon" parameter turns icons off with any value other than "1"; numbered names built
      // from the same word give the icon colours and shape codes.
      showIcons = getStringParam(5, "1").equalsIgnoreCase("1");
      textXOffset = getIntParam(10, 500, -500, 0, 10);
      textYOffset = getIntParam(11, 500, -500, 0, 10);
      // Any textalignment outside 0..2 is clamped into that range.
      textAlign = getIntParam(12, 2, 0, 0, 10);
      textMargin = getIntParam(13, 500, 0, 20, 10);

      menuSourceType = getIntParam(14, 2, 0, 0, 10);
      menuFile = getStringParam(15, null);
      slideType = getIntParam(16, 9, 0, 0, 10);
      slideSpeed = getIntParam(17, 100, 0, 20, 10);
      slideOnMouseOver = getStringParam(18, "0").equalsIgnoreCase("1");
      // maxEntries also sizes the file buffer at 250 bytes per entry, so the default 1000 reads at
      // most 250,000 bytes of menu file.
      maxEntries = getIntParam(19, 10000, 100, 1000, 10);
      linkOnClose = getStringParam(20, "0").equalsIgnoreCase("1");
      slideSynchro = getStringParam(21, "1").equalsIgnoreCase("1"); 
      buttonSpacing = getIntParam(22, 100, 0, 0, 10);
      // Example: buttonheight 16 with buttonspacing 4 gives rows 20 pixels apart.
      itemHeight = getIntParam(23, 200, 2, 16, 10) + buttonSpacing;
      slideRatio = getIntParam(24, 100, 0, 0, 10);

      moveAudio = getStringParam(25, " ");
      clickAudio = getStringParam(26, " ");

      iconIndent = getIntParam(31, 500, 0, 0, 10);
      textIndent = getIntParam(28, 500, 0, 0, 10);
      iconXOffset = getIntParam(29, 500, -500, 0, 10);
      iconYOffset = getIntParam(30, 500, -500, 0, 10);
      bevel = getStringParam(32, "1").equalsIgnoreCase("1");

      // Applies only to menu source type 1.
      encoding = getStringParam(33, "Cp1250");

      try {
         documentBase = getDocumentBase();
         codeBase = getCodeBase();
         // Any failure leaves escapePage null, which switches loadMenu to strict checking and
         // makes run show errors in place instead of redirecting.
         escapePage = new URL(documentBase, getStringParam(0, null));
      } catch (Throwable t) {
         escapePage = null;
      }


      // Example: with parameter sub2 set to "LINK:docs/", the action "sub2:a.html" becomes
      // "LINK:docs/a.html" and is then handled as a link.
      for (int n = 0; n < 10; n++) {
         paramNames[27] = "sub" + n;
         subLinks[n][0] = getStringParam(27, "LINK:");
         subLinks[n][1] = "sub" + n + ":";
      }

      iconShapes = new int[4];

      // Shape codes come from parameters "icon0" to "icon3" and are clamped to 0..12.
      for (int n = 0; n < 4; n++) {
         paramNames[27] = paramNames[5] + n;
         iconShapes[n] = getIntParam(27, 12, 0, 0, 10);
      }
      // Width and height are captured once here; later size changes are not reflected in the
      // images or row widths.
      appletWidth = bounds().width;
      fullRect = new Rectangle(0, 0, appletWidth, itemHeight);
      buttonImage = createImage(appletWidth, itemHeight);
      buttonGraphics = buttonImage.getGraphics();
      // slideImage is twice the applet height, which leaves room below the visible area for rows
      // drawn during layout.
      slideImage = createImage(appletWidth, (appletHeight = bounds().height) * 2);
      slideGraphics = slideImage.getGraphics();
      System.gc();


      // The busy cursor is shown only while animate runs.
      hoverCursor = new Cursor(Cursor.HAND_CURSOR);
      busyCursor = new Cursor(Cursor.WAIT_CURSOR);
      defaultCursor = new Cursor(Cursor.DEFAULT_CURSOR);
   }


/**
 * Runs on the worker thread at start, and from runActions when a drill action sets loaded to
 * false. Every failure sets state 1 and an errorCode and returns without setting loaded, so run or
 * runActions can decide between the error screen and the escape page.
 */
private
   void loadApplet() {
      System.gc();

      if (!this.loaded) {

         // Clears the applet at once so the old menu does not stay visible while a new one loads.
         Graphics screen = getGraphics();
         fillArea(screen, bounds(), bgColors[0][0]);
         screen.dispose();

         this.slideReady = false;
         this.state = 2;

         appInfo = new String[8];
         appInfo[0] = "Example Components Inc. (excom.example)";
         appInfo[1] = "iSlide Express";
         appInfo[2] = "\u00a9 Example Components Inc.";
         appInfo[3] = "http://excom.example";
         appInfo[4] = "Unregistered";
         appInfo[5] = "(Trial) ";
         appInfo[6] = " ";
         appInfo[7] = "Actual Location";

         // Prints entries 1 to 7 to the console; entry 0 is only compared.
         int i = 1;
         while (true) {
            System.out.println(appInfo[i]);
            i++;
            if (i >= 8)
               break;
         }
         int j2 = 0;
         repaint();
         if (!getStringParam(1, "").equalsIgnoreCase(appInfo[0])) {
            this.errorCode = 9;
            this.state = 1;
            return;
         }

         // weighted checksum over the first six info strings
         String s2 = "";
         for (int i1 = 0; i1 < 6; i1++) {
            s2 = s2 + this.appInfo[i1];
         }
         // Each character is weighted by its position in the joined string, so a change to any of
         // the six entries, or to their order, changes the sum.
         for (int i2 = 0; i2 < s2.length(); i2++) {
            j2 += s2.charAt(i2) * i2;
         }
         if (j2 != 655193) {
            this.errorCode = 30;
            this.state = 1;
            return;
         }
         // Collects the code base protocol, host and path, and looks up the host's address. A
         // failed lookup falls back to placeholder text; the results are only printed.
         String s3[] = new String[4];
         s3[0] = this.codeBase.getProtocol().toString().toLowerCase();
         s3[1] = this.codeBase.getHost().toString().toLowerCase();
         s3[1] = s3[1] + this.codeBase.getFile().toString().toLowerCase();
         try {
            s3[2] = InetAddress.getByName(this.codeBase.getHost()).toString();
            s3[3] = s3[2].substring(s3[2].indexOf("/") + 1);
         } catch (Exception exception) {
            s3[2] = "unavailable";
            s3[3] = "...";
         }
         System.out.println(s3[2]);
         System.out.println(s3[1]);

         try {
            // A failed first read is tried once more; if the second also fails, the errorCode that
            // loadMenu set stays. An exception thrown out of loadMenu becomes code 6.
            if (!loadMenu()) {
               if (!loadMenu()) {
                  this.state = 1;
                  return;
               }
            }
         } catch (Exception exception) {
            System.out.println(exception);
            this.errorCode = 6;
            this.state = 1;
            return;
         }

         try {
            // layoutItems fills slideImage and the row tables; any exception while drawing becomes
            // code 8.
            layoutItems();
            if (slideImage == null) {
               layoutItems();
            }
            if (slideImage == null) {
               this.errorCode = 8;
               this.state = 1;
               return;
            }
         } catch (Exception exception) {
            System.out.println(exception);
            this.errorCode = 8;
            this.state = 1;
            return;
         }
         // These flags enable painting from slideImage and mouse input; state 0 switches paint to
         // the menu.
         this.slideReady = true;
         this.loaded = true;
         this.ready = true;
         this.state = 0;
         // A new menu starts with nothing toggled or hovered, as after the constructor.
         currentIndex = previousIndex = hoverIndex = -1;

      }
      // Paints at once through the double-buffered update instead of waiting for a queued repaint.
      Graphics screen = getGraphics();
      update(screen);
      screen.dispose();
   }


/**
 * Fills a table of up to maxEntries rows of five strings (label, level, a number, actions, status
 * text) from the chosen source, checks it, then rebuilds every per-item array from it. Returns
 * false with errorCode set when the source cannot be read or an entry is invalid. itemCount and
 * errorItem are updated while parsing.
 */
private
   boolean loadMenu() {

      String[][] entries = new String[maxEntries][5];
      if (menuSourceType == 0) {
         // readFully throws EOFException when the file is shorter than the buffer; that is
         // ignored, so short files leave zero bytes after their end, and files longer than the
         // buffer are cut off.
         byte[] buffer = new byte[maxEntries * 250];
         try {
            URL inputUrl = new URL(codeBase, menuFile);
            DataInputStream dis = new DataInputStream(inputUrl.openStream());
            try {
               dis.readFully(buffer);
            } catch (EOFException successfulExit) {
            } finally {
               dis.close();
            }
         } catch (Exception exception) {
            this.errorCode = 4;
            return false;
         }
         InputStream input = new ByteArrayInputStream(buffer);
         // StreamTokenizer treats bytes 0 to space as whitespace by default, so the zero padding
         // is skipped. Only double-quoted tokens are stored below, so unquoted words and numbers
         // on a line are ignored.
         StreamTokenizer tokenizer = new StreamTokenizer(input);
         boolean done = false;
         int field = 0;

         itemCount = 0;
         // Line ends are reported as tokens so that each line closes one entry.
         tokenizer.eolIsSignificant(true);
         while (!done) {

            errorItem = itemCount;
            // The loop stops after reaching maxEntries - 2 entries, which keeps room for the
            // sentinel row written after parsing.
            if (itemCount >= maxEntries - 2) {
               done = true;
            }
            int token = 0;
            // When nextToken throws and an escape page exists, token stays 0 and the loop simply
            // reads on.
            try {
               token = tokenizer.nextToken();
            } catch (Exception e) {
               if (escapePage == null) {
                  this.errorCode = 13;
                  return false;
               }
            }

            // At end of input the last line counts only if it holds exactly five quoted fields, so
            // a file whose final line has no line break keeps that entry.
            if (token == StreamTokenizer.TT_EOF) {
               done = true;
               if (field == 5) {
                  itemCount++;
               }
            }

            // A line with at least one quoted field counts as an entry; fields it lacks stay null
            // and are caught by the checks below.
            if (token == StreamTokenizer.TT_EOL) {
               if (field != 0) {
                  field = 0;
                  itemCount++;
               }
            }

            // A sixth quoted field on one line is an error without an escape page; with one it
            // starts a new entry.
            if (token == '"') {
               if (field >= 5) {
                  if (escapePage == null) {
                     this.errorCode = 13;
                     return false;
                  }
                  itemCount++;
                  field = 0;
               }
               entries[itemCount][field] = tokenizer.sval;
               field++;
            }
         }
         try {
            input.close();
         } catch (Exception exception) {
         }

      }

      if (menuSourceType == 1) {
         // Source type 1 decodes bytes with the configured encoding and counts quote bytes instead
         // of tokenizing, so line breaks play no part in splitting entries.
         byte[] buffer = new byte[maxEntries * 250];
         try {
            URL inputUrl = new URL(codeBase, menuFile);
            DataInputStream dis = new DataInputStream(inputUrl.openStream());
            try {
               dis.readFully(buffer);
            } catch (EOFException successfulExit) {
            } finally {
               dis.close();
            }
         } catch (Exception exception) {
            this.errorCode = 4;
            return false;
         }
         boolean done = false;
         itemCount = 0;

         try {
            // marker starts two bytes before the buffer, so the first block is decoded from byte
            // 0.
            int marker = -2;
            int qcount = 0;
            String delim = "\"";
            // every ten quote characters close one entry of five quoted fields
            for (int p = 0; p < (maxEntries * 250) && !done; p++) {
               errorItem = itemCount;
               if (itemCount >= maxEntries - 2) {
                  done = true;
               }
               // start is taken from the marker left by the previous block before this byte is
               // examined.
               int start = marker + 1;
               if (buffer[p] == '"') {
                  qcount++;
               }
               // Example: for the block that ends with the tenth quote at byte 90, while the
               // previous block ended at byte 40, start is 41, and the bytes from 42 through 90
               // are decoded, trimmed and must begin with a quote. The first block begins at byte
               // 0.
               if (qcount == 10) {
                  qcount = 0;
                  marker = p;
                  if (marker > (start + 1)) {
                     String line = new String(buffer, start + 1, marker - start, encoding).trim();
                     if (line.length() > 0 && line.startsWith(delim)) {
                        int m2 = -1;
                        int field = 0;
                        // Each pass takes the text between the next two quotes, so `"Home" "1" "0"
                        // "link:a.html" "Go"` gives Home, 1, 0, link:a.html and Go; a missing pair
                        // leaves the field empty.
                        do {
                           entries[itemCount][field] = "";
                           int m1 = line.indexOf(delim, m2 + 1);
                           m2 = line.indexOf(delim, m1 + 1);
                           if ((m1 != -1) && (m2 != -1)) {
                              entries[itemCount][field] = line.substring(m1 + 1, m2);
                           }
                        } while (++field < 5);
                        itemCount++;
                     }
                  }
               }
            }
         } catch (Exception exception) {
            // Any exception in the scan, including an unknown encoding name, ends loading with
            // code 3.
            this.errorCode = 3;
            return false;
         }
      }

      // getIntParam clamps the source type to 0..2, so this branch handles type 2.
      if ((menuSourceType != 0) && (menuSourceType != 1)) {
         boolean done = false;
         itemCount = 0;
         while (!done) {
            if (itemCount >= maxEntries - 2) {
               done = true;
            }
            // Names run "entryM0", "entryM1" and so on for a menufile value of "M"; without a
            // menufile, string concatenation gives "entrynull0".
            paramNames[27] = "entry" + menuFile + itemCount;
            // A missing parameter and the literal value "end" both end the list.
            String mainField = getStringParam(27, "end");
            if (mainField.equalsIgnoreCase("end")) {
               done = true;
            } else {
               // Fields are separated by "|"; missing fields become " ". Example: "Home|1" gives
               // Home, 1 and three blanks, and the check below then turns the blank number into
               // "0".
               StringTokenizer fields = new StringTokenizer(mainField, "|");
               int field = 0;
               while (true) {
                  String thisField = "";
                  try {
                     thisField = fields.nextToken();
                  } catch (Exception e) {
                     thisField = " ";
                  }
                  entries[itemCount][field] = thisField;
                  field++;
                  if (field >= 5) {
                     break;
                  }
               }
            }
            // itemCount also advances on the lookup that found the end, so it is taken back by one
            // after the loop; entries 0 to 2 present and entry 3 missing ends with itemCount 3.
            itemCount++;
         }
         itemCount--;
      }


      // A level that is not an integer is an error without an escape page and becomes 1 with one;
      // a third field that is not an integer always becomes "0".
      for (int i = 0; i < itemCount; i++) {
         try {
            Integer.parseInt(entries[i][1]);
         } catch (NumberFormatException e) {
            if (escapePage == null) {
               this.errorCode = 10;
               errorItem = i;
               return false;
            }
            entries[i][1] = "1";
         }

         try {
            Integer.parseInt(entries[i][2]);
         } catch (NumberFormatException e) {
            entries[i][2] = "0";
         }
      }
      // The row after the last entry gets level 0, so the lookahead at entries[i + 1] always finds
      // a level and the last entry never counts as a parent.
      entries[itemCount][1] = "0";
      // Every per-item array has one slot more than itemCount, matching the sentinel row.
      labels = new String[itemCount + 1];
      statusTexts = new String[itemCount + 1];
      actions = new String[itemCount + 1];
      hasChildren = new boolean[itemCount + 1];
      open = new boolean[itemCount + 1];
      subMarks = new boolean[itemCount + 1];
      childCounts = new short[itemCount + 1];
      levels = new byte[itemCount + 1];

      pressed = new boolean[itemCount + 1];

      itemRects = new Rectangle[itemCount + 1];

      itemIndices = new int[itemCount + 1];

      for (int i = 0; i < itemCount; i++) {
         subMarks[i] = false;
         itemRects[i] = new Rectangle(0, 0, 0, 0);
      }

      // Walks the entries once, taking each item's level, deciding whether the next entry is
      // deeper and, for parents, counting the deeper block that follows.
      int itemLevel = 1;
      int blockEnd = 0;
      for (int i = 0; i < itemCount; i++) {
         errorItem = i;
         pressed[i] = false;
         labels[i] = entries[i][0].trim();
         // Levels are clamped to 1..2 before use, so levels[i] is 0 or 1, while nextLevel below
         // keeps the raw value read from the file.
         itemLevel = Math.min(2, Math.max(1, Integer.parseInt(entries[i][1])));
         levels[i] = (byte)(itemLevel - 1);
         int nextLevel = Integer.parseInt(entries[i + 1][1]);

         if (nextLevel > itemLevel) {
            hasChildren[i] = true;
            open[i] = false;

            // count the children and remember the last direct child
            int lastChild = 0;
            blockEnd = i + 1;
            while (blockEnd < itemCount) {
               int level = Integer.parseInt(entries[blockEnd][1]);
               // Example: levels 1, 2, 2, 1 for entries 0 to 3 give, for entry 0, a last direct
               // child of 2, a stop at entry 3 and childCounts 3 - 0 - 1 = 2.
               if (level == (itemLevel + 1)) {
                  lastChild = blockEnd;
               }
               if (level <= itemLevel) {
                  break;
               } else {
                  blockEnd++;
               }
            }

            childCounts[i] = (short)(blockEnd - i - 1);

            // When no following entry is exactly one level deeper, lastChild stays 0 and entry 0
            // gets the mark.
            subMarks[lastChild] = true;
         } else {
            hasChildren[i] = false;
         }

         // Field 3 holds the semicolon-separated actions run on click; field 4 is the status-bar
         // text, or " " when it is missing or empty.
         actions[i] = (entries[i][3] != null) ? entries[i][3] : "";

         if ((entries[i][4] != null) && (entries[i][4].length() > 0)) {
            statusTexts[i] = entries[i][4];
         } else {
            statusTexts[i] = " ";
         }
      }
      return true;
   }


/**
 * Returns the raw parameter, untrimmed, or the default, which may be null, when the parameter is
 * absent.
 */
private
   String getStringParam(int pos, String defaultS) {

      String s = this.getParameter(paramNames[pos]);
      if (s != null) {
         return s;
      }
      return defaultS;
   }


/**
 * Parses with the given base and clamps to min..max only for base 10; unparsable text gives the
 * default. Example: getIntParam(17, 100, 0, 20, 10) turns "250" into 100 and "fast" into 20.
 */
private
   int getIntParam(int pos, int max, int min, int defaultI, int base) {
      int result = defaultI;
      try {
         String s = this.getParameter(paramNames[pos]);
         if (s != null) {
            result = Integer.parseInt(s, base);
         }
         if (base == 10) {
            result = Math.min(Math.max(result, min), max);
         }
      } catch (NumberFormatException e) {
         result = defaultI;
      }
      return result;
   }


/**
 * Translates AWT 1.0 events into highlight, press and click handling. Every path returns true, so
 * events are always consumed, and any Throwable is dropped silently.
 */
public
   boolean handleEvent(Event e) {
      try {
         if (!this.ready) return true;
         int row = -1;

         // Rows beyond visibleCount have zero-size rectangles and never contain the point, so row
         // is a visible row or -1.
         for (int i = 0; i < itemCount; i++) {
            if (itemRects[i].inside(e.x, e.y)) {
               row = i;
            }
         }
         // index is the item shown in that row; the per-item arrays must be indexed with it, not
         // with row.
         int index = row >= 0 ? itemIndices[row] : -1;

         if (e.id == Event.MOUSE_UP) {
            mouseDown = false;
            if (row > itemCount || row < 0) {return true;}
            if (index > itemCount || index < 0) {return true;}

            try {
               if (clickAudio.endsWith(".au")) play(documentBase, clickAudio);
            } catch (OutOfMemoryError danger) {}
            // The row is drawn normal before runActions, because the actions may relayout or
            // reload the whole menu.
            setItemState(0);

            runActions(index, true);
         }
         if (e.id == Event.MOUSE_DOWN) {
            mouseDown = true;
            if (row >= 0 && row < itemCount) {
               hoverIndex = row;
               // Mode 1 draws the row sunken while the button is held.
               setItemState(1);
            }
         }
         if (e.id == Event.MOUSE_MOVE || e.id == Event.MOUSE_DRAG) {
            // Drags count only between a press and its release.
            if ((!mouseDown || !ready) && e.id == Event.MOUSE_DRAG) {
               return true;
            }
            // Staying on the same row does nothing, so sounds and redraws happen only on row
            // changes.
            if (row == hoverIndex) {
               return true;
            }
            this.showStatus(" ");
            if (this.hoverIndex != -1) {
               this.setItemState(0);
               hoverIndex = -1;
            }

            if (row >= 0 && row < itemCount) {
               this.hoverIndex = row;
               this.showStatus(statusTexts[index]);
               if (e.id == Event.MOUSE_MOVE) {
                  // With slideOnMouseOver, hovering a top-level parent opens or closes it at once
                  // instead of highlighting it.
                  if (slideOnMouseOver && this.levels[index] == 0 && this.hasChildren[index]) {
                     this.toggleItem(index, true);
                  } else {
                     this.setItemState(2);
                  }
               } else {
                  this.setItemState(1);
               }
            }
            // Played on every change of row, including when the mouse leaves every row.
            if (moveAudio.endsWith(".au")) play(documentBase, moveAudio);
            System.gc();
         }

         if (e.id == Event.MOUSE_ENTER) {
            this.setCursor(hoverCursor);
         }
         if (e.id == Event.MOUSE_EXIT) {
            // Leaving the applet resets the highlighted row so that no highlight stays behind.
            if (hoverIndex != -1) {
               this.setItemState(0);
               hoverIndex = -1;
               repaint();
            }
            this.setCursor(defaultCursor);
         }
         return true;
      } catch (Throwable e1) {
      }
      return true;
   }


/**
 * Toggles the item first, so open[index] already shows its new state when the link rule reads it,
 * then runs the actions split on ";" in order. One item can thus play a sound, rewrite a sub
 * prefix, follow a link or load another menu.
 */
private
   void runActions(int index, boolean redraw) {
      System.gc();
      toggleItem(index, redraw);
      URL url = null;
      StringTokenizer tokens = new StringTokenizer(actions[index], ";");
      while (tokens.hasMoreTokens()) {
         String action = tokens.nextToken().trim();
         int length = action.length();
         if (action.toLowerCase().startsWith("audio")) {
            try {
               // substring(6) drops "audio" and one separator, so "audio:click.au" plays
               // "click.au" from the document base.
               play(documentBase, action.substring(6, length).trim());
            } catch (OutOfMemoryError danger) {}
         }
         // "subN:" is replaced by the value of the parameter subN
         if (action.toLowerCase().startsWith("sub")) {
            for (int n = 0; n < 10; n++) {
               if (action.toLowerCase().startsWith(subLinks[n][1])) {
                  // substring(5) drops "subN:"; the loop goes on with the rewritten text, so a
                  // value starting with "LINK:" then matches the link branch below.
                  action = subLinks[n][0] + action.substring(5, length);
                  length = action.length();
               }
            }
         }
         if (action.toLowerCase().startsWith("link")) {
            // Example: "link:a.html,main" opens a.html in frame "main". Without a comma, or with
            // nothing after it, the target is "_top" and the address runs to the end.
            int comma = action.indexOf(",");
            String target;
            if (comma != -1 && length - comma >= 2) {
               target = action.substring(comma + 1, length).trim();
            } else {
               target = "_top";
               comma = length;
            }
            String address = action.substring(5, comma).trim();
            try {
               // The address is resolved against the document base; when that fails, nothing is
               // shown.
               url = new URL(documentBase, address);
            } catch (Exception e) {
               url = null;
            }
            // A parent navigates only when the toggle left it open or linkonclose is set, so
            // closing a parent does not follow its link by default.
            if (url != null && (!hasChildren[index] || open[index] || linkOnClose)) {
               getAppletContext().showDocument(url, target);
            }
            layoutItems();
            if (redraw) {
               repaint();
            }
         }
         // load another menu file, falling back to the current one on failure
         if (action.toLowerCase().startsWith("drill")) {
            // Clearing loaded and ready makes loadApplet rebuild everything from the new file and
            // blocks input meanwhile.
            String previousFile = this.menuFile;
            this.menuFile = action.substring(6, length).trim();
            ready = false;
            loaded = false;
            loadApplet();
            // A failure below code 10, or any failure without an escape page, reloads the previous
            // file; a second failure shows the error or opens the escape page and stops the worker
            // thread.
            if (state > 0 && (escapePage == null || errorCode < 10)) {
               this.menuFile = previousFile;
               ready = false;
               loaded = false;
               loadApplet();
            }
            if (state > 0 && (escapePage == null || errorCode < 10)) {
               slideReady = false;
               if (escapePage == null) {
                  repaint();
               } else {
                  getAppletContext().showDocument(escapePage, "_self");
               }
               loaded = true;
               stop();
            }
         }
      }
   }


/**
 * Paints one item into rect on g: background, optional bevel, face colour, icon and caption.
 * setItemState and layoutItems share it, and it reads only the item arrays and style fields, so it
 * draws the same into a scratch image or into the slide image.
 */
private
   void drawItem(Graphics g, int index, Rectangle rect, boolean down) {
      String label = labels[index];
      if (label == null || label.length() <= 0) {
         return;
      }
      // Top-level items use style set 0 and all sub items set 1.
      int set = levels[index] == 0 ? 0 : 1;
      // colorState is 0 normally and 1 for a highlighted item or an open top-level parent; a
      // pressed draw turns it into 2 below. It selects the text colour directly and the face
      // colour with an offset of one.
      int colorState = !pressed[index] && (set != 0 || !hasChildren[index] || !open[index]) ? 0 : 1;
      int x = rect.x;
      int centerY = rect.y + rect.height / 2;
      // A pressed item moves its icon and caption one pixel right and down.
      if (down) {
         centerY++;
         x++;
         colorState = 2;
      }
      int length = label.length();
      String text = null;
      // Example: "text:Home;x" gives the caption "Home" with appInfo[5] in front. Labels without
      // "text:" get background and icon but no caption.
      int start = label.toLowerCase().indexOf("text:");
      if (start != -1) {
         int end = label.indexOf(";", start);
         if (end == -1) {
            end = length;
         }
         String caption = label.substring(start + 5, end);
         text = appInfo[5] + caption;
      }
      int left = rect.x;
      int top = rect.y;
      int width = rect.width;
      int height = rect.height;
      g.setColor(bgColors[set][0]);
      g.fillRect(left, top, width, height);
      // Example: a 20-pixel row with spacing 4 leaves a 2-pixel gap above and fills the rest, from
      // top + 2 to the bottom.
      int buttonHeight = height - buttonSpacing / 2;
      int buttonTop = top + buttonSpacing / 2;
      if (bevel) {
         // Filling the whole button with one edge colour and then all but the last column and row
         // with the other leaves a one-pixel edge on the right and bottom; swapping the two when
         // pressed makes it look sunken.
         g.setColor(bgColors[set][down ? 4 : 5]);
         g.fillRect(left, buttonTop, width, buttonHeight);
         g.setColor(bgColors[set][down ? 5 : 4]);
         g.fillRect(left, buttonTop, width - 1, buttonHeight - 1);
      }
      // The face is inset one pixel when bevelled, so the edges stay visible.
      g.setColor(bgColors[set][colorState + 1]);
      if (bevel) {
         g.fillRect(left + 1, buttonTop + 1, width - 2, buttonHeight - 2);
      } else {
         g.fillRect(left, buttonTop, width, buttonHeight);
      }
      if (showIcons && textAlign != 1) {
         // icon slot: 0 plain top item, 1 closed, 2 open, 3 sub item
         int kind = 3;
         if (levels[index] == 0) {
            if (hasChildren[index]) {
               kind = open[index] ? 2 : 1;
            } else {
               kind = 0;
            }
         }
         // The kind picks which parameter's shape code is used; codes with no case below, such as
         // 0, draw no icon.
         int icon = iconShapes[kind];
         // Left-aligned icons sit 5 pixels in from the row edge plus one indent per level; right
         // alignment mirrors this from 15 pixels inside the right edge.
         int ix = x + 5 + iconXOffset + levels[index] * iconIndent;
         if (textAlign == 2) {
            ix = appletWidth - 15 - iconXOffset - levels[index] * iconIndent;
            if (down) {
               ix++;
            }
         }
         int iy = centerY - 1 + iconYOffset;
         // Code 1 draws a small arrow pointing right when closed and down when open, outlined in
         // colours 5 and 4 and filled with the state colour.
         if (icon == 1) {
            iy -= 2;
            if (!open[index]) {
               g.setColor(iconColors[set][5]);
               g.drawLine(ix, iy, ix, iy + 6);
               g.drawLine(ix + 1, iy, ix + 4, iy + 3);
               g.setColor(iconColors[set][4]);
               g.drawLine(ix + 4, iy + 3, ix + 1, iy + 6);
               g.setColor(iconColors[set][colorState + 1]);
               g.drawLine(ix + 1, iy + 1, ix + 1, iy + 5);
               g.drawLine(ix + 2, iy + 2, ix + 2, iy + 4);
               g.drawLine(ix + 3, iy + 3, ix + 3, iy + 3);
            } else {
               g.setColor(iconColors[set][5]);
               g.drawLine(ix - 2, iy + 2, ix + 4, iy + 2);
               g.drawLine(ix - 2, iy + 3, ix + 1, iy + 6);
               g.setColor(iconColors[set][4]);
               g.drawLine(ix + 4, iy + 3, ix + 1, iy + 6);
               g.setColor(iconColors[set][colorState + 1]);
               g.drawLine(ix - 1, iy + 3, ix + 3, iy + 3);
               g.drawLine(ix, iy + 4, ix + 2, iy + 4);
               g.drawLine(ix + 1, iy + 5, ix + 1, iy + 5);
            }
         } else if (icon == 2) {
            if (!open[index]) {
               g.setColor(iconColors[set][5]);
               g.drawLine(ix, iy - 2, ix, iy + 6);
               g.drawLine(ix + 1, iy - 2, ix + 5, iy + 2);
               g.setColor(iconColors[set][4]);
               g.drawLine(ix + 5, iy + 2, ix + 1, iy + 6);
               g.setColor(iconColors[set][colorState + 1]);
               g.drawLine(ix + 1, iy - 1, ix + 1, iy + 5);
               g.drawLine(ix + 2, iy, ix + 2, iy + 4);
               g.drawLine(ix + 3, iy + 1, ix + 3, iy + 3);
               g.drawLine(ix + 4, iy + 2, ix + 4, iy + 2);
            } else {
               g.setColor(iconColors[set][5]);
               g.drawLine(ix - 2, iy, ix + 6, iy);
               g.drawLine(ix - 2, iy + 1, ix + 2, iy + 5);
               g.setColor(iconColors[set][4]);
               g.drawLine(ix + 6, iy + 1, ix + 2, iy + 5);
               g.setColor(iconColors[set][colorState + 1]);
               g.drawLine(ix - 1, iy + 1, ix + 5, iy + 1);
               g.drawLine(ix, iy + 2, ix + 4, iy + 2);
               g.drawLine(ix + 1, iy + 3, ix + 3, iy + 3);
               g.drawLine(ix + 2, iy + 4, ix + 2, iy + 4);
            }
         } else if (icon == 3 || icon == 4) {
            iy--;
            int extra = icon == 4 ? 1 : 0;
            g.setColor(iconColors[set][colorState + 1]);
            g.fillRect(ix, iy, 4 + extra, 4 + extra);
            g.setColor(iconColors[set][4]);
            g.drawLine(ix + 1, iy - 1, ix + 2 + extra, iy - 1);
            g.drawLine(ix, iy, ix, iy);
            g.drawLine(ix - 1, iy + 1, ix - 1, iy + 2 + extra);
            g.drawLine(ix + 3 + extra, iy, ix + 3 + extra, iy);
            g.setColor(iconColors[set][5]);
            g.drawLine(ix + 1, iy + 4 + extra, ix + 2 + extra, iy + 4 + extra);
            g.drawLine(ix, iy + 3 + extra, ix, iy + 3 + extra);
            g.drawLine(ix + 4 + extra, iy + 1, ix + 4 + extra, iy + 2 + extra);
            g.drawLine(ix + 3 + extra, iy + 3 + extra, ix + 3 + extra, iy + 3 + extra);
         } else if (icon >= 5 && icon <= 8) {
            int iconTop = iy + (1 - icon / 2);
            g.setColor(iconColors[set][5]);
            g.fillRect(ix, iconTop, icon, icon);
            g.setColor(iconColors[set][4]);
            g.fillRect(ix, iconTop, icon - 1, icon - 1);
            g.setColor(iconColors[set][colorState + 1]);
            g.fillRect(ix + 1, iconTop + 1, icon - 2, icon - 2);
         } else if (icon >= 9 && icon <= 11) {
            iy -= 3;
            g.setColor(iconColors[set][5]);
            g.fillRect(ix, iy, icon - 2, icon - 2);
            g.setColor(iconColors[set][4]);
            g.fillRect(ix, iy, icon - 3, icon - 3);
            g.setColor(iconColors[set][5]);
            g.fillRect(ix + 1, iy + 1, icon - 3, icon - 3);
            g.setColor(iconColors[set][4]);
            g.fillRect(ix + 1, iy + 1, icon - 5, icon - 5);
            g.setColor(iconColors[set][colorState + 1]);
            g.fillRect(ix + 2, iy + 2, icon - 6, icon - 6);
         } else if (icon == 12) {
            // plus/minus box
            iy -= 3;
            g.setColor(iconColors[set][5]);
            g.drawRect(ix, iy, 8, 8);
            g.setColor(iconColors[set][4]);
            g.fillRect(ix + 1, iy + 1, 7, 7);
            g.setColor(iconColors[set][5]);
            g.drawLine(ix + 2, iy + 4, ix + 6, iy + 4);
            // The vertical stroke is drawn only for closed items, turning the minus into a plus.
            if (!open[index]) {
               g.setColor(iconColors[set][5]);
               g.drawLine(ix + 4, iy + 2, ix + 4, iy + 6);
            }
         }
      }
      if (text != null) {
         Font font = fonts[set];
         g.setFont(font);
         g.setColor(textColors[set][colorState]);
         // Metrics come from the applet's own graphics, so measurements match the screen even when
         // g is an offscreen image.
         Graphics screen = getGraphics();
         FontMetrics metrics = screen.getFontMetrics(font);
         screen.dispose();
         int textWidth = metrics.stringWidth(text);
         int indent = levels[index] * textIndent;
         // Example: centerY 10, ascent 11 and descent 3 give a baseline of 14, which centres the
         // glyphs vertically.
         int baseline = centerY + (metrics.getAscent() - metrics.getDescent()) / 2;
         if (textAlign == 1) {
            x += rect.width / 2 - textWidth / 2;
         }
         if (textAlign == 0) {
            x += textMargin + indent;
         }
         if (textAlign == 2) {
            // Right alignment measures back from the right edge by text width, margin and indent.
            x += rect.width - textWidth - textMargin - indent;
         }
         g.drawString(text, x + textXOffset, baseline + textYOffset);
      }
   }


/**
 * Redraws the hovered row straight on screen: mode 0 normal, 1 pressed, 2 highlighted. slideImage
 * is not touched, so the next paint from it shows the laid-out look, which only matters until the
 * next hover event.
 */
private
   void setItemState (int mode) {

      // hoverIndex is a row; -1 means nothing is hovered and nothing is drawn.
      if (hoverIndex > itemCount || hoverIndex < 0) {
         return;
      }

      int index = itemIndices[hoverIndex];
      // The highlight is stored in pressed so drawItem colours it; layoutItems clears the flag
      // again.
      pressed[index] = (mode == 2);
      Rectangle rectangle = itemRects[hoverIndex];
      fillArea(buttonGraphics, fullRect, bgColors[0][0]);
      // The row is drawn at the origin of the scratch image and then copied to the row's screen
      // position.
      drawItem(buttonGraphics, index, fullRect, (mode == 1));
      Graphics screen = getGraphics();
      if (buttonImage != null) {
         screen.drawImage(buttonImage, rectangle.x, rectangle.y, null);
      }
      screen.dispose();
   }


private
   void fillArea(Graphics g, Rectangle rect, Color color) {
      g.setColor(color);
      g.fillRect(rect.x, rect.y, rect.width, rect.height);
   }


/**
 * Draws slideImage into image at the vertical offset y and disposes the graphics it used, so
 * animate can cut its strips out of the laid-out menu.
 */
private
   void copySlideImage(Image image, int y) {
      Graphics g = image.getGraphics();
      g.drawImage(slideImage, 0, y, null);
      g.dispose();
   }


/**
 * Rebuilds slideImage and the row tables from the open flags. Each visible item gets the next row,
 * and closed parents skip their whole deeper block, so visibleCount and itemIndices always match
 * the picture.
 */
private
   void layoutItems() {
      Graphics g = this.slideGraphics;
      // Only the area of the applet's bounds is cleared; rows below it are overwritten as they are
      // drawn.
      fillArea(g, bounds(), bgColors[0][0]);
      for (int i = 0; i < itemCount; i++) {
         // Resetting every rectangle keeps rows hidden by this layout from catching mouse events.
         itemRects[i].reshape(0, 0, 0, 0);
         itemIndices[i] = 0;
      }
      int row = 0;
      for (int i = 0; i < itemCount; i++) {
         try {
            int y = row * itemHeight;
            // A new layout drops every highlight.
            if (pressed[i]) {
               pressed[i] = false;
            }
            itemRects[row].reshape(0, y, appletWidth, itemHeight);
            itemIndices[row] = i;
            drawItem(g, i, itemRects[row], false);
            row++;
            // skip the children of closed items
            if (hasChildren[i] && !open[i]) {
               // Closes any parents among entries i to i + childCounts[i] - 1, so a reopened
               // parent shows its sub parents closed.
               for (int n = 0; n < childCounts[i]; n++) {
                  if (hasChildren[n + i]) {
                     open[n + i] = false;
                  }
               }
               // Example: a closed item 0 with childCounts 2 fills row 0, and the loop increment
               // then moves on to item 3.
               i += childCounts[i];
            }
         } catch (Exception e) {}
      }
      visibleCount = row;
   }


/**
 * Only parents react: the busy cursor shows during the animation, then index becomes previousIndex
 * for the next toggle, and the final layout is painted.
 */
private
   void toggleItem(int index, boolean redraw) {
      if (hasChildren[index]) {
         this.currentIndex = index;
         setCursor(busyCursor);
         animate();
         setCursor(hoverCursor);
         previousIndex = index;
         layoutItems();
         repaint();
      }
   }


/**
 * Draws the screen chosen by state: the finished menu from slideImage, the loading text, or an
 * error message with code and item.
 */
public
   void paint(Graphics g) {
      if (state == 0 && slideReady && slideImage != null) {
         fillArea(g, bounds(), bgColors[0][0]);
         g.drawImage(slideImage, 0, 0, null);
         return;
      }
      if (state == 2) {
         fillArea(g, bounds(), bgColors[0][0]);
         g.setColor(textColors[0][0]);
         // appInfo is null until loadApplet fills it; the exception this throws ends the loading
         // screen after its first line.
         g.drawString(getStringParam(6, "Loading..."), 10, 10);
         try {
            g.drawString(appInfo[4], 10, 24);
            g.drawString(appInfo[5], 10, 38);
            g.drawString(appInfo[3], 10, 52);
            return;
         } catch (Exception e) {
            return;
         }
      }
      // Any state other than 0 and 2 shows the error text on white at a fixed position and prints
      // it to the console.
      fillArea(g, bounds(), Color.white);
      g.setFont(new Font("Helvetica", Font.PLAIN, 11));
      g.setColor(Color.black);
      String message = "Error: " + errorCode;
      if (errorItem != -1) {
         message = message + " / " + errorItem;
      }
      g.drawString(message, 3, 140);
      System.out.println(message);
   }


/**
 * Worker-thread body: loads the menu once, retries once after an exception, and on a lasting
 * failure shows the error or opens the escape page.
 */
public
   void run() {

      try {
         loadApplet();
      } catch (Exception e) {
         try {
            loadApplet();
            repaint();

         } catch (Exception f) {

            // A second exception leaves errorCode 0, so the error screen then shows code 0.
            errorCode = 0;
            System.out.println(f.toString());
            this.state = 1;
         }
      }

      // With an escape page, failures with codes below 10 leave the page, while codes 10 and
      // higher stay on the error screen; without one, every failure is shown in place.
      if ((this.state > 0) && ((this.escapePage == null) || (this.errorCode < 10))) {
         this.slideReady = false;
         if (escapePage == null) {
            repaint();
         } else {
            this.getAppletContext().showDocument (escapePage, "_self");
         }
         this.loaded = true;
         // Stops this same worker thread, ending the load attempt here.
         stop();
      }

      System.gc();
   }


/**
 * Animates the toggle of currentIndex. The menu is laid out once with it open, and that picture is
 * cut into horizontal strips: a fixed prefix down to the upper toggled item, the upper group, the
 * middle rows, the lower group and everything below. drawSlideFrame then moves the strips frame by
 * frame, after which previousIndex is closed and the real layout is painted.
 */
private
   void animate() {

      // Stores the item's open flag from before, which decides the direction when the same item is
      // toggled twice in a row.
      boolean wasOpen = open[currentIndex];

      try {
         // Opening currentIndex first means the strips include its children whether it is about to
         // open or close.
         open[currentIndex] = true;
         layoutItems();
         ready = false;

         Image prefixImage = null, upperImage = null, lowerImage = null, middleImage = null;
         int width = appletWidth;
         int height = appletHeight;
         // contentHeight is the taller of the applet and the laid-out rows, and limits how much of
         // the picture below is copied.
         int contentHeight = Math.max(height, visibleCount * itemHeight);
         int prefixEnd = 0, upperEnd = 0, middleEnd = 0, upperHeight = 0;

         // first and last order the two toggled items from top to bottom; on the first toggle
         // previousIndex is -1, so first is -1 and last is the current item.
         int first, last;
         if (this.previousIndex < this.currentIndex) {
            first = this.previousIndex;
            last = this.currentIndex;
         } else {
            first = this.currentIndex;
            last = this.previousIndex;
         }

         // everything down to the upper of the toggled items stays in place
         int anchor = (this.previousIndex != -1 && this.previousIndex != this.currentIndex) ? first : last;
         int anchorRow = -1;
         for (int r = 0; r < visibleCount; r++) {
            if (itemIndices[r] == anchor) {
               anchorRow = r;
            }
         }
         // The prefix never moves and is drawn over every frame last; it is at least one row tall.
         if (anchorRow >= 0) {
            prefixEnd = Math.max(itemHeight, itemRects[anchorRow].y + itemRects[anchorRow].height);
            prefixImage = createImage(width, prefixEnd);
            copySlideImage(prefixImage, 0);
         }

         // Upper strip: from the prefix end down to the row after first's deeper block. Example:
         // rows 20 pixels apart, first in row 1 with two visible children, gives prefixEnd 40,
         // upperEnd 80 and upperHeight 40.
         if (this.previousIndex != this.currentIndex && this.previousIndex >= 0) {
            int next = first + childCounts[first] + 1;
            int nextRow = -1;
            for (int r = 0; r < visibleCount; r++) {
               if (itemIndices[r] == next) {
                  nextRow = r;
               }
            }
            if (nextRow > 0) {
               upperEnd = Math.max(0, itemRects[nextRow].y);
            }
            upperHeight = upperEnd - prefixEnd;
            if (upperHeight > 0) {
               upperImage = createImage(width, upperHeight);
               copySlideImage(upperImage, -prefixEnd);
            }
         }

         // Middle strip: from upperEnd to the bottom of last's row; it only exists when two
         // different items are involved.
         if (this.previousIndex != this.currentIndex && this.previousIndex >= 0) {
            int lastRow = -1;
            for (int r = 0; r < visibleCount; r++) {
               if (itemIndices[r] == last) {
                  lastRow = r;
               }
            }
            if (lastRow > 0) {
               middleEnd = Math.max(0, itemRects[lastRow].y + itemRects[lastRow].height);
               if (middleEnd > upperEnd) {
                  middleImage = createImage(width, middleEnd - upperEnd);
                  copySlideImage(middleImage, -upperEnd);
               }
            }
         }

         // The row after last's deeper block marks where the lower group ends.
         int next = last + childCounts[last] + 1;
         int nextRow = -1;
         for (int r = 0; r < visibleCount; r++) {
            if (itemIndices[r] == next) {
               nextRow = r;
            }
         }

         // The part of the picture below the lower group goes into a background-filled image twice
         // the applet height, so the space under the menu shows the menu colour while it slides.
         Image backgroundImage = createImage(width, 2 * height);
         Graphics backgroundGraphics = backgroundImage.getGraphics();
         backgroundGraphics.setColor(bgColors[0][0]);
         backgroundGraphics.fillRect(0, 0, width, 2 * height);
         int lowerStart;
         if (nextRow > 0) {
            lowerStart = Math.max(0, itemRects[nextRow].y);
            if (contentHeight > lowerStart) {
               backgroundGraphics.clipRect(0, 0, width, contentHeight - lowerStart);
               backgroundGraphics.drawImage(slideImage, 0, -lowerStart, null);
            }
         } else {
            // When last's block runs to the end of the menu, the lower group ends at the bottom of
            // the last visible row.
            lowerStart = Math.max(0, itemRects[visibleCount - 1].y + itemRects[visibleCount - 1].height);
         }

         int lowerHeight;
         if (middleEnd > 0) {
            // The lower group starts after the middle strip when there is one, and otherwise right
            // after the prefix.
            lowerHeight = lowerStart - middleEnd;
         } else {
            lowerHeight = lowerStart - prefixEnd;
         }
         if (lowerHeight > 0) {
            lowerImage = createImage(width, lowerHeight);
            // Copies the lowerHeight pixels ending at lowerStart.
            copySlideImage(lowerImage, lowerHeight - lowerStart);
         }

         // The animation lasts as many pixels as the taller group moves.
         int steps = Math.max(upperHeight, lowerHeight);

         // true when the upper group opens and the lower one closes; when one item is toggled
         // twice in a row it is true for closing, because only the lower group then exists.
         boolean up = this.currentIndex == first;
         if (this.previousIndex == this.currentIndex) {
            up = wasOpen;
         }

         // Without a middle strip the upper and middle ends fall on prefixEnd, so both have zero
         // height in drawSlideFrame.
         if (middleImage == null) {
            upperEnd = prefixEnd;
            middleEnd = upperEnd;
         }

         Graphics screen = getGraphics();
         Image frameImage = createImage(width, height);
         Graphics g = frameImage.getGraphics();

         if ((slideSpeed > 0) && (slideType > 0)) {
            // Each frame advances slideRatio + 1 pixels, so slideRatio 2 gives steps 0, 3, 6 and
            // so on. The step equal to steps is never drawn, because the layout after the loop
            // shows the end state.
            for (int step = 0; step < steps; step += slideRatio, step++) {
               this.drawSlideFrame(screen, g, prefixImage, middleImage, upperImage, lowerImage,
                       backgroundImage, frameImage, width, height, step, steps, lowerStart,
                       prefixEnd, upperEnd, middleEnd, up);
               if (slideType != 5 && slideType != 4) {
                  try {
                     Thread.sleep(slideSpeed);
                  } catch (Exception e) {}
               } else {
                  // Scaling effects 4 and 5 skip the pause and advance 3 more pixels per frame.
                  step += 3;
               }
            }
         }
         screen.dispose();
         g.dispose();
         backgroundGraphics.dispose();

         if (prefixImage != null) {
            prefixImage.flush();
         }
         if (backgroundImage != null) {
            backgroundImage.flush();
         }
         if (middleImage != null) {
            middleImage.flush();
         }
         if (upperImage != null) {
            upperImage.flush();
         }
         if (lowerImage != null) {
            lowerImage.flush();
         }
      } catch (Exception e) {
         System.out.println(e);
      }
      // The item toggled before is closed, so opening one parent closes the last one; toggling the
      // same item twice instead flips its earlier state.
      if (this.previousIndex >= 0) {
         open[this.previousIndex] = false;
      }
      if (this.previousIndex == this.currentIndex) {
         open[this.previousIndex] = !wasOpen;
      }

      // The final layout replaces the last frame with the real menu before input is turned back
      // on.
      layoutItems();
      repaint();
      ready = true;
   }


/**
 * Composes one frame into frameImage and copies it to the screen. upperPos and lowerPos are how far
 * the upper and lower groups have moved at this step, and each effect places the strips using
 * them.
 */
private
   void drawSlideFrame(Graphics screen, Graphics g, Image prefixImage, Image middleImage,
                        Image upperImage, Image lowerImage, Image backgroundImage, Image frameImage,
                        int width, int height, int step, int steps, int lowerStart,
                        int prefixEnd, int upperEnd, int middleEnd, boolean up) {
      int upperHeight = upperEnd - prefixEnd;
      int lowerHeight = lowerStart - middleEnd;
      // Example: upperHeight 40, lowerHeight 80 and steps 80 at step 20 give 10 and 20 with
      // slidesynchro, so both groups finish together, and 20 and 20 without it, each moving one
      // pixel per step until done.
      int upperPos = slideSynchro ? upperHeight * step / steps : Math.min(upperHeight, step);
      int lowerPos = slideSynchro ? lowerHeight * step / steps : Math.min(lowerHeight, step);
      // shift is how far the content below both groups moves at this step: down by upperPos and up
      // by lowerPos.
      int shift = upperPos - lowerPos;
      int middleHeight = middleImage == null ? 0 : middleEnd - upperEnd;
      g.setColor(bgColors[0][0]);
      g.fillRect(0, 0, width, height);
      try {
         // This branch opens the upper group while the lower group closes.
         if (up) {
            // Effect 1 keeps each group's content in place and reveals or covers it by moving the
            // strips below.
            if (slideType == 1) {
               if (upperImage != null) {
                  g.drawImage(upperImage, 0, prefixEnd, null);
               }
               if (lowerImage != null) {
                  g.drawImage(lowerImage, 0, prefixEnd + middleHeight + upperPos, null);
               }
            } else if (slideType == 2) {
               if (upperImage != null) {
                  g.drawImage(upperImage, 0, prefixEnd - upperHeight + upperPos, null);
               }
               g.setClip(0, middleImage == null ? prefixEnd : prefixEnd + upperPos + middleHeight, width, lowerHeight);
               if (lowerImage != null) {
                  g.drawImage(lowerImage, 0, lowerStart - upperHeight - lowerHeight + shift, null);
               }
               g.setClip(0, 0, appletWidth, appletHeight);
            } else if (slideType == 3) {
               if (upperImage != null) {
                  g.drawImage(upperImage, 0, prefixEnd + upperPos / 2 - upperHeight / 2, null);
               }
               int lowerY = (lowerStart - upperHeight - lowerHeight + shift) / 2 + (prefixEnd + middleHeight + upperPos) / 2;
               g.setClip(0, middleImage == null ? prefixEnd : prefixEnd + upperPos + middleHeight, width, lowerHeight);
               if (lowerImage != null) {
                  g.drawImage(lowerImage, 0, lowerY, null);
               }
               g.setClip(0, 0, appletWidth, appletHeight);
            } else if (slideType == 5 || slideType == 4) {
               int scaleMode = Image.SCALE_SMOOTH;
               if (slideType == 4) {
                  scaleMode = Image.SCALE_FAST;
               }
               if (upperImage != null && upperPos > 0) {
                  g.drawImage(upperImage.getScaledInstance(width, upperPos, scaleMode), 0, prefixEnd, this);
               }
               if (lowerImage != null && lowerPos < lowerHeight) {
                  g.drawImage(lowerImage.getScaledInstance(width, lowerHeight - lowerPos, scaleMode), 0, prefixEnd + middleHeight + upperPos, this);
               }
            } else if (slideType == 6) {
               int rows = upperPos / itemHeight;
               int rowsHeight = rows * itemHeight;
               g.drawImage(upperImage, 0, prefixEnd + upperPos - itemHeight, width, prefixEnd + upperPos, 0, rowsHeight, width, (rows + 1) * itemHeight, null);
               g.drawImage(upperImage, 0, prefixEnd, width, prefixEnd + rowsHeight, 0, 0, width, rowsHeight, null);
               g.setClip(0, middleImage == null ? prefixEnd : prefixEnd + upperPos + middleHeight, width, lowerHeight);
               int lowerRows = (lowerHeight - lowerPos) / itemHeight;
               int lowerRowsHeight = lowerRows * itemHeight;
               int lowerBottom = lowerStart - upperHeight + shift;
               int lowerTop = prefixEnd + middleHeight + upperPos;
               g.drawImage(lowerImage, 0, lowerBottom - itemHeight, width, lowerBottom, 0, lowerRowsHeight, width, (lowerRows + 1) * itemHeight, null);
               g.drawImage(lowerImage, 0, lowerTop, width, lowerTop + lowerRowsHeight, 0, 0, width, lowerRowsHeight, null);
               g.setClip(0, 0, appletWidth, appletHeight);
            } else if (slideType == 7) {
               int rows = upperPos / itemHeight;
               int rowsHeight = rows * itemHeight;
               int offset = upperPos - rowsHeight;
               g.drawImage(upperImage, 0, prefixEnd + upperPos - offset * 2 + itemHeight, width, prefixEnd + upperPos - offset * 2 + 2 * itemHeight, 0,
                       rowsHeight, width, (rows + 1) * itemHeight, null);
               g.drawImage(upperImage, 0, prefixEnd, width, prefixEnd + rowsHeight, 0, 0, width, rowsHeight, null);
               g.setClip(0, middleImage == null ? prefixEnd : prefixEnd + upperPos + middleHeight, width, lowerHeight);
               g.fillRect(0, 0, width, height);
               int lowerRowsHeight = (lowerHeight - lowerPos) / itemHeight * itemHeight;
               int lowerOffset = lowerHeight - lowerPos - lowerRowsHeight;
               int lowerBottom = lowerStart - upperHeight + shift;
               int lowerTop = prefixEnd + middleHeight + upperPos;
               g.drawImage(lowerImage, 0, lowerBottom - 2 * lowerOffset, width, lowerBottom + itemHeight - 2 * lowerOffset, 0, lowerRowsHeight - itemHeight, width, lowerRowsHeight,
                       null);
               g.drawImage(lowerImage, 0, lowerTop, width, lowerTop + lowerRowsHeight - itemHeight, 0, 0, width, lowerRowsHeight - itemHeight, null);
               g.setClip(0, 0, appletWidth, appletHeight);
            } else if (slideType == 9 || slideType == 8) {
               // rows slide in sideways, alternating direction for type 9
               boolean odd = false;
               int rows = upperHeight / itemHeight;
               if (upperImage != null) {
                  for (int row = 0; row < rows; row++) {
                     // Rows settle from the top one after another. Example: two rows, width 100,
                     // upperHeight 40 and upperPos 20 give 100 - 100 = 0 for row 0 and 200 - 100 =
                     // 100 for row 1, which is still a full width off to the side.
                     int shiftX = Math.max(0, width * (row + 1) - rows * upperPos * width / upperHeight);
                     if (slideType == 9 && odd) {
                        shiftX = -shiftX;
                     }
                     int rowY = row * itemHeight;
                     g.drawImage(upperImage, shiftX, prefixEnd + rowY, shiftX + width, prefixEnd + rowY + itemHeight, 0, rowY, width,
                             rowY + itemHeight, null);
                     odd = !odd;
                  }
               }
               odd = false;
               int lowerRows = lowerHeight / itemHeight;
               if (lowerImage != null) {
                  for (int row = 0; row < lowerRows; row++) {
                     int shiftX = Math.max(0, lowerRows * lowerPos * width / lowerHeight - width * (lowerRows - row - 1));
                     int lowerTop = middleImage == null ? prefixEnd : prefixEnd + upperPos + middleHeight;
                     int rowY = row * itemHeight;
                     if (slideType == 9 && odd) {
                        shiftX = -shiftX;
                     }
                     g.drawImage(lowerImage, shiftX, lowerTop + rowY, shiftX + width, lowerTop + rowY + itemHeight, 0, rowY, width,
                             rowY + itemHeight, null);
                     odd = !odd;
                  }
               }
            }
            // Drawn after the groups, so the middle rows and the content below cover whatever part
            // of a group has not yet been revealed.
            if (middleImage != null) {
               g.drawImage(middleImage, 0, prefixEnd + upperPos, null);
            }
            if (backgroundImage != null) {
               g.drawImage(backgroundImage, 0, lowerStart - upperHeight + shift, null);
            }
         } else {
            if (slideType == 1) {
               if (upperImage != null) {
                  g.drawImage(upperImage, 0, prefixEnd, null);
               }
               if (lowerImage != null) {
                  g.drawImage(lowerImage, 0, upperEnd - upperPos + middleHeight, null);
               }
            } else if (slideType == 2) {
               if (lowerImage != null) {
                  g.drawImage(lowerImage, 0, lowerStart - 2 * lowerHeight - shift, null);
               }
               g.setClip(0, prefixEnd, width, upperHeight - upperPos);
               if (upperImage != null) {
                  g.drawImage(upperImage, 0, upperEnd - upperPos - upperHeight, null);
               }
               g.setClip(0, 0, appletWidth, appletHeight);
            } else if (slideType == 3) {
               int lowerY = (upperEnd - upperPos + middleHeight) / 2 + (lowerStart - 2 * lowerHeight - shift) / 2;
               int upperY = prefixEnd / 2 + (upperEnd - upperPos - upperHeight) / 2;
               if (lowerImage != null) {
                  g.drawImage(lowerImage, 0, lowerY, null);
               }
               g.setClip(0, prefixEnd, width, upperHeight - upperPos);
               if (upperImage != null) {
                  g.drawImage(upperImage, 0, upperY, null);
               }
               g.setClip(0, 0, appletWidth, appletHeight);
            } else if (slideType == 5 || slideType == 4) {
               int scaleMode = Image.SCALE_SMOOTH;
               if (slideType == 4) {
                  scaleMode = Image.SCALE_FAST;
               }
               if (upperImage != null && upperPos < upperHeight) {
                  g.drawImage(upperImage.getScaledInstance(width, upperHeight - upperPos, scaleMode), 0, prefixEnd, this);
               }
               if (lowerImage != null && lowerPos > 0) {
                  g.drawImage(lowerImage.getScaledInstance(width, lowerPos, scaleMode), 0, upperEnd - upperPos + middleHeight, this);
               }
            } else if (slideType == 6) {
               int rows = (upperHeight - upperPos) / itemHeight;
               int rowsHeight = rows * itemHeight;
               g.drawImage(upperImage, 0, upperEnd - upperPos - itemHeight, width, upperEnd - upperPos, 0, rowsHeight, width, (rows + 1) * itemHeight, null);
               g.drawImage(upperImage, 0, prefixEnd, width, prefixEnd + rowsHeight, 0, 0, width, rowsHeight, null);
               int lowerTop = middleImage == null ? prefixEnd : prefixEnd + upperHeight - upperPos + middleHeight;
               g.setClip(0, lowerTop, width, lowerHeight);
               int lowerRows = lowerPos / itemHeight;
               int lowerRowsHeight = lowerRows * itemHeight;
               int lowerBottom = lowerStart - lowerHeight - shift;
               g.drawImage(lowerImage, 0, lowerBottom - itemHeight, width, lowerBottom, 0, lowerRowsHeight, width, (lowerRows + 1) * itemHeight, null);
               g.drawImage(lowerImage, 0, lowerTop, width, lowerTop + lowerRowsHeight, 0, 0, width, lowerRowsHeight, null);
               g.setClip(0, 0, appletWidth, appletHeight);
            } else if (slideType == 7) {
               int rowsHeight = (upperHeight - upperPos) / itemHeight * itemHeight;
               int offset = upperHeight - upperPos - rowsHeight;
               g.drawImage(upperImage, 0, upperEnd - upperPos - 2 * offset, width, upperEnd - upperPos - 2 * offset + itemHeight, 0, rowsHeight - itemHeight, width,
                       rowsHeight, null);
               g.drawImage(upperImage, 0, prefixEnd, width, prefixEnd + rowsHeight - itemHeight, 0, 0, width, rowsHeight - itemHeight, null);
               int lowerTop = middleImage == null ? prefixEnd : prefixEnd + upperHeight - upperPos + middleHeight;
               g.setClip(0, lowerTop, width, lowerHeight);
               int lowerRows = lowerPos / itemHeight;
               int lowerRowsHeight = lowerRows * itemHeight;
               int lowerOffset = lowerPos - lowerRowsHeight;
               int lowerBottom = lowerStart - lowerHeight - shift;
               g.drawImage(lowerImage, 0, lowerBottom - 2 * lowerOffset + itemHeight, width, lowerBottom + 2 * itemHeight - 2 * lowerOffset, 0, lowerRowsHeight, width,
                       (lowerRows + 1) * itemHeight, null);
               g.drawImage(lowerImage, 0, lowerTop, width, lowerTop + lowerRowsHeight, 0, 0, width, lowerRowsHeight, null);
               g.setClip(0, 0, appletWidth, appletHeight);
            } else if (slideType == 9 || slideType == 8) {
               boolean odd = false;
               int rows = upperHeight / itemHeight;
               if (upperImage != null) {
                  for (int row = 0; row < rows; row++) {
                     // This mirrors the opening formula, so rows leave from the bottom first while
                     // the group closes.
                     int shiftX = Math.max(0, rows * upperPos * width / upperHeight - width * (rows - row - 1));
                     if (slideType == 9 && odd) {
                        shiftX = -shiftX;
                     }
                     int rowY = row * itemHeight;
                     g.drawImage(upperImage, shiftX, prefixEnd + rowY, shiftX + width, prefixEnd + rowY + itemHeight, 0, rowY, width,
                             rowY + itemHeight, null);
                     odd = !odd;
                  }
               }
               odd = false;
               int lowerRows = lowerHeight / itemHeight;
               if (lowerImage != null) {
                  for (int row = 0; row < lowerRows; row++) {
                     int shiftX = Math.max(0, width * (row + 1) - lowerRows * lowerPos * width / lowerHeight);
                     int lowerTop = middleImage == null ? prefixEnd : prefixEnd + upperHeight - upperPos + middleHeight;
                     int rowY = row * itemHeight;
                     if (slideType == 9 && odd) {
                        shiftX = -shiftX;
                     }
                     g.drawImage(lowerImage, shiftX, lowerTop + rowY, shiftX + width, lowerTop + rowY + itemHeight, 0, rowY, width,
                             rowY + itemHeight, null);
                     odd = !odd;
                  }
               }
            }
            if (middleImage != null) {
               g.drawImage(middleImage, 0, upperEnd - upperPos, null);
            }
            if (backgroundImage != null) {
               g.drawImage(backgroundImage, 0, lowerStart - lowerHeight - shift, null);
            }
         }
      } catch (Exception e) {
         System.out.println(e);
      }
      // The prefix is drawn last so that no moving strip ever shows above it.
      g.drawImage(prefixImage, 0, 0, null);
      screen.drawImage(frameImage, 0, 0, null);
   }


/**
 * Starts the single worker thread unless it is already running.
 */
public
   void start() {
      if (thread==null) {
         thread = new Thread (this);
         thread.start();
      }
   }

/**
 * Thread.stop ends the worker thread at once, also when run calls this method from that same
 * thread.
 */
public
   void stop  () {
      if (thread!=null) {
         thread.stop();
         thread = null;
      }
   }

private
   Image offscreenImage;
private
   Graphics offscreenGraphics;

public
   void update  ( Graphics g ) {

      // A fresh offscreen image is made on every call, so paint always draws off screen before one
      // copy to the screen. Overriding update also skips the default background clear.
      offscreenImage = this.createImage ( this.size().width, this.size().height );
      offscreenGraphics = offscreenImage.getGraphics();
      paint ( offscreenGraphics );
      g.drawImage ( offscreenImage, 0, 0, null );
      // The image is flushed after the copy, and the next call makes a new one.
      offscreenImage.flush();
      offscreenGraphics.dispose ();
   }
}
