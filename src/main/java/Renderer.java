import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Wraps the Graphics of an off-screen image (the back buffer, the board, the minimap). The back
 * buffer's owner is the canvas, which refresh asks to paint it on the phone's screen; off-screen
 * renderers have no owner.
 */
public final class Renderer {

    public Graphics graphics;
    /**
     * Must be set before any drawString call, since drawing goes through this font.
     */
    public BitmapFont font;

    private final Canvas owner;
    private final int width, height;

    public Renderer(Canvas owner, Graphics g) {
        this.owner = owner;
        this.graphics = g;
        // The size is taken once from the clip at creation, and resetClip returns to exactly this
        // rectangle.
        this.width = g.getClipWidth();
        this.height = g.getClipHeight();
    }

    public int getClipX() {
        return graphics.getClipX();
    }

    public int getClipY() {
        return graphics.getClipY();
    }

    public int getClipWidth() {
        return graphics.getClipWidth();
    }

    public int getClipHeight() {
        return graphics.getClipHeight();
    }

    public void setClip(int x, int y, int w, int h) {
        graphics.setClip(x, y, w, h);
    }

    public void resetClip() {
        graphics.setClip(0, 0, width, height);
    }

    public void setColor(int rgb) {
        graphics.setColor(rgb);
    }

    public void fillRect(int x, int y, int w, int h) {
        graphics.fillRect(x, y, w, h);
    }

    public void drawRect(int x, int y, int w, int h) {
        graphics.drawRect(x, y, w, h);
    }

    public void drawImage(Image img, int x, int y) {
        graphics.drawImage(img, x, y, Graphics.TOP | Graphics.LEFT);
    }

    // Copies w x h from (sx, sy) of img to (dx, dy), whatever the current clip is.
    public void drawRegion(Image img, int dx, int dy, int sx, int sy, int w, int h) {
        // The caller's clip is saved and put back afterwards, so a region copy leaves it
        // unchanged.
        int cx = graphics.getClipX(), cy = graphics.getClipY();
        int cw = graphics.getClipWidth(), ch = graphics.getClipHeight();
        graphics.setClip(dx, dy, w, h);
        // The image is shifted so that its pixel (sx, sy) lands on (dx, dy). For example, source
        // (16, 8) drawn at (40, 40) places the image at (24, 32).
        graphics.drawImage(img, dx - sx, dy - sy, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(cx, cy, cw, ch);
    }

    public void drawString(String s, int x, int y) {
        // Flags 0 draw from the top-left corner.
        drawString(s, x, y, 0);
    }

    // flags as BitmapFont.drawText: 2 right edge, 4 centred, 8 vertically centred
    public void drawString(String s, int x, int y, int flags) {
        font.drawText(s, x, y, flags);
    }

    // Sets the origin to (x, y), whatever it was before.
    public void setOrigin(int x, int y) {
        // translate is relative, so the current offset is subtracted first. From (10, 5),
        // setOrigin(0, 0) translates by (-10, -5).
        graphics.translate(x - graphics.getTranslateX(), y - graphics.getTranslateY());
    }

    // Shows the back buffer on the screen now; an off-screen renderer has nothing to show.
    public void refresh(boolean now) {
        if (owner != null) {
            owner.repaint();
            // serviceRepaints waits until the paint has run, so the frame is on screen when this
            // returns.
            owner.serviceRepaints();
        }
    }

    // Breaks text with '|' where a line would pass width in the screen's font; same length.
    public static char[] layoutText(String text, int width) {
        // This uses the font of BitmapFont.renderer, not this renderer's own, so that font must be
        // set first.
        return BitmapFont.renderer.font.wrapText(text, width);
    }
}
