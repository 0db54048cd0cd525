/*
 * Holds static state shared across the game: device capability flags, loaded images, tile and
 * screen sizes, and a random source. It also loads resources through the class given to init,
 * reads and writes RecordStore records, clamps clips, draws bars, and reads text lines with
 * byte-to-char remapping. init must run before readResource, resourceExists, readLines or the
 * random helpers, since they use owner and random. loadImages must run before the tile sizes are
 * read, and setScreenSize before setClip.
 */
package unnamed;

import com.nokia.mid.ui.DeviceControl;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class GameUtil {
   /**
    * Class whose getResourceAsStream resolves every resource path. Set only by init.
    */
   private static Class owner;
   private static Random random;
   public static boolean soundSupported = false;
   public static boolean lightsSupported = false;
   public static boolean vibraSupported = false;
   public static byte[] settingsData;
   public static Image introImage;
   public static Image introTop;
   public static Image introRight;
   public static Image tilesImage;
   public static Image unitsImage;
   public static Image buildingsImage;
   public static Image explosionImage;
   public static Image actionIcons;
   public static Image wallsImage;
   public static Image crosshairImage;
   public static Image[] projectileImages;
   public static int tileWidth;
   public static int tileHeight;
   public static int halfTileWidth;
   public static int halfTileHeight;
   public static int screenWidth;
   public static int screenHeight;
   /**
    * Counts the images finished in loadImages, from 0 up to 12, so that another thread can show
    * progress.
    */
   public static int loadProgress = 0;
   /**
    * Each pair maps an unsigned file byte to the char that mapChar returns for it. Bytes not
    * listed pass through unchanged.
    */
   public static int[][] charMap = new int[][]{{193, 193}, {200, 268}, {207, 270}, {201, 201}, {204, 282}, {205, 205}, {210, 327}, {211, 211}, {216, 344}, {138, 352}, {141, 356}, {218, 218}, {217, 366}, {221, 221}, {142, 381}, {225, 225}, {232, 269}, {239, 271}, {233, 233}, {236, 283}, {237, 237}, {242, 328}, {243, 243}, {248, 345}, {154, 353}, {157, 357}, {250, 250}, {249, 367}, {253, 253}, {158, 382}};

   private GameUtil() {
   }

   public static void init(Class resourceOwner) {
      owner = resourceOwner;
      random = new Random();

      try {
         // The presence of the DeviceControl class alone enables both vibration and lights. A
         // missing class throws, and the flags stay false.
         Class.forName("com.nokia.mid.ui.DeviceControl");
         vibraSupported = true;
         lightsSupported = true;
      } catch (Exception e) {
      }

      // If set.dat is missing, readResource yields an empty array here rather than null.
      settingsData = readResource("set.dat");
   }

   public static void setScreenSize(int width, int height) {
      screenWidth = width;
      screenHeight = height;
   }

   public static void loadIntro() {
      // Loads only while introTop is null, so repeated calls reuse the images until unloadIntro
      // clears them.
      if (introTop == null) {
         try {
            introTop = Image.createImage("/intro_top.png");
            introRight = Image.createImage("/intro_right.png");
         } catch (Exception e) {
         }
      }

   }

   public static void unloadIntro() {
      introTop = null;
      introRight = null;
      System.gc();
   }

   /**
    * A missing image is logged and returns null, so any image field may end up null.
    */
   private static Image loadImage(String path) {
      try {
         return Image.createImage(path);
      } catch (Exception e) {
         System.out.println("Image '" + path + "' not found!");
         return null;
      }
   }

   public static void loadImages() {
      projectileImages = new Image[2];
      loadProgress = 0;
      introImage = loadImage("/intro.png");
      ++loadProgress;
      introRight = loadImage("/intro_right.png");
      ++loadProgress;
      introTop = loadImage("/intro_top.png");
      ++loadProgress;
      tilesImage = loadImage("/tiles.png");
      ++loadProgress;
      unitsImage = loadImage("/units.png");
      ++loadProgress;
      buildingsImage = loadImage("/buildings.png");
      ++loadProgress;
      crosshairImage = loadImage("/crosshair.png");
      ++loadProgress;
      wallsImage = loadImage("/walls.png");
      ++loadProgress;
      explosionImage = loadImage("/bang7.png");
      ++loadProgress;
      actionIcons = loadImage("/actIcons.png");
      ++loadProgress;
      projectileImages[0] = loadImage("/projectile_1.png");
      ++loadProgress;
      projectileImages[1] = loadImage("/projectile_2.png");
      ++loadProgress;
      // Both tile sizes come from the height of buildings.png, so tiles are square and that image
      // must load. Halves use integer division: 25 gives 12.
      tileWidth = buildingsImage.getHeight();
      tileHeight = buildingsImage.getHeight();
      halfTileWidth = tileWidth / 2;
      halfTileHeight = tileHeight / 2;
   }

   public static boolean resourceExists(String path) {
      boolean found = false;

      try {
         // Opens the stream only to test that it exists, then closes it. A null stream or any
         // exception gives false.
         InputStream stream = owner.getResourceAsStream(path);
         if (stream != null) {
            found = true;
            stream.close();
            stream = null;
         }
      } catch (Exception e) {
         return false;
      }

      return found;
   }

   public static byte[] readResource(String path) {
      ByteArrayOutputStream out = new ByteArrayOutputStream();

      try {
         // Copies one byte at a time. On any failure, including a missing resource, it logs and
         // returns whatever was read, which may be an empty array.
         InputStream in = owner.getResourceAsStream(path);

         int b;
         while((b = in.read()) != -1) {
            out.write(b);
         }

         in.close();
         in = null;
      } catch (Exception e) {
         System.out.println("Resource \"" + path + "\" not found!");
      }

      byte[] data = out.toByteArray();

      try {
         out.close();
      } catch (Exception e) {
      }

      out = null;
      System.gc();
      return data;
   }

   public static int toUnsigned(byte value) {
      // Maps signed bytes to 0..255; for example -1 becomes 255.
      return value >= 0 ? value : 256 + value;
   }

   public static int randomPositive(int bound) {
      // Returns 0..bound-1. randomModulo keeps the sign of nextInt, so bound 10 gives -9..9.
      return Math.abs(random.nextInt()) % bound;
   }

   public static int randomModulo(int bound) {
      return random.nextInt() % bound;
   }

   public static int recordCount(String storeName) {
      RecordStore store = null;
      int count = 0;

      try {
         // Opening with create=true means counting also creates an empty store. Failures give 0.
         store = RecordStore.openRecordStore(storeName, true);
         if (store != null) {
            count = store.getNumRecords();
         }
      } catch (Exception e) {
         e.printStackTrace();
      } finally {
         if (store != null) {
            try {
               store.closeRecordStore();
            } catch (Exception e) {
            }
         }

      }

      return count;
   }

   public static void saveRecord(String storeName, int recordId, byte[] data) {
      RecordStore store = null;

      try {
         store = RecordStore.openRecordStore(storeName, true);
         if (store != null) {
            // Record ids start at 1. An existing id is overwritten, while -1 or an id beyond the
            // record count appends. For example, id 1 on an empty store adds a new record.
            if (recordId != -1 && store.getNumRecords() >= recordId) {
               store.setRecord(recordId, data, 0, data.length);
            } else {
               store.addRecord(data, 0, data.length);
            }
         }
      } catch (Exception e) {
         e.printStackTrace();
      } finally {
         if (store != null) {
            try {
               store.closeRecordStore();
            } catch (Exception e) {
            }
         }

      }

      store = null;
   }

   public static byte[] loadRecord(String storeName, int recordId) {
      RecordStore store = null;
      byte[] data = null;

      try {
         // Does not create the store. A missing store or record leaves data null.
         store = RecordStore.openRecordStore(storeName, false);
         if (store != null) {
            data = store.getRecord(recordId);
         }
      } catch (Exception e) {
      } finally {
         if (store != null) {
            try {
               store.closeRecordStore();
            } catch (Exception e) {
            }
         }

      }

      store = null;
      return data;
   }

   public static String padNumber(int value, int digits) {
      // Prefixes five zeros and keeps the last digits chars: 42 with 3 gives "042", and 1234 with
      // 3 gives "234".
      String padded = "00000" + value;
      return padded.substring(padded.length() - digits);
   }

   public static void setClip(Graphics g, int x, int y, int w, int h) {
      // Clamps the rectangle to the screen: x=-5, w=20 on a 176 px screen gives left 0, width 15.
      // A box fully off screen gets zero size.
      int left = x < 0 ? 0 : (x > screenWidth ? screenWidth : x);
      int top = y < 0 ? 0 : (y > screenHeight ? screenHeight : y);
      int right = x + w < 0 ? 0 : (x + w > screenWidth ? screenWidth : x + w);
      int bottom = y + h < 0 ? 0 : (y + h > screenHeight ? screenHeight : y + h);
      g.setClip(left, top, right - left, bottom - top);
   }

   public static void drawBar(Graphics g, int x, int y, int width, int color, int max, int value) {
      g.setColor(0);
      g.fillRect(x, y, width + 1, 3);
      // Pixels per unit come from max/(width-2): width 22, max 100, value 50 gives 50/5 = 10 px. A
      // full bar is width-2 px.
      int filled = value >= max ? width - 2 : value / (max / (width - 2));
      if (filled > width - 2) {
         filled = width - 2;
      }

      // Any positive value shows at least one pixel.
      if (value > 0 && filled == 0) {
         filled = 1;
      }

      if (filled > 0) {
         g.setColor(color);
         g.drawLine(x + 1, y + 1, x + 1 + filled, y + 1);
      }

   }

   public static void setLights(int level) {
      if (lightsSupported) {
         try {
            Class.forName("com.nokia.mid.ui.DeviceControl");
            // Light 0 is set to the given level through the Nokia DeviceControl API.
            DeviceControl.setLights(0, level);
         } catch (Exception e) {
         }

      }
   }

   public static void vibrate(int duration) {
      if (vibraSupported) {
         try {
            Class.forName("com.nokia.mid.ui.DeviceControl");
            // Vibrates at strength 80 for duration ms.
            DeviceControl.startVibra(80, duration);
         } catch (Exception e) {
         }

      }
   }

   /**
    * Makes two passes. The first counts CR LF pairs to size the array, and the second builds each
    * line through mapChar. Text after the final CR LF is not returned.
    */
   public static String[] readLines(String path) {
      byte[] data = readResource(path);
      String line = "";
      int count = 0;

      for(int i = 0; i < data.length; ++i) {
         if (data[i] == 13 && data[i + 1] == 10) {
            ++count;
            ++i;
         }
      }

      String[] lines = new String[count];
      count = 0;

      for(int i = 0; i < data.length - 1; ++i) {
         if (data[i] == 13 && data[i + 1] == 10) {
            lines[count++] = line;
            ++i;
            line = "";
         } else {
            line = line + mapChar(toUnsigned(data[i]));
         }
      }

      data = null;
      return lines;
   }

   /**
    * Linear search of charMap. The first matching pair wins.
    */
   public static char mapChar(int code) {
      for(int i = 0; i < charMap.length; ++i) {
         if (charMap[i][0] == code) {
            return (char)charMap[i][1];
         }
      }

      return (char)code;
   }
}
