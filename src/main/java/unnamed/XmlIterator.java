package unnamed;

/**
 * Simple enumerator used to iterate through the children of a parent tag.
 *
 */
public final class XmlIterator {
	
	public boolean hasMore = true;
	public String currentName;
	public XmlElement source;
	
	public final PageState newCursor() {
		return new PageState(source);
	}

	/**
	 * Create a new tag iterator over a root XML element.
	 * 
	 * @param elt the root element to parse for children
	 */
	public XmlIterator(XmlElement elt) {
		source = elt;
	}

	/**
	 * Create a new tag iterator over all tags of a specified name.
	 * 
	 * @param parent the root element to parse for children
	 * @param path the '/'-separated tag names to step into (e.g., "PATH")
	 */
	public XmlIterator(XmlElement parent, String path) {
		source = parent;
		setPath(path);
	}

	public final void setPath(String path) {
		String[] nodes = TextUtil.split(path, '/');
		// Each path segment must be found in turn; the loop stops at the first missing one.
		int test;
		for (test = 0; test < nodes.length && stepInto(nodes[test]); ++test) {
			if (test < nodes.length - 1) advance();
		}
		// hasMore is true only when every segment was found, and currentName keeps the last
		// segment for moveNext.
		hasMore = (test == nodes.length);
		currentName = nodes[nodes.length - 1];
	}

	public final boolean advance() {
		try {
			source.next();
			return true;
		} catch (Exception e) {
			Logger.logMessage("XmlIterator.nextToken", e);
			return false;
		}
	}

	public final boolean stepInto(String tagName) {
		try {
			// An empty segment only checks that the parser is at the document start.
			if (tagName == null || tagName.length() == 0) {
				source.require(0, null, null);
				return true;
			}
			while (true) {
				int next = source.eventType;
				switch (next) {
				// Type 2 is a start tag; a non-matching one is skipped whole so its descendants
				// are never matched.
				case 2:
					if (source.name.equals(tagName)) return true;
					
					/** SKIP TOKENS UNTIL THE CLOSING '</A>' TAG IS REACHED, AND MOVE NEXT */
					source.skipSubTree();
					source.next();
					break;
					
				// Types 1 and 3 end the search without moving, so the caller still sees the end
				// event.
				case 1:
				case 3:
					return false;
				
				default:
					source.next();
					break;
				}
			}
		} catch (Exception e) {
			Logger.logMessage("XmlIterator.stepInto", e);
			return false;
		}
	}

	public final boolean stepOut() {
		try {
			while (true) {
				int p = source.eventType;
				switch (p) {
				case 2:
					
					/** SKIP OVER THE INNTER TAG: '<A>' -> * -> '</A>' */
					source.skipSubTree();
					source.next();
					break;
					
				// Consumes the closing event of the current parent, leaving the cursor just after
				// it.
				case 1:
				case 3:
					source.next();
					return true;
				
				default:
					source.next();
					break;
				}
			}
		} catch (Exception e) {
			Logger.logMessage("XmlIterator.stepOut", e);
			return false;
		}
	}
	
	public static void closeCursor(PageState cursor) {
		if (cursor == null) return;
		cursor.restore();
	}

	/**
	 * Moves to the next tag filtered by name.
	 */
	public final void moveNext() {
		// Each step leaves the current element, then searches siblings for the same name; any
		// failure ends iteration.
		hasMore = advance();
		if (hasMore) hasMore = stepOut();
		if (hasMore) hasMore = stepInto(currentName);
	}

}
