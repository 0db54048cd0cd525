/*
 * Provides grid nodes for a best-first path search. Each node keeps its accumulated cost, an
 * estimate toward the goal, and a parent link that traces the route back to the start. expand adds
 * up to four neighbours to the open list using map.moveCost, where -1 marks a blocked tile.
 */
package unnamed;

import java.util.Vector;

public class PathNode {
   public int cost;
   public int x;
   public int y;
   public int heuristic;
   public PathNode parent;
   public int estimate;

   public PathNode() {
      this.x = 0;
      this.y = 0;
   }

   public PathNode(PathNode parent, PathNode goal, int cost, int x, int y) {
      this.parent = parent;
      this.cost = cost;
      this.x = x;
      this.y = y;
      this.heuristic = this.heuristic(goal);
      this.estimate = this.cost + this.heuristic;
   }

   private int heuristic(PathNode goal) {
      // Returns a signed weighted difference, not a distance. dx 3, dy 2 gives (2892+840)>>10 = 3,
      // and dx -3, dy 0 gives -3. A null goal gives 0.
      return goal == null ? 0 : (964 * (this.x - goal.x) + 420 * (this.y - goal.y)) >> 10;
   }

   public boolean isSamePosition(PathNode other) {
      return this.x == other.x && this.y == other.y;
   }

   public void expand(GameMap map, Vector open, PathNode goal) {
      int stepCost = 0;
      // Only the step straight back to the parent is skipped. Other revisited tiles are still
      // added.
      if ((stepCost = map.moveCost(this.x + 1, this.y, true, false)) != -1 && (this.parent == null || this.parent.x != this.x + 1 || this.parent.y != this.y)) {
         open.addElement(new PathNode(this, goal, this.cost + stepCost, this.x + 1, this.y));
      }

      if ((stepCost = map.moveCost(this.x - 1, this.y, true, false)) != -1 && (this.parent == null || this.parent.x != this.x - 1 || this.parent.y != this.y)) {
         open.addElement(new PathNode(this, goal, this.cost + stepCost, this.x - 1, this.y));
      }

      if ((stepCost = map.moveCost(this.x, this.y + 1, true, false)) != -1 && (this.parent == null || this.parent.x != this.x || this.parent.y != this.y + 1)) {
         open.addElement(new PathNode(this, goal, this.cost + stepCost, this.x, this.y + 1));
      }

      if ((stepCost = map.moveCost(this.x, this.y - 1, true, false)) != -1 && (this.parent == null || this.parent.x != this.x || this.parent.y != this.y - 1)) {
         open.addElement(new PathNode(this, goal, this.cost + stepCost, this.x, this.y - 1));
      }
   }
}
