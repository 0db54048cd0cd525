/*
 * Represents one menu entry. Type 1 is a checkbox drawn at the right edge, and other types are
 * plain labels. checked starts true and changes only for type 1. paint draws the label twice,
 * first as a shadow one pixel down and right, then in a color chosen by selected.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class MenuItem {
   public String label;
   public int type;
   public boolean selected;
   public boolean checked;

   public MenuItem(String label, int type) {
      this.label = label;
      this.type = type;
      this.selected = false;
      this.checked = true;
   }

   public void check() {
      switch(this.type) {
      case 1:
         this.checked = true;
      default:
      }
   }

   public void uncheck() {
      switch(this.type) {
      case 1:
         this.checked = false;
      default:
      }
   }

   public void paint(Graphics g, int x, int y, int width) {
      // The colors are 0xRRGGBB ints: one for the selected item and one otherwise.
      int color = this.selected ? 16698162 : 13303808;
      g.setFont(Menu.menuFont);
      g.setColor(4210752);
      g.drawString(this.label, x + 5, y + 3, Graphics.TOP | Graphics.LEFT);
      g.setColor(color);
      g.drawString(this.label, x + 4, y + 2, Graphics.TOP | Graphics.LEFT);
      switch(this.type) {
      case 1:
         // Draws a 10 px box 15 px from the right edge, filled with a 7 px square when checked.
         g.drawRect(x + width - 15, y + 1, 10, 10);
         if (this.checked) {
            g.fillRect(x + width - 13, y + 3, 7, 7);
         }
      default:
      }
   }
}
