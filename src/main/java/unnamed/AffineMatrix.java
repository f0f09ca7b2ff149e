package unnamed;

/**
 * 2-D affine transformation matrix for rendering.
 *
 * <h3>Memory layout</h3>
 * <pre>
 *   | scaleX  skewX  translateX |
 *   | skewY   scaleY translateY |
 *   |   0       0        1      |
 * </pre>
 *
 * <h3>Transform formulas</h3>
 * <ul>
 *   <li>forward point : <code>[x,y] &rarr; [x*scaleX + y*skewX + tx,
 *                                            x*skewY + y*scaleY + ty]</code></li>
 *   <li>forward vector: <code>[x,y] &rarr; [x*scaleX + y*skewX,
 *                                            x*skewY + y*scaleY]</code></li>
 *   <li>inverse       : computed via Cramer's rule on the 2&times;2 submatrix
 *                       and negating the resulting translation.</li>
 * </ul>
 *
 * All values are fixed-point integers (see {@link FixedMath}).
 * {@code skewX} and {@code skewY} are zero unless a rotation or skew has been
 * set or composed in.
 */
public final class AffineMatrix {

    // ── Public transform components ───────────────────────────────────────────
    /** Horizontal scale component (X). Default: {@link FixedMath#FIXED_ONE}. */
    public int scaleX     = FixedMath.FIXED_ONE;
    /** Vertical-skew component (shear). Usually 0. */
    public int skewY      = 0;
    /** Horizontal-skew component (shear). Usually 0. */
    public int skewX      = 0;
    /** Vertical scale component (Y). Default: {@link FixedMath#FIXED_ONE}. */
    public int scaleY     = FixedMath.FIXED_ONE;
    /** Horizontal translation in fixed-point pixels. */
    public int translateX = 0;
    /** Vertical   translation in fixed-point pixels. */
    public int translateY = 0;

    /**
     * Leaves the identity matrix: both scales at FIXED_ONE, skews and translation at 0.
     */
    public AffineMatrix() { }

    /** Copy constructor. */
    public AffineMatrix(AffineMatrix src) {
        scaleX     = src.scaleX;
        skewY      = src.skewY;
        skewX      = src.skewX;
        scaleY     = src.scaleY;
        translateX = src.translateX;
        translateY = src.translateY;
    }

    // ── Matrix construction & composition ────────────────────────────────────

    /**
     * <b>Right-multiply</b> this matrix by {@code m}, producing {@code this * m}.
     */
    public final void multiply(AffineMatrix m) {
        // All six results go into locals first because each formula still reads the old fields of
        // this matrix.
        int newScaleX, newScaleY, newSkewY, newSkewX, newTx, newTy;

        // Without skew on either side these four terms are the whole product; the skew terms below
        // are added only when some skew is nonzero.
        newScaleX = FixedMath.fixedMul( scaleX, m.scaleX ); // unskewed fast path
        newScaleY = FixedMath.fixedMul( scaleY, m.scaleY );
        newTx     = FixedMath.fixedMul( translateX, m.scaleX ) + m.translateX;
        newTy     = FixedMath.fixedMul( translateY, m.scaleY ) + m.translateY;

        newSkewY = 0;
        newSkewX = 0;
        if(   ( skewY != 0 || skewX != 0 )
           || ( m.skewY  != 0 || m.skewX  != 0 ) )
        {
            newScaleX += FixedMath.fixedMul( skewY,  m.skewX  );
            newScaleY += FixedMath.fixedMul( skewX,  m.skewY  );
            newSkewY  += FixedMath.fixedMul( scaleX, m.skewY  );
            newSkewY  += FixedMath.fixedMul( skewY,  m.scaleY );
            newSkewX  += FixedMath.fixedMul( skewX,  m.scaleX );
            newSkewX  += FixedMath.fixedMul( scaleY, m.skewX  );
            newTx     += FixedMath.fixedMul( translateY, m.skewX  );
            newTy     += FixedMath.fixedMul( translateX, m.skewY  );
        }

        // Fields are assigned only after every product has been computed from the old values.
        scaleX     = newScaleX;
        skewY      = newSkewY;
        skewX      = newSkewX;
        scaleY     = newScaleY;
        translateX = newTx;
        translateY = newTy;
    }

    /**
     * <b>Left-multiply</b> this matrix by {@code other}, producing {@code other * this}.
     */
    public final void premultiply(AffineMatrix other) {
        // Same scheme as multiply with the operands swapped: the four terms are the whole product
        // unless either matrix has skew.
        int newScaleX = FixedMath.fixedMul( other.scaleX, scaleX ); // unskewed fast path
        int newScaleY = FixedMath.fixedMul( other.scaleY, scaleY );
        int newTx     = FixedMath.fixedMul( other.translateX, scaleX ) + translateX;
        int newTy     = FixedMath.fixedMul( other.translateY, scaleY ) + translateY;

        int newSkewY = 0;
        int newSkewX = 0;
        if(   ( other.skewY != 0 || other.skewX != 0 )
           || ( skewY       != 0 || skewX       != 0 ) )
        {
            newScaleX += FixedMath.fixedMul( other.skewY,  skewX   );
            newScaleY += FixedMath.fixedMul( other.skewX,  skewY   );
            newSkewY  += FixedMath.fixedMul( other.scaleX, skewY   );
            newSkewY  += FixedMath.fixedMul( other.skewY,  scaleY  );
            newSkewX  += FixedMath.fixedMul( other.skewX,  scaleX  );
            newSkewX  += FixedMath.fixedMul( other.scaleY, skewX   );
            newTx     += FixedMath.fixedMul( other.translateY, skewX  );
            newTy     += FixedMath.fixedMul( other.translateX, skewY  );
        }

        // Written back only after every term has been computed from the old values.
        scaleX     = newScaleX;
        skewY      = newSkewY;
        skewX      = newSkewX;
        scaleY     = newScaleY;
        translateX = newTx;
        translateY = newTy;
    }

    // ── Inversion ─────────────────────────────────────────────────────────────

    /**
     * Return the inverse of this matrix (backward transform: screen → sprite space).
     * Uses Cramer's rule on the 2×2 linear part; see comments for the formula.
     * Returns an identity matrix if the linear part is singular.
     */
    public final AffineMatrix invert() {
        // Starts as identity, so a singular matrix returns identity unchanged.
        AffineMatrix result   = new AffineMatrix();
        Point        origin   = new Point();

        // With no skew the inverse is 1/scale on each axis. A zero scale is singular, so the
        // identity is returned.
        if(   ( this.skewX == 0 )
           && ( this.skewY == 0 ) )
        {
            if(( this.scaleX == 0 ) || ( this.scaleY == 0 ))
                return result;
            // Pure scale + translate — fast path.
            result.scaleX = FixedMath.fixedDiv(FixedMath.FIXED_ONE, this.scaleX);
            result.scaleY = FixedMath.fixedDiv(FixedMath.FIXED_ONE, this.scaleY);
            // The inverse translation is the original translation scaled by the inverse scale and
            // negated.
            result.translateX = -FixedMath.fixedMul( result.scaleX, this.translateX );
            result.translateY = -FixedMath.fixedMul( result.scaleY, this.translateY );

            return result;
        }

        // Full 2×2 inverse: det = scaleX*scaleY - skewY*skewX

        int regularizedScaleX = FixedMath.fixedDiv( this.scaleX, FixedMath.FIXED_ONE );
        // fixedDiv(x, FIXED_ONE) computes (x << 16) / 65536, so these values equal the raw fields.
        int regularizedSkewY  = FixedMath.fixedDiv( this.skewY,  FixedMath.FIXED_ONE );
        int regularizedSkewX  = FixedMath.fixedDiv( this.skewX,  FixedMath.FIXED_ONE );

        // Example, 90° rotation: scaleX = scaleY = 0, skewY = 65536, skewX = -65536, so det = 0 -
        // (-65536) = 65536 (1.0).
        int determinant = FixedMath.fixedMul( regularizedScaleX
                                                 , FixedMath.fixedDiv( this.scaleY, FixedMath.FIXED_ONE ) )
                                - FixedMath.fixedMul( regularizedSkewY, regularizedSkewX );
        // A singular linear part returns the identity set up above.
        if(determinant == 0)
            return result;

        // Cramer's rule: the diagonal entries swap, the skew entries change sign, and all four are
        // divided by det.
        result.scaleX = FixedMath.fixedDiv( this.scaleY, determinant );
        result.skewY  = -FixedMath.fixedDiv( this.skewY,  determinant );
        result.skewX  = -FixedMath.fixedDiv( this.skewX,  determinant );
        result.scaleY = FixedMath.fixedDiv( this.scaleX, determinant );

        // The original translation is passed through the inverse linear part only. Negating it
        // gives the inverse offset.
        origin.x = this.translateX;
        origin.y = this.translateY;
        result.transformVector(origin);

        result.translateX = -origin.x;
        result.translateY = -origin.y;

        return result;
    }

    // ── Setup methods ─────────────────────────────────────────────────────────

    /**
     * Configure this matrix as a pure translation by ({@code dx}, {@code dy}).
     */
    public final void setTranslation(int dx, int dy) {
        // This fully overwrites any earlier scale, skew or rotation.
        scaleX     = FixedMath.FIXED_ONE;
        scaleY     = FixedMath.FIXED_ONE;
        skewX      = 0;
        skewY      = 0;
        translateX = dx;
        translateY = dy;
    }

    /**
     * Configure this matrix as a pure scale by ({@code sx}, {@code sy}).
     */
    public final void setScale(int sx, int sy) {
        // Translation is cleared as well, so the scale is about the origin.
        scaleX     = sx;
        scaleY     = sy;
        skewX      = 0;
        skewY      = 0;
        translateY = 0;
        translateX = 0;
    }

    /**
     * Configure this matrix as a clockwise rotation by {@code degrees} (fixed-point,
     * 256 units per degree) around the pivot point ({@code ox}, {@code oy}).
     */
    public final void setRotation(int degrees, int ox, int oy) {
        // Angles use 256 units per degree, so 23040 is 90°. The sine lookup works in whole
        // degrees.
        scaleX     = FixedMath.fixedCos(degrees);
        skewY      = FixedMath.fixedSin(degrees); // +sin = clockwise Y↓
        skewX      = -skewY;
        scaleY     = scaleX;
        // These offsets keep the pivot fixed. (ox, oy) maps to ox*cos - oy*sin + ox - ox*cos +
        // oy*sin = ox, and likewise for y.
        translateX = ox - FixedMath.fixedMul(scaleX, ox) + FixedMath.fixedMul(skewY, oy);
        translateY = oy - FixedMath.fixedMul(skewY, ox)  - FixedMath.fixedMul(scaleX, oy);
    }

    /**
     * Configure this matrix as a shear (skew) transform.
     * {@code degX} is the horizontal skew angle; {@code degY} is the vertical skew angle
     * (both in 256 units per degree, converted to tangent via {@link FixedMath#fixedTan}).
     */
    public final void setSkew(int degX, int degY) {
        // The skew terms are tangents of the angles. At 90° the cosine is 0, so fixedDiv returns
        // Integer.MAX_VALUE.
        scaleX     = FixedMath.FIXED_ONE;
        scaleY     = FixedMath.FIXED_ONE;
        translateY = 0;
        translateX = 0;
        skewY      = FixedMath.fixedTan(degY);
        skewX      = FixedMath.fixedTan(degX);
    }

    // ── Geometry transforms ───────────────────────────────────────────────────

    /**
     * Transform the four corners of {@code rect} by this matrix and return
     * a new Bounds containing the axis-aligned bounding box of the result.
     */
    public final Bounds transformPolygon(Bounds rect) {
        Bounds result      = new Bounds();
        Point  point  = new Point();
        Point  corner   = new Point();
        // An empty rect returns a fresh Bounds with no corner included.
        if(!rect.isEmpty()) {
            // One Point is reused: each step changes a single coordinate, visiting (min,min),
            // (max,min), (max,max) and (min,max).
            point.x = rect.minX;
            point.y = rect.minY;
            // Results go through transformPointTo, so the corners stored in the bounds are shifted
            // right by 8 bits.
            corner.x = 0; corner.y = 0; transformPointTo( point, corner ); result.expandToInclude(corner);

            point.x = rect.maxX; transformPointTo( point, corner ); result.expandToInclude(corner);

            point.y = rect.maxY; transformPointTo( point, corner ); result.expandToInclude(corner);

            point.x = rect.minX; transformPointTo( point, corner ); result.expandToInclude(corner);
        }

        return result;
    }

    /**
     * Return the maximum axis-aligned scale encoded in this matrix,
     * measured by transforming unit vectors from the origin of length {@code unit}.
     * Returns the larger of the X and Y scale factors (in fixed-point).
     */
    public final int maxAxisScale(int unit) {
        Point origin           = new Point();
        Point unitXPoint = new Point();
        Point unitYPoint = new Point();
        origin.y     = 0;
        origin.x     = 0;
        // transformVector ignores translation, so the origin stays at (0,0). The distances below
        // are just the lengths of the transformed unit vectors.
        transformVector(origin);

        unitXPoint.x = unit;
        unitXPoint.y = 0;
        transformVector(unitXPoint);

        unitYPoint.x = 0;
        unitYPoint.y = unit;
        transformVector(unitYPoint);

        final int maxScale;
        // Example: a uniform scale of 2.0 with unit = 65536 yields about 131072 on both axes.
        return maxScale = FixedMath.max( origin.distanceTo(unitXPoint)
                                    , origin.distanceTo(unitYPoint) );
    }

    // ── Point / vector math (public)
    //
    /** Transform a point by the full matrix (applies translation). In-place. */
    public final void transformPoint(Point p) {
        int px = FixedMath.fixedMul(scaleX, p.x) + translateX;
        // The skew products are skipped when their factor is zero. They would add 0 anyway.
        if(skewX != 0) px += FixedMath.fixedMul(skewX, p.y);
        int py = FixedMath.fixedMul(scaleY, p.y) + translateY;
        if(skewY != 0) py += FixedMath.fixedMul(skewY, p.x);
        p.x = px; p.y = py;
    }

    /**
     * Transform {@code src} by the full matrix (applies translation) and write the result
     * into {@code dst}, shifted right by 8 bits.
     */
    public final void transformPointTo(Point src, Point dst) {
        int px = FixedMath.fixedMul(scaleX, src.x) + translateX;
        if(skewX != 0) px += FixedMath.fixedMul(skewX, src.y);
        int py = FixedMath.fixedMul(scaleY, src.y) + translateY;
        if(skewY != 0) py += FixedMath.fixedMul(skewY, src.x);
        // The arithmetic shift divides by 256 and rounds toward negative infinity. It drops 8 of
        // the 16 fractional bits.
        dst.x = px >> 8;
        dst.y = py >> 8;
    }

    // Private helpers

    /** Transform a direction vector by scale+skew only (translation ignored). In-place. */
    private void transformVector(Point p) {
        // Same as transformPoint but without translation, so it suits offsets and lengths.
        int vx = FixedMath.fixedMul(scaleX, p.x);
        if(skewX != 0) vx += FixedMath.fixedMul(skewX, p.y);
        int vy = FixedMath.fixedMul(scaleY, p.y);
        if(skewY != 0) vy += FixedMath.fixedMul(skewY, p.x);
        p.x = vx; p.y = vy;
    }
}
