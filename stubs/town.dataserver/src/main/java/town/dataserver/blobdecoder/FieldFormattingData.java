// Stand-in for town.dataserver's FieldFormattingData of the dump decoder library, which cannot be had.
package town.dataserver.blobdecoder;

/**
 * Stand-in for town.dataserver.blobdecoder.FieldFormattingData of the decoder library, which
 * cannot be had: how one field of an event's text is shown. Offsets count characters of the
 * event text; colors and font style are the codes FormattedText translates (font style 0 normal,
 * 1 bold, 2 italic, 3 both).
 */
public class FieldFormattingData {
    private int startOffset;
    private int length;
    private int foregroundColor;
    private int backgroundColor;
    private int fontStyle;

    public FieldFormattingData(int startOffset, int length, int foregroundColor, int backgroundColor, int fontStyle) {
        this.startOffset = startOffset;
        this.length = length;
        this.foregroundColor = foregroundColor;
        this.backgroundColor = backgroundColor;
        this.fontStyle = fontStyle;
    }

    /** A copy, so offsets can be shifted without changing the original. */
    public FieldFormattingData(FieldFormattingData other) {
        this(other.startOffset, other.length, other.foregroundColor, other.backgroundColor, other.fontStyle);
    }

    public int getStartOffset() {
        return startOffset;
    }

    public void setStartOffset(int startOffset) {
        this.startOffset = startOffset;
    }

    public int getLength() {
        return length;
    }

    public int getForegroundColor() {
        return foregroundColor;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public int getFontStyle() {
        return fontStyle;
    }
}
