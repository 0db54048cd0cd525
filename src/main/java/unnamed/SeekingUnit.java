/*
 * Acts as a Building with 100 health and a range of three widths. Each update, throttled to
 * updateInterval ms, it keeps moving, searches for a target (structures first, then units) and
 * wanders to a random passable tile when none is found. With a target, it faces it, chases when
 * out of range, stops when close, and launches a projectile at most every 2000 ms while in range.
 */
package unnamed;

/**
 * Unit that seeks nearby targets, wanders when none is found and fires when in range.
 */
public class SeekingUnit extends Building {
   public SeekingUnit(GameScreen owner, int facing, int x, int y) {
      super(owner, 100, facing, x, y);
      this.updateInterval = 70;
      this.maxHealth = 100;
      this.health = this.maxHealth;
      // For example, a width of 16 gives a range of 48 px.
      this.range = 3 * this.width;
      this.cost = 50;
   }

   /**
    * owner starts null and must be assigned before update, which reads owner.map.
    */
   public SeekingUnit() {
      super(null, 100, 0, 0, 0);
      this.updateInterval = 70;
      this.maxHealth = 100;
      this.health = this.maxHealth;
      this.range = 3 * this.width;
   }

   public void update(long time) {
      super.update(time);
      // super.update runs on every call, but the logic below only once per updateInterval ms.
      if (time - this.lastUpdate < this.updateInterval) {
         return;
      }

      this.lastUpdate = time;
      if (this.moving) {
         this.move();
      }

      if (this.target == null) {
         // Structures are searched before units, so a structure within range takes
         // priority.
         this.target = this.owner.map.findNearest(this, this.owner.structures, this.range);
         if (this.target == null) {
            this.target = this.owner.map.findNearest(this, this.owner.units, this.range);
         }

         if (this.target != null) {
            this.moving = false;
            this.targetInRange = true;
            this.stopMoving();
         } else if (!this.pathPending && !this.moving) {
            this.targetInRange = false;

            int tileX;
            int tileY;
            do {
               // Picks a half-tile within -9..+9 of the current one and retries, with no attempt
               // limit, until moveCost is not -1.
               tileX = this.posX / GameUtil.halfTileWidth + GameUtil.randomModulo(10);
               tileY = this.posY / GameUtil.halfTileHeight + GameUtil.randomModulo(10);
            } while(this.owner.map.moveCost(tileX, tileY, true, false) == -1);

            // Targets the centre of that half-tile: with halfTileWidth 12, tileX 5 gives 66.
            this.moveTo(tileX * GameUtil.halfTileWidth + GameUtil.halfTileWidth / 2, tileY * GameUtil.halfTileHeight + GameUtil.halfTileHeight / 2);
         }
      }

      if (this.target != null) {
         // An invisible target is dropped and the sprite stops.
         if (!this.target.visible) {
            this.targetInRange = false;
            this.target = null;
            this.setActive(false);
         } else {
            int dx = Math.abs(this.posX + this.width / 2 - (this.target.posX + this.target.width / 2));
            int dy = Math.abs(this.posY + this.height / 2 - (this.target.posY + this.target.height / 2));
            this.facing = this.owner.map.directionOf(this.facing, this.posX + this.width / 2, this.posY + this.height / 2, this.target.posX + this.target.width / 2, this.target.posY + this.target.height / 2);
            // In range only when both axis distances are under range, a square test rather than a
            // distance.
            this.targetInRange = dx < this.range && dy < this.range;

            if (this.moving) {
               // While moving, it stops once both axis distances fall under half the range. When
               // idle, it chases when either distance reaches the range and no path is pending.
               if (dx < this.range / 2 && dy < this.range / 2) {
                  this.moving = false;
                  this.stopMoving();
               }
            } else if (!this.pathPending && (dx >= this.range || dy >= this.range)) {
               this.moveTo(this.target.posX, this.target.posY);
            }

            // lastRetarget limits firing to once every 2000 ms.
            if (this.targetInRange && time - this.lastRetarget > 2000L) {
               this.lastRetarget = time;
               this.launchProjectile();
            }

         }
      }
   }
}
