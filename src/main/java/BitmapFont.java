import javax.microedition.lcdui.Image;

/**
 * Draws text from two glyph strips, fontImage for charset indices below 96 and fontImageRu from 96
 * on, by clipping to one glyph cell and offsetting the strip.
 */
public final class BitmapFont implements Drawable {

    public static Renderer renderer;

    public Image fontImage;
    public Image fontImageRu;
    public int glyphWidth;
    public int glyphHeight;
    public int[] glyphAdvances;

    public final String charset;
    public final int letterSpacing;

    public static int textColorIndex;

    private final boolean fixedWidth;

    public BitmapFont(String imageName, String charset, int spacing, int[] advances) {
        try {
            fontImage = Image.createImage("/" + imageName + ".png");
            fontImageRu = Image.createImage("/" + imageName + "_ru.png");
            // Both strips share one cell width: combined width divided by charset length. Example:
            // 480 + 480 pixels over 160 chars gives 6. A missing image leaves the sizes at 0.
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
        int pixelIdx;
        int strIdx;
        int advance;
        int drawY;

        origX = x;

        if ((flags & 4) != 0) {
            // Centered wrapping uses textColorIndex as the full width; the other alignments
            // subtract x from it.
            chars = (flags & 1) != 0 ? wrapText(str, textColorIndex) : str.toCharArray();
            origX -= measureRange(chars, 0) >> 1;
        } else if ((flags & 2) != 0) {
            chars = (flags & 1) != 0 ? wrapText(str, textColorIndex - x) : str.toCharArray();
            origX -= measureRange(chars, 0);
        } else {
            chars = (flags & 1) != 0 ? wrapText(str, textColorIndex - x) : str.toCharArray();
        }

        pixelIdx = origX;
        drawY = y;

        if ((flags & 8) != 0)
            drawY -= measureLines(chars) >> 1;

        // Iterates str's length, so chars must be as long as str; wrapText only swaps spaces for
        // '|' and keeps the length.
        for (strIdx = 0; strIdx < strLen; strIdx++) {
            char c;

            if ((c = chars[strIdx]) != '|') {
                if (c != ' ') {
                    if (pixelIdx < clipRight) {
                        advance = glyphIndex(c);
                        // Unknown characters take glyphAdvances[0] for spacing but are not drawn,
                        // since advance is negative.
                        glyphW = fixedWidth ? glyphWidth : glyphAdvances[advance < 0 ? 0 : advance];

                        if (advance >= 0 && pixelIdx > -glyphW && pixelIdx + glyphW > clipLeft) {
                            // Each glyph first restores the caller's clip, then narrows it to its
                            // own cell, so clipRect never accumulates across glyphs.
                            renderer.setClip(clipLeft, clipTop, clipW, clipH);
                            renderer.graphics.clipRect(pixelIdx, drawY, glyphW, glyphHeight);
                            if (advance >= 96) {
                                renderer.drawImage(fontImageRu,
                                           pixelIdx - glyphWidth * (advance - 96), drawY);
                            } else {
                                renderer.drawImage(fontImage,
                                           pixelIdx - glyphWidth * advance, drawY);
                            }
                        }
                    } else {
                        // Past the right clip edge: skip the rest of this line
                        for (; (strIdx + 1 < strLen && chars[strIdx + 1] != '|'); strIdx++)
                        ;
                    }
                } else {
                    glyphW = (glyphWidth >> 1);
                }

                // Characters above U+0410 get no letterSpacing; the same rule appears in wrapText
                // and measureRange, and all three must agree or centering drifts.
                if (c > '\u0410') {
                    pixelIdx += glyphW;
                } else {
                    pixelIdx += glyphW + letterSpacing;
                }
            } else {
                // Line break occurred; reset to the left edge.
                pixelIdx = x;

                // Shift the vertical position down by the line height (+1 for spacing).
                drawY += glyphHeight + 1;

                if ((flags & 4) != 0) {
                    pixelIdx -= measureRange(chars, strIdx + 1) >> 1;
                } else if ((flags & 2) != 0) {
                    pixelIdx -= measureRange(chars, strIdx + 1);
                }
            }
        }

        // Leaves the caller's clip as it was on entry.
        renderer.setClip(clipLeft, clipTop, clipW, clipH);
    }

    /**
     * Turns spaces into '|' where the following word would pass maxLineWidth; the returned array
     * has the same length as text.
     */
    public final char[] wrapText(String text, int maxLineWidth) {
        int nextIdx;
        int advances;
        int len = text.length();
        int wordW = 0;
        int x = 0;
        char[] c_array = text.toCharArray();

        for (int i = 0; i < len; i++) {
            if (c_array[i] == ' ') {
                nextIdx = i + 1;
                wordW = 0;

                if (nextIdx < len) {
                    //Calculate the width of the word starting after the space
                    do {
                        if (c_array[nextIdx] == ' ' || c_array[nextIdx] == '|' || x + wordW > maxLineWidth)
                            break;

                        advances = glyphIndex(c_array[nextIdx]);
                        if (c_array[nextIdx] > '\u0410') {
                            wordW += fixedWidth ? glyphWidth : glyphAdvances[advances < 0 ? 0 : advances];
                        } else {
                            wordW += (fixedWidth ? glyphWidth : glyphAdvances[advances < 0 ? 0 : advances])
                                         + letterSpacing;
                        }

                        nextIdx++;
                    } while (nextIdx < len);
                }

                // A space costs half a cell plus letterSpacing, matching drawText and
                // measureRange.
                if (x + wordW + (glyphWidth >> 1) + letterSpacing > maxLineWidth) {
                    c_array[i] = '|';
                } else {
                    x += (glyphWidth >> 1) + letterSpacing;
                }
            }

            if (c_array[i] != '|' && c_array[i] != ' ') {
                advances = glyphIndex(c_array[i]);
                if (c_array[i] > '\u0410') {
                    x += fixedWidth ? glyphWidth : glyphAdvances[advances < 0 ? 0 : advances];
                } else {
                    x += (fixedWidth ? glyphWidth : glyphAdvances[advances < 0 ? 0 : advances]) + letterSpacing;
                }
            } else if (c_array[i] == '|') {
                x = 0;
            }
        }

        return c_array;
    }

    //Measures the width of text starting at 'startIdx' until a line break ('|')
    private int measureRange(char[] c_array, int startIdx) {
        char c;
        int len;
        int strW = 0;

        for (len = startIdx; len < c_array.length;) {
            int advances;

            if ((c = c_array[len++]) == ' ') {
                advances = (glyphWidth >> 1);
            } else if (c == '|') {
                break;
            } else {
                advances = glyphIndex(c);
                advances = fixedWidth ? glyphWidth : glyphAdvances[advances < 0 ? 0 : advances];
            }

            if (c > '\u0410') {
                strW += advances;
            } else {
                strW += advances + letterSpacing;
            }
        }

        return strW;
    }

    private int widthOf(String text) {
        return measureRange(text.toCharArray(), 0);
    }

    /**
     * Height of every line plus a 1-pixel gap per break. Example: two breaks with glyphHeight 8
     * gives 8 + 9 + 9 = 26.
     */
    public final int measureLines(char[] c_array) {
        int lines = glyphHeight;

        for (int i = 0; i < c_array.length; i++) {
            if (c_array[i] == '|')
                lines += 1 + glyphHeight;
        }

        return lines;
    }

    /**
     * Falls back to the other letter case when the exact character is missing; returns -1 if
     * neither is in charset.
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
     * width past window, or pos + charsCount if all fit.
     */
    public final int fitCharCount(String str, int pos, int charsCount, int window) {
        int total = 0;
        int i;

        for (i = pos; i < pos + charsCount; i++) {
            int w;

            w = stringWidth("" + str.charAt(i));

            if (total + w > window)
                return i;

            total += w;
        }

        // Only reached with i == 0 when pos is 0 and charsCount is 0, so this returns 0 either
        // way.
        if (i == 0)
            return charsCount;
        else
            return i;
    }
}
