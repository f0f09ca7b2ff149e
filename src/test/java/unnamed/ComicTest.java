/*
 * Exercises comic books built from an XML description plus image and SVG assets. The tests cover
 * the pull parser and its rewind cursor, page construction in the viewer, SVG path parsing,
 * segment buffers and matrix inversion. They also cover the potrace SVG loader, software filling
 * and stroking into pixels, and playback on the comic form. Point coordinates are checked as n <<
 * 8, meaning n units, while matrix factors use a larger scale: -0.1 shows up as -6553. One
 * two-page comic is loaded in start and shared; a test that changes the XML builds its own book.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.Test;

import com.melvezo.browser.MobileBrowser;

public class ComicTest {
    static MobileBrowser browser;

    /**
     * A potrace-style file: one group flips y and scales by 0.1, holding a single filled rectangle
     * drawn with relative lines.
     */
    static final String SVG = "<?xml version=\"1.0\" standalone=\"no\"?>\n"
            + "<!DOCTYPE svg PUBLIC \"-//W3C//DTD SVG 20010904//EN\" \"http://www.w3.org/TR/2001/REC-SVG-20010904/DTD/svg10.dtd\">\n"
            + "<svg version=\"1.0\" xmlns=\"http://www.w3.org/2000/svg\" width=\"40pt\" height=\"20pt\" viewBox=\"0 0 40 20\">\n"
            + "<!-- potrace -->\n"
            + "<g transform=\"translate(0,20) scale(0.1,-0.1)\" fill=\"#000000\" stroke=\"none\">\n"
            + "<path d=\"M100 50 l200 0 0 100 -200 0 z\"/>\n"
            + "</g>\n</svg>\n";

    /**
     * One 120 by 60 page with a frame covering all of it, one bubble and two path points. The
     * second point only hides the frame, setting no zoom of its own.
     */
    static String page(int id) {
        return "<PAGES><PAGE ID=\"" + id + "\">\n"
                + " <PAGESTRETCH ORIGINALWIDTH=\"120\" ORIGINALHEIGHT=\"60\"/>\n"
                + " <FRAMES><FRAME ID=\"1\"><POSITION X=\"0\" Y=\"0\"/><PATH d=\"M0 0 L120 0 L120 60 L0 60 Z\"/></FRAME></FRAMES>\n"
                + " <BUBBLES><BUBBLE ID=\"1\"><POSITION X=\"60\" Y=\"30\"/><BOUNDINGBOX TOPLEFTX=\"0\" TOPLEFTY=\"0\"/>"
                + "<TARGETZOOM VALUE=\"100\"/><PATH d=\"M0 0 L40 0 L40 20 L0 20 Z\"/></BUBBLE></BUBBLES>\n"
                + " <PATHPOINTS>\n"
                + "  <PATHPOINT ID=\"1\"><MOVETO X=\"60\" Y=\"30\"/><ZOOM VALUE=\"100\"/><WAIT VALUE=\"0\"/><SHOWFRAME FRAMEID=\"1\"/><SHOWBUBBLE BUBBLEID=\"1\"/></PATHPOINT>\n"
                + "  <PATHPOINT ID=\"2\"><HIDEFRAME FRAMEID=\"1\"/></PATHPOINT>\n"
                + " </PATHPOINTS>\n"
                + "</PAGE></PAGES>\n";
    }

    /**
     * A byte order mark, the XML declaration and a comment come before the root, so the loader
     * must skip all three.
     */
    static final String XML = "\uFEFF<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<!-- a comic -->\n<BOOK>\n" + page(1) + page(2) + "</BOOK>\n";

    static Book comic;

    @BeforeClass
    public static void start() throws Exception {
        browser = (MobileBrowser) Phone.start("com.melvezo.browser.MobileBrowser", false);
        comic = BookManager.loadBook(Phone.inRms("comic", Phone.book("MJCLIT", "Comics", "Comic", "COMIC",
                "comic.xml", Phone.utf8(XML),
                "frame_1_1.jpg", Phone.png(), "frame_2_1.jpg", Phone.png(),
                "bubble_1_1.svg", Phone.utf8(SVG), "bubble_2_1.svg", Phone.utf8(SVG))));
    }

    @Test
    public void pullParserWalksTheTreeAndRewinds() throws Exception {
        XmlElement xml = new XmlElement();
        xml.parse("\uFEFF<?xml?><!-- c --><A x='1'><B/> <C y=\"2\">t</C></A>".toCharArray());
        // Event 0 is the document start; next returns 2 for a start tag, 3 for an end tag and 4
        // for text.
        xml.require(0, null, null);
        assertEquals(2, xml.next());
        assertEquals("A", xml.name);
        assertEquals("1", xml.getAttribute(null, "x"));
        // Marks the parser's state at <A>; closeCursor later rewinds the parser to this point.
        PageState mark = new XmlIterator(xml).newCursor();
        assertEquals(2, xml.next());
        assertEquals("B", xml.tagName);
        assertEquals(3, xml.next()); // <B/> ends at once
        assertEquals(4, xml.next()); // the blank between tags
        assertEquals(2, xml.next());
        assertEquals("2", xml.getAttribute(null, "y"));
        // Attributes belong to the current element only: C has y but not A's x.
        assertEquals(null, xml.getAttribute(null, "x"));
        // Skipping leaves the parser on the matching end tag of C.
        xml.skipSubTree();
        assertEquals(3, xml.eventType);
        assertEquals("C", xml.name);
        XmlIterator.closeCursor(mark); // rewind to <A>
        assertEquals("1", xml.getAttribute(null, "x"));
        assertEquals(2, xml.next());
        assertEquals("B", xml.name);
        try {
            // A new parser is not on a start tag, so requiring event 2 throws WrappedException.
            new XmlElement().require(2, null, null);
            throw new AssertionError("require passed");
        } catch (WrappedException expected) {
        }
    }

    @Test
    public void comicXmlBuildsPagesWithInheritedPathPoints() {
        ComicViewer viewer = new ComicViewer(comic, browser.comicForm, 176, 200);
        assertEquals(2, viewer.pages.length);
        Page page = viewer.pages[1];
        assertEquals(2, page.id);
        assertEquals(1, page.frames.length);
        // ORIGINALWIDTH 120 becomes 120 << 8.
        assertEquals(120 << 8, page.frames[0].width);
        assertEquals(1, page.bubbles.length);
        assertEquals(100, page.bubbles[0].targetZoom);
        assertEquals(2, page.pathPoints.length);
        assertEquals(1, page.pathPoints[0].frameId);
        assertEquals(60 << 8, page.pathPoints[0].point.x);
        // the second point hides the frame and inherits the zoom
        assertEquals(0, page.pathPoints[1].frameId);
        assertEquals(100, page.pathPoints[1].zoom);
    }

    @Test
    public void pointsOnAFrameEdgeOrOutsideEveryFrameLoad() throws Exception {
        // Moves the bubble to the frame's far corner (120, 60) and the first path point to y 200,
        // below the 60-unit page.
        String xml = XML.replace("<POSITION X=\"60\" Y=\"30\"/><BOUNDINGBOX", "<POSITION X=\"120\" Y=\"60\"/><BOUNDINGBOX")
                .replace("<MOVETO X=\"60\" Y=\"30\"/>", "<MOVETO X=\"0\" Y=\"200\"/>");
        Book edge = BookManager.loadBook(Phone.inRms("edge", Phone.book("MJCLIT", "Comics", "Edge", "EDGE",
                "comic.xml", Phone.utf8(xml), "frame_1_1.jpg", Phone.png(), "frame_2_1.jpg", Phone.png(),
                "bubble_1_1.svg", Phone.utf8(SVG), "bubble_2_1.svg", Phone.utf8(SVG))));
        Page page = new ComicViewer(edge, browser.comicForm, 176, 200).pages[0];
        assertEquals(120 << 8, page.bubbles[0].position.x); // on the frame's right edge
        assertEquals(200 << 8, page.pathPoints[0].point.y); // below every frame: kept as it is
    }

    @Test
    public void vectorPartsGrowAndFailAsTheyPromise() {
        SvgPathParser parser = new SvgPathParser();
        char[] bad = "M0 0 L5 5 ? M1 1 L2 2".toCharArray();
        // An unknown command '?' breaks parsing; the result's bounds then reach only 256, that is
        // 1 << 8, not the parsed points.
        assertEquals(256, parser.parsePath(bad, bad.length, false).getBounds().maxX); // the fallback
        char[] data = "M0 0 L5 5".toCharArray();
        // The parsed path's arrays hold just its points, so lineTo has to grow them.
        Path path = parser.parsePath(data, data.length, false); // trimmed to its size
        path.lineTo(7, 7);
        assertEquals(7, path.xs[path.count - 1]);

        SegmentBuffer buffer = new SegmentBuffer();
        buffer.addSegment(new int[] {1, 4}, new int[] {1, 4}, 2);
        // Trace: 2 and 3 land between 1 and 4, giving 1, 2, 3, 4, and appendValue adds 5 for five
        // values.
        buffer.insertIntoLastSegment(0, new int[] {2, 3}, new int[] {2, 3}, 2);
        buffer.appendValue(5, 5);
        assertEquals(5, buffer.size);
        assertEquals(3, buffer.xs[2]);
        assertEquals(5, buffer.xs[4]);

        AffineMatrix flat = new AffineMatrix();
        // A zero y scale makes the matrix singular, so it has no inverse.
        flat.scaleY = 0;
        AffineMatrix inverse = flat.invert();
        assertEquals(FixedMath.FIXED_ONE, inverse.scaleY); // singular: the identity
        assertEquals(0, inverse.translateX);
    }

    @Test
    public void potraceSvgBecomesAFilledLayer() throws Exception {
        LayoutGroup root = PotraceSvgParser.parsePotraceSVG(new ByteArrayInputStream(Phone.utf8(SVG)));
        LayoutGroup group = (LayoutGroup) root.children[0];
        assertEquals(1, group.childCount);
        FrameLayer layer = (FrameLayer) group.children[0];
        // The path is filled; render below sets the same alpha 2 when it has a fill.
        assertEquals(2, layer.alpha);
        Bounds b = layer.getRoot().getBounds();
        // M100 50, then l200 0 and 0 100: x runs from 100 to 300 and y from 50 to 150.
        assertEquals(100 << 8, b.minX);
        assertEquals(300 << 8, b.maxX);
        assertEquals(150 << 8, b.maxY);
        // translate(0,20) scale(0.1,-0.1)
        assertEquals(-6553, group.localPaint.scaleY);
        assertEquals(20 << 8, group.localPaint.translateY);
        // a stream that has only part of the text ready at first
        root = PotraceSvgParser.parsePotraceSVG(new ByteArrayInputStream(Phone.utf8(SVG)) {
            public synchronized int available() {
                return 1;
            }
        });
        assertEquals(1, ((LayoutGroup) root.children[0]).childCount);
    }

    /**
     * Fills and/or strokes the rectangle from 5 to 15 units on a 20 by 20 canvas, with an identity
     * matrix and a clip over the whole canvas. margin sets how far the stroke reaches, and alpha
     * is 2 only when there is a fill.
     */
    static int[] render(ShadeSampler fill, ShadeSampler stroke, int margin) {
        int[] pixels = new int[20 * 20];
        RenderState state = new RenderState();
        state.setViewport(new PixelCanvas(pixels, 0, 0, 0, 0, 20, 20));
        state.applyClip(new Bounds(0, 0, 20, 20));
        state.visible = true;
        state.matrix = new AffineMatrix();
        state.alpha = fill != null ? 2 : 0;
        state.primaryBrush = fill;
        state.secondaryBrush = stroke;
        state.margin = margin;
        state.applyPath(Path.createRect(5 << 8, 5 << 8, 15 << 8, 15 << 8));
        return pixels;
    }

    @Test
    public void renderStateFillsAndStrokesIntoPixels() {
        int[] filled = render(new ShadeSampler(0xFFFF0000), null, 0);
        assertEquals(0xFFFF0000, filled[10 * 20 + 10]);
        assertEquals(0xFFFF0000, filled[5 * 20 + 5]);
        assertEquals(0xFFFF0000, filled[14 * 20 + 14]);
        // Pixel 15 stays empty, so the fill covers 5 to 14: the right and bottom edges are
        // excluded.
        assertEquals(0, filled[15 * 20 + 15]);
        assertEquals(0, filled[2 * 20 + 10]);

        // A stroke only, 4 units wide, marks the edges at x 5 and y 5 but leaves the centre and
        // the far outside untouched.
        int[] stroked = render(null, new ShadeSampler(0xFF00FF00), 4 << 8);
        assertEquals(0xFF00FF00, stroked[10 * 20 + 5]); // on the left side
        assertEquals(0xFF00FF00, stroked[5 * 20 + 10]); // on the top side
        assertEquals(0, stroked[10 * 20 + 10]); // inside
        assertEquals(0, stroked[10 * 20 + 1]); // outside
    }

    @Test
    public void oneComicStepDrawsTheFrameAndTheBubble() {
        ImageCache.allocate(1);
        ComicViewer viewer = new ComicViewer(comic, browser.comicForm, ImageCache.width, ImageCache.height);
        ImageUtil.fillNegative(viewer.pixels);
        // Keeps only the first page, so playAll runs that page's two steps.
        viewer.pages = new Page[] {viewer.pages[0]};
        viewer.playAll();
        int bubble = 0;
        int white = 0;
        for (int i = 0; i < viewer.pixels.length; i++) {
            // Counts the bubble's fill colour and the white outline; the asserts only need each
            // colour to appear.
            if (viewer.pixels[i] == 0xFF0099FF) {
                bubble++;
            } else if (viewer.pixels[i] == 0xFFFFFFFF) {
                white++;
            }
        }
        assertTrue("bubble text pixels: " + bubble, bubble > 0);
        assertTrue("bubble outline pixels: " + white, white > 0);
        // the second step hides the frame: no image is left to draw
        assertEquals(-1, viewer.currentImageId);
    }

    @Test
    public void backStopsThePlayBeforeTheNextPage() throws Exception {
        ComicForm form = new ComicForm(browser);
        ComicViewer viewer = new ComicViewer(comic, form, ImageCache.width, ImageCache.height);
        // onEnter on the form, as Back does when leaving it, has to make playback stop before the
        // second page.
        form.onEnter(); // what Back calls on the form it leaves
        viewer.playAll();
        assertEquals(0, viewer.pageIndex); // page 2 is not drawn into the shared buffer

        // Back while page 1 plays, on the phone's event thread: the player has ended before the
        // revealed form draws again
        final ComicForm playing = new ComicForm(browser);
        final Field worker = ComicForm.class.getDeclaredField("worker");
        worker.setAccessible(true);
        final boolean[] alive = {true, true};
        // The form below records, at the moment it is shown again, whether the player thread is
        // still alive.
        final BaseForm below = new BaseForm(browser) {
            public void updateBackItem() {
                try {
                    Thread player = (Thread) worker.get(playing);
                    alive[1] = player != null && player.isAlive();
                } catch (IllegalAccessException e) {
                }
                super.updateBackItem();
            }
        };
        browser.getDisplay().callSerially(new Runnable() {
            public void run() {
                browser.showForm(below);
                playing.setCurrentBook(comic);
                // A wait of 3 on the first point keeps page 1 playing during the one-second sleep,
                // so Back arrives mid-play.
                playing.reader.pages[0].pathPoints[0].wait = 3; // hold the first frame
                browser.showForm(playing);
            }
        });
        Thread.sleep(1000);
        browser.getDisplay().callSerially(new Runnable() {
            public void run() {
                Phone.press(browser.canvas, -7); // Back
                // Runs after the press returns, signalling the test thread that Back has been
                // handled.
                alive[0] = false;
            }
        });
        Phone.waitUntil("Back", new Phone.Check() {
            public boolean ok() {
                return !alive[0];
            }
        });
        assertEquals(false, alive[1]);
        browser.popForm();
    }
}
