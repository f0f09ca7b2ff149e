/*
 * Plays a comic described by the book's comic.xml: the constructor parses it into Page objects,
 * and playAll walks each page's path points in order. For each point gotoPage pans and zooms the
 * current frame image with animateTransition, may zoom into a speech bubble with animateZoom, and
 * then waits out the point's display time. All rendering goes into the shared pixels buffer, which
 * paint copies to the screen. The controller is polled throughout: isStopped aborts playback,
 * consumeDirty cuts an animation or wait short, isBusy holds playback in waitWhilePaused, and tick
 * is called after drawing.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ComicViewer {
  public Page[] pages;
  public ComicForm controller;
  public int pageIndex;
  public int frameIndex;
  /**
   * Aliases ImageCache.primaryBuffer, so drawFrame and drawBubble render into the same array that
   * paint copies out, with ImageCache.width as the row stride.
   */
  public int[] pixels = ImageCache.primaryBuffer;
  /**
   * Destination offset in pixels of the image area last drawn by drawFrame.
   */
  public int frameX;
  public int frameY;
  /**
   * Top-left in pixels where animateZoom last drew a bubble, after clamping to the screen.
   */
  public int drawX;
  public int drawY;
  public int width;
  public int height;
  public Image image;
  /**
   * Frame ids of the current and previous path points; gotoPage sets both to -1 at each page start
   * and reloads image only when they differ.
   */
  public int currentImageId;
  public int previousImageId;

  /**
   * Loads comic.xml from the book, decodes it as UTF-8 and builds one Page per match under
   * /BOOK/PAGES. Any exception is logged and swallowed, so pages stays null if parsing fails
   * before the array is built.
   */
  public ComicViewer(Book book, ComicForm controller, int width, int height) {
    this.controller = controller;
    this.width = width;
    this.height = height;
    Logger.log("w,h=" + width + " : " + height);
    this.pageIndex = 0;
    this.frameIndex = 0;
    XmlElement root = new XmlElement();

    try {
      Logger.logWithMemory("Comic.1");
      byte[] data = book.readEntry(book.indexOfEntry("comic.xml"));
      String text = new String(data, "UTF-8");
      System.gc();
      root.parse(text.toCharArray());
      Logger.logWithMemory("Comic.2");
      XmlIterator pagesParser;
      (pagesParser = new XmlIterator(root)).setPath("/BOOK/PAGES");
      Vector pageList = new Vector();

      while (pagesParser.hasMore) {
        // A cursor is taken before advance and released with closeCursor once the Page is built,
        // so each iteration pairs one newCursor with one closeCursor.
        PageState mark = pagesParser.newCursor();
        pagesParser.advance();
        XmlIterator pageParser;
        (pageParser = new XmlIterator(root)).setPath("PAGE");
        pageList.addElement(new Page(pageParser, book));
        XmlIterator.closeCursor(mark);
        pagesParser.moveNext();
      }

      // Copies the Vector into a typed array in document order.
      this.pages = new Page[pageList.size()];

      for (int i = 0; i < pageList.size(); ++i) {
        this.pages[i] = (Page) pageList.elementAt(i);
      }

      System.gc();
      Logger.logWithMemory("Comic.4");
    } catch (Exception ex) {
      Logger.logMessage("Comic.Comic", ex);
    }
  }

  /**
   * Stops between pages as soon as the controller reports stopped; gotoPage itself also returns
   * early on a stop mid-page.
   */
  public final void playAll() {
    for (int i = 0; i < this.pages.length && !this.controller.isStopped(); ++i) {
      this.pageIndex = i;
      this.gotoPage(i);
    }
  }

  /**
   * Blits the whole shared buffer at the origin without alpha.
   */
  public final void paint(Graphics g) {
    g.drawRGB(this.pixels, 0, ImageCache.width, 0, 0, ImageCache.width, ImageCache.height, false);
  }

  /**
   * Pans and zooms from the previous path point to this one when both show the same frame;
   * otherwise it jumps straight to the target. Coordinates are in 1/256 pixel units and zoom is a
   * percentage, as drawFrame's shifts and divisions show. Only the final drawFrame passes
   * drawImage true.
   */
  private void animateTransition(Page comicPage, int framePosition) {
    int targetX = comicPage.pathPoints[framePosition].point.x;
    int targetY = comicPage.pathPoints[framePosition].point.y;
    int targetZoom = comicPage.pathPoints[framePosition].zoom;
    if (framePosition > 0 && comicPage.pathPoints[framePosition - 1].point != null && comicPage.pathPoints[framePosition - 1].frameId == comicPage.pathPoints[framePosition].frameId) {
      int startX = comicPage.pathPoints[framePosition - 1].point.x;
      int startY = comicPage.pathPoints[framePosition - 1].point.y;
      int startZoom = comicPage.pathPoints[framePosition - 1].zoom;
      int distance = comicPage.pathPoints[framePosition].point.distanceTo(comicPage.pathPoints[framePosition - 1].point);
      int steps;
      // The step count follows the larger of pan distance and zoom change; e.g. distance 25600
      // gives 2560 >> 8 = 10 and a zoom change from 100 to 150 gives 50 / 5 = 10, so 10 steps.
      // Zero steps skips straight to the final draw.
      if ((steps = Math.max(distance / 10 >> 8, Math.abs(startZoom - targetZoom) / 5)) > 0) {
        // Integer division can leave the last interpolated position short of the target; the final
        // drawFrame after the loop lands exactly on it.
        int stepX = (targetX - startX) / steps;
        int stepY = (targetY - startY) / steps;
        int stepZoom = (targetZoom - startZoom) / steps;
        int currentX = startX;
        int currentY = startY;
        int currentZoom = startZoom;
        int step = 0;

        while (step < steps) {
          this.drawFrame(currentX, currentY, currentZoom, false);
          if (this.controller.isStopped()) {
            return;
          }

          this.controller.tick();
          System.gc();
          if (this.controller.isStopped()) {
            return;
          }

          // A dirty flag ends the animation early, leaving only the final target draw below.
          if (this.controller.consumeDirty()) {
            break;
          }

          this.waitWhilePaused();
          step++;
          currentX += stepX;
          currentY += stepY;
          currentZoom += stepZoom;
        }
      }
    }

    this.drawFrame(targetX, targetY, targetZoom, true);
    this.controller.tick();
  }

  /**
   * Zooms a speech bubble from the frame's zoom to hotspot.targetZoom percent of it, drawing it
   * with drawBubble around the hotspot's on-screen position. bubbleId is 1-based; gotoPage only
   * calls this for ids in 1..bubbles.length.
   */
  private void animateZoom(Page comicPage, PathPoint frameInfo) {
    Hotspot hotspot = comicPage.bubbles[frameInfo.bubbleId - 1];
    int startZoom = frameInfo.zoom;
    int targetZoom = frameInfo.zoom * hotspot.targetZoom / 100;
    // Adding one guarantees at least one step; e.g. zoom 100 with targetZoom 150 gives a target of
    // 150, steps 50 / 5 + 1 = 11 and stepZoom 50 / 11 = 4, and the forced final step draws exactly
    // 150.
    int steps = Math.abs(startZoom - targetZoom) / 5 + 1;
    int stepZoom = (targetZoom - startZoom) / steps;
    int currentZoom = startZoom;

    for (int step = 0; step < steps; ++step) {
      // A dirty flag jumps to the last step, which draws the target zoom immediately.
      if (this.controller.consumeDirty()) {
        step = steps - 1;
      }

      if (step == steps - 1) {
        currentZoom = targetZoom;
      }

      // The bubble centre is placed relative to screen centre using the frame zoom, not
      // currentZoom, so only its size changes across steps.
      this.drawX = this.width / 2 + ((hotspot.position.x - frameInfo.point.x) * frameInfo.zoom / 100 >> 8);
      this.drawY = this.height / 2 + ((hotspot.position.y - frameInfo.point.y) * frameInfo.zoom / 100 >> 8);
      int drawWidth = hotspot.width * currentZoom / 100 >> 8;
      int drawHeight = hotspot.height * currentZoom / 100 >> 8;
      this.drawX -= drawWidth / 2;
      this.drawY -= drawHeight / 2;
      // Left and top are clamped first, so a bubble wider or taller than the screen ends with the
      // right or bottom clamp, which can push drawX or drawY below zero.
      if (this.drawX < 0) {
        this.drawX = 0;
      }

      if (this.drawY < 0) {
        this.drawY = 0;
      }

      if (this.drawX + drawWidth > this.width) {
        this.drawX = this.width - drawWidth;
      }

      if (this.drawY + drawHeight > this.height) {
        this.drawY = this.height - drawHeight;
      }

      comicPage.drawBubble(this.pixels, ImageCache.width, ImageCache.height, this.drawX, this.drawY, frameInfo.bubbleId, currentZoom);
      this.controller.tick();
      System.gc();
      if (this.controller.isStopped()) {
        return;
      }

      this.waitWhilePaused();
      currentZoom += stepZoom;
    }
  }

  /**
   * Renders the image region around image point (x, y) at zoom percent so that point lands at
   * screen centre, clipped to the image edges. x and y are in 1/256 pixel units (the screen size
   * is shifted left by 8 to match), zoom must be nonzero and image must be set. The buffer is
   * refilled by ImageUtil.fillNegative before each draw.
   */
  private void drawFrame(int x, int y, int zoom, boolean drawImage) {
    int clipWidth = this.width << 8;
    int clipHeight = this.height << 8;
    int halfClipWidth = clipWidth / 2;
    int halfClipHeight = clipHeight / 2;
    int scaledX = x * zoom / 100;
    int scaledY = y * zoom / 100;
    int scaledWidth = (this.image.getWidth() << 8) * zoom / 100;
    int scaledHeight = (this.image.getHeight() << 8) * zoom / 100;
    // left and top form the visible region's scaled corner; clamping at 0 keeps the view from
    // starting before the image.
    int left = scaledX - halfClipWidth;
    int top = scaledY - halfClipHeight;
    if (left < 0) {
      left = 0;
    }

    if (top < 0) {
      top = 0;
    }

    // right and bottom reach half a screen past the centre but stop at the scaled image edge.
    int right = scaledX + Math.min(halfClipWidth, scaledWidth - scaledX);
    int bottom = scaledY + Math.min(halfClipHeight, scaledHeight - scaledY);
    int clipRightCoord = right - left >> 8;
    int clipBottomCoord = bottom - top >> 8;
    // Dividing by zoom / 100 maps the visible scaled region back to source pixels.
    int unscaledLeft = left * 100 / zoom;
    int unscaledRight = right * 100 / zoom;
    int unscaledTop = top * 100 / zoom;
    int unscaledBottom = bottom * 100 / zoom;
    int sourceLeft = unscaledLeft >> 8;
    int sourceTop = unscaledTop >> 8;
    int srcWidth = unscaledRight - unscaledLeft >> 8;
    int srcHeight = unscaledBottom - unscaledTop >> 8;
    int srcRightCoord = Math.min(srcWidth, this.image.getWidth() - sourceLeft - 1);
    int srcBottomCoord = Math.min(srcHeight, this.image.getHeight() - sourceTop - 1);
    ImageUtil.fillNegative(this.pixels);
    if (clipRightCoord > 0 && clipBottomCoord > 0) {
      try {
        // When left was clamped the image starts right of the screen edge; e.g. width 240 and
        // scaledX 20 * 256 give left 0 and frameX 120 - 20 = 100.
        this.frameX = this.width / 2 - (scaledX - left >> 8);
        this.frameY = this.height / 2 - (scaledY - top >> 8);
        ImageUtil.grabScaledImage(this.pixels, 0, ImageCache.width, this.image, sourceLeft, sourceTop, srcRightCoord, srcBottomCoord, this.frameX, this.frameY, clipRightCoord, clipBottomCoord, drawImage ? 1 : 0);
      } catch (Exception ex) {
        Logger.logMessage("Comic.createFrameImage", ex);
      }
    }

  }

  /**
   * Sleeps in 50 ms slices up to min(millis, 6000), returning early on stop or a dirty flag; an
   * interrupt ends the wait silently. The counter starts at 50, so e.g. 1000 gives 19 sleeps, 950
   * ms.
   */
  private void waitMillis(int millis) {
    try {
      int limit = Math.min(millis, 6000);

      for (int waited = 50; waited < limit; waited += 50) {
        if (this.controller.isStopped()) {
          return;
        }

        if (this.controller.consumeDirty()) {
          return;
        }

        Thread.sleep(50L);
      }
    } catch (InterruptedException ex) {
    }

  }

  /**
   * Polls until the controller is no longer busy or is stopped.
   */
  private void waitWhilePaused() {
    while (this.controller.isBusy()) {
      if (this.controller.isStopped()) {
        return;
      }

      this.waitMillis(50);
    }

  }

  /**
   * Plays one page's path points in order; an exception in one step is logged and the loop moves
   * on to the next step.
   */
  private void gotoPage(int pageNum) {
    Logger.log("Page " + pageNum);
    Page page = this.pages[pageNum];
    // Both ids start at -1 so the first valid frame on the page always loads its image.
    this.previousImageId = -1;
    this.currentImageId = -1;

    for (int i = 0; i < page.pathPoints.length; ++i) {
      try {
        System.gc();
        Thread.sleep(10L);
        this.frameIndex = i;
        long startTime = System.currentTimeMillis();
        PathPoint frame;
        // A frameId outside 1..frames.length means the step has no picture; the image is dropped
        // and no transition is drawn.
        if ((frame = page.pathPoints[i]).frameId < 1 || frame.frameId > page.frames.length) {
          this.image = null;
          this.currentImageId = -1;
          System.gc();
        } else {
          this.previousImageId = this.currentImageId;
          this.currentImageId = frame.frameId;
          // Reuses the loaded image when consecutive points share a frame.
          if (this.previousImageId != this.currentImageId) {
            this.image = page.frameImage(frame.frameId);
          }

          this.animateTransition(page, i);
        }

        if (this.controller.isStopped()) {
          return;
        }

        this.waitWhilePaused();
        // Bubble ids are 1-based indexes into page.bubbles; values outside that range mean no
        // bubble zoom.
        if (frame.bubbleId >= 1 && frame.bubbleId <= page.bubbles.length) {
          this.animateZoom(page, frame);
        }

        if (this.controller.isStopped()) {
          return;
        }

        this.waitWhilePaused();
        System.gc();
        this.controller.tick();
        long waitTime;
        // Waits out what remains of frame.wait seconds after the animations; e.g. wait 3 with 1200
        // ms already spent leaves 1800 ms, and waitMillis caps any wait at 6000 ms.
        if ((waitTime = (long) (1000 * frame.wait) - (System.currentTimeMillis() - startTime)) > 0L) {
          this.waitMillis((int) waitTime);
        }

        if (this.controller.isStopped()) {
          return;
        }

        this.waitWhilePaused();
      } catch (Exception ex) {
        Logger.logMessage("Comic.gotoPage", ex);
      }
    }

  }
}
