package unnamed;

public final class ImageMapArea {
	public Point position; 
	public Path path;
	public int id;

	public int width;
	public int height;

	/**
	 * Reads the ID, then POSITION X/Y, then the PATH d attribute; size comes from the path bounds.
	 * The cursor is closed at the end, also when a read fails.
	 */
	public ImageMapArea(XmlIterator ar) {
		XmlElement r = ar.source;
		PageState mark = ar.newCursor();

		try {
			id = Integer.parseInt(r.getAttribute("", "ID"));

			ar.advance();
			ar.stepInto("POSITION");
			this.position = new Point(PotraceSvgParser.readInt(r, "X"),
					PotraceSvgParser.readInt(r, "Y"));
			ar.advance();
			ar.stepOut();

			ar.advance();
			ar.stepInto("PATH");
			this.path = PotraceSvgParser.readPath(r, "d");

			Bounds bb = path.getBounds();
			this.width = bb.maxX - bb.minX;
			this.height = bb.maxY - bb.minY;
		} finally {
			XmlIterator.closeCursor(mark);
		}
	}
}
