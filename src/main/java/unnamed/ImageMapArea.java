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
	public ImageMapArea(XmlIterator iterator) {
		XmlElement elem = iterator.source;
		PageState mark = iterator.newCursor();

		try {
			id = Integer.parseInt(elem.getAttribute("", "ID"));

			iterator.advance();
			iterator.stepInto("POSITION");
			this.position = new Point(PotraceSvgParser.readInt(elem, "X"),
					PotraceSvgParser.readInt(elem, "Y"));
			iterator.advance();
			iterator.stepOut();

			iterator.advance();
			iterator.stepInto("PATH");
			this.path = PotraceSvgParser.readPath(elem, "d");

			Bounds bounds = path.getBounds();
			this.width = bounds.maxX - bounds.minX;
			this.height = bounds.maxY - bounds.minY;
		} finally {
			XmlIterator.closeCursor(mark);
		}
	}
}
