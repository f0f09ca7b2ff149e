/*
 * Holds one parsed page: its id, frames, bubbles and path points, with frame images and bubble
 * graphics loaded on demand from the owning Book. The constructor reads the PAGE element section
 * by section through one shared cursor. Frames are read first because bubble and path-point
 * positions are converted, via findFrameAt, into coordinates relative to the frame that contains
 * them. Path points that leave out frame, position, zoom or bubble inherit the value from the
 * point before. frameImage and drawBubble take 1-based indices into frames and bubbles.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final
class Page {
    public int id;
    /**
     * Rectangles in page coordinates; findFrameAt tests them in array order.
     */
    public ImageMapArea[] frames;
    /**
     * Positions are relative to the containing frame when one was found, and relative to the page
     * otherwise.
     */
    public Hotspot[] bubbles;
    public PathPoint[] pathPoints;
    private Book resources;

    /**
     * Edges count as inside, so a point on a frame edge belongs to it. The first match wins, and the
     * result is null when no frame contains the point.
     */
    private ImageMapArea findFrameAt(int x, int y) {
        for(int i = 0; i < this.frames.length; ++i) {
            ImageMapArea f = this.frames[i];
            if (x >= f.position.x && x <= f.position.x + f.width && y >= f.position.y && y <= f.position.y + f.height)
                return f;
        }

        return null;
    }

    /**
     * frameIndex is 1-based, and the file name is built from the page id and the frame's own id:
     * page 3 with frame id 7 reads frame_3_7.jpg from the book.
     */
    public final Image frameImage(int frameIndex) {
        String filename = "frame_" + this.id + "_" + this.frames[frameIndex - 1].id + ".jpg";

        return resources.readImage(resources.indexOfEntry(filename));
    }

    /**
     * bubbleId is a 1-based index into bubbles. Any exception is logged and the canvas is left as it
     * was.
     */
    public final void drawBubble(int[] canvas, int canvasWidth, int canvasHeight, int x, int y, int bubbleId, int zoomPercent) {
        try {
            Hotspot bubble = this.bubbles[bubbleId - 1];
            LayoutGroup group = new LayoutGroup();
            String filename = "bubble_" + this.id + "_" + bubble.id + ".svg";

            byte[] bytes = resources.readEntry(resources.indexOfEntry(filename));

            LayoutGroup svgGroup = PotraceSvgParser.parsePotraceSVG(new ByteArrayInputStream(bytes));
            svgGroup.primaryBrush = new ShadeSampler(-16737793);
            Path path = bubble.path;
            // The bubble's outline path is placed in a layer clipped to its own bounds and shifted
            // by the bubble's offset, and the parsed SVG is added to the same group after it.
            Bounds clipRect = path.getBounds();
            FrameLayer layer = new FrameLayer();
            layer.setRoot(path);
            layer.clipRect = clipRect;
            layer.primaryBrush = new ShadeSampler(-1);
            AffineMatrix matrix = new AffineMatrix();
            matrix.setTranslation(bubble.offsetX, bubble.offsetY);
            layer.localPaint = matrix;
            group.addChild(layer, -1);
            group.addChild(svgGroup, -1);
            // Zoom is applied first and the low 8 bits are dropped afterwards: width 25600 at zoom
            // 150 gives 25600*150/100 = 38400, and >> 8 gives 150 pixels.
            int width = bubble.width * zoomPercent / 100 >> 8;
            int height = bubble.height * zoomPercent / 100 >> 8;
            ImageView view = new ImageView(canvas, canvasWidth, canvasHeight, x, y, width, height);
            matrix = new AffineMatrix();
            // The scale is zoomPercent as a 16.16 fixed-point factor: 150 gives (150 << 16) / 100
            // = 98304, which is 1.5 × 65536.
            matrix.setScale((zoomPercent << 16) / 100, (zoomPercent << 16) / 100);
            group.localPaint = matrix;
            view.addChild(group);
            view.update();
            System.gc();
        }
        catch (Exception e) {
            Logger.logMessage("Page.getBubbleImage", e);
        }
    }

    public Page(XmlIterator iterator, Book resources) {
        this.resources = resources;
        XmlElement elem = iterator.source;
        PageState cursor = iterator.newCursor();
        this.id = Integer.parseInt(elem.getAttribute("", "ID"));
        iterator.advance();
        iterator.stepInto("PAGESTRETCH");
        Integer.parseInt(elem.getAttribute("", "ORIGINALWIDTH"));
        Integer.parseInt(elem.getAttribute("", "ORIGINALHEIGHT"));
        XmlIterator.closeCursor(cursor);
        iterator.advance();
        // Frames must be filled in before bubbles and path points are read, since findFrameAt
        // reads this.frames.
        XmlIterator iter = new XmlIterator(elem, "FRAMES/FRAME");
        Vector frameList = new Vector();

        while (iter.hasMore) {
            frameList.addElement(new ImageMapArea(iter));
            iter.moveNext();
        }

        this.frames = new ImageMapArea[frameList.size()];

        for(int i = 0; i < frameList.size(); ++i) {
            this.frames[i] = (ImageMapArea) frameList.elementAt(i);
        }

        XmlIterator.closeCursor(cursor);
        iterator.advance();
        iter = new XmlIterator(elem, "BUBBLES/BUBBLE");
        Vector bubbleList = new Vector();

        while (iter.hasMore) {
            Hotspot hs;
            // A bubble outside every frame keeps its page position.
            if (((hs = new Hotspot(iter)).target = this.findFrameAt(hs.position.x, hs.position.y)) != null) {
                hs.position.x -= hs.target.position.x;
                hs.position.y -= hs.target.position.y;
            }
            bubbleList.addElement(hs);
            iter.moveNext();
        }

        this.bubbles = new Hotspot[bubbleList.size()];

        for(int i = 0; i < bubbleList.size(); ++i) {
            this.bubbles[i] = (Hotspot) bubbleList.elementAt(i);
        }

        XmlIterator.closeCursor(cursor);
        iterator.advance();
        iter = new XmlIterator(elem, "PATHPOINTS/PATHPOINT");
        Vector pointList = new Vector();
        // Values used until a path point sets its own: position (0, 0), zoom 100, frame 1, bubble
        // 0.
        Point lastPoint = new Point(0, 0);
        int lastZoom = 100;
        int lastFrame = 1;
        int lastBubble = 0;

        // missing values are inherited from the preceding path point
        for(; iter.hasMore; iter.moveNext()) {
            PathPoint pathPoint;
            // frameId 0 inherits the last frame. A positive id becomes the last frame. A negative
            // (hide) id is stored as 0 and clears the last frame. Any explicit show or hide also
            // resets the inherited bubble to 0.
            if ((pathPoint = new PathPoint(iter)).frameId == 0) {
                pathPoint.frameId = lastFrame;
            } else {
                if (pathPoint.frameId > 0) {
                    lastFrame = pathPoint.frameId;
                } else {
                    pathPoint.frameId = 0;
                    lastFrame = 0;
                }

                lastBubble = 0;
            }

            // A given position is made relative to the frame under it, not to frameId. Without a
            // position, the last one is copied while a frame is in effect; otherwise the point
            // stays null. For example, SHOWFRAME 2 with MOVETO (130, 40) over a frame at (100, 0)
            // stores (30, 40). A following point with only ZOOM 150 inherits frame 2 and (30, 40).
            // A HIDEFRAME point after that gets frame 0 and a null position.
            if (pathPoint.point != null) {
                lastPoint = new Point(pathPoint.point);
                ImageMapArea frame = this.findFrameAt(lastPoint.x, lastPoint.y);
                if (frame != null) { // a point between frames keeps its page position
                    lastPoint.x -= frame.position.x;
                    lastPoint.y -= frame.position.y;
                }
                pathPoint.point = new Point(lastPoint);
            } else if (pathPoint.frameId != 0) {
                pathPoint.point = new Point(lastPoint);
            }

            // Zoom and bubble use -1 for absent and inherit the last explicit value.
            if (pathPoint.zoom == -1) {
                pathPoint.zoom = lastZoom;
            } else {
                lastZoom = pathPoint.zoom;
            }

            if (pathPoint.bubbleId == -1) {
                pathPoint.bubbleId = lastBubble;
            } else {
                lastBubble = pathPoint.bubbleId;
            }

            pointList.addElement(pathPoint);
        }

        this.pathPoints = new PathPoint[pointList.size()];

        for(int i = 0; i < pointList.size(); ++i) {
            this.pathPoints[i] = (PathPoint) pointList.elementAt(i);
        }

    }
}
