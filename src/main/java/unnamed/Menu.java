/*
 * Shows a vertical list of MenuItems in 15 px rows, with a scrolling window of height/15 rows and
 * labels taken from the lines of menu.txt. populate chooses the entries, and moveUp and moveDown
 * shift the selection and scroll. pressItem and releaseItem set or clear checkbox items. Every
 * change sets dirty, and paint redraws only when dirty is set.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class Menu {
    public static Font menuFont;
    public String[] menuTexts;
    private GameScreen owner;
    public MenuItem[] items;
    public int x;
    public int y;
    public int width;
    public int contentHeight;
    public int height;
    public int selectedIndex;
    public boolean mainMenu;
    private int visibleRows;
    private int firstVisible;
    public boolean dirty;

    public Menu(GameScreen owner, int x, int y, int width, int height, boolean mainMenu) {
        this.owner = owner;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.mainMenu = mainMenu;
        this.contentHeight = 0;
        this.selectedIndex = -1;
        // For example, a height of 100 gives 6 visible rows.
        this.visibleRows = height / 15;
        this.firstVisible = 0;
        // One font is shared by all menus and created on first use.
        if (menuFont == null) {
            menuFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        }

        // populate reads menuTexts by index, so menu.txt needs at least 11 lines.
        this.menuTexts = GameUtil.readLines("menu.txt");
        this.populate(mainMenu);
        this.dirty = true;
    }

    /**
     * Rebuilds the items in a fixed order: the main or in-game first entries, load when saves
     * exist, then the sound, lights and vibra checkboxes, then the two in-game entries, then the
     * last entry. It ends by selecting the first item.
     */
    public void populate(boolean mainMenu) {
        this.items = null;
        this.selectedIndex = -1;
        this.firstVisible = 0;
        if (mainMenu) {
            this.addItem(new MenuItem(this.menuTexts[5], 0));
            this.addItem(new MenuItem(this.menuTexts[9], 0));
            this.addItem(new MenuItem(this.menuTexts[8], 0));
        } else {
            this.addItem(new MenuItem(this.menuTexts[0], 0));
        }

        // recordCount opens SAVE with create enabled, so building the menu can create the store.
        if (GameUtil.recordCount("SAVE") > 0) {
            this.addItem(new MenuItem(this.menuTexts[10], 0));
        }

        if (GameUtil.soundSupported) {
            this.addItem(new MenuItem(this.menuTexts[2], 1));
        }

        if (GameUtil.lightsSupported) {
            this.addItem(new MenuItem(this.menuTexts[1], 1));
        }

        if (GameUtil.vibraSupported) {
            this.addItem(new MenuItem(this.menuTexts[3], 1));
        }

        if (!mainMenu) {
            this.addItem(new MenuItem(this.menuTexts[6], 0));
            this.addItem(new MenuItem(this.menuTexts[7], 0));
        }

        this.addItem(new MenuItem(this.menuTexts[4], 0));
        this.setSelected(0);
    }

    public void addItem(MenuItem item) {
        this.insertItem(item, this.items == null ? 0 : this.items.length);
        this.dirty = true;
    }

    public void insertItem(MenuItem item, int index) {
        MenuItem[] newItems;
        if (this.items != null) {
            // Inserting shifts indices, so the selection is cleared and the caller must select
            // again.
            if (this.selectedIndex != -1) {
                this.items[this.selectedIndex].selected = false;
                this.selectedIndex = -1;
            }

            newItems = new MenuItem[this.items.length + 1];

            for (int i = 0; i < this.items.length; ++i) {
                // Items at or after index move one slot down to open the gap.
                newItems[i + (i >= index ? 1 : 0)] = this.items[i];
            }

            this.items = null;
        } else {
            newItems = new MenuItem[1];
        }

        this.items = newItems;
        this.items[index] = item;
        // Capped at visibleRows: 8 items with 6 visible rows gives 90 px.
        this.contentHeight = (this.items.length > this.visibleRows ? this.visibleRows : this.items.length) * 15;
        this.dirty = true;
    }

    public void setSelected(int index) {
        if (this.selectedIndex != -1) {
            this.items[this.selectedIndex].selected = false;
        }

        this.selectedIndex = index;
        // No bounds check is made; index must name an existing item.
        this.items[index].selected = true;
        this.dirty = true;
    }

    public MenuItem findItem(String label) {
        for (int i = 0; i < this.items.length; ++i) {
            // Returns the first exact label match, or null.
            if (this.items[i].label.equals(label)) {
                return this.items[i];
            }
        }

        return null;
    }

    public void paint(Graphics g) {
        // Clears the flag before drawing and paints only the rows inside the window, offset by
        // firstVisible.
        if (this.dirty) {
            this.dirty = false;

            for (int i = 0; i < this.items.length; ++i) {
                if (i <= this.items.length - 1 && i >= this.firstVisible && i <= this.firstVisible + this.visibleRows - 1) {
                    this.items[i].paint(g, this.x, this.y + (i - this.firstVisible) * 15, this.width);
                }
            }

        }
    }

    public void moveDown() {
        // At the last item nothing moves, but a repaint is still requested. Passing the bottom row
        // scrolls by one.
        if (this.selectedIndex < this.items.length - 1) {
            if (this.selectedIndex != -1) {
                this.items[this.selectedIndex].selected = false;
            }

            ++this.selectedIndex;
            if (this.selectedIndex > this.firstVisible + this.visibleRows - 1) {
                ++this.firstVisible;
            }

            this.items[this.selectedIndex].selected = true;
        }

        this.dirty = true;
    }

    public void moveUp() {
        // Stops at the first item, and scrolls up when the selection leaves the window top.
        if (this.selectedIndex > 0) {
            if (this.selectedIndex != -1) {
                this.items[this.selectedIndex].selected = false;
            }

            --this.selectedIndex;
            if (this.selectedIndex < this.firstVisible) {
                --this.firstVisible;
            }

            this.items[this.selectedIndex].selected = true;
        }

        this.dirty = true;
    }

    public void pressItem() {
        if (this.selectedIndex != -1) {
            // Checkbox items become checked on press and unchecked on release. Plain items ignore
            // both.
            this.items[this.selectedIndex].check();
        }

        this.dirty = true;
    }

    public void releaseItem() {
        if (this.selectedIndex != -1) {
            this.items[this.selectedIndex].uncheck();
        }

        this.dirty = true;
    }

    public void release() {
        // Drops the label strings, after which populate can no longer be called.
        for (int i = 0; i < this.menuTexts.length; ++i) {
            this.menuTexts[i] = null;
        }

        this.menuTexts = null;
        System.gc();
    }
}
