/*
 * Drives the applet through AppletHost the way a browser would: each test passes parameters to
 * start, then sends mouse events and reads back status texts, recorded documents, audio clip URLs,
 * printed output and pixels. A test may call start more than once, because start closes any
 * earlier host before building a new one. The AfterEach hook then closes whichever host is still
 * open.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Event;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;


/**
 * Drives the applet as its host does: parameters in, init and run, then mouse events, reading back
 * status texts, documents, audio clips and pixels. Menus come from the test resources.
 */
class isesstrialTest {
   /**
    * Root of the test classpath, so menu files such as menu.txt come from the test resources.
    * Expected documents are this URL plus a relative path, a space and the frame target.
    */
   private static final URL BASE = isesstrialTest.class.getResource("/");
   /**
    * Status texts of the closed menu.metadata The four top items are followed by a fifth row whose
    * status is a single space.
    */
   private static final List<String> CLOSED = Arrays.asList("Home page", "All products", "Support", "Contact", " ");
   private AppletHost host;

   @TempDir
   Path dir;

   @AfterEach
   void close() {
      if (host != null) {
         host.close();
      }
   }

   private AppletHost start(String... pairs) {
      return start(BASE, pairs);
   }

   /**
    * Closing the old host first keeps only one frame on screen, and the field always holds the
    * host that the AfterEach hook will close.
    */
   private AppletHost start(URL base, String... pairs) {
      if (host != null) {
         host.close();
      }
      host = new AppletHost(base, pairs);
      return host.start();
   }

   /**
    * Paints once and returns what the applet printed during that paint, which is where error
    * messages such as "Error: 10 / 1" show up.
    */
   private String printed() {
      StringBuilder text = new StringBuilder();
      host.paint(text);
      return text.toString();
   }

   @Test
   void quotedFileShowsItsRowsInFileOrder() {
      start("menufile", "menu.txt");
      assertEquals(CLOSED, host.rows(5));
   }

   @Test
   void rawFileIsReadFromItsFirstByteAndDecodedWithMenuEncoding() throws Exception {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      // Two records of five quoted fields each; the second record's last field holds one byte
      // outside ASCII, so its decoding depends on menuencoding.
      bytes.write(("\"text:Start\" \"1\" \"0\" \"link:start.html\" \"Begin\" "
            + "\"text:Teil\" \"1\" \"0\" \"link:teil.html\" \"Pr").getBytes(StandardCharsets.US_ASCII));
      // 0xB9 is s with caron in ISO-8859-2, but a with ogonek in the default Cp1250.
      bytes.write(0xB9);
      bytes.write("a\"\r\n".getBytes(StandardCharsets.US_ASCII));
      Files.write(dir.resolve("raw.txt"), bytes.toByteArray());
      // Menu source type 1 reads the file straight from the temporary directory given as the base
      // URL.
      start(dir.toUri().toURL(), "menusourcetype", "1", "menufile", "raw.txt", "menuencoding", "ISO-8859-2");
      assertEquals(Arrays.asList("Begin", "Pr\u0161a", " "), host.rows(3));
   }

   @Test
   void entryParametersFillMissingFieldsAndStopAtEnd() {
      // entryM0 has only text and level, and its row reports a single space. The entry after "end"
      // never appears, so row 2 is blank.
      start("menusourcetype", "2", "menufile", "M", "entryM0", "text:Home|1",
            "entryM1", "text:Next|1|x|link:next.html|Next page", "entryM2", "end", "entryM3", "text:Never|1|0|link:never.html|Never");
      assertEquals(Arrays.asList(" ", "Next page", " "), host.rows(3));
      host.click(0);
      host.click(1);
      // Clicking row 0 records nothing; row 1 opens next.html with the target "_top", since the
      // entry gives no frame.
      assertEquals(Collections.singletonList(BASE + "next.html _top"), host.documents);
   }

   @Test
   void clickingParentsOpensOneAtATimeAndClosesThemAgain() {
      start("menufile", "menu.txt", "slidetype", "9");
      // Opening All products inserts Apps and Tools, which moves Support to row 4. Clicking
      // Support closes All products, and clicking Support again at row 2 closes it too.
      host.click(1);
      assertEquals(Arrays.asList("Home page", "All products", "Apps", "Tools", "Support", "Contact"), host.rows(6));
      host.click(4);
      assertEquals(Arrays.asList("Home page", "All products", "Support", "Docs", "Contact"), host.rows(5));
      host.click(2);
      assertEquals(CLOSED, host.rows(5));
   }

   @Test
   void scalingSlideTogglesParentsWithoutAnException() {
      start("menufile", "menu.txt", "slidetype", "5", "slidesynchro", "0");
      // An empty result means nothing, such as a stack trace, was printed while parents were
      // opened and closed with the scaling slide.
      assertEquals("", host.printedWhile(() -> {
         host.click(1);
         host.click(4);
         host.click(2);
      }));
      assertEquals(CLOSED, host.rows(5));
   }

   @Test
   void hoverShowsStatusAndHighlightUntilTheMouseLeaves() throws Exception {
      start("menufile", "menu.txt", "menu1colour0", "0000FF", "menu2colour0", "FF0000");
      // Reads the real screen through Robot, so a display is needed. menu1colour0 sets the normal
      // row colour and menu2colour0 sets the hover colour.
      assertEquals(Color.blue, host.screenPixel(0));
      host.move(0);
      assertEquals("Home page", host.status);
      assertEquals(Color.red, host.screenPixel(0));
      host.send(Event.MOUSE_EXIT, -1, -1);
      assertEquals(Color.blue, host.screenPixel(0));
   }

   @Test
   void linksOpenInTheirFrameAndParentsFollowThemOnlyWhenOpened() {
      start("menufile", "menu.txt");
      // The first click on the parent opens it and follows its link into frame "main"; the second
      // click closes it without a link. With linkonclose set to 1, closing follows the link as
      // well.
      host.click(0);
      host.click(1);
      host.click(1);
      assertEquals(Arrays.asList(BASE + "home.html _top", BASE + "products.html main"), host.documents);

      start("menufile", "menu.txt", "linkonclose", "1");
      host.click(1);
      host.click(1);
      assertEquals(Arrays.asList(BASE + "products.html main", BASE + "products.html main"), host.documents);
   }

   @Test
   void subPrefixIsReplacedAndAudioIsAskedFor() {
      // Once row 1 is open, row 3 is Tools, and sub2 turns its link into docs/tools.html. Each of
      // the three clicks asks for click.au; ding.au comes from no parameter here.
      start("menufile", "menu.txt", "sub2", "LINK:docs/", "audioclick", "click.au");
      host.click(1);
      host.click(3);
      assertEquals(BASE + "docs/tools.html _top", host.documents.get(1));
      host.click(4);
      assertEquals(Arrays.asList(BASE + "click.au", BASE + "click.au", BASE + "click.au", BASE + "ding.au"), host.clips);
   }

   @Test
   void drillToMissingFileKeepsTheCurrentMenu() {
      start("menufile", "menu.txt");
      // Row 3 drills into a menu file that does not exist, so the rows stay as before and no
      // document is opened.
      host.click(3);
      assertEquals(CLOSED, host.rows(5));
      assertEquals(Collections.emptyList(), host.documents);
   }

   @Test
   void drilledMenuAnswersTheMouseAfterAParentWasOpened() {
      start("menufile", "menu.txt");
      // Opening Support places Docs at row 3, and clicking Docs drills into a new menu. The test
      // then checks that opening that menu's parent shows Leaf.
      host.click(2);
      host.click(3);
      assertEquals(Arrays.asList("Other", " "), host.rows(2));
      host.click(0);
      assertEquals(Arrays.asList("Other", "Leaf"), host.rows(2));
   }

   @Test
   void slideOnMouseOverOpensTopParentOnHover() {
      // Hovering row 1 opens All products, so row 2 becomes Apps, and no link is followed.
      start("menufile", "menu.txt", "slideonmouseover", "1");
      host.move(1);
      host.move(2);
      assertEquals("Apps", host.status);
      assertEquals(Collections.emptyList(), host.documents);
   }

   @Test
   void menuColoursFromParametersArePainted() {
      // menu0colour0 fills the area below the rows, which is sampled 5 pixels above the bottom
      // edge.
      start("menufile", "menu.txt", "menu0colour0", "00FF00", "menu1colour0", "0000FF");
      BufferedImage image = host.paint(new StringBuilder());
      assertEquals(Color.blue.getRGB(), image.getRGB(AppletHost.WIDTH - 10, AppletHost.ROW / 2));
      assertEquals(Color.green.getRGB(), image.getRGB(AppletHost.WIDTH - 10, AppletHost.HEIGHT - 5));
   }

   @Test
   void withoutCopyrightTheAppletShowsError9AndNoMenu() {
      host = new AppletHost(BASE, "menufile", "menu.txt");
      host.params.remove("copyright");
      host.start();
      StringBuilder printed = new StringBuilder();
      BufferedImage image = host.paint(printed);
      assertTrue(printed.toString().contains("Error: 9"));
      assertEquals(Color.white.getRGB(), image.getRGB(AppletHost.WIDTH - 10, AppletHost.ROW / 2));
      assertEquals("", host.rows(1).get(0));
   }

   @Test
   void missingMenuFileSendsThePageToTheEscapePage() {
      // The parameter name is spelled as the applet reads it. The applet gives no frame, so the
      // host records "_self".
      start("menufile", "missing.txt", "ecapepage", "escape.html");
      assertEquals(Collections.singletonList(BASE + "escape.html _self"), host.documents);
   }

   @Test
   void levelThatIsNoNumberGivesError10AtThatItem() {
      start("menufile", "bad.txt");
      assertTrue(printed().contains("Error: 10 / 1"));
   }

   @Test
   void sixthQuotedFieldIsAnErrorOnlyWithoutEscapePage() throws Exception {
      // The fourth field of each record is a single space.
      Files.write(dir.resolve("six.txt"), "\"text:A\" \"1\" \"0\" \" \" \"A\" \"text:B\" \"1\" \"0\" \" \" \"B\"\n".getBytes(StandardCharsets.US_ASCII));
      URL base = dir.toUri().toURL();
      start(base, "menufile", "six.txt");
      assertTrue(printed().contains("Error: 13"));

      start(base, "menufile", "six.txt", "ecapepage", "escape.html");
      assertEquals(Arrays.asList("A", "B"), host.rows(2));
   }
}
