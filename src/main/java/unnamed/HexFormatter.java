package unnamed;

/**
 * The format HexEncoder writes: lowercase, two digits a byte, no separators. The number only tells
 * the call sites apart.
 */
public final class HexFormatter {

    public final int site;

    public HexFormatter(int site) {
        this.site = site;
    }
}
