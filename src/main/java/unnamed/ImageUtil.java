/*
 * Loads images from any URI that StreamOpener accepts, copies or rescales image regions into ARGB
 * int arrays, and tiles an image or an ARGB array across a rectangle. Scaling uses 13-bit fixed
 * point, where 8192 stands for 1.0, and the transform argument picks between nearest-pixel
 * sampling and bilinear filtering. Both tiling methods save the caller's clip, clip to the target
 * rectangle so the last tile is cut at its edge, and restore the clip afterwards.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class ImageUtil {
	public static void fillNegative(int[] a) {
		fill(a, -1);
	}

	/**
	 * A null array is ignored rather than rejected.
	 */
	private static void fill(int[] a, int value) {
		if (a == null) {
			return;
		}
		for (int i = 0; i < a.length; ++i) {
			a[i] = value;
		}
	}

	/**
	 * Returns null when the stream cannot be opened or decoded, after logging the failure. The
	 * finally block closes the stream on both the success and the failure path.
	 */
	public static Image loadImage(final String file) {
		InputStream is = null;
		try {
			is = StreamOpener.openStream(file);
			return Image.createImage(is);
		} catch (IOException e) {
			Logger.logMessage("ImageUtil.loadImage (" + file + ")", e);
		} finally {
			try {
				if (is != null) {
					is.close();
				}
			} catch (IOException e) {
			}
		}
		return null;
	}

	public static Image copyImage(final Image src, final int width, final int height) {
		return transformImage(src, width, height, Sprite.TRANS_NONE);
	}

	/**
	 * transform is not a Sprite transform here; grabScaledImage treats any non-zero value as a
	 * request for bilinear filtering, so copyImage, which passes TRANS_NONE (zero), gets
	 * nearest-pixel scaling.
	 */
	public static Image transformImage(final Image src, final int width, final int height, int transform) {
		int[] imgRgb = new int[width * height];
		grabImage(imgRgb, src, width, height, transform);
		return Image.createRGBImage(imgRgb, width, height, false);
	}

	/**
	 * Tiles are drawn with alpha processing on, so translucent pixels in rgbData blend with what
	 * is already drawn.
	 */
	public static void tileRgb(final Graphics g, final int[] rgbData, final int rgbWidth, final int rgbHeight, final int x,
			final int y, final int w, final int h, int flags) {
		if (rgbData != null) {
			int cx = g.getClipX();
			int cy = g.getClipY();
			int cw = g.getClipWidth();
			int ch = g.getClipHeight();

			// Clipping to the target rectangle cuts off the part of the last row or column of
			// tiles that reaches past x + w or y + h.
			g.setClip(x, y, w, h);

			int xCount = x;
			int yCount = y;
			final int xEnd = x + w;
			final int yEnd = y + h;

			// 1: tile in both directions, 2: horizontally only, else vertically only
			if (flags == 1) {
				while (yCount < yEnd) {
					while (xCount < xEnd) {
						g.drawRGB(rgbData, 0, rgbWidth, xCount, yCount, rgbWidth, rgbHeight, true);

						xCount += rgbWidth;
					}

					yCount += rgbHeight;
					xCount = x;
				}
			} else if (flags == 2) {
				while (xCount < xEnd) {
					g.drawRGB(rgbData, 0, rgbWidth, xCount, yCount, rgbWidth, rgbHeight, true);

					xCount += rgbWidth;
				}
			} else 
				while (yCount < yEnd) {
					g.drawRGB(rgbData, 0, rgbWidth, xCount, yCount, rgbWidth, rgbHeight, true);

					yCount += rgbHeight;
				}

			// Restores the clip saved above so the caller's drawing area is unchanged.
			g.setClip(cx, cy, cw, ch);
		}
	}

	public static void tileImage(final Graphics g, final Image img, final int x, final int y, final int w, final int h,
			int flags) {
		if (img != null) {
			int cx = g.getClipX();
			int cy = g.getClipY();
			int cw = g.getClipWidth();
			int ch = g.getClipHeight();

			// Same clip handling as tileRgb; tiles step by the image's own width and height.
			g.setClip(x, y, w, h);

			int imgWidth = img.getWidth();
			int imgHeight = img.getHeight();

			int xCount = x;
			int yCount = y;
			final int xEnd = x + w;
			final int yEnd = y + h;

			// 1: tile in both directions, 2: horizontally only, else vertically only
			if (flags == 1) {
				while (yCount < yEnd) {
					while (xCount < xEnd) {
						g.drawImage(img, xCount, yCount, Graphics.TOP | Graphics.LEFT);

						xCount += imgWidth;
					}

					yCount += imgHeight;
					xCount = x;
				}
			} else if (flags == 2) {
				while (xCount < xEnd) {
					g.drawImage(img, xCount, yCount, Graphics.TOP | Graphics.LEFT);

					xCount += imgWidth;
				}
			} else {
				while (yCount < yEnd) {
					g.drawImage(img, xCount, yCount, Graphics.TOP | Graphics.LEFT);

					yCount += imgHeight;
				}
			}

			g.setClip(cx, cy, cw, ch);
		}
	}

	/**
	 * Scales the whole image to scrwidth by scrheight and writes it at the start of rgbData, with
	 * scrwidth as the row stride.
	 */
	public static void grabImage(int[] rgbData, Image img, int scrwidth, int scrheight, int transform) {
		grabScaledImage(rgbData, 0, scrwidth, img, 0, 0, img.getWidth(), img.getHeight(), 0, 0, scrwidth, scrheight,
				transform);
	}

	/**
	 * Copies a region of the image into the RGB array, scaled to the
	 * destination size. A non-zero transform selects bilinear filtering,
	 * otherwise the nearest source pixel is taken.
	 */
	public static void grabScaledImage(int[] rgbData, int offset, int scanlength, Image img, int x, int y, int w, int h,
			int dx, int dy, final int destw, final int desth, int transform) {
		int yspos = 0;
		int xspos = 0;
		int xsfrac = 0;
		int ysfrac = 0;
		int srcX = 0;
		int last_scr_y = -1;
		final int imgwidth = img.getWidth();
		final int imgheight = img.getHeight();

		try {

			int[] rowSpan = new int[w];

			// Source steps per destination pixel in 13-bit fixed point; for example w = 100 and
			// destw = 50 give 819200 / 50 = 16384, a step of 2.0 source pixels.
			int xinc = (w << 13) / destw;
			int yinc = (h << 13) / desth;

			// When no scaling is needed, filtering would only reproduce the source, so the cheaper
			// copy path is forced.
			if (w == destw && h == desth) {
				transform = 0;
			}

			if (transform != 0) {
				int[] nextRowSpan = new int[w];

				int currentPixel;
				int yDestPos = offset + scanlength * dy;

				for (int scr_y = 0; scr_y < desth; ++scr_y) {
					// ysfrac accumulates yinc each destination row; its integer part selects the
					// source row. For example, h = 50 and desth = 100 give yinc = 4096 (0.5), so
					// each source row serves two destination rows.
					yspos = y + (ysfrac >> 13);

					// The second row for vertical blending is clamped to the last image row, so
					// the bottom edge blends with itself.
					int y2 = (yspos + 1);
					if (y2 >= imgheight) {
						y2 = imgheight - 1;
						System.out.print(">" + y2);
					}
					// Fractional part of the row position, from 0 to 8191, used as the weight of
					// the lower row.
					int yfrac = ysfrac - (ysfrac >> 13 << 13);

					// rowSpan is fetched again only when the source row changes, which saves
					// getRGB calls when upscaling.
					if (last_scr_y != yspos) {
						if (-1 == yspos) {
							System.arraycopy(nextRowSpan, 0, rowSpan, 0, w);
						} else {
							img.getRGB(rowSpan, 0, w, x, yspos, w, 1);
						}
					}

					if (-1 != y2) {
						img.getRGB(nextRowSpan, 0, w, x, y2, w, 1);
					}

					xspos = 0;
					int scr_x = 0;

					for (; scr_x < destw; ++scr_x) {
						srcX = (xspos >> 13);

						// The right neighbour is clamped to the region's last column, so the right
						// edge blends with itself.
						int x2 = srcX + 1;
						if (x2 >= w) {
							x2 = w - 1;
						}
						xsfrac = xspos - (srcX << 13);

						int a = rowSpan[srcX];
						int b = rowSpan[x2];
						int c = nextRowSpan[srcX];
						int d = nextRowSpan[x2];

						// Each of red, green and blue is blended twice: first a with c and b with
						// d, weighted by yfrac, then those two results weighted by xsfrac. The
						// weights sum to 8192, so the shift by 13 divides back to 0..255; for
						// example, yfrac = 4096 and xsfrac = 0 give the average of a and c.
						currentPixel = ((((a >>> 16 & 0xff) * (8192 - yfrac) + (c >>> 16 & 0xff) * yfrac) >> 13)
								* (8192 - xsfrac) + (((b >>> 16 & 0xff) * (8192 - yfrac) + (d >>> 16 & 0xff) * yfrac) >> 13)
								* xsfrac >> 13) << 16
								| (((((a >>> 8 & 0xff) * (8192 - yfrac) + (c >>> 8 & 0xff) * yfrac) >> 13)
										* (8192 - xsfrac) + (((b >>> 8 & 0xff) * (8192 - yfrac) + (d >>> 8 & 0xff)
										* yfrac) >> 13) * xsfrac) >> 13) << 8
								| ((((a & 0xff) * (8192 - yfrac) + (c & 0xff) * yfrac) >> 13) * (8192 - xsfrac)
										+ ((b & 0xff) * (8192 - yfrac) + (d & 0xff) * yfrac >> 13) * xsfrac >> 13);
						// The source alpha is dropped and every output pixel is opaque.
						currentPixel |= 0xFF000000;

						// Output goes to row yDestPos (offset + scanlength * (dy + row)), shifted
						// right by dx.
						rgbData[yDestPos + scr_x + dx] = currentPixel;

						xspos += xinc;
					}
					last_scr_y = yspos;
					yDestPos += scanlength;
					ysfrac += yinc;
				}
			} else {
				int yDestPos = offset + scanlength * dy;

				if (w == destw && h == desth) {
					if (dx == 0 && dy == 0) {
						// With no scaling and no destination shift, the whole region is read in
						// one getRGB call straight into rgbData.
						img.getRGB(rgbData, offset, scanlength, x, y, w, h);
					} else {
						// With a destination shift, rows are copied one at a time into their
						// shifted positions.
						for (int scr_y = 0; scr_y < desth; ++scr_y) {
							yspos = y + scr_y;

							if (last_scr_y != yspos) {
								img.getRGB(rowSpan, 0, w, x, yspos, w, 1);
							}
							System.arraycopy(rowSpan, 0, rgbData, yDestPos + dx, w);

							last_scr_y = yspos;
							yDestPos += scanlength;
						}
					}
				} else {
					for (int scr_y = 0; scr_y < desth; ++scr_y) {
						yspos = y + (ysfrac >> 13);

						if (last_scr_y != yspos) {
							img.getRGB(rowSpan, 0, w, x, yspos, w, 1);
						}

						xspos = 0;
						int scr_x = 0;

						for (; scr_x < destw; ++scr_x) {
							// Nearest-pixel sampling takes the integer part of the fixed-point x
							// position.
							rgbData[yDestPos + scr_x + dx] = rowSpan[xspos >> 13];
							xspos += xinc;
						}

						last_scr_y = yspos;
						yDestPos += scanlength;
						ysfrac += yinc;
					}
				}
			}
		} catch (Exception e) {
			// Exceptions such as out-of-range coordinates are logged together with the geometry
			// instead of being thrown, so the caller gets no signal of failure.
			Logger.logMessage("ImageUtil.grabImage", e);
			System.out.println("x=" + x);
			System.out.println("y=" + y);
			System.out.println("w=" + w);
			System.out.println("h=" + h);
			System.out.println("destW=" + destw);
			System.out.println("destH=" + desth);
			System.out.println("srcW=" + imgwidth);
			System.out.println("srcH=" + imgheight);
		}
	}
}
