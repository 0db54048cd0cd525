/*
 * Animates a sprite from one image that holds frameRows × frameCols equal-width frames side by
 * side. The constructor sets the unit width to the image width divided by the total frame count.
 * advance(time) steps the frame index by direction whenever more than delay ms have passed, and
 * loopMode decides what happens at the ends. paint draws the current frame by shifting the whole
 * image left so that only that frame falls inside a clip set to the unit's box. setActive starts
 * or stops playback, and setPause holds the frame for a number of ms counted from the last frame
 * change.
 */
package unnamed;

import java.io.ByteArrayOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Sprite that plays frame animations from a horizontal strip image.
 */
public class AnimatedSprite extends Unit {
   private Image image;
   private int frame;
   private int delay;
   private int frameRows;
   private int row;
   private int loopMode;
   private long lastFrameTime;
   private int frameCols;
   private boolean playing;
   private int direction;
   private int pauseUntil;

   public AnimatedSprite(GameScreen owner, Image image, int x, int y, int frameRows, int frameCols, int delay, int loopMode) {
      // Frame width is the image width over all frames: a 96 px image with 2 rows of 3 columns
      // gives 16 px frames.
      super(x, y, image.getWidth() / (frameRows * frameCols), image.getHeight());
      this.owner = owner;
      this.image = image;
      this.frameCols = frameCols;
      this.frameRows = frameRows;
      this.delay = delay;
      this.loopMode = loopMode;
      this.frame = 0;
      this.direction = 1;
      this.playing = false;
      this.pauseUntil = 0;
      this.lastFrameTime = System.currentTimeMillis();
   }

   public void setPause(int pause) {
      this.pauseUntil = pause;
   }

   public boolean isPlaying() {
      return this.playing;
   }

   public void setActive(boolean active) {
      this.playing = active;
   }

   public boolean advance(long time) {
      // The pause is measured from lastFrameTime, and this returns true while pausing even when
      // playback is stopped.
      if (this.pauseUntil > 0 && time - this.lastFrameTime < this.pauseUntil) {
         return true;
      }

      this.pauseUntil = 0;
      // Mode 2 never steps frames, and false is returned whenever the sprite is stopped or in mode
      // 2.
      if (this.playing && this.loopMode != 2) {
         if (time - this.lastFrameTime > this.delay) {
            this.lastFrameTime = time;
            if (this.loopMode == 3 && this.frame == this.frameCols) {
               this.playing = false;
            }

            this.frame += this.direction;
            if (this.frame > this.frameCols - 1) {
               // Mode 0 wraps to frame 0. Mode 1 reverses: with 4 columns, 3 steps to 4, then
               // direction becomes -1 and frame goes back to 3, so the next step shows 2. Other
               // modes leave the index past the last column.
               switch(this.loopMode) {
               case 0:
                  this.frame = 0;
                  break;
               case 1:
                  this.direction = -1;
                  --this.frame;
                  break;
               default:
                  break;
               }
            } else if (this.frame < 0) {
               // Mode 1 turns around at the bottom. Other modes jump to the last frame of the
               // whole image.
               if (this.loopMode == 1) {
                  this.direction = 1;
                  ++this.frame;
               } else {
                  this.frame = (byte)(this.frameRows * this.frameCols - 1);
               }
            }
         }

         return true;
      } else {
         return false;
      }
   }

   public void paint(Graphics g) {
      if (!this.owner.map.isInSight(this)) {
         return;
      }

      this.owner.map.invalidate(this.posX, this.posY, this.width, this.height);
      // The absolute frame index is row*frameCols+frame. Out-of-range indices skip drawing, but
      // the area has already been invalidated.
      if (this.row * this.frameCols + this.frame >= this.frameRows * this.frameCols) {
         return;
      }

      GameUtil.setClip(g, this.posX - this.owner.map.viewX, this.posY - this.owner.map.viewY, this.width, this.height);
      // Worked example: width 16, row 1, frameCols 3 and frame 2 give index 5, so the image is
      // drawn 80 px left of posX.
      g.drawImage(this.image, this.posX - this.width * (this.row * this.frameCols + this.frame) - this.owner.map.viewX, this.posY - this.owner.map.viewY, Graphics.TOP | Graphics.LEFT);
   }

   /**
    * Reading, writing and the extra read consume no bytes and return pos unchanged.
    */
   public int readFrom(byte[] data, int pos) {
      return pos;
   }

   public int writeTo(ByteArrayOutputStream out, int pos) {
      return pos;
   }

   public int readExtra(byte[] data, int pos) {
      return pos;
   }
}
