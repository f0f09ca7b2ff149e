/*
 * Shows the pages of a Book as images, with page flipping, a zoom mode with panning, and a resize
 * mode for choosing a zoom percentage. renderPixels loads a page image, scales it to fit the
 * content area, and records that fit as the home scale, zoom percentage and pan centre. Arrow keys
 * in zoom or resize mode only change panX, panY or zoomPercent and mark a zoom as pending.
 * updateComponents later redraws the scaled page into the shared ImageCache buffer, first without
 * and then with antialiasing. The menu toggle in zoom mode, or the resize command, enters resize
 * mode; back leaves resize for zoom, then zoom for normal viewing.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PageViewer extends BaseForm implements PageView {
    public Book magazine;
    public int page;

    /**
     * Page whose image is held in pageImage; -1 means none, which forces renderPixels to reload.
     */
    public int loadedPage;
    public Image pageImage;

    public FlipAnimation pageScroller;

    public boolean resizeMode;
    public boolean zoomMode;
    /**
     * Current zoom percentage, reset to the fitted value by each renderPixels.
     */
    public int zoomPercent;
    public int fitScale;   // fit-to-screen scale, 16.16 fixed point
    public int baseZoom;   // fit-to-screen zoom percentage
    /**
     * Centre of the fitted page in buffer coordinates; pan returns here when zoom mode is left.
     */
    public int homeX;
    public int homeY;

    /**
     * Centre of the drawn image as used by drawScaled; arrow keys in zoom mode move it by 5
     * pixels.
     */
    public int panX;
    public int panY;

    /**
     * These two fields drive the delayed redraws in updateComponents; lastZoomTime 0 means no
     * antialiased pass is due.
     */
    public boolean zoomPending;
    public long lastZoomTime;
    public Object lock;

    /**
     * Carry a bookmarked page from restoreBookmark to the next updateBackItem.
     */
    public boolean restorePending;
    public int restoreValue;

    public PageViewer(Navigator nav) {
        super(nav);
        loadedPage = -1;
        zoomMode = false;
        resizeMode = false;
        magazine = null;
        page = -1;
        restorePending = false;
        zoomPending = false;
        lastZoomTime = 0;
        lock = new Object();
        pageScroller = new FlipAnimation(this);
        addItem("$resize");
        addItem("$add_bookmark");
        addItem("$more_magazines");
        addItem("$subscribe_service");
        addItem("$recommand");
        addItem("$bonus");
        addItem("$more");
        exitItem = new Option("$back");
    }

    private void selectPage(int pageNumber) {
        pageScroller.flipTo(pageNumber);
    }

    public final int getCurrentPage() {
        return page;
    }

    public final void goToPage(int pageNumber) {
        page = pageNumber;
    }

    /**
     * Resetting page and loadedPage makes the next render read from the new book.
     */
    public final void setMagazine(Book book) {
        magazine = book;
        page = -1;
        loadedPage = -1;
    }

    public final int getPageCount() {
        return magazine.getPageCount();
    }

    public final void handleCommand(Option command) {
        // The bookmark data is the current zero-based page as a four-byte int, which
        // restoreBookmark reads back. The title shows the page one-based over the page count, so
        // page 4 of 20 gives "author 5/20".
        if (command.matches("$add_bookmark")) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            try {
                dos.writeInt(page);
            } catch (IOException e) {
                Logger.logError(e);
            }
            Bookmarks.addBookmark(
                new BookmarkEntry(
                    0,
                    magazine,
                    magazine.author + " " + (page+1) + "/" + getPageCount(),
                    baos.toByteArray()
                )
            );
            setMenuOpen(false);
            refresh();
            return;
        }
        if (command.matches("$resize")) {
            // Any pending quick or antialiased redraw is cancelled on entering resize mode.
            zoomPending = false;
            lastZoomTime = 0;
            resizeMode = true;
            setMenuOpen(false);
            refresh();
            return;
        }
        super.handleCommand(command);
    }

    /**
     * Left and right change the zoom by 10 in resize mode (left lowers it), flip pages in normal
     * mode, and pan in zoom mode. Up and down change the zoom or pan the same way, and in normal
     * mode they are consumed with no effect.
     */
    public final boolean onKeyPressed(int key) {
        if (key == KeyCodes.LEFT) {
            if (resizeMode) {
                scheduleZoom(zoomPercent - 10);
                return true;
            }
            if (!zoomMode) {
                pageScroller.flipTo(page - 1);
                refresh();
                return true;
            }
            // Passing the unchanged percent keeps the zoom, since it is either baseZoom or already
            // a multiple of 10, and only flags a redraw.
            panX += 5;
            scheduleZoom(zoomPercent);
            return true;
        }
        if (key == KeyCodes.RIGHT) {
            if (resizeMode) {
                scheduleZoom(zoomPercent + 10);
                return true;
            }
            if (!zoomMode) {
                pageScroller.flipTo(page + 1);
                refresh();
                return true;
            }
            panX -= 5;
            scheduleZoom(zoomPercent);
            return true;
        }
        if (key == KeyCodes.UP) {
            if (resizeMode) {
                scheduleZoom(zoomPercent + 10);
                return true;
            }
            if (zoomMode) {
                panY += 5;
                scheduleZoom(zoomPercent);
                return true;
            }
            return true;
        }
        if (key == KeyCodes.DOWN) {
            if (resizeMode) {
                scheduleZoom(zoomPercent - 10);
                return true;
            }
            if (zoomMode) {
                panY -= 5;
                scheduleZoom(zoomPercent);
                return true;
            }
            return true;
        }
        return super.onKeyPressed(key);
    }

    /**
     * In zoom mode, releasing an arrow repeats its press action, so one tap pans 10 pixels in all.
     * Other keys, or any key outside zoom mode, are reported as unhandled.
     */
    public final boolean onKeyReleased(int keyCode) {
        if (zoomMode) {
            if (keyCode == KeyCodes.LEFT
                || keyCode == KeyCodes.RIGHT
                || keyCode == KeyCodes.UP
                || keyCode == KeyCodes.DOWN)
            {
                return onKeyPressed(keyCode);
            }
        }
        return false;
    }

    // Rounds to the nearest 10% within 10..200; snaps to the fit zoom when reaching or crossing it.
    private void scheduleZoom(int percent) {
        // A negative product means the old and new values lie on opposite sides of baseZoom. With
        // baseZoom 37, zoomPercent 40 and a request of 30, the product is 3 × -7, so the result is
        // 37.
        if (percent == baseZoom || (zoomPercent - baseZoom) * (percent - baseZoom) < 0) {
            percent = baseZoom;
        } else {
            // Adding 5 and dropping the remainder rounds to the nearest 10: 44 becomes 40 and 45
            // becomes 50.
            percent += 5;
            percent -= percent % 10;
            if (percent < 10) {
                percent = 10;
            }
            if (percent > 200) {
                percent = 200;
            }
        }
        zoomPercent = percent;
        zoomPending = true;
    }

    public final void paintOverlay(Graphics g) {
        Font defaultFont = g.getFont();
        // The resize bar is the menubar image tiled along the bottom, with the OK label at the
        // right and a 10-pixel margin. To its left is a white field with a grey border, holding a
        // minus icon, a plus icon and the centred zoom percentage. The icons are loaded on every
        // paint.
        if (resizeMode) {
            int barHeight = BaseForm.menubarImage.getHeight();
            int contentY = getHeight() - barHeight;
            ImageUtil.tileImage(g, BaseForm.menubarImage, 0, contentY, getWidth(), barHeight, 2);
            String okText = Localization.translate("$ok");
            int okWidth = defaultFont.stringWidth(okText);
            int rightX = getWidth() - okWidth - 10;
            int leftX = 0;
            int fW = rightX;
            int buttonY = getContentHeight() + (barHeight - defaultFont.getHeight()) / 2;
            g.drawString(okText, fW, buttonY, Graphics.TOP|Graphics.LEFT);
            int fieldWidth = fW - 10;
            g.setColor(0xFFFFFF);
            g.fillRect(leftX, getContentHeight(), fieldWidth, barHeight - 1);
            g.setColor(0xCCCCCC);
            g.drawRect(leftX, getContentHeight(), fieldWidth, barHeight - 1);
            g.setColor(0);
            Image plusIcon =
                ImageUtil.loadImage(Localization.resourcePath + "plus.png");
            Image minusIcon =
                ImageUtil.loadImage(Localization.resourcePath + "minus.png");
            g.drawImage(minusIcon, 10, getContentHeight() + (barHeight - minusIcon.getHeight()) / 2, Graphics.TOP|Graphics.LEFT);
            g.drawImage(plusIcon, (fieldWidth - 10) - plusIcon.getWidth(), getContentHeight() + (barHeight - plusIcon.getHeight()) / 2, Graphics.TOP|Graphics.LEFT);
            String zoomLabel = zoomPercent + "%";
            int labelW = defaultFont.stringWidth(zoomLabel);
            g.drawString(zoomLabel, (fieldWidth - labelW) / 2, buttonY, Graphics.TOP|Graphics.LEFT);
        } else {
            if (zoomMode) {
                paintCommandBar(g, Localization.translate("$resize"), Localization.translate("$restore"), "");
            } else {
                // page is -1 before the first flip, so the count shows as "1/n".
                int currentPage = page;
                if (currentPage < 0) {
                    currentPage = 0;
                }
                paintSoftKeys(g, (currentPage + 1) + "/" + magazine.getPageCount());
            }
        }
        super.paintOverlay(g);
    }

    public final void paintForm(Graphics g) {
        // The page is not drawn while the menu is open.
        if (menuOpen) return;
        pageScroller.paint(g);
    }

    public final void updateComponents() {
        synchronized (lock) {
            // A pending zoom is drawn quickly, without antialiasing, once more than 500 ms have
            // passed since the last draw; with lastZoomTime 0 this happens at once. When 1000 ms
            // pass with nothing pending, the page is redrawn antialiased and lastZoomTime is
            // cleared, so that pass runs once.
            if (zoomPending && System.currentTimeMillis() - lastZoomTime > 500) {
                zoomPending = false;
                lastZoomTime = System.currentTimeMillis();
                drawScaled(zoomPercent, false);
                refresh();
            } else if (lastZoomTime != 0 && System.currentTimeMillis() - lastZoomTime > 1000) {
                lastZoomTime = 0;
                drawScaled(zoomPercent, true);
                refresh();
            }
        }
    }

    private void drawScaled(int percent, boolean antialias) {
        if (pageImage == null) return;

        // Scales are 16.16 fixed point, and baseZoom uses the exact fitScale to avoid rounding.
        // For example, 150% gives (150 << 16) / 100 = 98304.
        int scaleFactor = percent == baseZoom ? fitScale : (percent << 16) / 100;
        int[] buffer = ImageCache.primaryBuffer;
        ImageUtil.fillNegative(buffer);

        Rect drawRegion = new Rect();
        int imgW = pageImage.getWidth();
        int imgH = pageImage.getHeight();
        drawRegion.x = panX;
        drawRegion.y = panY;
        drawRegion.width = imgW * scaleFactor >> 16;
        drawRegion.height = imgH * scaleFactor >> 16;
        // The region is centred on the pan point: a 200×300 image at 50% becomes 100×150, and
        // centred at (120,160) it starts at (70,85).
        drawRegion.x -= drawRegion.width / 2;
        drawRegion.y -= drawRegion.height / 2;

        int destX = Math.max(0, drawRegion.x);
        int destY = Math.max(0, drawRegion.y);
        int destRight = Math.min(getContentWidth(), drawRegion.x + drawRegion.width);
        int destBottom = Math.min(getContentHeight(), drawRegion.y + drawRegion.height);
        int destW = destRight - destX;
        int destH = destBottom - destY;

        // If the scaled page lies wholly outside the content area, the method returns after the
        // fill and draws no page.
        if (destW <= 0 || destH <= 0) return;

        // The inverse scale maps the clipped-off offset back to image pixels: 30 pixels at 98304
        // (150%) gives srcX 20.
        int srcX = (destX - drawRegion.x << 16) / scaleFactor;
        int srcY = (destY - drawRegion.y << 16) / scaleFactor;
        int srcW = (destW << 16) / scaleFactor;
        int srcH = (destH << 16) / scaleFactor;

        // The clamp keeps rounding from reaching past the image edge.
        int srcRight = Math.min(imgW, srcX + srcW);
        int srcBottom = Math.min(imgH, srcY + srcH);
        srcW = srcRight - srcX;
        srcH = srcBottom - srcY;

        ImageUtil.grabScaledImage(
            buffer,
            0,
            ImageCache.width,
            pageImage,
            srcX,
            srcY,
            srcW,
            srcH,
            destX,
            destY,
            destW,
            destH,
            antialias ? 1 : 0
        );
    }

    public final void renderPixels(int pageNumber, int[] destBuffer, Rect outBounds)
        throws OutOfMemoryError {
        // The image is reloaded only when the page changes; the old reference is dropped and
        // garbage collection requested before the read.
        if (loadedPage != pageNumber) {
            pageImage = null;
            System.gc();
            pageImage = magazine.readImage(pageNumber);
        }

        Image imgToUse = pageImage;
        outBounds.reset();
        if (imgToUse == null) return;

        // The fit scale is the smaller of the two ratios. A 240×300 content area and a 480×800
        // image give 32768 and 24576, so the scale is 24576, baseZoom is 37, and the bounds are
        // 180×300.
        int scaleX = (getContentWidth() << 16) / imgToUse.getWidth();
        int scaleY = (getContentHeight() << 16) / imgToUse.getHeight();
        int scale = Math.min(scaleX, scaleY);
        fitScale = scale;
        baseZoom = zoomPercent = scale * 100 >> 16;

        outBounds.width = imgToUse.getWidth() * scale >> 16;
        outBounds.height = imgToUse.getHeight() * scale >> 16;
        // The bounds are centred in the ImageCache dimensions, and their centre becomes both the
        // home point and the current pan point.
        outBounds.x = (ImageCache.width - outBounds.width) / 2;
        outBounds.y = (ImageCache.height - outBounds.height) / 2;
        homeX = panX = outBounds.x + outBounds.width / 2;
        homeY = panY = outBounds.y + outBounds.height / 2;

        ImageUtil.grabScaledImage(
            destBuffer,
            0,
            ImageCache.width,
            imgToUse,
            0,
            0,
            imgToUse.getWidth(),
            imgToUse.getHeight(),
            outBounds.x,
            outBounds.y,
            outBounds.width,
            outBounds.height,
            1
        );

        // loadedPage is set only after a drawn page; a null image leaves it unchanged, so the next
        // call reads again.
        loadedPage = pageNumber;
    }

    public final void toggleMenu() {
        // In zoom mode the menu key enters resize mode instead of opening the menu, and zoomMode
        // stays set.
        if (zoomMode) {
            zoomPending = false;
            lastZoomTime = 0;
            resizeMode = true;
            refresh();
        } else {
            super.toggleMenu();
        }
    }

    public final void updateBackItem() {
        super.updateBackItem();
        ImageCache.clear();
        ImageCache.allocate(3);
        // page is reset before the flip. The flip goes to the bookmarked page when a restore is
        // pending, otherwise to page 0, and the flag is cleared so the restore happens once.
        page = -1;
        selectPage(restorePending ? restoreValue : 0);
        refresh();
        restorePending = false;
    }

    public final void restoreBookmark(BookmarkEntry bookmark) {
        restorePending = true;
        ByteArrayInputStream bais = new ByteArrayInputStream(bookmark.data);
        DataInputStream dis = new DataInputStream(bais);
        try {
            setMagazine(bookmark.book);
            // Reads the zero-based page that the add-bookmark handler wrote.
            restoreValue = dis.readInt();
        } catch (IOException e) {
            Logger.logError(e);
        }
    }

    public final void onEnter() {
        super.onEnter();
        // Dropping the image and loadedPage makes the next render reload. The flip animation is
        // also reset and ImageCache released.
        pageImage = null;
        loadedPage = -1;
        pageScroller.reset();
        ImageCache.release();
    }

    public final void handleBack() {
        // The order matters: resize mode returns to zoom mode, normal mode or an open menu goes to
        // the base handler, and otherwise zoom mode is left. Leaving cancels pending redraws,
        // recentres, and redraws the page antialiased at the fit zoom.
        if (resizeMode) {
            resizeMode = false;
            zoomMode = true;
            refresh();
        } else if (!zoomMode) {
            super.handleBack();
        } else if (menuOpen) {
            super.handleBack();
        } else {
            zoomPending = false;
            lastZoomTime = 0;
            panX = homeX;
            panY = homeY;
            drawScaled(baseZoom, true);
            zoomMode = false;
            refresh();
        }
    }
}
