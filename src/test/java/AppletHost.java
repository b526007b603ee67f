import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.applet.Applet;
import java.awt.AWTException;
import java.awt.Color;
import java.awt.Event;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;


/**
 * Plays the host's part for the tests: hands the applet its parameters and a document and code
 * base, records what the applet asks of its context, and shows it in a Frame so that
 * getGraphics() works. Rows are 16 pixels high and the applet is 150 by 200 pixels.
 */
class AppletHost implements AppletStub, AppletContext {
   static final int WIDTH = 150, HEIGHT = 200, ROW = 16;

   final Map<String, String> params = new HashMap<>();
   final List<String> documents = new ArrayList<>();
   final List<String> clips = new ArrayList<>();
   String status = "";
   final URL base;
   final isesstrial applet = new isesstrial();
   private final Frame frame = new Frame();

   /**
    * Pairs of parameter names and values; the copyright parameter, the row height and quick
    * slides are given unless a pair replaces them.
    */
   AppletHost(URL base, String... pairs) {
      this.base = base;
      params.put("copyright", "Example Components Inc. (excom.example)");
      params.put("buttonheight", "" + ROW);
      params.put("slidespeed", "1");
      for (int i = 0; i < pairs.length; i += 2) {
         params.put(pairs[i], pairs[i + 1]);
      }
   }

   /**
    * Shows the applet, then calls init and run as the host's worker thread would.
    */
   AppletHost start() {
      applet.setStub(this);
      frame.setLayout(null);
      frame.add(applet);
      frame.setVisible(true);
      Insets insets = frame.getInsets();
      frame.setSize(WIDTH + insets.left + insets.right, HEIGHT + insets.top + insets.bottom);
      applet.setBounds(insets.left, insets.top, WIDTH, HEIGHT);
      applet.init();
      applet.run();
      return this;
   }

   void close() {
      frame.dispose();
   }

   void send(int id, int x, int y) {
      applet.handleEvent(new Event(applet, 0L, id, x, y, 0, 0));
   }

   void move(int row) {
      send(Event.MOUSE_MOVE, WIDTH / 2, row * ROW + ROW / 2);
   }

   void click(int row) {
      send(Event.MOUSE_DOWN, WIDTH / 2, row * ROW + ROW / 2);
      send(Event.MOUSE_UP, WIDTH / 2, row * ROW + ROW / 2);
   }

   /**
    * The status text of each of the first n rows, read by moving off the menu and onto the row.
    */
   List<String> rows(int n) {
      List<String> shown = new ArrayList<>();
      for (int row = 0; row < n; row++) {
         send(Event.MOUSE_MOVE, -1, -1);
         move(row);
         shown.add(status);
      }
      return shown;
   }

   /**
    * Paints the applet into an image, and returns it with what the applet printed meanwhile.
    */
   BufferedImage paint(StringBuilder printed) {
      BufferedImage image = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
      printed.append(printedWhile(() -> {
         Graphics g = image.getGraphics();
         applet.paint(g);
         g.dispose();
      }));
      return image;
   }

   /**
    * Runs the action and returns what the applet printed meanwhile.
    */
   String printedWhile(Runnable action) {
      PrintStream out = System.out;
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      System.setOut(new PrintStream(bytes, true));
      try {
         action.run();
      } finally {
         System.setOut(out);
      }
      return bytes.toString();
   }

   /**
    * The colour on screen near the right end of a row, read once the screen is up to date.
    */
   Color screenPixel(int row) throws AWTException {
      Toolkit.getDefaultToolkit().sync();
      Robot robot = new Robot();
      robot.waitForIdle();
      Point at = applet.getLocationOnScreen();
      return robot.getPixelColor(at.x + WIDTH - 10, at.y + row * ROW + ROW / 2);
   }

   public boolean isActive() {
      return true;
   }

   public URL getDocumentBase() {
      return base;
   }

   public URL getCodeBase() {
      return base;
   }

   public String getParameter(String name) {
      return params.get(name);
   }

   public AppletContext getAppletContext() {
      return this;
   }

   public void appletResize(int width, int height) {
   }

   public AudioClip getAudioClip(URL url) {
      clips.add(url.toString());
      return new AudioClip() {
         public void play() {
         }

         public void loop() {
         }

         public void stop() {
         }
      };
   }

   public Image getImage(URL url) {
      return null;
   }

   public Applet getApplet(String name) {
      return null;
   }

   public Enumeration<Applet> getApplets() {
      return Collections.enumeration(Collections.<Applet>singletonList(applet));
   }

   public void showDocument(URL url) {
      showDocument(url, "_self");
   }

   public void showDocument(URL url, String target) {
      documents.add(url + " " + target);
   }

   public void showStatus(String text) {
      status = text;
   }

   public void setStream(String key, InputStream stream) {
   }

   public InputStream getStream(String key) {
      return null;
   }

   public Iterator<String> getStreamKeys() {
      return Collections.emptyIterator();
   }
}
