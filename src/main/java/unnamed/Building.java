/*
 * Units here move toward a pixel target, either by steering straight at it or by following
 * half-tile path nodes from an asynchronous pathfinder. They also draw themselves from a shared
 * sprite sheet, take projectile damage and save or restore their state as bytes. requestPath
 * queues a PathEntry and sets pathPending; update polls takeCompleted each tick, and on success
 * installs the nodes and calls advanceWaypoint. From then on move steps toward
 * waypointX/waypointY, and after the last node it steers at targetX/targetY. After
 * setActive(true), state counts down from 11 to blink the selection frame, and dirty gates whether
 * paint draws anything.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Canvas;

/**
 * A unit that follows requested paths, fires projectiles and saves and restores itself. Kind 100
 * uses owner.enemyPathfinder and owner.projectiles; every other kind uses owner.pathfinder and
 * owner.missiles.
 */
public class Building extends Unit {
	/**
	 * True while move() should keep being driven; reaching a direct target or a blocked path
	 * clears it.
	 */
	public boolean moving;
	/**
	 * Set while a request is queued; update() polls the pathfinder until it returns the result.
	 */
	public boolean pathPending;
	public int cost;
	public boolean paused = false;
	/**
	 * Direction 0 to 7, clockwise from north (see launchProjectile); -1 is accepted and paint
	 * draws it as column 0.
	 */
	public int facing;
	/**
	 * Destination in pixels, compared with the unit's centre rather than its corner.
	 */
	public int targetX;
	public int targetY;
	/**
	 * Starts at 51; getCommand exposes it and Structure.update picks its per-tick behaviour from
	 * it.
	 */
	private int command;
	/**
	 * Minimum milliseconds between Structure.update passes.
	 */
	public int updateInterval;
	/**
	 * Pixel distance, measured edge to edge by Structure.checkTargetDistance.
	 */
	public int range;
	public boolean targetInRange;

	//HARVESTER vars
	public int phase;
	/**
	 * Keeps the health bar drawn for 1200 ms after a hit.
	 */
	public boolean damageShown;
	public long damageTime;
	public Unit target;
	/**
	 * Set by takeHit; Structure.manageTarget turns it into the target and clears it.
	 */
	public Unit attacker;
	public long lastUpdate;
	public long lastRetarget;

	//pathfinding vars
	public Vector pathNodes;
	/**
	 * Index of the next node advanceWaypoint will read; -1 means no path is being followed.
	 */
	public int pathIndex;
	/**
	 * Pixel centre of the path node currently being approached.
	 */
	public int waypointX;
	public int waypointY;
	/**
	 * Set once a path has been requested; in move() it enables axis sliding and makes a full block
	 * stop the unit instead of requesting another path.
	 */
	public boolean pathMode;
	public boolean escaping;
	public int load;
	public Infantry dropOff;
	/**
	 * When false, paint skips kind 104 entirely.
	 */
	public boolean drawable = true;

	/**
	 * Units are half a tile in each dimension.
	 */
	public Building(GameScreen owner, int type, int facing, int x, int y) {
		super(x, y, GameUtil.tileWidth / 2, GameUtil.tileHeight / 2);
		this.owner = owner;
		this.kind = type;
		this.facing = facing;
		this.command = 51;

		// owner is assigned first so that setActive can invalidate the map; with a null owner it
		// only clears selectable.
		this.setActive(false);
		this.moving = false;
		this.pathPending = false;

		this.pathNodes = new Vector();
		this.target = null;
		this.attacker = null;
		this.targetInRange = false;
		this.pathMode = false;
		this.damageShown = false;
		this.damageTime = 0;
		this.escaping = false;

	}

	public void update(long timeNow) {
		// This must poll the same pathfinder that requestPath enqueued on, chosen by the same kind
		// test.
		if (this.pathPending) {
			PathEntry path = null;
			if (this.kind == 100) {
				path = owner.enemyPathfinder.takeCompleted(this);
			} else {
				path = owner.pathfinder.takeCompleted(this);
			}
			if (path != null) {
				//building path found, awaiting motion start
				this.pathPending = false;
				// Reset before checking the result, so a found but empty path leaves the unit with
				// no path and moving unchanged.
				this.pathIndex = -1;
				if (path.flag == 0) {
					//path found, enqueuing for motion
					if (path.path.size() > 0) {
						this.pathNodes = path.path;
						path = null;
						this.moving = true;
						this.pathIndex = 0;
						// Loads node 0 as the first waypoint and turns toward it.
						this.advanceWaypoint();
					}
				} else {
					this.moving = false;
					System.out.println("path not found!");
				}
			}

		}

		// Blink countdown: one step per 50+ ms, so 11 steps take at least about 550 ms. At zero,
		// kind 100 also loses selectable, which hides its frame.
		if (this.state > 0 && (timeNow - this.stamp > 50)) {
			this.state--;
			if (this.state == 0) {
				if (this.kind == 100) {
					this.selectable = false;
				}
			}
			this.stamp = timeNow;
			this.dirty = true;
		}
		// After 1200 ms, the strip above the unit (from posY-5) is invalidated so the hidden bar
		// is erased.
		if (damageShown && (timeNow - damageTime > 1200)) {
			this.damageShown = false;
			owner.map.invalidate(this.posX, this.posY - 5, this.width, this.height);
			this.dirty = true;
		}
	}

	/**
	 * Tries a full step along facing first. In pathMode, a blocked step falls back to sliding
	 * along x alone, then y alone. If neither works, direct mode switches to a path request and
	 * path mode stops.
	 */
	public void move() {
		int dirX = owner.map.dirX(this.facing);
		int dirY = owner.map.dirY(this.facing);
		boolean moved = false;

		if (owner.map.canPlace(this, dirX, dirY, true)) {
			this.posX += dirX;
			this.posY += dirY;
			moved = true;
			// While on a path, re-aims at the waypoint after each step, but only if that new
			// direction is open.
			if (this.pathIndex != -1) {
				int direction = owner.map.directionOf(this.facing, this.posX + this.halfWidth, this.posY + this.halfHeight, this.waypointX, this.waypointY);
				dirX = owner.map.dirX(direction);
				dirY = owner.map.dirY(direction);
				if (owner.map.canPlace(this, dirX, dirY, true)) {
					this.facing = direction;
				}
			}
		} else {
			// posX != posX + dirX is true only when dirX is nonzero, so a purely vertical facing
			// skips the x slide.
			if (this.pathMode && this.posX != this.posX + dirX && owner.map.canPlace(this, dirX, 0, true)) {
				this.posX += dirX;
				moved = true;
				if (dirX > 0) {
					this.facing = 2;
				} else if (dirX < 0) {
					this.facing = 6;
				}
			} else {
				if (this.pathMode && this.posY != this.posY + dirY && owner.map.canPlace(this, 0, dirY, true)) {
					this.posY += dirY;
					moved = true;
					if (dirY > 0) {
						this.facing = 4;
					} else if (dirY < 0) {
						this.facing = 0;
					}
				} else {
					if (!this.pathMode) {
						int destX = this.targetX / GameUtil.halfTileWidth;
						int destY = this.targetY / GameUtil.halfTileHeight;
						// Requests a path from the centre cell to the target cell; requestPath
						// sets pathMode, so the next full block stops the unit instead of asking
						// again.
						requestPath((this.posX + this.halfWidth) / GameUtil.halfTileWidth,
								(this.posY + this.halfHeight) / GameUtil.halfTileHeight,
								destX, destY);
					} else {
						this.moving = false;
					}

					// Leaves without redrawing or checking waypoints, since the unit did not move.
					return;
				}
			}
		}

		if (moved) {
			this.inSight = owner.map.isInSight(this);
			if (this.selectable) {
				// The selected area extends 9 px up and 1 px to each side so the frame and bars
				// are erased too.
				owner.map.invalidate(this.posX - 1, this.posY - 9, this.width + 2, this.height + 9);
			} else {
				owner.map.invalidate(this.posX, this.posY - 1, this.width, this.height + 1);
			}
		}
		// In direct mode the unit re-aims at the target after every step.
		if (!this.pathMode && this.pathIndex == -1) {
			this.facing = owner.map.directionOf(this.facing, this.posX + this.halfWidth, this.posY + this.halfHeight, this.targetX, this.targetY);
		}

		if (this.pathIndex != -1 && this.pathNodes.size() > this.pathIndex) {
			// A waypoint counts as reached when the centre is within about 1 px of it on both
			// axes, as judged by inRange.
			if (this.inRange(this.waypointX - 1, this.waypointX + 1, this.posX + this.halfWidth) && this.inRange(this.waypointY - 1, this.waypointY + 1, this.posY + this.halfHeight)) {
				advanceWaypoint();
			}
		} else if (this.moving) {

			// Direct mode, which also covers the stretch after the last path node: turn toward the
			// target if that way is open, and stop once the target point lies inside the unit.
			int direction = owner.map.directionOf(this.facing, this.posX + this.halfWidth, this.posY + this.halfHeight, this.targetX, this.targetY);
			dirX = owner.map.dirX(direction);
			dirY = owner.map.dirY(direction);
			if (owner.map.canPlace(this, dirX, dirY, true)) {
				this.facing = direction;
			}

			if (this.containsPoint(this.targetX, this.targetY)) {
				this.moving = false;
			}
		}
	}

	/**
	 * Kinds 100 and 101 fire type 0 and kinds 102 and 103 fire type 1; any other kind passes -1. A
	 * facing outside 0 to 7 launches from (0,0).
	 */
	public void launchProjectile() {
		ImageEffect projectile = null;
		int startX = 0;
		int startY = 0;
		int projectileType = -1;

		switch (this.kind) {
			case 100:
			case 101:
				projectileType = 0;

				break;
			case 102:
			case 103:
				projectileType = 1;

				break;
		}
		// launch point on the edge the unit is facing, clockwise from north
		switch (this.facing) {
			case 0:
				startX = (this.posX + this.halfWidth);
				startY = this.posY;
				break;
			case 1:
				startX = (this.posX + this.width);
				startY = this.posY;
				break;
			case 2:
				startX = (this.posX + this.width);
				startY = (this.posY + this.halfHeight);
				break;
			case 3:
				startX = (this.posX + this.width);
				startY = (this.posY + this.height);
				break;
			case 4:
				startX = (this.posX + this.halfWidth);
				startY = (this.posY + this.height);
				break;
			case 5:
				startX = (this.posX);
				startY = (this.posY + this.height);
				break;
			case 6:
				startX = (this.posX);
				startY = (this.posY + this.halfHeight);
				break;
			case 7:
				startX = (this.posX);
				startY = (this.posY);
				break;
		}
		// For example, facing 3 starts the projectile at the bottom-right corner.
		projectile = new ImageEffect(owner, this, projectileType, startX, startY, this.facing);
		if (this.kind == 100) {

			owner.projectiles.addElement(projectile);
		} else {
			owner.missiles.addElement(projectile);
		}


	}

	/**
	 * With setting KEY_NUM1 a path is requested at once; otherwise the unit steers directly and
	 * move() requests a path only when blocked.
	 */
	public void moveTo(int targetX, int targetY) {
		this.pathMode = false;
		int direction = -1;
		// The destination may be shifted to a nearby free cell; if none is found, nothing changes.
		if (findFreeTarget(targetX, targetY)) {
			direction = owner.map.directionOf(this.facing, this.posX + this.halfWidth, this.posY + this.halfHeight, this.targetX, this.targetY);
			if (direction != -1) {
				this.facing = direction;
				owner.map.invalidate(this.posX, this.posY - 5, this.width, this.height + 5);
				if (GameUtil.settingsData[0] == Canvas.KEY_NUM1) {

					int tx = this.targetX / GameUtil.halfTileWidth;
					int ty = this.targetY / GameUtil.halfTileHeight;
					requestPath((this.posX + this.halfWidth) / GameUtil.halfTileWidth,
							(this.posY + this.halfHeight) / GameUtil.halfTileHeight,
							tx, ty);
				} else {
					this.moving = true;
				}
			}
		}

	}

	/**
	 * If the point is occupied, rings of half-tile cells around it are searched, radius 1 to 9,
	 * and the first free cell's centre becomes the target.
	 */
	private boolean findFreeTarget(int thisTargetX, int thisTargetY) {
		if (owner.map.isFree(thisTargetX, thisTargetY, true)) {
			this.targetX = thisTargetX;
			this.targetY = thisTargetY;
			return true;
		}
		int cellFromX = thisTargetX / GameUtil.halfTileWidth;
		int cellFromY = thisTargetY / GameUtil.halfTileHeight;
		int cellTargetX = -1;
		int cellTargetY = -1;
		for (int i = 1; i < 10; i++) {
			// j runs from -i+1 to i-1, testing top, bottom, left and right edges in that order, so
			// ring corners are skipped. For example, i=1 tests only the four direct neighbours.
			for (int j = -i + 1; j < i; j++) {
				if (owner.map.isFree((cellFromX + j) * GameUtil.halfTileWidth + GameUtil.halfTileWidth / 2, (cellFromY - i) * GameUtil.halfTileHeight + GameUtil.halfTileHeight / 2, true)) {
					cellTargetX = cellFromX + j;
					cellTargetY = cellFromY - i;
				} else if (owner.map.isFree((cellFromX + j) * GameUtil.halfTileWidth + GameUtil.halfTileWidth / 2, (cellFromY + i) * GameUtil.halfTileHeight + GameUtil.halfTileHeight / 2, true)) {
					cellTargetX = cellFromX + j;
					cellTargetY = cellFromY + i;
				} else if (owner.map.isFree((cellFromX - i) * GameUtil.halfTileWidth + GameUtil.halfTileWidth / 2, (cellFromY + j) * GameUtil.halfTileHeight + GameUtil.halfTileHeight / 2, true)) {
					cellTargetX = cellFromX - i;
					cellTargetY = cellFromY + j;
				} else if (owner.map.isFree((cellFromX + i) * GameUtil.halfTileWidth + GameUtil.halfTileWidth / 2, (cellFromY + j) * GameUtil.halfTileHeight + GameUtil.halfTileHeight / 2, true)) {
					cellTargetX = cellFromX + i;
					cellTargetY = cellFromY + j;
				}
				if (cellTargetX != -1 && cellTargetY != -1) {
					break;
				}
			}
			if (cellTargetX != -1 && cellTargetY != -1) {
				break;
			}
		}
		if (cellTargetX != -1 && cellTargetY != -1) {
			this.targetX = cellTargetX * GameUtil.halfTileWidth + GameUtil.halfTileWidth / 2;
			this.targetY = cellTargetY * GameUtil.halfTileHeight + GameUtil.halfTileHeight / 2;

			return true;
		}
		return false;
	}

	/**
	 * Converts a cell to its pixel centre. With halfTileWidth 15, node x=4 gives 4*15+7 = 67.
	 */
	public boolean advanceWaypoint() {
		if (this.pathIndex == -1) {
			return false;
		}
		PathNode step = (PathNode) this.pathNodes.elementAt(this.pathIndex);
		this.waypointX = (step.x * GameUtil.halfTileWidth + GameUtil.halfTileWidth / 2);
		this.waypointY = (step.y * GameUtil.halfTileHeight + GameUtil.halfTileHeight / 2);
		this.pathIndex++;
		// After the last node, stopMoving sets pathIndex to -1 but leaves moving set, so move()
		// continues in direct mode toward targetX/targetY.
		if (this.pathIndex == this.pathNodes.size()) {
			this.stopMoving();
			this.waypointX = this.targetX;
			this.waypointY = this.targetY;
		}
		this.facing = owner.map.directionOf(this.facing, this.posX + this.halfWidth, this.posY + this.halfHeight, this.waypointX, this.waypointY);

		return true;
	}

	/**
	 * Coordinates are in half-tile cells. Any current path is dropped, and update() collects the
	 * result from the pathfinder matching kind.
	 */
	private void requestPath(int fromX, int fromY, int toX, int toY) {
		PathNode to = new PathNode(null, null, 0, toX, toY);
		PathNode from = new PathNode(null, to, 0, fromX, fromY);

		// Drops any current path first so it is not followed while the new request is pending.
		this.stopMoving();
		this.pathMode = true;
		this.pathPending = true;
		PathEntry path = new PathEntry(this, from, to);

		if (this.kind == 100) {
			owner.enemyPathfinder.enqueue(path);
		} else {
			owner.pathfinder.enqueue(path);
		}
	}

	/**
	 * A hit that leaves zero health or less clamps health to 0, hides the unit and returns
	 * false.
	 */
	public boolean takeHit(ImageEffect projectile) {
		this.attacker = projectile.parent;
		// Attackers of kind 100, and kind-below-100 attackers cast to Infantry whose enemy flag is
		// set, get the map revealed around them.
		if (this.attacker.kind == 100 || (this.attacker.kind < 100 && ((Infantry) this.attacker).enemy)) {
			owner.map.revealAround(attacker.posX, attacker.posY, 1);
		}

		// The projectile's health is the damage dealt. For example, health 10 and damage 10 gives
		// 0, so the unit dies.
		if (this.health - projectile.health <= 0) {
			this.health = 0;
			this.visible = false;
			return false;
		}
		this.health -= projectile.health;
		this.damageShown = true;
		this.damageTime = System.currentTimeMillis();
		return true;
	}

	public void paint(Graphics g) {
		// Draws only when dirty and inSight. Clearing dirty means nothing is drawn again until
		// update() or move() sets it.
		if (!this.dirty || !this.inSight) {
			return;
		}
		if (this.kind == 104 && !drawable) {
			return;
		}
		this.dirty = false;
		GameUtil.setClip(g, this.posX - owner.map.viewX, this.posY - owner.map.viewY, this.width, this.height);
		// The sheet holds one column per facing and one row per kind from 100. The image is
		// shifted left by facing*width and up by (kind-100)*height so the clip shows a single
		// frame; kind 102 facing 3 shifts 3 widths left and 2 heights up.
		g.drawImage(GameUtil.unitsImage,
				this.posX - owner.map.viewX - ((this.facing == -1) ? 0 : this.facing) * this.width,
				this.posY - owner.map.viewY - (this.kind - 100) * this.height,
				Graphics.TOP | Graphics.LEFT);
		// Kind 100 shows its frame only while the blink countdown is running.
		if (this.selectable && !(this.kind == 100 && this.state <= 0)) {
			// Odd countdown values and zero draw the bright colour and even values the dark one,
			// which makes the frame blink.
			if (this.state == 0 || this.state % 2 == 1) {
				g.setColor((this.kind == 100) ? 0xFF8080 : 0x00FF00);
			} else {
				g.setColor((this.kind == 100) ? 0x800000 : 0x006000);
			}
			g.drawRect(this.posX - owner.map.viewX, this.posY - owner.map.viewY, this.width - 1, this.height - 1);
		}

		if (this.damageShown || this.selectable) {
			// The clip is a 3 px strip above the unit, or 7 px for kind 104 so a second bar fits.
			GameUtil.setClip(g, this.posX - owner.map.viewX, this.posY - owner.map.viewY - ((kind == 104) ? 8 : 4), this.width, ((kind == 104) ? 7 : 3));
			GameUtil.drawBar(g, this.posX - owner.map.viewX, this.posY - owner.map.viewY - 4, this.width - 1, 0xA0FFA0, this.maxHealth, this.health);
			if (this.selectable && this.kind == 104) {
				// Load is shown out of 50, the cap used by Structure's loading phase.
				GameUtil.drawBar(g, this.posX - owner.map.viewX, this.posY - owner.map.viewY - 8, this.width, 0xA0A0FF, 50, this.load);
			}
		}
	}

	public void setActive(boolean selected) {
		this.selectable = selected;
		if (selected) {
			// Starts the blink countdown that update() decrements.
			this.state = 11;
			this.stamp = System.currentTimeMillis();
		} else if (owner != null) {
			owner.map.invalidate(this.posX, this.posY - 5, this.width, this.height);
		}

	}

	public void useAt(int command, int posX, int posY) {
		if (command == 54) {
			// command 54 takes the unit off the map
			this.visible = false;
			owner.removeObject(this);
		} else {
			this.command = command;
			// Unhighlights the previous target before it is dropped.
			if (this.target != null) {
				this.target.setActive(false);
				this.target = null;
			}
			this.targetInRange = false;
			this.escaping = false;
			this.stopMoving();
			// -1 in either coordinate means change the command without moving.
			if (posX != -1 && posY != -1) {
				moveTo(posX, posY);
			}
			// Phase 1 starts with no target, so Structure.updateState returns it to phase 0 on its
			// next pass.
			if (command == 53) {
				this.target = null;
				this.phase = 1;
			}
		}
	}

	/**
	 * The unit always heads for the target's centre. Only command 52 keeps the target highlighted;
	 * command 53 keeps it without a highlight, and other commands drop it.
	 */
	public void issueTargetCommand(int command, Unit target) {
		if (command == 54) {
			// command 54 takes the unit off the map
			this.visible = false;
			owner.removeObject(this);
		} else {
			this.command = command;
			if (this.target != null) {
				this.target.selectable = false;
				this.target = null;
			}
			this.escaping = false;
			this.targetInRange = false;
			this.stopMoving();
			moveTo(target.posX + target.width / 2, target.posY + target.height / 2);
			if (command == 52) {
				this.target = target;
				target.setActive(true);
			}
			if (command == 53) {
				this.target = target;
				this.phase = 1;
			}
		}
	}

	/**
	 * Steps away from the target along the axis where they are farther apart, by that same
	 * distance. For example, a centre 20 px right of the target's corner and 5 px below sets
	 * targetX = posX+20. Does nothing while moving or with no target.
	 */
	public void detach() {
		if (this.moving || this.target == null) {
			return;
		}
		int xDist = this.posX + this.halfWidth - this.target.posX;
		int yDist = this.posY + this.halfHeight - this.target.posY;
		this.moving = true;
		// escaping stops Structure.checkTargetDistance from halting this retreat.
		this.escaping = true;
		if (Math.abs(xDist) > Math.abs(yDist)) {
			this.targetX = this.posX + xDist;
			this.targetY = this.posY;
		} else {
			this.targetX = this.posX;
			this.targetY = this.posY + yDist;
		}
	}

	/**
	 * Leaves moving untouched; callers that need to halt clear it themselves.
	 */
	public void stopMoving() {
		if (this.pathPending) {
			this.pathPending = false;
		}
		this.pathIndex = -1;
		this.pathNodes.removeAllElements();
	}

	public int getCommand() {
		return this.command;
	}

	/**
	 * Reads a different record layout from readExtra. Coordinates are stored for 15-pixel half
	 * tiles and are rescaled for other tile sizes: with tileWidth 20, x 47 becomes 47/15*10 = 30.
	 * Health starts full, and kind 100 records carry 6 more bytes that are skipped.
	 */
	public int readFrom(byte[] source, int ptr) {
		ptr += 4;
		this.kind = source[ptr++];
		this.posX = (256 * GameUtil.toUnsigned(source[ptr++])) + GameUtil.toUnsigned(source[ptr++]);
		this.posY = (256 * GameUtil.toUnsigned(source[ptr++])) + GameUtil.toUnsigned(source[ptr++]);
		if (GameUtil.tileWidth != 30) {
			this.posX = this.posX / 15 * (GameUtil.tileWidth / 2);
			this.posY = this.posY / 15 * (GameUtil.tileHeight / 2);
		}
		ptr += 4;
		ptr++;
		this.maxHealth = (256 * GameUtil.toUnsigned(source[ptr++])) + GameUtil.toUnsigned(source[ptr++]);
		this.health = this.maxHealth;
		ptr += 4;
		ptr++;

		this.facing = GameUtil.toUnsigned(source[ptr++]);
		if (this.kind == 100) {
			ptr += 4;
			ptr++;
			ptr++;
		}
		return ptr;
	}

	/**
	 * Values are written as a high byte then a low byte, so they must fit in 0..65535. Path size
	 * and index take one byte each. ptr is returned unchanged because the bytes go to the stream.
	 */
	public int writeTo(ByteArrayOutputStream out, int ptr) {
		out.write(this.kind);

		out.write(this.posX / 256);
		out.write(this.posX % 256);
		out.write(this.posY / 256);
		out.write(this.posY % 256);
		out.write(this.targetX / 256);
		out.write(this.targetX % 256);
		out.write(this.targetY / 256);
		out.write(this.targetY % 256);
		out.write((this.selectable) ? 1 : 0);
		out.write(this.maxHealth / 256);
		out.write(this.maxHealth % 256);
		out.write(this.health / 256);
		out.write(this.health % 256);
		out.write(this.facing);
		out.write(this.command);
		out.write((this.moving) ? 1 : 0);
		out.write((this.inSight) ? 1 : 0);
		out.write((this.pathMode) ? 1 : 0);
		out.write(this.pathNodes.size());
		// -1 does not fit the unsigned byte, so 255 marks no path, and readExtra maps it back.
		out.write((this.pathIndex == -1) ? 255 : this.pathIndex);
		out.write(this.waypointX / 256);
		out.write(this.waypointX % 256);
		out.write(this.waypointY / 256);
		out.write(this.waypointY % 256);

		for (int i = 0; i < this.pathNodes.size(); i++) {
			PathNode temp = (PathNode) this.pathNodes.elementAt(i);
			out.write(temp.x);
			out.write(temp.y);
		}
		if (this.kind == 104) {
			out.write(this.load / 256);
			out.write(this.load % 256);
			out.write(this.phase);
		}
		// Target and dropOff are saved by position and looked up again by readExtra.
		out.write((this.target != null) ? 1 : 0);
		if (this.target != null) {
			out.write(this.target.posX / 256);
			out.write(this.target.posX % 256);
			out.write(this.target.posY / 256);
			out.write(this.target.posY % 256);
		}
		out.write((this.dropOff != null) ? 1 : 0);
		if (this.dropOff != null) {
			out.write(this.dropOff.posX / 256);
			out.write(this.dropOff.posX % 256);
			out.write(this.dropOff.posY / 256);
			out.write(this.dropOff.posY % 256);
		}
		return ptr;
	}

	/**
	 * Must read fields in exactly the order writeTo writes them. Path nodes are appended to
	 * pathNodes as read.
	 */
	public int readExtra(byte[] source, int ptr) {
		this.kind = GameUtil.toUnsigned(source[ptr++]);
		this.posX = (256 * GameUtil.toUnsigned(source[ptr++])) + GameUtil.toUnsigned(source[ptr++]);
		this.posY = (256 * GameUtil.toUnsigned(source[ptr++])) + GameUtil.toUnsigned(source[ptr++]);
		this.targetX = (256 * GameUtil.toUnsigned(source[ptr++])) + GameUtil.toUnsigned(source[ptr++]);
		this.targetY = (256 * GameUtil.toUnsigned(source[ptr++])) + GameUtil.toUnsigned(source[ptr++]);
		this.selectable = (source[ptr++] == 1);
		this.maxHealth = (256 * GameUtil.toUnsigned(source[ptr++])) + GameUtil.toUnsigned(source[ptr++]);
		this.health = (256 * GameUtil.toUnsigned(source[ptr++])) + GameUtil.toUnsigned(source[ptr++]);
		// Read as signed, so a facing of -1, written as 255, comes back as -1.
		this.facing = (source[ptr++]);
		this.command = (source[ptr++]);
		this.moving = (source[ptr++] == 1);
		this.inSight = (source[ptr++] == 1);
		this.pathMode = (source[ptr++] == 1);
		int pathSize = GameUtil.toUnsigned(source[ptr++]);
		this.pathIndex = GameUtil.toUnsigned(source[ptr++]);
		this.pathIndex = (this.pathIndex == 255) ? -1 : this.pathIndex;
		this.waypointX = (256 * GameUtil.toUnsigned(source[ptr++])) + GameUtil.toUnsigned(source[ptr++]);
		this.waypointY = (256 * GameUtil.toUnsigned(source[ptr++])) + GameUtil.toUnsigned(source[ptr++]);
		PathNode step = null;
		for (int i = 0; i < pathSize; i++) {
			step = new PathNode();
			step.x = (byte) GameUtil.toUnsigned(source[ptr++]);
			step.y = (byte) GameUtil.toUnsigned(source[ptr++]);
			this.pathNodes.addElement(step);
		}
		if (kind == 104) {
			this.load = 256 * GameUtil.toUnsigned(source[ptr++]) + GameUtil.toUnsigned(source[ptr++]);
			this.phase = GameUtil.toUnsigned(source[ptr++]);
		}
		if (source[ptr++] == 1) {
			int targetX = (256 * GameUtil.toUnsigned(source[ptr++])) + GameUtil.toUnsigned(source[ptr++]);
			int targetY = (256 * GameUtil.toUnsigned(source[ptr++])) + GameUtil.toUnsigned(source[ptr++]);
			// Where the saved target is looked up depends on kind: ore fields for 104, player
			// lists for 100, enemy lists otherwise.
			if (this.kind == 104) {
				this.target = this.owner.findObjectAt(this.owner.oreFields, null, targetX, targetY);
			} else {
				if (this.kind == 100) {
					this.target = this.owner.findObjectAt(this.owner.units, this.owner.structures, targetX, targetY);
				} else {
					this.target = owner.findObjectAt(owner.enemyUnits, owner.enemyStructures, targetX, targetY);
				}
			}
		}
		if (source[ptr++] == 1) {
			int targetX = (256 * GameUtil.toUnsigned(source[ptr++])) + GameUtil.toUnsigned(source[ptr++]);
			int targetY = (256 * GameUtil.toUnsigned(source[ptr++])) + GameUtil.toUnsigned(source[ptr++]);
			this.dropOff = (Infantry) owner.findObjectAt(owner.structures, null, targetX, targetY);
		}
		return ptr;
	}

	/**
	 * Only 54, which removes the unit, is asked about first; unknown commands return false.
	 */
	public static boolean needsConfirmation(int command) {
		switch (command) {
			case 50:
			case 51:
			case 52:
			case 53:
				return false;
			case 54:
				return true;
		}
		return false;
	}
}
