/*
 * Builds a layout tree from an SVG stream of the kind produced by Potrace. The whole stream is
 * read as UTF-8 text, then tag-start events are walked: each path's "d" attribute becomes a
 * FrameLayer under one root group, and a "g" transform becomes that group's localPaint matrix. The
 * root is wrapped in another LayoutGroup before it is returned. A failure is logged, and whatever
 * was built so far is still returned.
 */
package unnamed;

import java.io.InputStream;

public final class PotraceSvgParser {
	
	public static SvgPathParser parser = new SvgPathParser();
	
	public static int readInt(XmlElement xml, String name) {
		String s = xml.getAttribute("", name);
		// The attribute is read with an empty namespace and parsed as a fixed-point number.
		return FixedPoint.parseFixed(s);
	}

	public static Path readPath(XmlElement xml, String attr) {
		String s = xml.getAttribute("", attr);
		char[] data = s.toCharArray();
		Path path = parser.parsePath(data, data.length, false);
		return path;
	}
	
	public static LayoutGroup parsePotraceSVG(InputStream inp) {
		LayoutGroup root = new LayoutGroup();
		XmlElement xpp = new XmlElement();
		
		try {
			byte[] data = Book.readAll(inp);
			String str = new String(data, "UTF-8");
			
			System.gc();
			xpp.setInput(str.toCharArray());
			System.gc();
			// event 1 ends the document, event 2 starts a tag
			for (int type = xpp.next(); type != 1; type = xpp.next()) {
				if (type != 2) {
					continue;
				} else if (xpp.tagName == null) {
					continue;
				} else if (xpp.tagName.equals("path")) {
					String path = xpp.getAttribute("", "d");
					// Path elements with no "d" attribute are skipped.
					if (path == null) {
						continue;
					}

					char[] chars = path.toCharArray();
					Path p = parser.parsePath(chars, chars.length, false);
					FrameLayer layer = new FrameLayer();
					layer.setRoot(p);
					// The clip rectangle is set to the path's own bounds, so each layer draws only
					// its own area.
					layer.clipRect = layer.getRoot().getBounds();
					layer.alpha = 2;
					layer.clipRect = layer.getRoot().getBounds();
					root.addChild(layer, -1);
				} else if (xpp.tagName.equals("g")) {
					String transform = xpp.getAttribute("", "transform");
					if (transform != null) {
						char[] chars = transform.toCharArray();
						// Only one matrix is kept; each later "g" with a transform replaces the
						// earlier one for all paths.
						root.localPaint = PathCursor.toMatrix(parser.parseTransformList(chars, chars.length));
					}
				}
			}

		} catch (Exception e) {
			// After an exception, any layers already added stay in the returned tree.
			Logger.logMessage("Comic.parsePotraceSVG", e);
		}

		LayoutGroup wrapper = new LayoutGroup();
		wrapper.addChild(root, -1);
		return wrapper;
	}
}
