/*
 * Fills rectangles and draws horizontal spans into a shared pixel array. drawSource draws one span
 * from x up to endX on row y. It chooses by the source's mode between a solid colour, two
 * palette-sampled fills and two image lookups. It blends each pixel into the array with an alpha
 * that combines the caller's value with the source pixel's own.
 */
package unnamed;

/**
 * Draws into a flat int array of packed ARGB pixels. When bufferWidth is positive the view sits at
 * offsetX, offsetY in rows of that width, otherwise rowStart plus x gives the index.
 */
public final class PixelCanvas {
    /**
     * Reused for every sample point in drawSource, so no Point is allocated per pixel.
     */
    private Point scratch;
    private int[] pixels;
    public int width;
    public int height;
    public int bufferWidth;
    public int offsetY;
    public int offsetX;
    public int rowStart;

    public PixelCanvas(int[] pixels, int bufferWidth, int bufferHeight,
                       int offsetX, int offsetY, int width, int height) {
        this.scratch = new Point();
        this.bufferWidth = -1;
        this.offsetY = -1;
        this.offsetX = -1;
        this.bufferWidth = bufferWidth;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.width = width;
        this.height = height;
        this.pixels = pixels;
    }

    /**
     * Writes color into every pixel of bounds without blending.
     */
    public final void fillRect(int color, Bounds bounds) {
        // Does nothing in offset mode. Only the flat layout, indexed by top * width + left, is
        // filled here.
        if (this.bufferWidth > 0) {
            return;
        }

        // maxX and maxY are exclusive; empty or inverted bounds give no positive count, so nothing
        // is written. Rows step by width, and rowStart is not used.
        int columns = bounds.maxX - bounds.minX;
        int rows = bounds.maxY - bounds.minY;
        int rowOffset = bounds.minY * this.width;
        int[] target = this.pixels;

        // rowOffset starts at minY * width and advances one row per pass: width 100 and minY 3
        // give 300, then 400.
        while (rows-- > 0) {
            int index = bounds.minX + rowOffset;
            int count = columns;

            while (count-- > 0) {
                target[index++] = color;
            }

            rowOffset += this.width;
        }
    }

    /**
     * Draws the span with the caller's alpha in the range 0 to 255, scaled further by each source
     * pixel's alpha.
     */
    public final void drawSource(ShadeSampler source, int alpha, int x, int endX, int y) {
        int step;
        int paletteIndex;
        int columnOffset;
        int rgb = 0;
        int srcAlpha = 0;
        // endX is exclusive, so x 10 to endX 14 draws 4 pixels.
        int remaining = endX - x;
        int index;

        if (this.bufferWidth > 0) {
            // In offset mode, offsetY shifts y before it is scaled by bufferWidth. offsetX is
            // then added as a fixed offset.
            int adjustedY = y + this.offsetY;
            // For example bufferWidth 240, offsetX 10, offsetY 20, x 5 and y 2 give 5 + 22 * 240 +
            // 10 = 5295. In the flat layout y is not part of the index, though modes 1 to 4 still
            // use it for sampling.
            index = x + adjustedY * this.bufferWidth;
            columnOffset = this.offsetX;
        } else {
            index = x;
            columnOffset = this.rowStart;
        }

        index += columnOffset;

        // Only modes 0 to 4 are handled; any other mode draws nothing.
        switch (source.mode) {
            case 0:
                rgb = source.color;
                srcAlpha = rgb >>> 24 & 255;

                if (srcAlpha != 255) {
                    // Scales the caller's alpha by the colour's own: 255 with source alpha 128
                    // gives 255 * 128 >> 8 = 127. Any source alpha below 255 yields at most 253,
                    // so the plain copy below runs only when both are 255.
                    alpha = alpha * srcAlpha >> 8;
                }

                if (alpha == 255) {
                    // Full opacity copies the colour straight, and alpha 0 leaves the span
                    // untouched.
                    while (remaining-- > 0) {
                        this.pixels[index++] = rgb;
                    }

                    break;
                }

                if (alpha == 0) {
                    break;
                }

                while (remaining > 0) {
                    int dst = this.pixels[index];
                    int rDst;
                    int gDst;
                    int bDst;
                    int newAlpha;

                    if (dst == 0) {
                        // An empty destination takes the colour with the effective alpha rather
                        // than a blend, so the pixel stays translucent.
                        this.pixels[index] = alpha << 24 | rgb & 16777215;
                    } else {
                        rDst = dst >> 16 & 255;
                        gDst = dst >> 8 & 255;
                        bDst = dst & 255;
                        newAlpha = (rgb >> 16 & 255) - rDst;
                        int gSrc = (rgb >> 8 & 255) - gDst;
                        int bSrc = (rgb & 255) - bDst;
                        // Each channel moves from the destination toward the source by alpha/256,
                        // rounded: destination 0, source 255 and alpha 128 give 0 + (255 * 128 +
                        // 128 >> 8) = 128.
                        int rr = rDst + (newAlpha * alpha + 128 >> 8);
                        int gg = gDst + (gSrc * alpha + 128 >> 8);
                        int bb = bDst + (bSrc * alpha + 128 >> 8);
                        // newAlpha first held the red difference and here holds the packed result,
                        // always opaque.
                        newAlpha = 0xff000000 + (rr << 16) + (gg << 8) + bb;
                        this.pixels[index] = newAlpha;
                    }

                    ++index;
                    --remaining;
                }

                break;

            case 1:
                step = 0;
                this.scratch.x = this.scratch.y = 0;

                while (remaining > 0) {
                    // The shift binds after the addition, so this is (x + step) << 8, pixel
                    // coordinates with 8 fractional bits: x 10 and step 3 give 3328.
                    this.scratch.x = x + step << 8;
                    this.scratch.y = y << 8;
                    // Maps the device point back into the source's space, where sample returns an
                    // index into source.table.
                    source.inverse.transformPoint(this.scratch);
                    paletteIndex = source.sample(this.scratch.x, this.scratch.y);
                    rgb = source.table[paletteIndex];
                    srcAlpha = rgb >>> 24 & 255;

                    // Each pixel scales the caller's alpha by its own entry's alpha.
                    int pixelAlpha = alpha;
                    if (srcAlpha != 255) {
                        pixelAlpha = alpha * srcAlpha >> 8;
                    }

                    // Unlike modes 0 and 3/4, a destination of 0 still goes through the blend,
                    // which writes opaque pixels; alpha 0 draws nothing.
                    if (pixelAlpha == 255) {
                        this.pixels[index] = rgb;
                    } else if (pixelAlpha != 0) {
                        int dst = this.pixels[index];
                        int rDst = dst >> 16 & 255;
                        int gDst = dst >> 8 & 255;
                        int bDst = dst & 255;
                        int rSrc = (rgb >> 16 & 255) - rDst;
                        int gSrc = (rgb >> 8 & 255) - gDst;
                        int bSrc = (rgb & 255) - bDst;
                        int nr = rDst + (rSrc * pixelAlpha + 128 >> 8);
                        int ng = gDst + (gSrc * pixelAlpha + 128 >> 8);
                        int nb = bDst + (bSrc * pixelAlpha + 128 >> 8);

                        // -0x1000000 equals 0xff000000, so the blended pixel is opaque.
                        this.pixels[index] = -0x1000000 + (nr << 16) + (ng << 8) + nb;
                    }

                    ++index;
                    ++step;
                    --remaining;
                }

                break;

            case 2:
                step = 0;
                this.scratch.x = this.scratch.y = 0;

                while (remaining > 0) {
                    this.scratch.x = x + step << 8;
                    this.scratch.y = y << 8;
                    source.inverse.transformPoint(this.scratch);
                    // Same as mode 1, but the index comes from sampleFast.
                    paletteIndex = source.sampleFast(this.scratch.x, this.scratch.y);
                    rgb = source.table[paletteIndex];
                    srcAlpha = rgb >>> 24 & 255;

                    int pixelAlpha = alpha;
                    if (srcAlpha != 255) {
                        pixelAlpha = alpha * srcAlpha >> 8;
                    }

                    if (pixelAlpha == 255) {
                        this.pixels[index] = rgb;
                    } else if (pixelAlpha != 0) {
                        int dst = this.pixels[index];
                        int rDst = dst >> 16 & 255;
                        int gDst = dst >> 8 & 255;
                        int bDst = dst & 255;
                        int rSrc = (rgb >> 16 & 255) - rDst;
                        int gSrc = (rgb >> 8 & 255) - gDst;
                        int bSrc = (rgb & 255) - bDst;
                        int nr = rDst + (rSrc * pixelAlpha + 128 >> 8);
                        int ng = gDst + (gSrc * pixelAlpha + 128 >> 8);
                        int nb = bDst + (bSrc * pixelAlpha + 128 >> 8);

                        this.pixels[index] = -0x1000000 + (nr << 16) + (ng << 8) + nb;
                    }

                    ++index;
                    ++step;
                    --remaining;
                }

                break;

            case 3:
            // Mode 3 passes true to getPixel and mode 4 passes false. Both use
            // source.imageInverse as the mapping matrix.
            case 4:
                step = 0;
                this.scratch.x = this.scratch.y = 0;
                AffineMatrix result = source.imageInverse;

                while (remaining > 0) {
                    this.scratch.x = x + step << 8;
                    this.scratch.y = y << 8;
                    result.transformPoint(this.scratch);
                    // The >> 8 drops the fractional bits to get whole source pixel coordinates.
                    rgb = source.source.getPixel(this.scratch.x >> 8, this.scratch.y >> 8, source.mode == 3);
                    srcAlpha = rgb >>> 24 & 255;

                    int pixelAlpha = alpha;
                    if (srcAlpha != 255) {
                        pixelAlpha = alpha * srcAlpha >> 8;
                    }

                    if (pixelAlpha == 255) {
                        this.pixels[index] = rgb;
                    } else if (pixelAlpha != 0) {
                        int dstx = this.pixels[index];

                        // As in mode 0, an empty destination keeps the effective alpha instead of
                        // being blended.
                        if (dstx == 0) {
                            this.pixels[index] = pixelAlpha << 24 | rgb & 16777215;
                        } else {
                            int rDst = dstx >> 16 & 255;
                            int gDst = dstx >> 8 & 255;
                            int bDst = dstx & 255;
                            int rSrc = (rgb >> 16 & 255) - rDst;
                            int gSrc = (rgb >> 8 & 255) - gDst;
                            int bSrc = (rgb & 255) - bDst;
                            int nr = rDst + (rSrc * pixelAlpha + 128 >> 8);
                            int ng = gDst + (gSrc * pixelAlpha + 128 >> 8);
                            int nb = bDst + (bSrc * pixelAlpha + 128 >> 8);

                            this.pixels[index] = 0xff000000 + (nr << 16) + (ng << 8) + nb;
                        }
                    }

                    ++index;
                    ++step;
                    --remaining;
                }
        }
    }
}
