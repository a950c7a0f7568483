/*
 * Renders strings from a bitmap font whose glyphs sit side by side in two strip images, indexes 0
 * to 95 in the first and 96 onward in the second, through the shared static renderer. drawText can
 * call wrapText, which turns chosen spaces into '|' line breaks, then uses measureLine to align
 * each line and measureHeight to center the block vertically. The width paths share one rule: a
 * glyph costs its glyphAdvances entry (or glyphWidth when fixedWidth), a space costs half a cell,
 * and letterSpacing is added except for characters above U+0410.
 */
import javax.microedition.lcdui.Image;

public final class BitmapFont implements Drawable {

    /**
     * Must be set before drawText runs; its clip is read on entry and restored before each glyph
     * and at the end.
     */
    public static Renderer renderer;

    public Image fontImage;
    public Image fontImageRu;
    public int glyphWidth;
    public int glyphHeight;
    public int[] glyphAdvances;

    public final String charset;
    public final int letterSpacing;

    public static int wrapRightEdge;

    private final boolean fixedWidth;

    public BitmapFont(String imageName, String charset, int spacing, int[] advances) {
        try {
            fontImage = Image.createImage("/" + imageName + ".png");
            fontImageRu = Image.createImage("/" + imageName + "_ru.png");
            // Cell width is the combined strip width divided by the charset length, so both strips
            // must use one cell width; e.g. strips 480 and 320 wide with an 80-character charset
            // give 10. If a load fails, the exception is caught and these fields stay 0.
            glyphWidth = (fontImage.getWidth() + fontImageRu.getWidth()) / charset.length();
            glyphHeight = fontImage.getHeight();
        } catch (Exception e) {}

        this.charset = charset;
        this.letterSpacing = spacing;
        this.glyphAdvances = advances;
        this.fixedWidth = false;
    }

    // flags: 1 = wrap, 2 = right-align, 4 = horizontal center, 8 = vertical center
    public final void drawText(String str, int x, int y, int flags) {
        int strLen = str.length();
        int glyphW = 0;
        int origX;
        int clipLeft = renderer.getClipX();
        int clipTop = renderer.getClipY();
        int clipW = renderer.getClipWidth();
        int clipH = renderer.getClipHeight();
        int clipRight = clipLeft + clipW;
        char[] chars;
        int drawX;
        int strIdx;
        int glyph;
        int drawY;

        origX = x;

        if ((flags & 4) != 0) {
            // Centered wrapping uses wrapRightEdge as the full width; the other alignments
            // subtract x from it.
            chars = (flags & 1) != 0 ? wrapText(str, wrapRightEdge) : str.toCharArray();
            // Shifts the start left by half the first line's width; e.g. a 60-pixel line at x =
            // 120 starts at 90.
            origX -= measureLine(chars, 0) >> 1;
        } else if ((flags & 2) != 0) {
            chars = (flags & 1) != 0 ? wrapText(str, wrapRightEdge - x) : str.toCharArray();
            origX -= measureLine(chars, 0);
        } else {
            chars = (flags & 1) != 0 ? wrapText(str, wrapRightEdge - x) : str.toCharArray();
        }

        drawX = origX;
        drawY = y;

        if ((flags & 8) != 0)
            drawY -= measureHeight(chars) >> 1;

        // strLen from str also bounds chars because wrapText replaces characters in place and
        // keeps the length.
        for (strIdx = 0; strIdx < strLen; strIdx++) {
            char c;

            if ((c = chars[strIdx]) != '|') {
                if (c != ' ') {
                    if (drawX < clipRight) {
                        glyph = glyphIndex(c);
                        // Unknown characters take glyphAdvances[0] for spacing but are not drawn,
                        // since glyph is negative.
                        glyphW = fixedWidth ? glyphWidth : glyphAdvances[glyph < 0 ? 0 : glyph];

                        if (glyph >= 0 && drawX > -glyphW && drawX + glyphW > clipLeft) {
                            // Each glyph is drawn by restoring the caller's clip, narrowing it to
                            // one cell at drawX, and drawing the whole strip shifted left by
                            // glyphWidth times the index so only that glyph shows; e.g. glyph 100
                            // shifts fontImageRu left by 4 cells.
                            renderer.setClip(clipLeft, clipTop, clipW, clipH);
                            renderer.graphics.clipRect(drawX, drawY, glyphW, glyphHeight);
                            if (glyph >= 96) {
                                renderer.drawImage(fontImageRu,
                                           drawX - glyphWidth * (glyph - 96), drawY);
                            } else {
                                renderer.drawImage(fontImage,
                                           drawX - glyphWidth * glyph, drawY);
                            }
                        }
                    } else {
                        // Past the right clip edge: skip the rest of this line
                        for (; (strIdx + 1 < strLen && chars[strIdx + 1] != '|'); strIdx++)
                        ;
                    }
                } else {
                    // ' ' is below U+0410, so a space also gets letterSpacing in the step below.
                    glyphW = (glyphWidth >> 1);
                }

                // Characters above U+0410 get no letterSpacing; the same rule appears in wrapText
                // and measureLine, and all three must agree or centering drifts.
                if (c > '\u0410') {
                    drawX += glyphW;
                } else {
                    drawX += glyphW + letterSpacing;
                }
            } else {
                // Line break occurred; reset to the left edge.
                drawX = x;

                // Shift the vertical position down by the line height (+1 for spacing).
                drawY += glyphHeight + 1;

                // Later lines are aligned against the original x by measuring from the character
                // after the break.
                if ((flags & 4) != 0) {
                    drawX -= measureLine(chars, strIdx + 1) >> 1;
                } else if ((flags & 2) != 0) {
                    drawX -= measureLine(chars, strIdx + 1);
                }
            }
        }

        // Undoes the last per-glyph clipRect so the renderer keeps the clip it had on entry.
        renderer.setClip(clipLeft, clipTop, clipW, clipH);
    }

    /**
     * Returns a copy of the text with chosen spaces replaced by '|'; a single word wider than the
     * limit stays whole, and '|' already in the text is kept and resets the running width.
     */
    public final char[] wrapText(String text, int maxLineWidth) {
        int nextIdx;
        int glyph;
        int len = text.length();
        int wordW = 0;
        int lineWidth = 0;
        char[] chars = text.toCharArray();

        for (int i = 0; i < len; i++) {
            if (chars[i] == ' ') {
                nextIdx = i + 1;
                wordW = 0;

                if (nextIdx < len) {
                    //Calculate the width of the word starting after the space
                    do {
                        // The scan stops at the next separator, or early once line plus word
                        // already exceeds the limit, since the break decision is then fixed.
                        if (chars[nextIdx] == ' ' || chars[nextIdx] == '|' || lineWidth + wordW > maxLineWidth)
                            break;

                        glyph = glyphIndex(chars[nextIdx]);
                        if (chars[nextIdx] > '\u0410') {
                            wordW += fixedWidth ? glyphWidth : glyphAdvances[glyph < 0 ? 0 : glyph];
                        } else {
                            wordW += (fixedWidth ? glyphWidth : glyphAdvances[glyph < 0 ? 0 : glyph])
                                         + letterSpacing;
                        }

                        nextIdx++;
                    } while (nextIdx < len);
                }

                // A space costs half a cell plus letterSpacing, matching drawText and
                // measureLine.
                if (lineWidth + wordW + (glyphWidth >> 1) + letterSpacing > maxLineWidth) {
                    // E.g. with limit 50, lineWidth 40, a 12-pixel word, glyphWidth 8 and
                    // letterSpacing 1, 40 + 12 + 4 + 1 = 57 exceeds 50, so this space becomes a
                    // break and the branch below resets lineWidth to 0.
                    chars[i] = '|';
                } else {
                    lineWidth += (glyphWidth >> 1) + letterSpacing;
                }
            }

            if (chars[i] != '|' && chars[i] != ' ') {
                glyph = glyphIndex(chars[i]);
                if (chars[i] > '\u0410') {
                    lineWidth += fixedWidth ? glyphWidth : glyphAdvances[glyph < 0 ? 0 : glyph];
                } else {
                    lineWidth += (fixedWidth ? glyphWidth : glyphAdvances[glyph < 0 ? 0 : glyph]) + letterSpacing;
                }
            } else if (chars[i] == '|') {
                lineWidth = 0;
            }
        }

        return chars;
    }

    //Measures the width of text starting at 'startIdx' until a line break ('|')
    private int measureLine(char[] chars, int startIdx) {
        char c;
        int i;
        int strW = 0;

        for (i = startIdx; i < chars.length;) {
            int advance;

            if ((c = chars[i++]) == ' ') {
                advance = (glyphWidth >> 1);
            } else if (c == '|') {
                break;
            } else {
                advance = glyphIndex(c);
                advance = fixedWidth ? glyphWidth : glyphAdvances[advance < 0 ? 0 : advance];
            }

            if (c > '\u0410') {
                strW += advance;
            } else {
                // letterSpacing after the last glyph is counted too, matching how drawText
                // advances.
                strW += advance + letterSpacing;
            }
        }

        return strW;
    }

    private int widthOf(String text) {
        return measureLine(text.toCharArray(), 0);
    }

    /**
     * n lines take n * glyphHeight + (n - 1), the same step drawText uses; e.g. three lines of
     * height 10 give 32.
     */
    public final int measureHeight(char[] chars) {
        int height = glyphHeight;

        for (int i = 0; i < chars.length; i++) {
            if (chars[i] == '|')
                height += 1 + glyphHeight;
        }

        return height;
    }

    /**
     * Tries an exact match, then the opposite case, so a font with one case still draws both;
     * returns a negative value when neither is in charset.
     */
    private int glyphIndex(char c) {
        int i;

        if ((i = charset.indexOf(c)) >= 0)
            return i;

        if (Character.isLowerCase(c))
            return charset.indexOf(Character.toUpperCase(c));

        if (Character.isUpperCase(c))
            return charset.indexOf(Character.toLowerCase(c));

        return i;
    }

    public final int stringWidth(String str) {
        return widthOf(str);
    }

    /**
     * Returns the index of the first character in [pos, pos + charsCount) that would push the
     * width past maxWidth, or pos + charsCount if all fit.
     */
    public final int fitCharCount(String str, int pos, int charsCount, int maxWidth) {
        int total = 0;
        int i;

        for (i = pos; i < pos + charsCount; i++) {
            int w;

            // Each character is measured alone, so each carries its own letterSpacing unless above
            // U+0410, and a space counts half a cell plus spacing.
            w = stringWidth("" + str.charAt(i));

            if (total + w > maxWidth)
                return i;

            total += w;
        }

        if (i == 0)
            return charsCount;
        else
            return i;
    }
}
