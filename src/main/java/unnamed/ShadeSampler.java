package unnamed;

/**
 * Computes the intensity values for a given fill.
 *
 */
public final class ShadeSampler {
	
	public static final ShadeSampler EMPTY = new ShadeSampler(0);

	static {
		// These instances are built and dropped; only EMPTY is kept.
		new ShadeSampler(0);
		new ShadeSampler(0);
	}

	public int dirtyFlag;

	public int color;
	
	/** Behaviour beyond the gradient ends: 0 pads, 1 reflects, 2 repeats. */
	public int spread;
	public AffineMatrix inverse;
	public int originX;
	public int originY;
	private int dx;
	private int dy;
	private int length;
	public int targetX;
	public int targetY;
	public int[] table;
	public int mode = 0;	
	
	public int scale;
	public AffineMatrix gradientMatrix;
	public AffineMatrix imageInverse;
	public PixelSource source;
	
	/**
	 * Create a new intensity sampler.
	 * 
	 * @param color the solid colour
	 */
	public ShadeSampler(int color) {
		this.color = color;
	}

	/**
	 * Clamps the imageInverse of the gradient fill to a valid intensity range (0..256).
	 * 
	 * @param sample a sampled point on the gradient.
	 * @param distance the sampled point measured from the other end of the gradient
	 * @return a normalized intensity value in the range 0..256
	 */
	private final int clamp(int sample, int distance) {
		if (FixedMath.abs(sample) > 512) {
			if (spread != 0) sample &= 0xFF;
		}
		if (distance > 256) {
			if (spread == 2)	 {
				sample += 256;
				if (sample < 0) sample += 256;
			} else {
				sample = (spread == 1)? -sample: 0;
			}
		}
		// Over 256, repeat wraps, reflect mirrors (300 becomes 212) and pad sticks at 256.
		if (sample > 256) {
			if (spread == 2) {
				sample -= 256;
			} else {
				sample = (spread == 1)? 512 - sample: 256;
			}
		}
		return (sample < 0)? 0: (sample > 256)? 256: sample;
	}

	/**
	 * Computes the intensity at a given location (x, y). This is defined by the projection of the pixel's location onto the gradient vector.
	 * 
	 * @param aX the image x coordinate
	 * @param aY the image y coordinate
	 * @return the closest intensity value (0..256) 
	 */
	public final int sample(int aX, int aY) {
		int px = aX - originX;
		int py = aY - originY;
		int tx = targetX - aX;
		int ty = targetY - aY;
		int vt = FixedMath.fixedMul(px, dx) + FixedMath.fixedMul(py, dy);
		int d1 = FixedMath.fixedDiv(vt, length);
		int wt = FixedMath.fixedMul(tx, dx) + FixedMath.fixedMul(ty, dy);
		int d2 = FixedMath.fixedDiv(wt, length);
		// The second argument measures from the target end, which lets clamp tell which end was
		// passed.
		return clamp(FixedMath.fixedDiv(d1, length) >> 8, FixedMath.fixedDiv(d2, length) >> 8);
	}
	
	/**
	 * Computes the intensity at a given location (x, y). This is the sampled distance to the focus, scaled by the maximum radius. 
	 * 
	 * @param aX the image x coordinate
	 * @param aY the image y coordinate
	 * @return the closest intensity value (0..256) 
	 */
	public final int sampleFast(int aX, int aY) {
		int cx = aX - originX;
		int cy = aY - originY;
		int cr = FixedMath.fixedHypot(cx, cy);
		// Distance is passed as 0, so only the sample itself is clamped; scale must be nonzero.
		return clamp(FixedMath.fixedDiv(cr, scale) >> 8, 0);
	}
	
	/**
	 * Must run whenever the matrix or gradient ends change, since dx, dy and length are cached
	 * here.
	 */
	public final void prepare(AffineMatrix matrix) {
		dirtyFlag = 0;
		switch (mode) {
		
		case 1:
		case 2:
			inverse = new AffineMatrix(matrix);
			inverse.multiply(gradientMatrix);
			inverse = inverse.invert(); 
			dx = targetX - originX;
			dy = targetY - originY;
			length = FixedMath.fixedHypot(dx, dy);	
			break;
		
		case 3:
		case 4:
			color = -256;
			imageInverse = matrix.invert();
			break;
		
		default:
		}
	}
}
