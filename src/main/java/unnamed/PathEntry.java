/*
 * Pairs a target with start and goal PathNodes. path stays null until a result is stored.
 */
package unnamed;

import java.util.Vector;

public class PathEntry {
   public Object target;
   public PathNode from;
   public PathNode to;
   public byte flag;
   public Vector path;

   public PathEntry(Object target, PathNode from, PathNode to) {
      this.target = target;
      this.from = from;
      this.to = to;
      this.path = null;
   }
}
