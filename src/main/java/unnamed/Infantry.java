/*
 * Models one placeable game object whose kind fixes its sprite, size, health, price and command
 * list. The kinds are building kinds that construct other objects, walls, and kind 7, which picks
 * nearby targets and fires at them. A builder first holds an unpaid preview from startBuild.
 * orderMove places and pays for it, and update advances a work timer until the item is finished
 * and handed to the owner's lists. update also runs the selection blink, hides the health bar,
 * runs timed enemy production, and aims and fires through shoot. draw and drawIcon repaint only
 * when dirty, and writeTo and readExtra save and restore the same fields in the same order,
 * including a nested queued item.
 */
package unnamed;

import java.io.ByteArrayOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Infantry extends Unit {
	private Image img;
	/**
	 * The item this builder is placing or constructing: an unpaid preview until orderMove pays for
	 * it, then the object whose health update raises on each tick; null when nothing is queued.
	 */
	public Unit queuedBuilding;
	/**
	 * update advances a build only while both flags are true, and setWorking sets them together.
	 */
	public boolean working, harvesting;
	/**
	 * delay is the tick count a build needs, workTicks the ticks done so far, and harvestDelay the
	 * milliseconds between ticks.
	 */
	private int delay, workTicks, harvestDelay;
	/**
	 * Time of the last build tick; it is also the start of the 45-second wait for enemy
	 * production, so that wait only runs out while no build is ticking.
	 */
	private long lastWorkTime;
	/**
	 * Means the sprite column, the wall line pattern, or for kind 7 the facing direction 0 to 7,
	 * depending on kind.
	 */
	public int frame;
	/**
	 * complete is false while an item is under construction, and getCommands then offers only
	 * cancel.
	 */
	public boolean enemy, complete;
	public int cost;
	private int[] commands;
	
	/**
	 * The health bar stays up for 2000 ms, counted from healthShownAt.
	 */
	private boolean showingHealth;
	private long healthShownAt;
	public Unit target;
	/**
	 * Set only once update has found the target still in range; shoot fires only then.
	 */
	private boolean hasTarget;
	/**
	 * The facing that shoot turns frame toward, one step per call.
	 */
	private int desiredDirection;
	/**
	 * Time of the last shot; kind 7 shoots at most once every 2500 ms.
	 */
	public long lastActionTime;

public Infantry(GameScreen g,int k,int x,int y) {
	super(x,y,0,0); owner=g; kind=k; initByType();
	enemy=false; workTicks=0;
}

/**
 * Creates an ownerless object at 0,0; owner must be set before any method that uses owner runs.
 */
public Infantry(int k) {
	super(0,0,0,0); owner=null; kind=k; initByType(); enemy=false; workTicks=0;
}

/**
 * Kinds 0 to 5 use the sprite column equal to their kind. Kinds 4 and 5 set no cost or commands.
 */
private void initByType() {
	setActive(false);
	complete=true; hasTarget=false;
	frame=0; desiredDirection=4;
	working=false; harvesting=false; harvestDelay=100; //bina yapmak için varsayılan süre
	// Kinds missing from the switch, such as 3, keep img and commands null.
	switch(kind) {
	case 0:
		img=GameUtil.buildingsImage;
		frame=kind;
		width=GameUtil.tileWidth; height=GameUtil.tileWidth;
		maxHealth=150;
		cost=1000;
		commands=new int[5];
		commands[0]=0;commands[1]=1;commands[2]=3;commands[3]=2;commands[4]= 4;
	break; case 1:
		img=GameUtil.buildingsImage;
		frame=kind;
		width=GameUtil.tileWidth; height=GameUtil.tileWidth;
		maxHealth=100;
		cost=400;
		commands=new int[1];
		commands[0]=4;
	break; case 2:
		img=GameUtil.buildingsImage;
		frame=kind;
		width=GameUtil.tileWidth; height=GameUtil.tileWidth;
		maxHealth=100;
		cost=700;
		commands=new int[5];
		commands[0]= 6;commands[1]= 7;commands[2]= 8;commands[3]= 9;commands[4]= 4;
	break; case 4:
		img=GameUtil.buildingsImage;
		frame=kind;
		width=GameUtil.tileWidth; height=GameUtil.tileWidth;
		maxHealth=150;
	break; case 5:
		img=GameUtil.buildingsImage;
		frame=kind;
		width=GameUtil.tileWidth; height=GameUtil.tileWidth;
		maxHealth=150;
	break; case 6:
		img=GameUtil.wallsImage;
		width=GameUtil.tileWidth/2; height=GameUtil.tileWidth/2;
		maxHealth=50;
		cost=50;
		commands=new int[1];
		commands[0]=4;
	break; case 7:
		img=GameUtil.unitsImage;
		width=GameUtil.tileWidth/2; height=GameUtil.tileWidth/2;
		maxHealth=80;
		cost=250;
		commands=new int[2];
		commands[0]=5;commands[1]= 4;
	}
	// Integer division, e.g. a 15-pixel wall gets halfWidth 7.
	halfWidth=width/2; halfHeight=height/2;
	// health starts at maxHealth.
	health=maxHealth;
	showingHealth=false; healthShownAt=0;
}

public boolean takeDamage(int damage) {
	// Returns false when this hit destroys the object: health floors at 0, the object is hidden
	// and, except for kind 5, setBlocked is called with true; a surviving hit shows the health
	// bar.
	if(health-damage<=0) {
		health=0; visible=false;
		if(kind!=5) owner.map.setBlocked(this,true);
		return false;
	}
	health-=damage;
	showingHealth=true; healthShownAt=System.currentTimeMillis();
	return true;
}

public void setWorking(boolean flag,boolean flag2) {
	working=flag; harvesting=flag2;
	// Starting to harvest resets progress, so each build counts from zero.
	if(harvesting) workTicks=0;
	// Kind 1 repaints so the working overlay drawn in draw appears or disappears; kind 2 moves one
	// sprite column on while working and back after, so true and false calls must alternate or
	// frame drifts.
	switch(kind) {
		case 1: owner.map.invalidate(posX,posY,width,height);
			break; case 2: if(working) frame++; else frame--;
	}
}

public void startBuild(int k,int x,int y) {
	// A builder in the middle of a build keeps its current item.
	if(working) return;
	// Snaps to the half-tile grid by integer division, e.g. halfTileWidth 15 and x 37 give 30.
	int u=x/GameUtil.halfTileWidth*GameUtil.halfTileWidth;
	int v=y/GameUtil.halfTileHeight*GameUtil.halfTileHeight;
	if(queuedBuilding!=null) {
		owner.map.invalidate(queuedBuilding.posX,queuedBuilding.posY,queuedBuilding.width,queuedBuilding.height);
		queuedBuilding=null;
	}
	// Codes 0 to 3 queue map-placed kinds at the snapped spot; codes 6 to 9 queue Structure
	// objects at 0,0 for orderMove to put beside the builder; any other code leaves queuedBuilding
	// null.
	switch(k) {
		case 0: queuedBuilding=new Infantry(owner,1,u,v); break;        
		case 1: queuedBuilding=new Infantry(owner,2,u,v); break;
		case 2: queuedBuilding=new Infantry(owner,6,u,v); break;
		case 3: queuedBuilding=new Infantry(owner,7,u,v); break;
		case 6: queuedBuilding=new Structure(owner,104,0,0,0); break;
		case 7: queuedBuilding=new Structure(owner,101,0,0,0); break;
		case 8: queuedBuilding=new Structure(owner,102,0,0,0); break;
		case 9: queuedBuilding=new Structure(owner,103,0,0,0); break;
	}
}

public void orderMove(int k,int x,int y) {
	// Command 10 cancels, 4 removes this object, and 5 on kind 7 picks the enemy at x,y; other
	// codes fall through to placing a waiting preview.
	if(k==10) {
		if(!complete) {
			// Cancelling an unfinished building refunds its full cost and resets the unit
			// findLeader returns.
			visible=false; owner.removeObject(this); owner.money+=cost;
			Infantry w=owner.findLeader();
			if(w!=null) {
				w.queuedBuilding=null; w.setWorking(false,false);
			}
		} else switch(kind) {
			case 0: case 2:
				// Only a paid build is refunded; an idle builder's queued item is an unpaid preview.
				if(queuedBuilding!=null&&working) {
					queuedBuilding.visible=false;
					owner.removeObject(queuedBuilding);
					if(queuedBuilding.kind<100) owner.money+=((Infantry)queuedBuilding).cost;
					else owner.money+=((Building)queuedBuilding).cost;
					queuedBuilding=null; setWorking(false,false);
					owner.toolbar.setUnit(this);
					// After the refund, a fresh unpaid preview for the toolbar's current choice is
					// queued again.
					startBuild(owner.toolbar.selectedCode(),x,y);
				}
			break; case 1:
				if(target!=null) {
					((Building)target).inSight=true;
					((Building)target).phase=0;
					target=null; setWorking(false,false);
					owner.toolbar.setUnit(this);
				}
			break;
		}
		return;
	} else if(k==4) {
		visible=false; owner.removeObject(this);
		return;
	} else if(kind==7&&k==5) {
		// setActive makes the chosen enemy start its highlight blink.
		Unit w=owner.findObjectAt(owner.enemyUnits,owner.enemyStructures,x,y);
		if(w != null) {
			w.setActive(true);
			target=w;
		}
	}
	if(queuedBuilding != null && !working) {
		// Kinds below 100 are Infantry placed at the tapped cell; higher kinds are Structure
		// objects placed automatically.
		if(queuedBuilding.kind<100) {
			int u=x/GameUtil.halfTileWidth*GameUtil.halfTileWidth;
			int v=y/GameUtil.halfTileHeight*GameUtil.halfTileHeight;
			queuedBuilding.posX=u;
			queuedBuilding.posY=v;
			if(owner.map.isSpotClear(queuedBuilding)) {
				// With too little money, a hint is shown and the preview stays queued and unpaid.
				if(((Infantry)queuedBuilding).cost>owner.money) {
					owner.showHint(owner.texts[15],false);
					return;
				} owner.money-=((Infantry)queuedBuilding).cost;
				// Build time in ticks equals the item's maxHealth, so its health bar fills as it
				// builds; walls skip this because they finish at once.
				if(queuedBuilding.kind!=6) delay=((Infantry)queuedBuilding).maxHealth;
				((Infantry)queuedBuilding).complete=false;
				owner.structures.addElement(queuedBuilding);
				owner.map.setBlocked(queuedBuilding,false); owner.map.revealAround(queuedBuilding.posX,queuedBuilding.posY,queuedBuilding.width/GameUtil.halfTileWidth*2);
				// A wall completes immediately and the builder queues another preview right away,
				// so walls can be laid one after another.
				if(queuedBuilding.kind==6) { owner.updateWallShapes(owner.structures);
					((Infantry)queuedBuilding).complete=true;
					queuedBuilding=null; startBuild(k,posX,posY);
				} else { setWorking(true,true); owner.toolbar.setUnit(this); }
				owner.map.invalidate(queuedBuilding.posX,queuedBuilding.posY,queuedBuilding.width,queuedBuilding.height);
			}
		} else {
			// A new Structure is created from code k, then paid for and put in a free cell by
			// findFreeSpot.
			startBuild(k,0,0);
			if(queuedBuilding==null){ return; }
			if(((Building)queuedBuilding).cost>owner.money) {
				owner.showHint(owner.texts[15],false);
				return;
			} owner.money-=((Building)queuedBuilding).cost;
			delay=((Building)queuedBuilding).maxHealth;
			int[] uv=findFreeSpot();
			queuedBuilding.posX=uv[0]; queuedBuilding.posY=uv[1];
			setWorking(true,true); owner.toolbar.setUnit(this);
} } }
// birimin çevresinde halkalar halinde boş bir kare arar
private int[] findFreeSpot() {
	// If no cell is free, ux and vx stay -1, so the result is -halfTileWidth,-halfTileHeight.
	int[] xy={0,0};
	// The search works in half-tile cells around the unit's centre.
	int u=(posX+halfWidth)/GameUtil.halfTileWidth;
	int v=(posY+halfHeight)/GameUtil.halfTileHeight;
	int ux=-1,vx=-1;
	for(int m=1;m<10;m++) {
		// n runs from -m+1 to m-1, so each ring's four corner cells are never tested; for each n
		// the sides are tried top, bottom, left, then right.
		for(int n=-m+1;n<m;n++) {
			// isFree is given the centre pixel of the cell.
			if(owner.map.isFree((u+n)*GameUtil.halfTileWidth+GameUtil.halfTileWidth/2,(v-m)*GameUtil.halfTileHeight+GameUtil.halfTileHeight/2,true)) {
				ux=u+n; vx=v-m;
			} else if(owner.map.isFree((u+n)*GameUtil.halfTileWidth+GameUtil.halfTileWidth/2,(v+m)*GameUtil.halfTileHeight+GameUtil.halfTileHeight/2,true)) {
				ux=u+n; vx=v+m;
			} else if(owner.map.isFree((u-m)*GameUtil.halfTileWidth+GameUtil.halfTileWidth/2,(v+n)*GameUtil.halfTileHeight+GameUtil.halfTileHeight/2,true)) {
				ux=u-m; vx=v+n;
			} else if(owner.map.isFree((u+m)*GameUtil.halfTileWidth+GameUtil.halfTileWidth/2,(v+n)*GameUtil.halfTileHeight+GameUtil.halfTileHeight/2,true)) {
				ux=u+m; vx=v+n;
			}
			// A candidate whose top-left corner lies inside one of the owner's units is rejected
			// and the search goes on.
			for(int c=owner.units.size()-1;c>=0;c--) { 
				if(((Building)owner.units.elementAt(c)).containsPoint(ux*GameUtil.halfTileWidth,vx*GameUtil.halfTileHeight)) {
					ux=-1; vx=-1; break;		
			}} if(ux!=-1 && vx!=-1) break;
		} if(ux!=-1 && vx!=-1) break;
	} xy[0]=ux*GameUtil.halfTileWidth;
	xy[1]=vx*GameUtil.halfTileHeight; return xy;
}
public int[] getCommands() {
	// While building, or while unfinished, the only command offered is 10, which orderMove treats
	// as cancel.
	return !working&&complete?commands:(new int[] {10});
}
public void update(long t) {
	// setActive sets state to 11 and it counts down once per 50 ms, about 550 ms in all; an enemy
	// loses its selection at 0, so enemy highlights only blink briefly.
	if(state>0&&t-stamp>50) {
		if(--state==0&&enemy) selectable=false;
		stamp=t; dirty=true;
	}
	// One tick runs per harvestDelay ms; because of the post-increment, delay 100 ends the build
	// on the 102nd tick, about 10.2 s when harvestDelay is 100.
	if(working&&harvesting) if(t-lastWorkTime>harvestDelay) {
		lastWorkTime=t;
		if(workTicks++>delay) {
			setWorking(false,false);
			if(queuedBuilding!=null) {
				// A finished map item is repainted with 5 extra pixels above for its health bar;
				// if it is selected, the toolbar switches to it and it starts its own default
				// preview.
				if(queuedBuilding.kind<100) { ((Infantry)queuedBuilding).complete=true;
					owner.map.invalidate(queuedBuilding.posX,queuedBuilding.posY-5,
							queuedBuilding.width,queuedBuilding.height+5);
					if(queuedBuilding.selectable) {
						owner.toolbar.setUnit(queuedBuilding);
						((Infantry)queuedBuilding).startBuild(owner.toolbar.selectedCode(),0,0);
					}
				} else if(enemy) { owner.enemyUnits.addElement(queuedBuilding);
					} else { owner.units.addElement(queuedBuilding);
						owner.map.revealAround(queuedBuilding.posX,queuedBuilding.posY,queuedBuilding.width/GameUtil.halfTileWidth*2);
					}
				// The builder drops the item and, if it is the player's selected unit, queues a
				// new preview for the toolbar's choice.
				queuedBuilding=null; if(!enemy&&selectable) {
					owner.toolbar.setUnit(this);
						startBuild(owner.toolbar.selectedCode(),0,0);
				}
		}}
		// Build progress lives in the queued object's health, which draw shows as its health bar
		// against maxHealth.
		if(queuedBuilding!=null) queuedBuilding.health=workTicks;
	} if(enemy&&kind==2&&owner.enemyUnits.size()<10&&t-lastWorkTime>45000) {
		queuedBuilding=new SeekingUnit(owner,0,0,0);
		int[] uv=findFreeSpot();
		queuedBuilding.posX=uv[0]; queuedBuilding.posY=uv[1];
		delay=((Building)queuedBuilding).maxHealth;
		setWorking(true,true);
	} if(complete&&kind==7) {
		if(target==null) {
			// The search radius is 5*width.
			if(!enemy) target=owner.map.findNearest(this,owner.enemyUnits,5*width);
			else target=owner.map.findNearest(this,owner.units,5*width);
		} else {
			if(!target.visible) {
				target=null; hasTarget=false; return;
			}
			// g and h are the horizontal and vertical gaps between the two bounding boxes,
			// negative where they overlap on that axis.
			int g=Math.abs((posX+halfWidth)-(target.posX+target.width/2))-halfWidth-target.width/2;
			int h=Math.abs((posY+halfHeight)-(target.posY+target.height/2))-halfHeight-target.height/2;
			// The target is dropped only when both gaps exceed 5*width, and the return skips the
			// health-bar timer on this tick.
			if(g>5*width&&h>5*width) {
				hasTarget=false; target.setActive(false);
				target=null;
				return;
			} hasTarget=true;
		} if(t-lastActionTime>2500) {
			lastActionTime=t;
			shoot(1);
	}} if(showingHealth&&t-healthShownAt>2000) {
		showingHealth=false;
		owner.map.invalidate(posX,posY-5,width,height);
		dirty=true;
} }
public void draw(Graphics g) {
	// Repaints only when something marked the object dirty and it is in sight.
	if(dirty&&inSight) {
		dirty=false;
		GameUtil.setClip(g,posX-owner.map.viewX,posY-owner.map.viewY,width,height);
		int w=0,fr=0; Image image=img;
		switch(kind) {
		// Complete kind 7 shifts the strip up by w to its row, then falls through to share the
		// icon logic; unfinished kinds 6 and 7 show column 11 of actionIcons and other unfinished
		// kinds show column 6.
		case 7: w=complete?5*GameUtil.halfTileWidth:0; case 6:
				if(!complete) {
					image=GameUtil.actionIcons;
					fr=11;
				} else fr=frame;
			break; default: fr=complete?frame:6;
		}
		// The image is a horizontal strip, so shifting left by fr*width shows column fr.
		g.drawImage(image,posX-owner.map.viewX-fr*width,posY-owner.map.viewY-w,Graphics.TOP|Graphics.LEFT);
		if(complete) drawIcon(g);
		// While kind 1 works, a half-tile patch of unitsImage is drawn in the lower-right quarter
		// of its cell.
		if(working) switch(kind) {
			case 1:
				GameUtil.setClip(g,posX-owner.map.viewX+GameUtil.halfTileWidth,posY-owner.map.viewY+GameUtil.halfTileHeight,
						GameUtil.halfTileWidth,GameUtil.halfTileHeight);
				g.drawImage(GameUtil.unitsImage,posX-owner.map.viewX,posY-owner.map.viewY-3*GameUtil.halfTileHeight,Graphics.TOP|Graphics.LEFT);
			break; default: break;
			}
		if(selectable||!complete) {
			if(selectable&&(!enemy||state>0)) {
				// Bright on state 0 or odd states and dark on even ones, so the frame blinks while
				// state counts down; kind 4 uses red shades.
				if(state==0||state%2==1) g.setColor(kind==4?0xff8080:0x00ff00);
				else g.setColor(kind==4?0x800000:0x006000);
				g.drawRect(posX-owner.map.viewX,posY-owner.map.viewY,width-1,height-1);
		}} if(showingHealth||selectable) {
			// The health bar is 3 px tall and sits 4 px above the object.
			GameUtil.setClip(g,posX-owner.map.viewX,posY-owner.map.viewY-4,width,3);
			GameUtil.drawBar(g,posX-owner.map.viewX,posY-owner.map.viewY-4,width-1,0xA0FFA0,maxHealth,health);
} } }
/**
 * Marks are red for enemies and green for the player, drawn over the sprite.
 */
private void drawIcon(Graphics g) {
	if(kind==5) return;
	if(enemy) g.setColor(0xff0000);
	else g.setColor(0x00ff00);
	// For walls, frame 0 to 9 picks the line pattern; any other frame draws nothing.
	if(kind==6) {
		switch(frame) {
		case 0: g.drawLine(posX-owner.map.viewX,posY-owner.map.viewY+4,posX-owner.map.viewX+width-1,posY-owner.map.viewY+4); break;
		case 1: g.drawLine(posX-owner.map.viewX+7,posY-owner.map.viewY,posX-owner.map.viewX+7,posY-owner.map.viewY+height-1); break;
		case 2: g.drawLine(posX-owner.map.viewX+7,posY-owner.map.viewY+10,posX-owner.map.viewX+7,posY-owner.map.viewY+height-1);
				g.drawLine(posX-owner.map.viewX+7,posY-owner.map.viewY+10,posX-owner.map.viewX+13,posY-owner.map.viewY+4);
				g.drawLine(posX-owner.map.viewX+8,posY-owner.map.viewY+10,posX-owner.map.viewX+14,posY-owner.map.viewY+4); break;
		case 3: g.drawLine(posX-owner.map.viewX+7,posY-owner.map.viewY+10,posX-owner.map.viewX+7,posY-owner.map.viewY+height-1);
				g.drawLine(posX-owner.map.viewX,posY-owner.map.viewY+4,posX-owner.map.viewX+6,posY-owner.map.viewY+10);
				g.drawLine(posX-owner.map.viewX+1,posY-owner.map.viewY+4,posX-owner.map.viewX+6,posY-owner.map.viewY+9); break;
		case 4: g.drawLine(posX-owner.map.viewX+11,posY-owner.map.viewY+4,posX-owner.map.viewX+width-1,posY-owner.map.viewY+4);
				g.drawLine(posX-owner.map.viewX+7,posY-owner.map.viewY,posX-owner.map.viewX+10,posY-owner.map.viewY+3);         
				g.drawLine(posX-owner.map.viewX+8,posY-owner.map.viewY,posX-owner.map.viewX+11,posY-owner.map.viewY+3); break;
		case 5: g.drawLine(posX-owner.map.viewX,posY-owner.map.viewY+4,posX-owner.map.viewX+4,posY-owner.map.viewY+4);
				g.drawLine(posX-owner.map.viewX+3,posY-owner.map.viewY+3,posX-owner.map.viewX+6,posY-owner.map.viewY);
				g.drawLine(posX-owner.map.viewX+4,posY-owner.map.viewY+3,posX-owner.map.viewX+7,posY-owner.map.viewY);     
				break; case 6: g.drawLine(posX-owner.map.viewX+4,posY-owner.map.viewY+4,posX-owner.map.viewX+width-1,posY-owner.map.viewY+4);
				break; case 7: g.drawLine(posX-owner.map.viewX,posY-owner.map.viewY+4,posX-owner.map.viewX+width-5,posY-owner.map.viewY+4);
				break; case 8: g.drawLine(posX-owner.map.viewX+7,posY-owner.map.viewY+2,posX-owner.map.viewX+7,posY-owner.map.viewY+height-1);
				break; case 9: g.drawLine(posX-owner.map.viewX+7,posY-owner.map.viewY,posX-owner.map.viewX+7,posY-owner.map.viewY+height-3);
	} } else if(kind==1) {
		g.drawLine(posX-owner.map.viewX+12,posY-owner.map.viewY+1,posX-owner.map.viewX+17,posY-owner.map.viewY+1);
		g.drawLine(posX-owner.map.viewX+14,posY-owner.map.viewY+2,posX-owner.map.viewX+15,posY-owner.map.viewY+2);
		g.drawLine(posX-owner.map.viewX+6,posY-owner.map.viewY+8,posX-owner.map.viewX+11,posY-owner.map.viewY+8);
		g.drawLine(posX-owner.map.viewX+8,posY-owner.map.viewY+9,posX-owner.map.viewX+9,posY-owner.map.viewY+9);
	} else if(kind==2) {
		g.drawLine(posX-owner.map.viewX+13,posY-owner.map.viewY+16,posX-owner.map.viewX+16,posY-owner.map.viewY+16);
		g.drawLine(posX-owner.map.viewX+12,posY-owner.map.viewY+17,posX-owner.map.viewX+17,posY-owner.map.viewY+17);
		g.drawLine(posX-owner.map.viewX+13,posY-owner.map.viewY+18,posX-owner.map.viewX+16,posY-owner.map.viewY+18);
	} else if(kind==0) {
		g.drawLine(posX-owner.map.viewX+5,posY-owner.map.viewY+5,posX-owner.map.viewX+8,posY-owner.map.viewY+5);
		g.drawLine(posX-owner.map.viewX+5,posY-owner.map.viewY+7,posX-owner.map.viewX+8,posY-owner.map.viewY+7);    
		g.drawLine(posX-owner.map.viewX+8,posY-owner.map.viewY+5,posX-owner.map.viewX+8,posY-owner.map.viewY+7);    
	} else if(kind==7) {
		g.drawLine(posX-owner.map.viewX+6,posY-owner.map.viewY+8,posX-owner.map.viewX+6,posY-owner.map.viewY+10);
		g.drawLine(posX-owner.map.viewX+5,posY-owner.map.viewY+11,posX-owner.map.viewX+5,posY-owner.map.viewY+12);   
} }
public void setActive(boolean flag) {
	selectable=flag;
	// Selecting restarts the blink countdown read by update and draw; deselecting leaves state to
	// run out.
	if(selectable) {
		state=11; stamp=System.currentTimeMillis();
} }
// hedef yöne en kısa yoldan dönmek için adım yönü (1 veya -1)
private int turnStep(int newframe,int oldframe) {
	// s1 counts forward steps and s2 backward steps from newframe to oldframe modulo 7, capped at
	// 7; e.g. newframe 1 and oldframe 3 give s1 2 and s2 -5, so the result is 1.
	if(newframe==oldframe) return 0;
	int s1=0,s2=0;
	while((newframe+s1)%7!=oldframe&&s1<7) s1++;
	while(((newframe+7+s2)%7!=oldframe&&Math.abs(s2)<7)) s2--;
	if(s1<Math.abs(s2)) return 1;
	else return -1;
}
public void shoot(int k) {
	ImageEffect shot=null;
	int u=posX+halfWidth;
	int v=posY+height/3;
	int oldFrame=frame;
	// Each call turns one step toward desiredDirection, wrapping within 0 to 7.
	if(frame!=desiredDirection) {
		frame+=turnStep(frame,desiredDirection);
		if(frame>7) frame=0;
		else if(frame<0) frame=7;
	}
	if(oldFrame!=frame) owner.map.invalidate(posX,posY,width,height);
	if(target != null && hasTarget) {
		// The aim is recomputed in half-tile cells from a point a third of the way down this unit
		// to the target's centre, and later calls turn toward it.
		desiredDirection=owner.map.directionOf(desiredDirection,u/GameUtil.halfTileWidth,v/GameUtil.halfTileHeight,(target.posX+target.width/2)/GameUtil.halfTileWidth,(target.posY+target.height/2)/GameUtil.halfTileHeight);
		int w=owner.map.dirX(frame);
		int h=owner.map.dirY(frame);
		// The shot starts just past the unit's edge in the current facing, not the new aim.
		int ux=u+(width/2+2)*w;
		int vx=v+(height/3+2)*h;
		shot=new ImageEffect(owner,this,k,ux,vx,frame);
		if(!enemy) owner.missiles.addElement(shot); else owner.projectiles.addElement(shot);
}}
public int readFrom(byte[] data,int offset) {
	// A level record: 4 leading bytes are skipped, kind is read as a signed byte, then the
	// positions as high-byte-first 16-bit values.
	offset+=4; kind=data[offset++];
	posX=GameUtil.toUnsigned(data[offset++])*256+GameUtil.toUnsigned(data[offset++]);
	posY=GameUtil.toUnsigned(data[offset++])*256+GameUtil.toUnsigned(data[offset++]);
	// Positions come in 15-pixel steps and are rescaled to half the tile width, e.g. tileWidth 20
	// turns 45 into 45/15*10 = 30.
	if(GameUtil.tileWidth!=30) {
		posX=posX/15*(GameUtil.tileWidth/2); posY=posY/15*(GameUtil.tileHeight/2);
	} offset+=4; offset++;
	maxHealth=GameUtil.toUnsigned(data[offset++])*256+GameUtil.toUnsigned(data[offset++]);
	health=maxHealth; offset+=4; offset++;
	enemy=data[offset++]==1;
	return offset;
}
/**
 * Layout: kind, posX, posY, selectable, maxHealth, health, enemy, frame, desiredDirection, complete,
 * working. harvesting, workTicks and delay follow only while working, and a nested record only
 * when also complete. 16-bit fields are high byte first and keep only the low 16 bits. readExtra
 * must read in this same order.
 */
public int writeTo(ByteArrayOutputStream out,int offset) {
	out.write(kind);
	// write keeps only the low 8 bits, e.g. posX 300 becomes the bytes 1 and 44.
	out.write(posX/256);
	out.write(posX%256);
	out.write(posY/256);
	out.write(posY%256);
	out.write(selectable?1:0);
	out.write(maxHealth/256);
	out.write(maxHealth%256);
	out.write(health/256);
	out.write(health%256);
	out.write(enemy?1:0);
	out.write(frame);
	out.write(desiredDirection);
	out.write(complete?1:0);
	out.write(working?1:0);
	if(working) {
		out.write(harvesting?1:0);
		out.write(workTicks/256);
		out.write(workTicks%256);
		out.write(delay/256);
		out.write(delay%256);
		if(complete) {
			// The flag byte telling whether a nested record follows exists only for a complete
			// builder that is working.
			out.write(queuedBuilding!=null?1:0);
			// The offset argument is only passed through to the nested writeTo and returned.
			if(queuedBuilding!=null) offset=queuedBuilding.writeTo(out,offset);
	} } return offset;
}
public int readExtra(byte[] data,int offset) {
	// owner must already be set, because a nested item is given the same owner.
	kind=GameUtil.toUnsigned(data[offset++]);
	posX=GameUtil.toUnsigned(data[offset++])*256+GameUtil.toUnsigned(data[offset++]);
	posY=GameUtil.toUnsigned(data[offset++])*256+GameUtil.toUnsigned(data[offset++]);
	selectable=data[offset++]==1;
	maxHealth=GameUtil.toUnsigned(data[offset++])*256+GameUtil.toUnsigned(data[offset++]);
	health=GameUtil.toUnsigned(data[offset++])*256+GameUtil.toUnsigned(data[offset++]);
	enemy=data[offset++]==1;
	frame=GameUtil.toUnsigned(data[offset++]);
	desiredDirection=GameUtil.toUnsigned(data[offset++]);
	complete=data[offset++]==1;
	working=data[offset++]==1;
	if(working) {
		harvesting=data[offset++]==1;
		workTicks=GameUtil.toUnsigned(data[offset++])*256+GameUtil.toUnsigned(data[offset++]);
		delay=GameUtil.toUnsigned(data[offset++])*256+GameUtil.toUnsigned(data[offset++]);
		if(complete) {
			if(data[offset++]==1) {
				// The kind byte is peeked without advancing so create can choose the class; the
				// nested readExtra then reads it itself.
				queuedBuilding=Unit.create(data[offset]);
				queuedBuilding.owner=owner;
				offset=queuedBuilding.readExtra(data,offset);
				// Only map-placed items join structures now; a Structure joins a units list when
				// update finishes it.
				if(queuedBuilding.kind<100) {
					owner.structures.addElement(queuedBuilding);
	} } } } return offset;
}
/**
 * Any command outside 0 to 10 also returns false.
 */
public static boolean needsConfirmation(int command) {
	// Command 4, which orderMove uses to remove this object, and 10, which it uses to cancel, are
	// among those needing confirmation.
	switch(command) {
	case 0: case 1: case 2: case 3: case 5: return false;
	case 4: case 6: case 7: case 8: case 9: case 10: return true;
} return false;
}

}
