/*
 * Renders a page into shared pixel buffers from ImageCache and plays a short transition from the
 * displayed page to it. flipTo renders the target page, animate writes frames into drawBuffer and
 * refreshes the page view after each one, and paint copies drawBuffer to the screen. Without the
 * second and third buffers, or when rendering runs out of memory, the page goes straight into
 * drawBuffer with no animation. frame is -1 whenever no transition is running.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class FlipAnimation {

    /**
     * Pixels that paint draws; between flips it holds the page on screen.
     */
    public int[] drawBuffer;
    public int[] currentPage;
    public int[] nextPage;
    public Rect area = new Rect();
    public PageView pageView;

    /**
     * Drops only this object's references; the arrays stay with ImageCache.
     */
    public final void reset() {
        drawBuffer = null;
        currentPage = null;
        nextPage = null;
    }

    public FlipAnimation(PageView pageView) {
        this.pageView = pageView;
        frame = -1;
    }

    public final void flipTo(int page) {
        drawBuffer = ImageCache.primaryBuffer;
        currentPage = ImageCache.secondaryBuffer;
        nextPage = ImageCache.tertiaryBuffer;

        // An out-of-range page leaves the buffers attached but changes nothing else.
        if (page < 0 || page >= pageView.getPageCount()) {
            return;
        }

        if (currentPage != null && nextPage != null) {
            ImageUtil.fillNegative(currentPage);
            try {
                pageView.renderPixels(page, currentPage, area);
            } catch (OutOfMemoryError o) {
                reset();
                ImageCache.release();
                drawBuffer = ImageCache.primaryBuffer;
                ImageUtil.fillNegative(drawBuffer);
                pageView.renderPixels(page, drawBuffer, area);
                pageView.goToPage(page);
                return;
            }

            if (drawBuffer != null) {
                try {
                    animate(page);
                } catch (OutOfMemoryError o) {
                    Logger.logMessage("FlipAnimation.flipTo", o);
                }
            }
        } else {
            ImageUtil.fillNegative(drawBuffer);
            pageView.renderPixels(page, drawBuffer, area);
        }

        pageView.goToPage(page);
    }

    private void animate(int page) throws OutOfMemoryError {
        int width = ImageCache.width;
        int height = ImageCache.height;
        int length = width * height;

        // No page has been shown yet, so there is nothing to move away from and the new page is
        // copied in directly.
        if (pageView.getCurrentPage() == -1) {
            System.arraycopy(currentPage, 0, drawBuffer, 0, length);
            System.gc();
            return;
        }

        boolean forward = page > pageView.getCurrentPage();

        // drawBuffer still shows the old page, so going forward leaves currentPage holding the
        // outgoing page and nextPage the incoming one; going back, currentPage keeps the incoming
        // page and nextPage receives the outgoing one.
        if (forward) {
            System.arraycopy(currentPage, 0, nextPage, 0, length);
            System.arraycopy(drawBuffer, 0, currentPage, 0, length);
        } else {
            System.arraycopy(drawBuffer, 0, nextPage, 0, length);
        }

        // With frameCount 5, forward runs frames 1 to 4 and backward runs 4 down to 1, which
        // matches the four entries in scales and offsets.
        int from = forward ? 1 : frameCount - 1;
        int to = forward ? frameCount : 0;
        int step = forward ? 1 : -1;

        for (int i = from; i != to; i += step) {
            frame = i;
            renderFrame();
            pageView.refresh();
        }

        frame = -1;
        // The final copy leaves the incoming page in drawBuffer, with frame back at -1 so that
        // isActive reports false.
        System.arraycopy(forward ? nextPage : currentPage, 0, drawBuffer, 0, length);
        pageView.refresh();
    }

    private void slide() {
        int width = ImageCache.width;
        int height = ImageCache.height;

        // Each row shows currentPage shifted left by disp pixels, with the start of the nextPage
        // row filling the right edge; a 240-pixel-wide buffer at frame 2 of 5 shifts by 96.
        int disp = (width * frame) / frameCount;

        int src = 0;

        for (int k = 0; k < height; k++) {
            System.arraycopy(currentPage, src + disp, drawBuffer, src, width - disp);
            System.arraycopy(nextPage, src, drawBuffer, src + width - disp, disp);

            src += width;
        }
    }
    public int frame;
    public static int frameCount = 5;
    public static int shift = 16;
    /**
     * Fixed-point values with 16 fraction bits: 131072 steps two source pixels per destination
     * pixel, and 65536 steps one.
     */
    public static int[] scales = new int[]{ // << 16
        67848, 75674, 92682, 131072,};
    public static int[] offsets = new int[]{ // << 16
        17560, 37837, 65536, 113512,};

    /**
     * Starts from nextPage and draws currentPage over the area window, squeezed sideways by scales
     * and sheared downward by offsets; pixels whose source falls outside the window keep nextPage.
     */
    private void warp() {
        int width = ImageCache.width;
        int height = ImageCache.height;
        int length = width * height;

        System.arraycopy(nextPage, 0, drawBuffer, 0, length);

        int winWidth = area.width;
        int winHeight = area.height;

        int xo = area.x;
        int yo = area.y;

        int destLine = xo;
        int scale = scales[frame - 1];
        int timer = 0;
        int d = offsets[frame - 1];

        for (int y = 0; y < yo + winHeight; y++) {

            timer = 0;
            // dy starts at the row and grows by d for each column, so later columns sample lower
            // source lines.
            int dtimer = y << shift;

            for (int x = 0; x < winWidth; x++) {
                timer += scale;
                dtimer += d;

                // At frame 4 the scale 131072 gives dx = 2(x+1), so only the left half of the
                // window receives source pixels.
                int dx = timer >> shift;
                int dy = dtimer >> shift;

                if (dx < 0 || dx >= winWidth || dy < yo || dy >= yo + winHeight) {
                    continue;
                }

                int color = 0xffffff;

                // window border pixels are drawn black
                if ((dx == 0 || dx == winWidth - 1) || (dy == yo || dy == yo + winHeight - 1)) {
                    color = 0;
                } else {
                    int src = dx + xo;
                    int srcLine = dy * width;
                    src += srcLine;

                    color = currentPage[src];
                }

                drawBuffer[destLine + x] = color;
            }

            destLine += width;
        }
    }

    private void renderFrame() {
        if (currentPage == null || nextPage == null) {
            slide();
        } else {
            warp();
        }
    }

    public final boolean isActive() {
        if (frame == -1) {
            return false;
        }

        return true;
    }

    public final void paint(Graphics g) {
        int width = ImageCache.width;
        int height = ImageCache.height;

        // With no buffer or no pages, the area is filled white and the caller's colour is
        // restored.
        if (drawBuffer == null || pageView == null || pageView.getPageCount() == 0) {
            int color = g.getColor();
            g.setColor(0xffffff);
            g.fillRect(0, 0, width, height);
            g.setColor(color);
        } else {
            g.drawRGB(drawBuffer, 0, width, 0, 0, width, height, false);
        }
    }
}
