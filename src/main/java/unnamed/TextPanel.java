/*
 * A titled text box that wraps a message into lines, draws them clipped to an inner text area, and
 * scrolls them by two pixels per call. The constructor fixes the text area and wraps the text.
 * paint then draws the background, a title in one of two styles, and the visible lines shifted by
 * scrollOffset. release drops the wrapped lines, so it must come after the last paint or scroll.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class TextPanel {

    private final int padding = 10;
    private int style;
    private GameScreen owner;
    public String title;
    public int x, y;
    private int textX, textY;
    public int width, height;
    private int textWidth, textHeight;
    private String[] lines;
    private int scrollOffset = 0;
    private Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private int backColor,  textColor;
    public boolean textVisible = true;

    public TextPanel(GameScreen owner, String title, String info, int x, int y, int width, int height, int backColor, int textColor, int s) {
        this.owner = owner;
        this.title = title;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        style = s;
        this.backColor = backColor;
        this.textColor = textColor;
        // The text area is inset 4 pixels at each side and starts 18 pixels down, leaving room for
        // the title: a 100×60 panel at (0,0) gets the area (4,18,92,40).
        textX = x + 4;
        textY = y + 18;
        textWidth = width - 8;
        textHeight = height - 20;
        wrapText(info);
    }

    public void scrollDown() {
        // The limit is the full text height minus the area height. With 10 lines and a font height
        // of 11, that is 120 − 40 = 80, and even steps from 0 stop exactly at 80.
        if (scrollOffset < lines.length * (font.getHeight() + 1) - textHeight) {
            scrollOffset += 2;
        }
    }

    public void scrollUp() {
        if (scrollOffset > 0) {
            // The offset only moves in steps of 2 from 0, so it lands back on 0.
            scrollOffset -= 2;
        }
    }

    public void paint(Graphics g) {

        //draw background
        if (backColor != -1) {
            g.setColor(backColor);
            g.fillRect(x, y, width, height);
        }

        g.setFont(font);

        switch (style) {
            // Style 0 draws a red rounded box with a white title over a black shadow 1 pixel
            // down-right. Any other style draws an orange title underlined in yellow.
            case 0:
                TextPanel.drawRoundBox(g, x, y, width, height, 0xcb0000);
                //title
                g.setColor(0x000000);
                g.drawString(title, x + 5, y + 5, Graphics.LEFT | Graphics.TOP);
                g.setColor(0xffffff);
                g.drawString(title, x + 4, y + 4, Graphics.LEFT | Graphics.TOP);
                break;
            default:
                //title
                g.setColor(0xfe6500);
                g.drawString(title, x + 4, y + 4, Graphics.LEFT | Graphics.TOP);
                g.setColor(0xffff00);
                g.drawLine(x, y + 14, x + font.stringWidth(title) + 5, y + 14);
                break;
        }

        //text
        g.setClip(textX, textY, textWidth, textHeight);
        drawLines(g);
        // This restores a full-canvas clip so later drawing is not confined to the text area.
        g.setClip(0, 0, owner.canvas.getWidth(), owner.canvas.getHeight());
    }

    /**
     * The box is drawn as a black shadow offset 3 pixels, the fill, a white outline, and a black
     * outline inset by 1 pixel.
     */
    public static void drawRoundBox(Graphics g, int x, int y, int w, int h, int color) {
        g.setColor(0x000000);
        g.fillRoundRect(x + 3, y + 3, w, h, 10, 10);
        g.setColor(color);
        g.fillRoundRect(x, y, w, h, 10, 10);
        g.setColor(0xffffff);
        g.drawRoundRect(x, y, w, h, 10, 10);
        g.setColor(0x000000);
        g.drawRoundRect(x + 1, y + 1, w - 2, h - 2, 10, 10);
    }

    private void drawLines(Graphics g) {
        boolean flag = false;

        int dy;

        g.setFont(font);
        g.setColor(textColor);

        for (int i = 0; i < lines.length; ++i) {
            // Each line is placed fontHeight + 1 pixels below the previous one, minus the scroll.
            // It is drawn if any part of it overlaps the area.
            dy = i * (font.getHeight() + 1) - scrollOffset;
            if (dy > -font.getHeight() && dy < textHeight) {
                g.drawString(lines[i], textX, textY + dy, Graphics.LEFT | Graphics.TOP);
                flag = true;
            }
        }

        // This flag is only ever cleared, never set back to true.
        if (flag == false) {
            textVisible = false;
        }
    }

    /**
     * Characters collect into a word until a space or '|' ends it. The word plus a space joins the
     * current line if it still fits within textWidth − 4. Otherwise the line is stored and the
     * word starts the next one, and '|' also forces a break after the word. A word wider than the
     * area still gets a line of its own. Empty text yields a single empty line.
     */
    private void wrapText(String text) {
        Vector breakList = new Vector();

        String line = new String();

        char[] infos = text.toCharArray();
        String strAdd = new String();
        for (int i = 0; i < infos.length; ++i) {
            if (infos[i] != ' ' && infos[i] != '|') {
                strAdd += infos[i];
            } else {
                strAdd += " ";
                if (font.stringWidth(line + strAdd) < textWidth - 4) {
                    line += strAdd;
                    strAdd = new String();
                } else {
                    breakList.addElement(line);
                    line = new String();
                    line += strAdd;
                    strAdd = new String();
                }
                if (infos[i] == '|') {
                    breakList.addElement(line);
                    line = new String();
                }
            }
        }

        if (font.stringWidth(line + strAdd) < textWidth - 4) {
            breakList.addElement(line + strAdd);
        } else {
            breakList.addElement(line);
            breakList.addElement(strAdd);
        }

        lines = new String[breakList.size()];
        breakList.copyInto(lines);
    }

    public void release() {
        for (int i = 0; i < lines.length; i++) {
            lines[i] = null;
        }
        lines = null;
        // Runs the collector so the released strings can be reclaimed.
        System.gc();
    }
}
