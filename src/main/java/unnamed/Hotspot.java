package unnamed;

/**
 * A touch-sensitive region read from XML.
 *
 * Each hotspot carries:
 * <ul>
 *   <li>A {@link #position} and a {@link #width}/{@link #height} bounding box.</li>
 *   <li>A {@link #path} read from the {@code d} attribute.</li>
 *   <li>A {@link #targetZoom} level.</li>
 * </ul>
 */
public final class Hotspot {

    /** Identifier read from the {@code ID} attribute. */
    public int id;

    /** Position read from the {@code X}/{@code Y} attributes. */
    public Point position;

    /** Pixel offset of the hot-point within the bounding box. */
    public int offsetX;
    public int offsetY;

    /** Width and height of the bounding box, taken from the path bounds. */
    public int width;
    public int height;

    /** Zoom level associated with this hotspot. */
    public int targetZoom;

    /** Path of the hotspot region. */
    public Path path;

    /** Associated image-map area; not set by the constructor. */
    public ImageMapArea target;

    // ── Constructor ───────────────────────────────────────────────────────────

    /**
     * Load this hotspot from the XML iterator's current element.
     *
     * <p>Reads the following in order:</p>
     * <ol>
     *   <li>attribute {@code ID} of the current element — identifier</li>
     *   <li>{@code <position>} — {@code X}, {@code Y} fixed-point attributes</li>
     *   <li>{@code <boundingbox>} — {@code TOPLEFTX}, {@code TOPLEFTY}; width/height from path</li>
     *   <li>{@code <targetzoom>} — {@code VALUE} fixed-point attribute</li>
     *   <li>{@code <path>} — {@code d} path-data attribute</li>
     * </ol>
     */
    public Hotspot(XmlIterator it) {
        // Attributes below are read through this one element reference after each stepInto.
        XmlElement     rootNode   = it.source;
        PageState cursorMark = it.newCursor();

        // ID="..."
        id = Integer.parseInt( rootNode.getAttribute("", "ID") );
        it.advance();

        // <position X="..." Y="..."/>
        it.stepInto("POSITION");
        position = new Point( PotraceSvgParser.readInt(rootNode, "X")
                                    , PotraceSvgParser.readInt(rootNode, "Y") );
        XmlIterator.closeCursor(cursorMark);
        it.advance();

        // <boundingbox TOPLEFTX="..." TOPLEFTY="..."/>
        it.stepInto("BOUNDINGBOX");
        int left = PotraceSvgParser.readInt(rootNode, "TOPLEFTX");
        int top  = PotraceSvgParser.readInt(rootNode, "TOPLEFTY");
        XmlIterator.closeCursor(cursorMark);
        it.advance();

        // <targetzoom VALUE="..."/>
        it.stepInto("TARGETZOOM");
        // The shift drops 8 fractional bits, truncating toward negative infinity.
        targetZoom = PotraceSvgParser.readInt(rootNode, "VALUE") >> 8;  // fixed → integer
        XmlIterator.closeCursor(cursorMark);
        it.advance();

        // <path d="M ..."/>
        it.stepInto("PATH");
        path = PotraceSvgParser.readPath(rootNode, "d");
        Bounds pathBounds = path.getBounds();
        XmlIterator.closeCursor(cursorMark);

        // Dimensions from path bounds; hot-point derived from explicit left/top vs centre
        width   = pathBounds.maxX - pathBounds.minX;
        height  = pathBounds.maxY - pathBounds.minY;
        // Example: a width of 40 and TOPLEFTX of 5 give offsetX = 20 - 5 = 15.
        offsetX = (width  / 2) - left;
        offsetY = (height / 2) - top;
    }
}
