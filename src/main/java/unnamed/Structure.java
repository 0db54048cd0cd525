/*
 * Structure adds per-kind stats and a timed behaviour loop on top of Building. Each update runs
 * Building.update, then at most once per updateInterval ms, and not while a path is pending, it
 * handles the current target, steps the unit and runs the command's own logic. Target handling
 * lets an attacker take priority, moves to keep the target in range and fires every 2000 ms.
 * Command 51 looks for targets automatically, and command 53 runs a phase machine: reach the
 * target, take from it up to 50, go to the nearest kind-1 depot, then unload one unit of money per
 * pass.
 */
package unnamed;

public class Structure extends Building {
	/**
	 * Commands this kind accepts; left null for kinds initType does not list.
	 */
	public int[] allowedCommands;

	public Structure(GameScreen owner, int type, int facing, int x, int y) {
		super(owner, type, facing, x, y);
		this.initType();
	}

	/**
	 * Works with a null owner because initType's useAt(50, -1, -1) never reaches owner.
	 */
	public Structure(int type) {
		super(null, type, -1, 0, 0);
		this.initType();
	}

	private void initType() {
		// Resets command to 50, replacing the 51 set by Building's constructor, and clears any
		// target and path.
		this.useAt(50, -1, -1);
		switch (this.kind) {
			case 101:
				cost = 100;
				this.maxHealth = 70;

				this.updateInterval = 30;
				this.range = 3 * width;
				allowedCommands = new int[4];
				allowedCommands[0] = 50;
				allowedCommands[1] = 51;
				allowedCommands[2] = 52;
				allowedCommands[3] = 54;
				break;
			case 102:
				cost = 150;
				this.maxHealth = 100;

				this.updateInterval = 60;
				this.range = 4 * this.width;
				allowedCommands = new int[4];
				allowedCommands[0] = 50;
				allowedCommands[1] = 51;
				allowedCommands[2] = 52;
				allowedCommands[3] = 54;
				break;
			case 103:
				cost = 250;
				this.maxHealth = 120;

				this.updateInterval = 100;
				this.range = 4 * this.width;
				allowedCommands = new int[4];
				allowedCommands[0] = 50;
				allowedCommands[1] = 51;
				allowedCommands[2] = 52;
				allowedCommands[3] = 54;
				break;

			case 104:
				cost = 150;
				this.maxHealth = 50;

				updateInterval = 50;
				this.range = 2 * this.width;
				this.load = 0;
				this.phase = 0;
				allowedCommands = new int[3];
				allowedCommands[0] = 50;
				allowedCommands[1] = 53;
				allowedCommands[2] = 54;
				break;
		}
		// Kinds outside 101 to 104 get the maxHealth they already hold.
		this.health = this.maxHealth;
	}

	private void moveAndRedraw(long timeNow) {
		if (this.moving) {
			move();
			// Clears fog within radius 2 after every step.
			owner.map.revealAround(this.posX, this.posY, 2);
			this.dirty = true;
		}
	}

	private void findTarget(long timeNow) {
		if (this.target == null) {
			// Enemy structures are preferred over enemy units, and any target found is highlighted.
			this.target = owner.map.findNearest(this, owner.enemyStructures, this.range);
			if (this.target == null) {
				this.target = owner.map.findNearest(this, owner.enemyUnits, this.range);
			}
			if (this.target != null) {
				this.target.setActive(true);
			}
		}
	}

	/**
	 * Phase 0 is idle. Phases move forward through 1 to 4, and a missing target or depot drops
	 * back to 0 or retries.
	 */
	private void updateState(long timeNow) {
		switch (this.phase) {
			default:
				break;
			case 1: //moving to target
				if (this.target == null || !this.target.visible) {
					this.phase = 0;
					this.stopMoving();
					break;
				}
				// Loading starts only once the unit has stopped with its target point inside it.
				if (this.containsPoint(this.targetX, this.targetY) && !this.moving) {
					this.phase = 2;
				}
				break;
			case 2: //loading ore
				if (this.load < 50) {
					if (this.target.collidesWith(this)) {
						// Takes 1 per update. When the target is used up, the last unit still
						// counts and the ore field is removed.
						if (((Infantry) this.target).takeDamage(1)) {
							this.load++;
						} else {
							this.load++;
							owner.oreFields.removeElement(this.target);

							this.target = null;
							this.phase = 3;
							this.dropOff = this.findNearestDepot();
							if (this.dropOff != null) {
								moveTo(this.dropOff.posX, this.dropOff.posY);
							}
						}
					}
				} else {
					this.phase = 3;
					this.dropOff = this.findNearestDepot();
					// An incomplete depot is kept in dropOff but not approached; the next pass's
					// depot check then clears it.
					if (this.dropOff != null && this.dropOff.complete) {
						moveTo(this.dropOff.posX, this.dropOff.posY);
					}
				}
				break;
			case 3: //finding depot and returning ore
				if (this.dropOff == null) {
					this.dropOff = this.findNearestDepot();
					if (this.dropOff != null && this.dropOff.complete) {
						moveTo(this.dropOff.posX, this.dropOff.posY);
					}
					break;
				}

				if (this.dropOff == null || !this.dropOff.visible || !this.dropOff.complete) {
					this.dropOff = null;
					this.stopMoving();
					break;
				}
				// Docking needs the unit within 5 px of the depot, and a busy depot makes the unit
				// wait.
				if (dropOff.collidesWithin(this, 5)) {
					if (this.moving) {
						this.moving = false;
						stopMoving();
					}
					if (!this.dropOff.working) {
						if (this.dropOff.complete) {
							this.phase = 4;
							this.dropOff.setWorking(true, false);
							this.dropOff.target = this;

							// Hidden while unloading; the toolbar switches to the depot if it is
							// selected.
							this.drawable = false;
							if (this.selectable) {
								owner.toolbar.setUnit(null);
							}
							if (this.dropOff.selectable) {
								owner.toolbar.setUnit(this.dropOff);
							}
						}
					}
				} else {
					// Resumes toward the destination set earlier if the unit has stopped short.
					if (!this.moving) {
						this.moving = true;
					}
				}
				break;
			case 4: //ejecting ore
				// One load becomes one money per pass; 50 load at updateInterval 50 takes at least
				// 2.5 s.
				if (this.load > 0) {
					this.load--;
					owner.money++;
					owner.toolbar.dirty = true;
				} else {
					this.drawable = true;
					this.dropOff.target = null;
					this.dropOff.setWorking(false, false);
					if (target != null && this.target.visible) {
						this.phase = 1;
						this.moveTo(this.target.posX + this.target.width / 2, this.target.posY + this.target.height / 2);
					} else {
						this.phase = 0;
					}
					if (this.selectable) {
						owner.toolbar.setUnit(this);
					}
				}
				break;
		}
	}

	/**
	 * Picks the kind-1 structure with the smallest Manhattan distance between centres. The 10000
	 * starting values make any real structure win, and ties keep the first found.
	 */
	private Infantry findNearestDepot() {
		int dx = 10000;
		int dy = 10000;
		Infantry temp;
		Infantry nearest = null;
		for (int i = 0; i < owner.structures.size(); i++) {
			temp = (Infantry) owner.structures.elementAt(i);
			if (temp.kind == 1) {
				int newDx = Math.abs(this.posX + this.halfWidth - temp.posX - temp.width / 2);
				int newDy = Math.abs(this.posY + this.halfHeight - temp.posY - temp.height / 2);
				if (newDx + newDy < dx + dy) {
					dx = newDx;
					dy = newDy;
					nearest = temp;
				}
			}
		}
		return nearest;
	}

	/**
	 * Fires only while in range, at most once every 2000 ms. The heading is computed on half-tile
	 * cells, and a stationary unit redraws here because move() will not.
	 */
	private void turnTowardTarget(long timeNow) {
		if (this.targetInRange && this.target != null) {
			if (timeNow - this.lastRetarget > 2000) {
				int oldFacing = this.facing;
				this.facing = owner.map.directionOf(this.facing, (this.posX + this.halfWidth) / GameUtil.halfTileWidth,
						(this.posY + this.halfHeight) / GameUtil.halfTileHeight,
						(this.target.posX + this.target.width / 2) / GameUtil.halfTileWidth,
						(this.target.posY + this.target.height / 2) / GameUtil.halfTileHeight);
				if (!this.moving && this.facing != oldFacing) {
					owner.map.invalidate(this.posX, this.posY - 5, this.width, this.height + 5);
				}
				this.lastRetarget = timeNow;
				this.launchProjectile();
			}
		}
	}

	private void checkTargetDistance() {
		if (this.target == null) {
			return;
		}
		// Gaps between the edges: distance between centres minus both half sizes, so touching
		// units give about 0.
		int dx = Math.abs(this.posX + this.halfWidth - (this.target.posX + this.target.width / 2)) - this.halfWidth - this.target.width / 2;
		int dy = Math.abs(this.posY + this.halfHeight - (this.target.posY + this.target.height / 2)) - this.halfHeight - this.target.height / 2;
		// The target is in range only when both axis gaps are below range.
		this.targetInRange = dx < this.range && dy < this.range;
		if (this.moving && !this.escaping) {
			// While approaching, the unit stops at half range so it does not close all the way in;
			// an escaping unit keeps going.
			if (dx < this.range / 2 && dy < this.range / 2) {
				this.moving = false;
				stopMoving();
				return;
			}
		} else {
			// Once out of range, the unit moves again unless a path request is still outstanding.
			if (!this.pathPending) {
				if (dx >= this.range || dy >= this.range) {
					moveTo(this.target.posX, this.target.posY);
				}
			}
		}
	}

	/**
	 * Returns true when a visible target was handled; update ignores the result.
	 */
	private boolean manageTarget(long timeNow) {
		boolean prog = false;
		if (this.kind == 104) {
			return false;
		} //harvester needs its own FSM

		// Whoever hit this unit last replaces the current target, which loses its highlight.
		if (this.attacker != null && this.attacker != this.target) {
			if (this.target != null) {
				this.target.selectable = false;
			}
			this.target = this.attacker;
			this.attacker = null;
			this.target.setActive(true);
		}
		if (this.target != null) {
			if (!this.target.visible) {
				this.target = null;
				this.targetInRange = false;
				return false;
			}
			checkTargetDistance();
			turnTowardTarget(timeNow);
			prog = true;
		}
		return prog;
	}

	/**
	 * Building.update runs every call so path results and timers stay current; the rest is
	 * throttled by updateInterval.
	 */
	public void update(long timeNow) {
		super.update(timeNow);
		if (timeNow - this.lastUpdate < this.updateInterval) {
			return;
		}
		this.lastUpdate = timeNow;
		if (this.pathPending) {
			return;
		}
		manageTarget(timeNow);

		if (this.moving) {
			moveAndRedraw(timeNow);
		}

		switch (getCommand()) {
			case 51:
				findTarget(timeNow);
				break;
			case 53:
				updateState(timeNow);
				break;
		}
	}
}
