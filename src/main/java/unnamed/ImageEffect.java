/*
 * A projectile effect that travels two pixels per move in a fixed direction from its start point,
 * stopping and hiding when its step budget runs out or the map refuses the next position. update
 * and paint share the dirty flag: update sets it after each move and recomputes inSight, and paint
 * draws only while both are set, then clears dirty. The sprite sheet holds eight frames side by
 * side, and the direction value picks which frame shows. The save and load methods read and write
 * nothing.
 */
package unnamed;

import java.io.ByteArrayOutputStream;

import javax.microedition.lcdui.Graphics;

public class ImageEffect extends Unit {

    private int type;
    private int direction;
    private int remainingSteps;
    private int frameDelay;
    public Unit parent;
    private long lastUpdate;

    public ImageEffect(GameScreen owner, Unit parent, int type, int posX, int posY, int direction) {
        super(posX, posY, 0, 0);
        this.owner = owner;
        this.parent = parent;
        this.type = type;
        this.posX = posX;
        this.posY = posY;
        this.direction = direction;
        // The width is one eighth of the sheet, for example 8 pixels for a 64-pixel-wide image.
        this.width = GameUtil.projectileImages[type].getWidth() / 8;
        this.height = GameUtil.projectileImages[type].getHeight();
        // Only types 0 and 1 set a health (the damage a hit deals), delay and range; other types
        // leave them at zero, so the effect hides on its first allowed move.
        switch (type) {
            case 0:
                this.health = 7;
                frameDelay = 5;
                remainingSteps = 50;
                break;
            case 1:
                this.health = 15;
                frameDelay = 40;
                remainingSteps = 70;
                break;
        }
    }

    public void update(long currentTime) {
        // Moves at most once per frameDelay milliseconds, e.g. every 5 ms for type 0 and every 40
        // ms for type 1.
        if (currentTime - lastUpdate > frameDelay) {
            lastUpdate = currentTime;
            // The map checks the one-unit offset in the travel direction; if placement there
            // fails, the effect hides without moving.
            if (owner.map.canPlace(this, owner.map.dirX(direction), owner.map.dirY(direction), false)) {
                if (remainingSteps > 0) {
                    posX += owner.map.dirX(direction) * 2;
                    posY += owner.map.dirY(direction) * 2;
                    // The budget shrinks by 2 per move, so type 0's 50 allows 25 moves.
                    remainingSteps -= 2;
                    dirty = true;
                    inSight = owner.map.isInSight(this);
                } else {
                    this.visible = false;
                }
            } else {
                this.visible = false;
            }
        }
    }

    public void paint(Graphics g) {
        if (dirty && inSight) {
            dirty = false;
            GameUtil.setClip(g, posX - owner.map.viewX, posY - owner.map.viewY, width, height);
            // The whole sheet is shifted left by direction frames under a one-frame clip, so
            // direction 3 shows the fourth frame.
            g.drawImage(GameUtil.projectileImages[type], posX - owner.map.viewX - direction * width, posY - owner.map.viewY, Graphics.LEFT | Graphics.TOP);
            owner.map.invalidate(posX, posY, width, height);
        }
    }

    public void setActive(boolean active) {
    }

    /**
     * The effect keeps no saved state, so the read and write methods return the index they were
     * given.
     */
    public int readFrom(byte[] data, int index) {
        return index;
    }

    public int writeTo(ByteArrayOutputStream baos, int idx) {
        return idx;
    }

    public int readExtra(byte[] buf, int idx) {
        return idx;
    }
}
