/*
 * Scrolls one line of multi-line text horizontally inside a clipped box. Each update moves it a
 * fixed 2 pixels; once the line has scrolled out, it moves to the next line and wraps back to the
 * first after the last. paint draws the current line offset by the scroll position and then
 * restores the caller's clip.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class MarqueeText implements Drawable {
    public int x;
    public int y;
    public int width;
    public int height;

    private Font font;
    private int color;
    private String currentLine;
    private String[] lines;
    private int lineWidth;
    private int scrollX;
    private int scrollStep;
    private int lineIndex;
    public Skin skin;

    /**
     * A negative height means one line of the font, and a negative width means the width of the
     * whole text. A null font falls back to a small, plain, proportional font.
     */
    public MarqueeText(String text, int x, int y, int width, int height, Font font, int color) {
        this.font = Font.getDefaultFont();
        this.color = 0;
        this.scrollStep = 2;
        this.skin = null;
        if (text == null) {
            text = "";
        }
        if (font == null) {
            font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        }
        if (height < 0) {
            height = font.getHeight();
        }
        if (width < 0) {
            width = font.stringWidth(text);
        }
        this.font = font;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.color = color;
        setText(text);
    }

    private void setText(String text) {
        this.lines = TextUtil.split(text, '\n');
        this.currentLine = this.lines[0];
        this.lineWidth = font.stringWidth(this.currentLine);
        this.scrollX = -((this.width - this.lineWidth) / 2);
    }

    public final void update() {
        // The line moves left until scrollX reaches its width and it is fully gone. The next line
        // then starts at scrollX = -width, which draws it at the box's right edge.
        if (this.scrollX < this.lineWidth) {
            this.scrollX += this.scrollStep;
            return;
        }
        this.scrollX = -this.width;
        this.lineIndex++;
        if (this.lineIndex >= this.lines.length) {
            this.lineIndex = 0;
        }
        this.currentLine = this.lines[this.lineIndex];
        this.lineWidth = font.stringWidth(this.currentLine);
    }

    public final boolean isFinished() {
        return true;
    }

    public final void paint(Graphics g) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipHeight = g.getClipHeight();
        int clipWidth = g.getClipWidth();
        // clipRect intersects with the caller's clip, which was saved above and is restored below.
        g.clipRect(this.x, this.y, this.width, this.height);
        // Text is drawn only when no skin is set.
        if (skin == null) {
            g.setColor(this.color);
            Font oldFont = g.getFont();
            g.setFont(this.font);
            g.drawString(this.currentLine, this.x - this.scrollX, this.y, Graphics.LEFT|Graphics.TOP);
            g.setFont(oldFont);
        }
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }
}
