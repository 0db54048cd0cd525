package unnamed;

import java.util.Vector;

/**
 * Deserialises a map section.
 */
public class SectionLoader {
   private GameMap map;
   public String name;
   public String label;
   public int money;
   private Vector items;

   public SectionLoader(GameMap map) {
      this.map = map;
      this.money = 0;
      this.items = new Vector();
   }

   public Unit getItem(int index) {
      return (Unit)this.items.elementAt(index);
   }

   public int itemCount() {
      return this.items.size();
   }

   /**
    * Skips a 4-byte header, reads the 16-bit starting money, then reads units while the next record
    * kind is 2.
    */
   public int read(byte[] data, int pos) {
      int parsed = 0;
      pos += 4;
      this.name = "";
      // Big-endian: bytes 0x01,0x02 give 1*256+2 = 258.
      this.money = GameUtil.toUnsigned(data[pos]) * 256 + GameUtil.toUnsigned(data[pos + 1]);
      pos += 2;

      while(pos < data.length - 1 && GameMap.readTag(data, pos) == 2) {
         Unit unit = Unit.create(Unit.readKind(data, pos));
         // Each unit gets the game as its owner before its own data is read.
         unit.owner = this.map.owner;
         pos = unit.readFrom(data, pos);
         this.items.addElement(unit);
      }
      return pos;
   }

   public void release() {
      this.items.removeAllElements();
      this.items = null;
      System.gc();
   }
}
