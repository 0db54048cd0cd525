package unnamed;

import java.io.ByteArrayOutputStream;

/**
 * Class storing information about an Unit
 */
public abstract class Unit {

	/* instance data */
	public GameScreen owner;

	/** X position of unit */
	public int posX;

	/** Y position of unit */
	public int posY;

	/** width of unit */
	public int width;

	/** height of unit */
	public int height;

	/** half of unit width */
	public int halfWidth;

	/** half of unit height */
	public int halfHeight;

	public boolean visible;

	/** unit type; values below 100 are infantry */
	public int kind;

	public int maxHealth;
	
	public int health;
	public boolean inSight;
	public boolean dirty;
	public boolean selectable;
	public int state; 
	public long stamp;

    /**
     * Creates a new unit with the given position and size
     */
	public Unit(int x, int y, int w, int h) {
		posX = x;
		posY = y;
		width = w;
		height = h;
		halfWidth = w / 2;
		halfHeight = h / 2;
		visible = true;
        state = 0;
        inSight = true;
    }

    /**
     * Inclusive on both ends.
     */
    public static boolean inRange(int a, int b, int x) {
        return (x >= a && x <= b);
    }

	
	public boolean collidesWith(Unit unit) {
        return overlapsRect(unit.posX,unit.posY,unit.width,unit.height);
	}

    /**
     * True if any corner of the other unit lies inside this unit's box grown by within on every
     * side; a unit whose corners all fall outside is missed even if it overlaps.
     */
    public boolean collidesWithin(Unit unit, int within){
        return (
                inRange(posX-within, posX+within+width-1, unit.posX) && inRange(posY-within, posY+within+height-1, unit.posY) ||
                inRange(posX-within, posX+within+width-1, unit.posX+unit.width-1) && inRange(posY-within, posY+within+height-1, unit.posY) ||
                inRange(posX-within, posX+within+width-1, unit.posX+unit.width-1) && inRange(posY-within, posY+within+height-1, unit.posY+unit.height-1) ||
                inRange(posX-within, posX+within+width-1, unit.posX) && inRange(posY-within, posY+within+height-1, unit.posY+unit.height-1)
        );
	}

    /**
     *
     * @param x top left corner of the rectangle to check
     * @param y
     * @param w width of the rectangle to check
     * @param h
     * @return true if this unit overlaps the rectangle
     */
    public boolean overlapsRect(int x, int y, int w, int h){
        // Separating-axis test per axis: this box starts left of x and reaches past it, or starts
        // right of x but before x + w. Example: posX 5, width 4, x 7, w 2 gives dx -2, -2 + 4 > 0,
        // overlap.
        int dx = posX - x;
        if ((dx<=0 && dx+width>0) || (dx>0 && dx-w<0)) {
            int dy = posY - y;
            if ((dy<=0 && dy+height>0) || (dy>0 && dy-h<0)) {
                return true;
            }
        }
        return false;
    }

    public boolean containsPoint(int x, int y) {
        // A point is a 1 by 1 rectangle.
        return overlapsRect(x,y,1,1);
    }

    public abstract void setActive(boolean value);

	public abstract int readFrom(byte buf[], int offset);
	public abstract int writeTo(ByteArrayOutputStream out, int offset);
	public abstract int readExtra(byte buf[], int offset);
	
	/**
	 * Returns null for unlisted kinds, including 3; 100 is a SeekingUnit despite not being a
	 * structure in 101 to 104.
	 */
	public static Unit create(int kind) {
		Unit unit = null;
		switch(kind){
		case 0: case 1: case 2: case 4: case 5: case 6: case 7:
			unit = new Infantry(kind); break;
		case 101:
		case 102:
		case 103:
		case 104:
			unit = new Structure(kind); break;
		case 100:
			unit = new SeekingUnit(); break;
		}
		return unit;
	}
	/**
	 * The kind is the fifth byte of a record, read as a signed byte.
	 */
	public static int readKind(byte [] buf,int offs) { return buf[offs+4]; } 
}
