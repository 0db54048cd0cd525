/*
 * Holds a tile map whose cells are split into 2x2 quadrants, answers movement, placement and sight
 * questions against it, tracks fog of war and draws it. readMap or restoreState must run first,
 * because they size the view and allocate the tiles, occupancy and dirty grids that the grid
 * methods index without further checks. Occupied quadrant bits in occupancy are set and cleared by
 * setBlocked, and reveal bits are set by revealAround and revealAll. invalidate and scrollTo mark
 * quadrants in dirty, drawDirty repaints revealed dirty cells and clears their marks, paint blacks
 * out unrevealed quadrants over the view, and render draws a scaled minimap of the whole map.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class GameMap {
	/**
	 * Indexed as [quadrant row][quadrant col]; the same four bits also serve as per-quadrant
	 * repaint marks in dirty.
	 */
	private static final int[][] quadrantMasks = { { 1, 2 }, { 4, 8 } };
	/**
	 * High nibble of an occupancy byte, so (entry & 240) tests for any revealed quadrant and ==
	 * 240 for a fully revealed cell.
	 */
	private static final int[][] revealMasks = { { 16, 32 }, { 64, 128 } };
	/**
	 * SectionLoader entries in the order readMap met them; getObject addresses them from 1.
	 */
	private Vector objects;
	/**
	 * Raw tile byte per cell; cellShape, drawTiles and drawDirty each map these values
	 * differently.
	 */
	private byte[][] tiles;
	/**
	 * Per cell, bits 1, 2, 4 and 8 mark a unit in the top-left, top-right, bottom-left and
	 * bottom-right quadrant (quadrantMasks). Bits 16, 32, 64 and 128 mark the same quadrants as
	 * revealed (revealMasks). A cell with all of 240 set is fully revealed.
	 */
	private byte[][] occupancy;
	/**
	 * Per cell, quadrant bits awaiting repaint; writeMap does not save it.
	 */
	private byte[][] dirty;
	public int pixelWidth;
	public int pixelHeight;
	/**
	 * Top-left corner of the visible window, in map pixels.
	 */
	public int viewX;
	public int viewY;
	public int viewWidth;
	public int viewHeight;
	private int maxWidth;
	private int maxHeight;
	public GameScreen owner;
	public String title;
	/**
	 * Size of one map cell on the minimap drawn by render.
	 */
	private int cellWidth;
	private int cellHeight;
	public int rows;
	public int cols;
	private int halfViewWidth;
	private int halfViewHeight;
	/**
	 * Set only here in the constructor from the initial view size; readMap and restoreState do not
	 * recompute them.
	 */
	private int visibleCols;
	private int visibleRows;

	public GameMap(GameScreen owner, int maxWidth, int maxHeight, int cellWidth, int cellHeight) {
		this.owner = owner;
		this.maxWidth = maxWidth;
		this.maxHeight = maxHeight;
		viewWidth = maxWidth;
		viewHeight = maxHeight;
		viewX = 0;
		viewY = 0;
		this.cellWidth = cellWidth;
		this.cellHeight = cellHeight;
		objects = new Vector();
		halfViewWidth = viewWidth / 2;
		halfViewHeight = viewHeight / 2;
		// One extra column covers a view scrolled part-way into a tile; e.g. viewWidth 176 and
		// tileWidth 16 give 11 + 0 + 1 = 12.
		visibleCols = (viewWidth / GameUtil.tileWidth) + ((viewWidth % GameUtil.tileWidth > 0) ? 1 : 0) + 1;
		visibleRows = (viewHeight / GameUtil.tileHeight) + ((viewHeight % GameUtil.tileHeight > 0) ? 1 : 0) + 1;
	}

	/**
	 * x and y are in half-tile units, so x / 2 is the cell column and x % 2 the quadrant column;
	 * -1 means impassable, otherwise the step cost.
	 */
	public int moveCost(int x, int y, boolean touchMode, boolean diagonal) {
		if (x < 0 || x / 2 > cols - 1 || y < 0 || y / 2 > rows - 1) {
			return -1;
		}
		int res = 0;
		int[][] shape = cellShape(tiles[y / 2][x / 2]);
		// Touch mode tests one quadrant only: e.g. x = 5, y = 2 checks cell row 1, col 2, quadrant
		// [0][1], and costs 10 straight or 14 diagonal.
		if (touchMode) {
			if (shape[y % 2][x % 2] == 1) {
				return -1;
			}
			res = diagonal ? 14 : 10;
			if ((occupancy[y / 2][x / 2] & quadrantMasks[y % 2][x % 2]) != 0) {
				return -1;
			}
		} else {
			// Otherwise the whole cell must be free of terrain and occupants, at double cost (20
			// or 28); here x % 2 and y % 2 make no difference.
			if (shape[0][0] + shape[0][1] + shape[1][0] + shape[1][1] > 0) {
				return -1;
			}
			res = diagonal ? 28 : 20;
			byte cellOccupancy = occupancy[y / 2][x / 2];
			if ((cellOccupancy & quadrantMasks[0][0]) != 0 || (cellOccupancy & quadrantMasks[0][1]) != 0
					|| (cellOccupancy & quadrantMasks[1][0]) != 0 || (cellOccupancy & quadrantMasks[1][1]) != 0) {
				return -1;
			}
		}
		return res;
	}

	/**
	 * Centres the view on map pixel (x, y), clamped so the window stays on the map; returns true
	 * and invalidates the whole view only if it moved.
	 */
	public boolean scrollTo(int x, int y) {
		int xTo = viewX;
		int yTo = viewY;

		// An axis whose coordinate is on or beyond the map edge keeps its current offset.
		if (x > 0 && x < pixelWidth - 1) {
			xTo = x - halfViewWidth;
			if (xTo > pixelWidth - viewWidth - 1) {
				xTo = pixelWidth - viewWidth - 1;
			}
			// The lower clamp runs last so a map no wider than the view ends at 0 even though the
			// upper bound was negative.
			if (xTo < 0) {
				xTo = 0;
			}
		}
		if (y > 0 && y < pixelHeight - 1) {
			yTo = y - halfViewHeight;
			if (yTo > pixelHeight - viewHeight - 1) {
				yTo = pixelHeight - viewHeight - 1;
			}
			if (yTo < 0) {
				yTo = 0;
			}
		}
		if (xTo == viewX && yTo == viewY) {
			return false;
		}

		viewX = xTo;
		viewY = yTo;
		invalidate(viewX, viewY, viewWidth, viewHeight);
		return true;
	}

	/**
	 * xAt and yAt are map pixels; they are converted to half-tile indexes, and the quadrant is
	 * free if its terrain shape is open and, when useOccupancy is set, no unit holds it.
	 */
	public boolean isFree(int xAt, int yAt, boolean useOccupancy) {
		int xAtHalf = xAt / GameUtil.halfTileWidth;
		int yAtHalf = yAt / GameUtil.halfTileHeight;

		if (xAt < 0 || yAt < 0 || xAt > pixelWidth - 1 || yAt > pixelHeight - 1 || yAtHalf / 2 > rows - 1
				|| xAtHalf / 2 > cols - 1) {
			return false;
		}

		if (cellShape(tiles[yAtHalf / 2][xAtHalf / 2])[yAtHalf % 2][xAtHalf % 2] != 0) {
			return false;
		}
		if (useOccupancy) {
			return (occupancy[yAtHalf / 2][xAtHalf / 2] & quadrantMasks[yAtHalf % 2][xAtHalf % 2]) == 0;
		} else {
			return true;
		}
	}

	public boolean canPlace(Unit unit, int xAdd, int yAdd, boolean useOccupancy) {
		int xNew = unit.posX + xAdd;
		int yNew = unit.posY + yAdd;
		// Only the four corner pixels of the moved bounding box are tested, each through isFree.
		boolean canPlace = isFree(xNew, yNew, useOccupancy) && isFree(xNew + unit.width - 1, yNew, useOccupancy)
				&& isFree(xNew, yNew + unit.height - 1, useOccupancy)
				&& isFree(xNew + unit.width - 1, yNew + unit.height - 1, useOccupancy);

		if (!canPlace) {
			return false;
		}
		return true;
	}

	/**
	 * Maps a tile value to the quadrants its terrain blocks (1 = blocked): 3, 5, 6, 7 and 9 block
	 * all four, 2, 4, 8 and 10 each leave one corner open, and any other value blocks nothing.
	 */
	private int[][] cellShape(int tileIdx) {
		int[][] shape = new int[2][2];

		shape[0][0] = 0;
		shape[0][1] = 0;
		shape[1][0] = 0;
		shape[1][1] = 0;
		switch (tileIdx) {
		case 3:
		case 5:
		case 6:
		case 7:
		case 9:
			shape[0][0] = 1;
			shape[0][1] = 1;
			shape[1][0] = 1;
			shape[1][1] = 1;
			break;
		case 4:
			shape[0][0] = 1;
			shape[1][0] = 1;
			shape[1][1] = 1;
			break;
		case 8:
			shape[0][0] = 1;
			shape[0][1] = 1;
			shape[1][1] = 1;
			break;
		case 10:
			shape[0][0] = 1;
			shape[0][1] = 1;
			shape[1][0] = 1;

			break;
		case 2:
			shape[0][1] = 1;
			shape[1][0] = 1;
			shape[1][1] = 1;
			break;
		}

		return shape;
	}

	/**
	 * Requires free terrain and occupancy under the unit's corners, a reveal bit in its cell, and
	 * no collision with oreFields, units or enemyUnits.
	 */
	public boolean isSpotClear(Unit unit) {
		int xAtHalf = (unit.posX) / GameUtil.halfTileWidth;
		int yAtHalf = (unit.posY) / GameUtil.halfTileHeight;
		boolean isTerrainFree = canPlace(unit, 0, 0, true);

		if (!isTerrainFree) {
			return false;
		}
		boolean cornersFree;

		// A unit wider or taller than a half tile passes if its top-left cell byte is non-zero at
		// all; a smaller one needs the reveal bit of the exact quadrant under its top-left pixel.
		if (unit.width > GameUtil.halfTileWidth || unit.height > GameUtil.halfTileHeight) {
			cornersFree = occupancy[yAtHalf / 2][xAtHalf / 2] != 0;
		} else {
			cornersFree = (occupancy[yAtHalf / 2][xAtHalf / 2] & revealMasks[yAtHalf % 2][xAtHalf % 2]) != 0;
		}
		if (!cornersFree) {
			return false;
		}

		// Collision checks run after the cheaper grid tests and stop at the first hit.
		for (int j = owner.oreFields.size() - 1; j >= 0; j--) {
			Infantry unit1 = (Infantry) owner.oreFields.elementAt(j);

			if (unit.collidesWith(unit1)) {
				return false;
			}
		}
		for (int j = owner.units.size() - 1; j >= 0; j--) {
			Building unit1 = (Building) owner.units.elementAt(j);

			if (unit.collidesWith(unit1)) {
				return false;
			}
		}
		for (int j = owner.enemyUnits.size() - 1; j >= 0; j--) {
			Building unit1 = (Building) owner.enemyUnits.elementAt(j);

			if (unit.collidesWith(unit1)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Repaints only cells both marked dirty and at least partly revealed, drawing at view-relative
	 * tile positions; lineTop and lineHeight are not read.
	 */
	public void drawDirty(Graphics g, int lineTop, int lineHeight) {
		int firstCol = viewX / GameUtil.tileWidth;
		int firstRow = viewY / GameUtil.tileHeight;

		for (int row = 0; row < visibleRows; row++) {
			// On running past the last map row the clip is reset to the whole view before
			// returning.
			if (row + firstRow > rows - 1) {
				g.setClip(0, 0, viewWidth, viewHeight);
				return;
			}
			for (int col = 0; col < visibleCols; col++) {
				if (col + firstCol > cols - 1) {
					continue;
				}
				if (dirty[firstRow + row][firstCol + col] != 0) {
					// Unrevealed dirty cells keep their marks, so they get drawn once a reveal bit
					// appears.
					if ((occupancy[firstRow + row][firstCol + col] & 240) != 0) {
						// The tile value minus one is the index passed to drawCell.
						drawCell(g, (byte) (tiles[firstRow + row][firstCol + col] - 1),
								dirty[firstRow + row][firstCol + col], col * GameUtil.tileWidth,
								row * GameUtil.tileHeight);
						dirty[firstRow + row][firstCol + col] = 0;
					}
				}

			}
		}
	}

	/**
	 * Draws one cell from GameUtil.tilesImage, clipped to just the dirty quadrants; xAt and yAt
	 * are tile-aligned and shifted by the view's sub-tile offset.
	 */
	private void drawCell(Graphics g, byte tileType, byte dirtyFlag, int xAt, int yAt) {
		if (dirtyFlag == 0) {
			return;
		}
		int xOffset = viewX % GameUtil.tileWidth;
		int yOffset = viewY % GameUtil.tileHeight;
		int ySrc = 0;
		int xSrc = 0;

		// Source tiles sit five to a row: e.g. tileType 7 gives column 2, row 1; 0 and
		// out-of-range values use the top-left tile.
		if (tileType > 0 && tileType <= 10) {
			xSrc = (tileType % 5) * GameUtil.tileWidth;
			ySrc = (tileType / 5) * GameUtil.tileHeight;
		}
		// Three or four dirty quadrants repaint the whole tile, which is simpler than clipping an
		// L shape.
		if ((dirtyFlag & 15) == 15
				|| ((dirtyFlag & 1) > 0 ? 1 : 0) + ((dirtyFlag & 2) > 0 ? 1 : 0) + ((dirtyFlag & 4) > 0 ? 1 : 0)
						+ ((dirtyFlag & 8) > 0 ? 1 : 0) == 3) {
			GameUtil.setClip(g, xAt - xOffset, yAt - yOffset, GameUtil.tileWidth, GameUtil.tileHeight);
		} else {
			if ((dirtyFlag & 3) == 3) {
				GameUtil.setClip(g, xAt - xOffset, yAt - yOffset, GameUtil.tileWidth,
						GameUtil.halfTileHeight);

			} else if ((dirtyFlag & 12) == 12) {
				GameUtil.setClip(g, xAt - xOffset, yAt - yOffset + GameUtil.halfTileHeight, GameUtil.tileWidth,
						GameUtil.halfTileHeight);

			} else if ((dirtyFlag & 5) == 5) {
				GameUtil.setClip(g, xAt - xOffset, yAt - yOffset, GameUtil.halfTileWidth,
						GameUtil.tileHeight);

			} else if ((dirtyFlag & 10) == 10) {
				GameUtil.setClip(g, xAt - xOffset + GameUtil.halfTileWidth, yAt - yOffset,
						GameUtil.halfTileWidth, GameUtil.tileHeight);

			} else {
				// Reached for one quadrant or a diagonal pair (flags 6 or 9); a pair needs two
				// draws, one per quadrant clip.
				boolean topDone = false;
				if ((dirtyFlag & 3) > 0) {
					GameUtil.setClip(g,
							xAt - xOffset + (((dirtyFlag & 2) > 0) ? GameUtil.halfTileWidth : 0),
							yAt - yOffset, GameUtil.halfTileWidth,
							GameUtil.halfTileHeight);
					topDone = true;
				}
				if ((dirtyFlag & 12) > 0) {
					// The top quadrant is drawn now because the clip is about to be replaced by
					// the bottom one.
					if (topDone) {
						g.drawImage(GameUtil.tilesImage, xAt - xSrc - xOffset,
								yAt - ySrc - yOffset, Graphics.TOP | Graphics.LEFT);
					}
					GameUtil.setClip(g,
							xAt - xOffset + (((dirtyFlag & 8) > 0) ? GameUtil.halfTileWidth : 0),
							yAt - yOffset + GameUtil.halfTileHeight, GameUtil.halfTileWidth,
							GameUtil.halfTileHeight);

				}
			}
		}
		// The whole tile image is drawn shifted so only the wanted tile falls inside the clip.
		g.drawImage(GameUtil.tilesImage, xAt - xSrc - xOffset, yAt - ySrc - yOffset, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Overlays black on every quadrant of the view that has no reveal bit, whole tiles where none
	 * of the four is revealed.
	 */
	public void paint(Graphics g) {
		int firstCol = viewX / GameUtil.tileWidth;
		int firstRow = viewY / GameUtil.tileHeight;
		int xOffset = viewX % GameUtil.tileWidth;
		int yOffset = viewY % GameUtil.tileHeight;

		g.setColor(0);
		for (int shellRow = 0; shellRow < visibleRows; shellRow++) {
			if (shellRow + firstRow > rows - 1) {
				break;
			}

			for (int col = 0; col < visibleCols; col++) {
				if (col + firstCol > cols - 1) {
					continue;
				}
				byte occupancyEntry = occupancy[firstRow + shellRow][firstCol + col];

				// Fully revealed cells need no fog.
				if ((occupancyEntry & 240) == 240) {
					continue;
				}
				if ((occupancyEntry & 240) == 0) {
					g.fillRect(col * GameUtil.tileWidth - xOffset, shellRow * GameUtil.tileHeight - yOffset,
							GameUtil.tileWidth, GameUtil.tileHeight);
				} else {
					for (int quadRow = 0; quadRow < 2; quadRow++) {
						for (int quadCol = 0; quadCol < 2; quadCol++) {
							if ((occupancyEntry & revealMasks[quadRow][quadCol]) == 0) {
								g.fillRect(col * GameUtil.tileWidth + quadCol * GameUtil.halfTileWidth - xOffset,
										shellRow * GameUtil.tileHeight + quadRow * GameUtil.halfTileHeight - yOffset,
										GameUtil.halfTileWidth, GameUtil.halfTileHeight);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Directions run clockwise from 0 (up); 1 to 3 step right and 5 to 7 step left.
	 */
	public int dirX(int shift) {
		int xChange = 0;

		if (shift == 1 || shift == 2 || shift == 3) {
			xChange = 1;
		} else if (shift == 5 || shift == 6 || shift == 7) {
			xChange = -1;
		}
		return xChange;
	}

	/**
	 * Screen y grows downward, so 3 to 5 step down and 7, 0 and 1 step up.
	 */
	public int dirY(int shift) {
		int yChange = 0;

		if (shift == 3 || shift == 4 || shift == 5) {
			yChange = 1;
		} else if (shift == 7 || shift == 0 || shift == 1) {
			yChange = -1;
		}
		return yChange;
	}

	/**
	 * Sets reveal bits over a square of 2*size+1 half tiles centred on pixel (x, y), skipping its
	 * four corners and anything off the map; e.g. size 2 reveals up to 21 quadrants, while size 0
	 * reveals none because its single square counts as a corner.
	 */
	public void revealAround(int x, int y, int size) {
		int xStart = x / GameUtil.halfTileWidth - size;
		int yStart = y / GameUtil.halfTileHeight - size;
		boolean newlyRevealed = false;

		for (int j = 0; j < size * 2 + 1; j++) {
			for (int w = 0; w < size * 2 + 1; w++) {
				int xc = xStart + w;
				int yc = yStart + j;

				if (yc < 0 || yc >= (rows * 2) || xc < 0 || xc >= (cols * 2)) {
					continue;
				}
				if (j == 0 && w == 0) {
					continue;
				}
				if (j == 0 && w == size * 2) {
					continue;
				}
				if (j == size * 2 && w == 0) {
					continue;
				}
				if (j == size * 2 && w == size * 2) {
					continue;
				}
				byte occupancyEntry = occupancy[yc / 2][xc / 2];

				if ((occupancyEntry & revealMasks[yc % 2][xc % 2]) == 0) {
					newlyRevealed = true;
				}
				occupancyEntry = (byte) (occupancyEntry | revealMasks[yc % 2][xc % 2]);
				occupancy[yc / 2][xc / 2] = occupancyEntry;
			}
		}
		if (newlyRevealed) {
			// Repainting and the owner's visibility update happen only if some quadrant was newly
			// revealed.
			invalidate(x - size * GameUtil.halfTileWidth, y - size * GameUtil.halfTileHeight,
					size * GameUtil.halfTileWidth * 3, size * GameUtil.halfTileHeight * 3);
			owner.updateAllVisibility();
		}
	}

	public int minimapWidth() {
		return cols * cellWidth;
	}

	public int minimapHeight() {
		return rows * cellHeight;
	}

	/**
	 * Fills each revealed cell of the minimap with a flat colour, or draws it pixel by pixel
	 * through drawShape for the tile values listed as terrain.
	 */
	private void drawTiles(Graphics g, int xOffset, int yOffset) {
		int color = 0;
		boolean isTerrain = false;

		for (int row = 0; row < rows; row++) {
			for (int col = 0; col < cols; col++) {
				// Cells with no reveal bit are skipped here and blacked out later by render.
				if ((occupancy[row][col] & 240) == 0) {
					continue;
				}
				isTerrain = false;
				switch (tiles[row][col]) {
				case 2:
				case 4:
				case 8:
				case 10:
				case 11:
				case 12:
				case 13:
				case 14:
				case 15:
				case 16:
				case 17:
				case 18:
					isTerrain = true;
					break;
				case 3:
				case 5:
				case 6:
				case 7:
				case 9:
					color = 0x6600;
					break;
				default:
					color = 0x999966;
					break;
				}
				if (!isTerrain) {
					g.setColor(color);
					g.fillRect(col * cellWidth + xOffset, row * cellHeight + yOffset,
							cellWidth, cellHeight);
				} else {
					drawShape(g, tiles[row][col], col * cellWidth + xOffset, row
							* cellHeight + yOffset, cellHeight);
				}
			}
		}
	}

	/**
	 * Draws the minimap at (xOffset, yOffset): terrain, then objects from each owner list scaled
	 * down by the tile-to-cell ratio, then fog, then the view frame.
	 */
	public void render(Graphics g, int xOffset, int yOffset) {
		// Map pixels are divided by this ratio; e.g. tileWidth 16 over cellWidth 4 gives 4.
		int widthRatio = GameUtil.tileWidth / cellWidth;
		int heightRatio = GameUtil.tileHeight / cellHeight;
		int smallWidth = cellWidth / 2;
		int smallHeight = cellHeight / 2;

		drawTiles(g, xOffset, yOffset);
		g.setColor(0xffcc00);
		for (int k = owner.oreFields.size() - 1; k >= 0; k--) {
			Infantry unit = (Infantry) owner.oreFields.elementAt(k);

			g.fillRect(unit.posX / widthRatio + xOffset, unit.posY / heightRatio + yOffset,
					unit.width / widthRatio, unit.height / heightRatio);
		}
		g.setColor(0xff0000);
		for (int k = owner.enemyUnits.size() - 1; k >= 0; k--) {
			Building unit = (Building) owner.enemyUnits.elementAt(k);

			g.fillRect(unit.posX / widthRatio + xOffset, unit.posY / heightRatio + yOffset,
					unit.width / widthRatio, unit.height / heightRatio);
		}
		for (int k = owner.enemyStructures.size() - 1; k >= 0; k--) {
			Infantry unit = (Infantry) owner.enemyStructures.elementAt(k);

			g.fillRect(unit.posX / widthRatio + xOffset, unit.posY / heightRatio + yOffset,
					unit.width / widthRatio, unit.height / heightRatio);
		}
		g.setColor(0xff00);
		for (int k = owner.units.size() - 1; k >= 0; k--) {
			Building unit = (Building) owner.units.elementAt(k);

			g.fillRect(unit.posX / widthRatio + xOffset, unit.posY / heightRatio + yOffset,
					unit.width / widthRatio, unit.height / heightRatio);
		}
		g.setColor(0xff00);
		for (int k = owner.structures.size() - 1; k >= 0; k--) {
			Infantry unit = (Infantry) owner.structures.elementAt(k);

			g.fillRect(unit.posX / widthRatio + xOffset, unit.posY / heightRatio + yOffset,
					unit.width / widthRatio, unit.height / heightRatio);
		}
		g.setColor(0);
		for (int row = 0; row < rows; row++) {
			for (int col = 0; col < cols; col++) {
				byte occupancyEntry = occupancy[row][col];

				if ((occupancyEntry & 240) == 240) {
					continue;
				}
				if ((occupancyEntry & 240) == 0) {
					// The extra pixel on fog rectangles covers gaps left by integer division of
					// cell sizes.
					g.fillRect(col * cellWidth + xOffset, row * cellHeight + yOffset,
							cellWidth + 1, cellHeight + 1);
				} else {
					for (int quadRow = 0; quadRow < 2; quadRow++) {
						for (int quadCol = 0; quadCol < 2; quadCol++) {
							if ((occupancyEntry & revealMasks[quadRow][quadCol]) == 0) {
								g.fillRect(col * cellWidth + quadCol * smallWidth + xOffset,
										row * cellHeight + quadRow * smallHeight + yOffset,
										smallWidth + 1, smallHeight + 1);
							}
						}
					}
				}
			}
		}
		g.setColor(0xd0d0d0);
		// Outline of the current view window, scaled like the objects.
		g.drawRect(xOffset + viewX / widthRatio, yOffset + viewY / heightRatio,
				viewWidth / widthRatio, viewHeight / heightRatio);
	}

	/**
	 * Colours a size by size square one pixel at a time: 2, 4, 8 and 10 split it along a diagonal,
	 * 11 to 14 by a half, and 15 to 18 draw a diagonal line.
	 */
	private void drawShape(Graphics g, int shape, int x, int y, int size) {
		int c = 0x999966;

		for (int row = 0; row < size; row++) {
			for (int col = 0; col < size; col++) {
				switch (shape) {
				case 2:
					c = (col < size - row - 1) ? 0x999966 : 0x6600;
					break;
				case 4:
					c = (col > row) ? 0x999966 : 0x6600;
					break;
				case 8:
					c = (col < row) ? 0x999966 : 0x6600;
					break;
				case 10:
					c = (col > (size - 1 - row)) ? 0x999966 : 0x6600;
					break;
				case 11:
					c = (row > (size / 2 - 1)) ? 0x909000 : 0x999966;
					break;
				case 12:
					c = (row < (size / 2 - 1)) ? 0x909000 : 0x999966;
					break;
				case 13:
					c = (col < (size / 2 - 1)) ? 0x909000 : 0x999966;
					break;
				case 14:
					c = (col > (size / 2 - 1)) ? 0x909000 : 0x999966;
					break;
				case 15:
				case 17:
					c = ((size - col) == row) ? 0x909000 : 0x999966;
					break;
				case 16:
				case 18:
					c = (col == row) ? 0x909000 : 0x999966;
					break;
				}
				g.setColor(c);
				// A zero-length line plots a single pixel in the current colour.
				g.drawLine(x + col, y + row, x + col, y + row);
			}
		}
	}

	/**
	 * Returns the entry of units with the smallest gaps on both axes that lies within maxRange, or
	 * null if none does.
	 */
	public Unit findNearest(Unit unit, Vector units, int maxRange) {
		Unit nearest = null;
		int avgX = 1000;
		int avgY = 1000;

		for (int k = units.size() - 1; k >= 0; k--) {
			Unit enemy = (Unit) units.elementAt(k);
			// Gap between bounding boxes along x: centre distance minus both half widths, negative
			// when they overlap.
			int distX = Math.abs((unit.posX + unit.width / 2)
					- (enemy.posX + enemy.width / 2))
					- unit.width / 2 - enemy.width / 2;
			int distY = Math
					.abs((unit.posY + unit.height / 2)
							- (enemy.posY + enemy.height / 2))
					- unit.height / 2 - enemy.height / 2;

			// Candidates at or beyond maxRange - 1 on either axis are ignored.
			if (distX >= maxRange - 1 || distY >= maxRange - 1) {
				continue;
			}
			// A candidate replaces the best only if it is strictly closer on both axes, so one
			// nearer in x but farther in y does not win.
			if (distX < avgX && distY < avgY) {
				avgX = distX;
				avgY = distY;
				nearest = enemy;
			}
		}
		return nearest;
	}

	/**
	 * Picks the direction (0 up, clockwise to 7) pointing from one point to another; diagonals win
	 * whenever both deltas are non-zero.
	 */
	public int directionOf(int shift, int fromX, int fromY, int toX, int toY) {
		int dirX = toX - fromX;
		int dirY = toY - fromY;

		// With no movement the caller's current direction is returned unchanged.
		if (dirX == 0 && dirY == 0) {
			return shift;
		}

		// directions run clockwise from 0 (up) to 7 (up-left)
		if (dirX > 0 && dirY > 0) {
			shift = 3;
		} else if (dirX > 0 && dirY < 0) {
			shift = 1;
		} else if (dirX < 0 && dirY > 0) {
			shift = 5;
		} else if (dirX < 0 && dirY < 0) {
			shift = 7;
		} else if (dirX > 0) {
			shift = 2;
		} else if (dirX < 0) {
			shift = 6;
		} else if (dirY > 0) {
			shift = 4;
		} else {
			shift = 0;
		}
		return shift;
	}

	/**
	 * Sets or, when free is true, clears the occupied bits of each quadrant under the unit's
	 * footprint, counted in whole half tiles from its top-left quadrant.
	 */
	public void setBlocked(Unit unit, boolean free) {
		int xAtHalf = unit.posX / GameUtil.halfTileWidth;
		int yAtHalf = unit.posY / GameUtil.halfTileHeight;
		// Division floors, so a unit narrower than a half tile marks no quadrant in that
		// direction.
		int widthHalf = unit.width / GameUtil.halfTileWidth;
		int heightHalf = unit.height / GameUtil.halfTileHeight;
		byte occupancyEntry;

		for (int r = 0; r < heightHalf; r++) {
			for (int c = 0; c < widthHalf; c++) {
				int rr = r + yAtHalf;
				int cc = c + xAtHalf;

				occupancyEntry = occupancy[rr / 2][cc / 2];
				if (free) {
					occupancyEntry = (byte) (occupancyEntry
							& (quadrantMasks[rr % 2][cc % 2] ^ 0xff));
				} else {
					occupancyEntry = (byte) (occupancyEntry | quadrantMasks[rr % 2][cc % 2]);
				}
				occupancy[rr / 2][cc / 2] = occupancyEntry;
			}
		}
	}

	/**
	 * True only if some cell under the unit's bounding box has a reveal bit and the unit overlaps
	 * the current view.
	 */
	public boolean isInSight(Unit unit) {
		int tileWidth = (unit.posX / GameUtil.tileWidth);
		int tilesToCover = (unit.posX + unit.width - 1) / GameUtil.tileWidth - tileWidth + 1;
		int tileHeight = (unit.posY / GameUtil.tileHeight);
		int tilesHeight = (unit.posY + unit.height - 1) / GameUtil.tileHeight - tileHeight + 1;
		boolean isFree = true;

		for (int j = 0; j < tilesToCover; j++) {
			for (int k = 0; k < tilesHeight; k++) {
				// Cells past the map's last row or column are ignored.
				if (tileHeight + k < rows && tileWidth + j < cols) {
					if ((occupancy[tileHeight + k][tileWidth + j] & 240) != 0) {
						isFree = false;
						break;
					}
				}
			}
			if (!isFree) {
				break;
			}
		}
		if (isFree) {
			return false;
		}
		if (unit.overlapsRect(viewX, viewY, viewX + viewWidth, viewY + viewHeight)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Sets all four reveal bits in every cell, then repaints the view and lets the owner refresh
	 * visibility.
	 */
	public void revealAll() {
		for (int j = 0; j < rows; j++) {
			for (int k = 0; k < cols; k++) {
				occupancy[j][k] = (byte) (occupancy[j][k] | 0xf0);
			}
		}
		invalidate(viewX, viewY, viewWidth, viewHeight);
		owner.updateAllVisibility();
	}

	/**
	 * Skips four bytes, reads unsigned column and row counts (so at most 255 each) and one tile
	 * byte per cell, then reads sections; returns the position after the last one.
	 */
	public int readMap(byte[] data, int pos) {
		pos += 4;
		cols = GameUtil.toUnsigned(data[pos++]);
		rows = GameUtil.toUnsigned(data[pos++]);
		pixelWidth = cols * GameUtil.tileWidth;
		pixelHeight = rows * GameUtil.tileHeight;
		viewX = 0;
		viewY = 0;
		// The view is the map size, capped at the size given to the constructor.
		viewWidth = pixelWidth < maxWidth ? pixelWidth : maxWidth;
		viewHeight = pixelHeight < maxHeight ? pixelHeight : maxHeight;
		halfViewWidth = viewWidth / 2;
		halfViewHeight = viewHeight / 2;
		title = "";
		tiles = new byte[rows][cols];
		occupancy = new byte[rows][cols];
		dirty = new byte[rows][cols];
		for (int row = 0; row < rows; row++) {
			for (int col = 0; col < cols; col++) {
				tiles[row][col] = data[pos++];
				// A fresh map starts with nothing occupied or revealed and nothing dirty.
				occupancy[row][col] = 0;
				dirty[row][col] = 0;
			}
		}

		// Each section starts with 'O' and tag 1; the length guard keeps readTag's second byte in
		// range.
		while (pos < data.length - 1 && readTag(data, pos) == 1) {
			SectionLoader unit = new SectionLoader(this);

			pos = unit.read(data, pos);
			objects.addElement(unit);
		}
		return pos;
	}

	public void applyNames(String names) {
		String[] nameList = GameUtil.readLines(names);

		title = nameList[0];
		for (int j = 0; j < objects.size(); j++) {
			((SectionLoader) objects.elementAt(j)).name = nameList[j * 2 + 1];
			((SectionLoader) objects.elementAt(j)).label = nameList[j * 2 + 2];
		}
	}

	/**
	 * Marks dirty every quadrant touched by the pixel rectangle, clipped to the map; does nothing
	 * before a map is loaded.
	 */
	public void invalidate(int xTopLeft, int yTopLeft, int width, int height) {
		if (dirty == null) {
			return;
		}
		int xAtHalf = xTopLeft / GameUtil.halfTileWidth;
		// The count includes the half tile holding x + width: e.g. halfTileWidth 8, x 0 and width
		// 16 give 3 half tiles.
		int tilesToCover = (xTopLeft + width) / GameUtil.halfTileWidth - xAtHalf + 1;
		int yAtHalf = yTopLeft / GameUtil.halfTileHeight;
		int tilesHeight = (yTopLeft + height) / GameUtil.halfTileHeight - yAtHalf + 1;

		for (int r = 0; r < tilesHeight; r++) {
			if (yAtHalf + r > rows * 2 - 1) {
				break;
			}
			if (yAtHalf + r < 0) {
				continue;
			}
			for (int c = 0; c < tilesToCover; c++) {
				if (xAtHalf + c > cols * 2 - 1 || xAtHalf + c < 0) {
					continue;
				}
				dirty[(yAtHalf + r) / 2][(xAtHalf + c) / 2] |= quadrantMasks[(yAtHalf + r) % 2][(xAtHalf + c) % 2];
			}
		}
	}

	/**
	 * Returns the byte after an 'O', or -1 if pos does not hold 'O'.
	 */
	public static byte readTag(byte[] data, int pos) {
		if (data[pos] != 'O') {
			return -1;
		}
		return data[pos + 1];
	}

	/**
	 * n is counted from 1; an n past the object count gives null.
	 */
	public SectionLoader getObject(int n) {
		if (n - 1 < objects.size()) {
			return (SectionLoader) objects.elementAt(n - 1);
		}
		return null;
	}

	public int getObjectCount() {
		return objects.size();
	}

	/**
	 * Releases and drops every SectionLoader, last first; with resetPointers the grids are dropped
	 * too, so grid methods need a new readMap or restoreState.
	 */
	public void reset(boolean resetPointers) {
		for (int j = objects.size() - 1; j >= 0; j--) {
			((SectionLoader) objects.elementAt(j)).release();
			objects.removeElementAt(j);
		}
		if (resetPointers) {
			tiles = null;
			occupancy = null;
			dirty = null;
		}
		System.gc();
	}

	/**
	 * Writes cols, rows, viewX and viewY as high and low bytes, then each cell's tile and
	 * occupancy byte in row order; returns pos unchanged.
	 */
	public int writeMap(ByteArrayOutputStream out, int pos) {
		out.write(cols);
		out.write(rows);
		out.write(viewX / 256);
		out.write(viewX % 256);
		out.write(viewY / 256);
		out.write(viewY % 256);
		for (int row = 0; row < rows; row++) {
			for (int col = 0; col < cols; col++) {
				out.write(tiles[row][col]);
				out.write(occupancy[row][col]);
			}
		}
		return pos;
	}

	public int restoreState(byte[] data, int pos) {
		cols = GameUtil.toUnsigned(data[pos++]);
		rows = GameUtil.toUnsigned(data[pos++]);
		// Rebuilds a two-byte offset: e.g. bytes 1 and 44 give 300.
		viewX = GameUtil.toUnsigned(data[pos++]) * 256;
		viewX += GameUtil.toUnsigned(data[pos++]);
		viewY = GameUtil.toUnsigned(data[pos++]) * 256;
		viewY += GameUtil.toUnsigned(data[pos++]);
		pixelWidth = cols * GameUtil.tileWidth;
		pixelHeight = rows * GameUtil.tileHeight;
		viewWidth = pixelWidth < maxWidth ? pixelWidth : maxWidth;
		viewHeight = pixelHeight < maxHeight ? pixelHeight : maxHeight;
		halfViewWidth = viewWidth / 2;
		halfViewHeight = viewHeight / 2;
		tiles = new byte[rows][cols];
		occupancy = new byte[rows][cols];
		dirty = new byte[rows][cols];
		for (int row = 0; row < rows; row++) {
			for (int col = 0; col < cols; col++) {
				tiles[row][col] = data[pos++];
				occupancy[row][col] = data[pos++];
				dirty[row][col] = 0;
			}
		}
		// dirty was just zeroed, so the whole view is marked for the next drawDirty.
		invalidate(viewX, viewY, viewWidth, viewHeight);
		return pos;
	}

}
