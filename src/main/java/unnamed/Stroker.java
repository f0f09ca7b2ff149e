/*
 * Converts a command-based path into straight edges for scan conversion. strokePath maps each
 * point through a matrix, flattens the curves into integer point runs and stores them in
 * inputPaths. addClosingEdges turns those runs into fill edges. buildStroke can first cut the runs
 * into dashes, then builds the stroke outline from one quad per segment plus joins and caps, and
 * turns the outline's sides into edges. Every edge comes from a growable pool and is pushed onto
 * leftEdges (path outline) or rightEdges (stroke outline), stored top to bottom with its original
 * sense kept in direction. init must run before any other call, and strokePath must fill
 * inputPaths before either edge builder runs.
 */
package unnamed;

public final class Stroker {
    /**
     * Holds the subpath being built and receives every flattened curve point. strokeSubpath
     * replaces its arrays with a copy of each segment it strokes.
     */
    private Subpath workPath;
    /**
     * Holds the dash currently being measured out in dashSubpath.
     */
    private Subpath offsetPath;
    /**
     * Flattened round shape centred on the origin, built by prepareCapShape and used for round
     * caps and round joins.
     */
    private Subpath capPath;
    /**
     * Scratch copy of capPath moved to a corner. Each call to translateCorner overwrites it, so
     * callers add it to outputPaths straight away.
     */
    private Subpath reversedPath;
    /**
     * Flattened subpaths in transformed integer coordinates, written by strokePath and read by
     * both edge builders.
     */
    public SegmentBuffer inputPaths;
    /**
     * Stroke outline polygons: one closed quad per line segment, plus cap and join shapes.
     */
    private SegmentBuffer outputPaths;
    /**
     * Dashes cut from the source runs. When a dash pattern is in effect, this buffer becomes the
     * input to stroking.
     */
    private SegmentBuffer strokePaths;
    /**
     * Points at inputPaths, or at strokePaths after dashing. strokeSubpath and dashSubpath read
     * their segments from here.
     */
    private SegmentBuffer sourcePaths;
    /**
     * A value of 2 puts the round shape at open ends, and 3 extends each open end by the pen
     * offset. Any other value adds nothing at the ends, and 1 also turns off the single-point dash
     * fix in dashSubpath.
     */
    public int capStyle;
    /**
     * A value of 1 gives a miter limited by miterLimit, and 2 places the round shape at the
     * corner. Any other value fills the corner with a triangle.
     */
    public int joinStyle;
    /**
     * Used only to set the miter limit. The code treats it as the largest allowed ratio of miter
     * length to stroke width, with 65536 as one.
     */
    public int width;
    /**
     * Lowest cosine of the turn angle that still gets a miter, derived from width in buildStroke.
     */
    public int miterLimit;
    /**
     * Half extents of the pen on each axis in 16.16 fixed point. They are multiplied by unit
     * direction components and rounded to integer offsets.
     */
    public Point offset;
    /**
     * Lengths of the pattern entries, alternating between drawn and skipped. validateDashes sets
     * it to null when the pattern is unusable.
     */
    public int[] dashPattern;
    /**
     * Distance into the pattern at which every subpath starts, in the same units as the pattern
     * entries.
     */
    public int dashPhase;
    /**
     * Pool of reusable edges. Only entries below edgeCount are in use.
     */
    public Edge[] edges;
    public int edgeCount;
    public int edgeCapacity;
    /**
     * Head of the singly linked list of fill edges, newest first.
     */
    public Edge leftEdges;
    /**
     * Head of the singly linked list of stroke outline edges, newest first.
     */
    public Edge rightEdges;

    /**
     * Scratch points that receive transformed coordinates. strokePath zeroes them and
     * prepareCapShape reuses prevPoint.
     */
    private Point scratchPoint;
    private Point prevPoint;
    private Point curPoint;
    private Point extraPoint;
    private Point nextPoint;

    /**
     * Four quad corners, with the first repeated in slot 4 to close the polygon.
     */
    private int[] quadX;
    private int[] quadY;
    /**
     * The two points that bridge a join on the outer side of a turn.
     */
    private int[] pairX;
    private int[] pairY;

    /**
     * Allocates every buffer and the edge pool. It must run before strokePath or buildStroke,
     * because both use these objects without checking for null.
     */
    public final void init() {
        workPath = new Subpath(128);
        offsetPath = new Subpath(16);
        inputPaths = new SegmentBuffer();
        outputPaths = new SegmentBuffer();
        strokePaths = new SegmentBuffer();
        sourcePaths = null;
        offset = new Point();
        scratchPoint = new Point(0, 0);
        prevPoint = new Point(0, 0);
        curPoint = new Point(0, 0);
        extraPoint = new Point(0, 0);
        nextPoint = new Point(0, 0);
        quadX = new int[5];
        quadY = new int[5];
        pairX = new int[2];
        pairY = new int[2];
        initEdges();
    }

    /**
     * Walks the commands. Code 1 starts a new run, 2 adds a point, 3 and 4 flatten a curve that
     * starts at the previous point and uses the next two or three points, and 5 closes the run. A
     * run is stored in inputPaths when the next one starts, when it closes, or when the input
     * ends, and only if isDrawable accepts it. Unknown codes are skipped one at a time.
     */
    public final void strokePath(Path path, AffineMatrix matrix) {
        scratchPoint.y = prevPoint.y = curPoint.y = nextPoint.y = 0;
        scratchPoint.x = prevPoint.x = curPoint.x = nextPoint.x = 0;
        Subpath current = null;
        inputPaths.reset();
        int count = path.count;
        int index = 0;
        while (true) {
            if (index >= count) {
                // Flushes the final run, which matters when the path does not end with a close
                // command.
                if (isDrawable(current)) {
                    inputPaths.addSegment(current.xs, current.ys, current.count);
                }
                break;
            }
            switch (path.commands[index]) {
                case 1 -> {
                    if (isDrawable(current)) {
                        inputPaths.addSegment(current.xs, current.ys, current.count);
                    }
                    // A new start command drops any points not yet stored, so a single-point run
                    // never reaches inputPaths.
                    workPath.reset();
                    current = workPath;
                    scratchPoint.x = path.xs[index];
                    scratchPoint.y = path.ys[index];
                    matrix.transformPointTo(scratchPoint, prevPoint);
                    current.addPoint(prevPoint.x, prevPoint.y);
                    index++;
                }
                case 2 -> {
                    // A point or curve with no current run implicitly opens a new one at workPath.
                    if (current == null) {
                        workPath.reset();
                        current = workPath;
                    }
                    scratchPoint.x = path.xs[index];
                    scratchPoint.y = path.ys[index];
                    matrix.transformPointTo(scratchPoint, prevPoint);
                    current.addPoint(prevPoint.x, prevPoint.y);
                    index++;
                }
                case 3 -> {
                    if (current == null) {
                        workPath.reset();
                        current = workPath;
                    }
                    // The curve's start is the point before index. Its coordinates are shifted
                    // left by 8 so that subdivision keeps eight extra fractional bits. The
                    // flattened points are written to workPath, which is current here.
                    scratchPoint.x = path.xs[index - 1];
                    scratchPoint.y = path.ys[index - 1];
                    matrix.transformPointTo(scratchPoint, prevPoint);
                    scratchPoint.x = path.xs[index];
                    scratchPoint.y = path.ys[index];
                    matrix.transformPointTo(scratchPoint, curPoint);
                    scratchPoint.x = path.xs[index + 1];
                    scratchPoint.y = path.ys[index + 1];
                    matrix.transformPointTo(scratchPoint, nextPoint);
                    flattenQuad(prevPoint.x << 8, prevPoint.y << 8, curPoint.x << 8, curPoint.y << 8, nextPoint.x << 8, nextPoint.y << 8);
                    index += 2;
                }
                case 4 -> {
                    if (current == null) {
                        workPath.reset();
                        current = workPath;
                    }
                    scratchPoint.x = path.xs[index - 1];
                    scratchPoint.y = path.ys[index - 1];
                    matrix.transformPointTo(scratchPoint, prevPoint);
                    scratchPoint.x = path.xs[index];
                    scratchPoint.y = path.ys[index];
                    matrix.transformPointTo(scratchPoint, curPoint);
                    scratchPoint.x = path.xs[index + 1];
                    scratchPoint.y = path.ys[index + 1];
                    matrix.transformPointTo(scratchPoint, extraPoint);
                    scratchPoint.x = path.xs[index + 2];
                    scratchPoint.y = path.ys[index + 2];
                    matrix.transformPointTo(scratchPoint, nextPoint);
                    flattenCubic(prevPoint.x << 8, prevPoint.y << 8, curPoint.x << 8, curPoint.y << 8, extraPoint.x << 8, extraPoint.y << 8, nextPoint.x << 8, nextPoint.y << 8);
                    index += 3;
                }
                // After a close, current becomes null, so a following point starts a fresh run.
                case 5 -> {
                    if (current != null) current.close();
                    if (isDrawable(current)) {
                        inputPaths.addSegment(current.xs, current.ys, current.count);
                    }
                    current = null;
                    index++;
                }
                default -> index++;
            }
        }
    }

    /**
     * Adds an edge between each pair of consecutive points. Runs that are not marked closed also
     * get an edge from their last point back to their first, so every run becomes a closed outline
     * in leftEdges. Horizontal pairs are dropped inside addEdge.
     */
    public final void addClosingEdges() {
        for (int seg = 0; seg < inputPaths.segmentCount; seg++) {
            int startPoint = inputPaths.segmentStart[seg];
            int endPoint = startPoint + inputPaths.segmentLength[seg];
            for (int p = startPoint; p < endPoint - 1; p++) {
                addEdge(inputPaths.xs[p], inputPaths.ys[p], inputPaths.xs[p + 1], inputPaths.ys[p + 1], false);
            }
            if (!inputPaths.isSegmentClosed(seg)) {
                addEdge(inputPaths.xs[endPoint - 1], inputPaths.ys[endPoint - 1], inputPaths.xs[startPoint], inputPaths.ys[startPoint], false);
            }
        }
    }

    /**
     * Order matters. The round shape must exist before any corner is translated, dashing must
     * replace sourcePaths before stroking, and outputPaths must be complete before its sides
     * become rightEdges.
     */
    public final void buildStroke() {
        int segments;
        sourcePaths = inputPaths;
        // Example in 16.16: width 131072 (2.0) gives 131072 / 262144 = 32768, minus 65536 gives
        // -32768. So turns whose cosine is at least -0.5 (up to 120 degrees) keep their miter,
        // which matches 1 / cos(turn / 2) <= 2.
        if (width <= 65536) {
            width = 65536;
            miterLimit = 0;
        } else {
            miterLimit = FixedMath.fixedDiv(131072, FixedMath.fixedMul(width, width)) - 65536;
        }
        // Built only when round caps or round joins are asked for, because translateCorner reads
        // capPath.
        if (capStyle == 2 || joinStyle == 2) prepareCapShape();
        // strokes thinner than one unit in both directions produce no outline
        if (offset.x >= 65536 || offset.y >= 65536) {
            if (validateDashes()) {
                strokePaths.reset();
                segments = sourcePaths.segmentCount;
                outputPaths.reset();
                for (int seg = 0; seg < segments; seg++) dashSubpath(seg);
                // From here on, stroking reads the dashes instead of the original runs.
                sourcePaths = strokePaths;
            }
            segments = sourcePaths.segmentCount;
            outputPaths.reset();
            for (int seg = 0; seg < segments; seg++) strokeSubpath(seg);
            // Each outline polygon repeats its first point at its end, so consecutive pairs alone
            // close it. No extra closing edge is added here, unlike addClosingEdges.
            for (int seg = 0; seg < outputPaths.segmentCount; seg++) {
                int startPoint = outputPaths.segmentStart[seg];
                int endPoint = startPoint + outputPaths.segmentLength[seg];
                for (int p = startPoint; p < endPoint - 1; p++) {
                    addEdge(outputPaths.xs[p], outputPaths.ys[p], outputPaths.xs[p + 1], outputPaths.ys[p + 1], true);
                }
            }
        }
    }

    /**
     * A negative entry, or a total length of zero or less, turns dashing off for this and later
     * calls by clearing dashPattern.
     */
    private boolean validateDashes() {
        int patLen = 0;
        if (dashPattern != null) {
            for (int i = dashPattern.length; i-- > 0; ) {
                if (dashPattern[i] < 0) {
                    dashPattern = null;
                    break;
                }
                patLen += dashPattern[i];
            }
            if (patLen <= 0) dashPattern = null;
        }
        return dashPattern != null;
    }

    /**
     * A run needs two points. A closed run needs three, so that it encloses more than a single
     * back-and-forth line.
     */
    private static boolean isDrawable(Subpath path) {
        return path != null && path.count >= 2 && (!path.isClosed() || path.count >= 3);
    }

    /**
     * Cuts one source run into dashes by walking the pattern along its length. Drawn pieces are
     * appended to strokePaths, and skipped pieces are measured but discarded.
     */
    private void dashSubpath(int seg) {
        int savedCount;
        boolean doStroke = true;
        savedCount = strokePaths.segmentCount;
        // The copy has one spare slot beyond the source length.
        Subpath input = new Subpath(0);
        int srcLen = sourcePaths.segmentLength[seg];
        input.xs = new int[srcLen + 1];
        input.ys = new int[srcLen + 1];
        System.arraycopy(sourcePaths.xs, sourcePaths.segmentStart[seg], input.xs, 0, srcLen);
        System.arraycopy(sourcePaths.ys, sourcePaths.segmentStart[seg], input.ys, 0, srcLen);
        input.count = srcLen;
        int patLen = dashPattern.length;
        int patIdx = 0, consumed = 0;
        // skip the pattern entries covered by the dash phase
        while (consumed != dashPhase && consumed + dashPattern[patIdx] <= dashPhase) {
            consumed += dashPattern[patIdx];
            patIdx = (patIdx + 1 == patLen) ? 0 : patIdx + 1;
            doStroke = !doStroke;
        }
        // Length left in the current entry. Example: pattern {4, 2} and phase 5: the loop skips
        // the 4, the index moves to the 2, and accum is 2 + 4 - 5 = 1.
        int accum = dashPattern[patIdx] + consumed - dashPhase;
        if (input.count > 1) {
            int curX = input.xs[0], curY = input.ys[0];
            int si = 1;
            while (si < input.count) {
                offsetPath.reset();
                offsetPath.addPoint(curX, curY);
                // Consumes whole segments while they fit in accum. A segment longer than accum is
                // split at the fraction accum / segLen. Example: from x 0 to 10 with accum 4.0
                // gives t 0.4, so curX becomes 4 and the rest of the segment stays for the next
                // dash.
                while (accum > 0 && si < input.count) {
                    int nx = input.xs[si], ny = input.ys[si];
                    int ex = nx - curX, ey = ny - curY;
                    int segLen;
                    // Integer coordinates are shifted by 16 to match the fixed-point pattern
                    // lengths. A zero length becomes 2, so the point is still consumed and the
                    // loop moves forward.
                    if ((segLen = FixedMath.fixedHypot(ex << 16, ey << 16)) == 0) segLen = 2;
                    if (segLen <= accum) {
                        curX = nx;
                        curY = ny;
                        offsetPath.addPoint(curX, curY);
                        accum -= segLen;
                        si++;
                    } else {
                        int t = FixedMath.fixedDiv(accum, segLen);
                        curX += FixedMath.round(FixedMath.fixedMul(ex << 16, t));
                        curY += FixedMath.round(FixedMath.fixedMul(ey << 16, t));
                        offsetPath.addPoint(curX, curY);
                        accum = 0;
                    }
                }
                // a single-point dash gets a tiny segment so that its cap is still drawn
                if (capStyle != 1 && offsetPath.count == 1) {
                    int tx, ty;
                    // Aims the extra point at the next unread vertex. At the end of the run it
                    // falls back to the last vertex, or to the one before when the dash already
                    // sits there.
                    if (si < input.count) {
                        tx = input.xs[si];
                        ty = input.ys[si];
                    } else {
                        tx = input.xs[si - 1];
                        ty = input.ys[si - 1];
                        if (curX == tx && curY == ty && si > 1) {
                            tx = input.xs[si - 2];
                            ty = input.ys[si - 2];
                        }
                    }
                    int dx = tx - curX, dy = ty - curY;
                    if (dx != 0 || dy != 0) {
                        int ax = FixedMath.abs(dx), ay = FixedMath.abs(dy);
                        int dom = (ax >= ay) ? ax : ay;
                        // Dividing by the larger of |dx| and |dy| scales the step so the dominant
                        // axis moves by a fixed amount while the direction is kept.
                        int mx = curX + FixedMath.round(FixedMath.fixedDiv(dx << 13, dom));
                        int my = curY + FixedMath.round(FixedMath.fixedDiv(dy << 13, dom));
                        offsetPath.addPoint(mx, my);
                    }
                }
                // Every piece is measured, but only those in an on phase are kept. A run that ends
                // mid-entry still yields its partial dash.
                if (doStroke) strokePaths.addSegment(offsetPath.xs, offsetPath.ys, offsetPath.count);
                patIdx = (patIdx + 1 == patLen) ? 0 : patIdx + 1;
                accum = dashPattern[patIdx];
                doStroke = !doStroke;
            }
        } else {
            if (doStroke) strokePaths.addSegment(input.xs, input.ys, input.count);
        }
        // Counts only the dashes this call added, since strokePaths holds the dashes of earlier
        // runs too.
        int newSegs = strokePaths.segmentCount - savedCount;
        // the last dash ends where the first one starts: merge the first dash into the last
        if (newSegs > 1 && strokePaths.xs[strokePaths.segmentStart[savedCount]] == strokePaths.xs[strokePaths.size - 1] && strokePaths.ys[strokePaths.segmentStart[savedCount]] == strokePaths.ys[strokePaths.size - 1]) {
            // Skips the first dash's first point, because it equals the point the last dash
            // already ends on. The rest is appended after the last point in the buffer, and then
            // the first dash is removed.
            int addStart = 1 + strokePaths.segmentStart[savedCount];
            int addEnd = strokePaths.segmentStart[savedCount] + strokePaths.segmentLength[savedCount];
            for (int p = addStart; p < addEnd; p++) {
                strokePaths.appendValue(strokePaths.xs[p], strokePaths.ys[p]);
            }
            strokePaths.removeSegment(savedCount);
        }
    }

    /**
     * Copies one segment, removes repeated points and detects closure. It then emits a quad for
     * each segment, adds caps at open ends and adds joins between segments, using the selected
     * styles.
     */
    private void strokeSubpath(int seg) {
        boolean isClosed = false;
        int ptCount = sourcePaths.segmentLength[seg];
        // One spare slot lets a closed run repeat its second point after the last, so the join at
        // the closing vertex can see the segment that follows it.
        workPath.xs = new int[ptCount + 1];
        workPath.ys = new int[ptCount + 1];
        int[] sx = workPath.xs;
        int[] sy = workPath.ys;
        System.arraycopy(sourcePaths.xs, sourcePaths.segmentStart[seg], sx, 0, ptCount);
        System.arraycopy(sourcePaths.ys, sourcePaths.segmentStart[seg], sy, 0, ptCount);
        // drop consecutive duplicate points
        int mi = 0;
        int mc = 1;
        while (mc < ptCount) {
            if (sx[mi] != sx[mc] || sy[mi] != sy[mc]) {
                if (mc != ++mi) {
                    sx[mi] = sx[mc];
                    sy[mi] = sy[mc];
                }
            }
            mc++;
        }
        // Example: points A B C A give mi 3, so slot 4 receives B and the last segment C-A gets a
        // join towards A-B.
        if (mi > 0 && sx[mi] == sx[0] && sy[mi] == sy[0]) {
            isClosed = true;
            sx[mi + 1] = sx[1];
            sy[mi + 1] = sy[1];
        }
        int count = mi + 1;
        if (count == 0) return;
        // Every point was the same. Only the round style draws anything, a dot at that point.
        if (count == 1) {
            if (capStyle == 2) {
                translateCorner(sx[0], sy[0]);
                outputPaths.addSegment(reversedPath.xs, reversedPath.ys, reversedPath.count);
            }
            return;
        }
        int px = sx[0], py = sy[0], cx = sx[1], cy = sy[1];
        int dx = cx - px, dy = cy - py;
        int hyp;
        // The direction is normalised to a unit vector in fixed point. Zero length is replaced by
        // 2 to avoid dividing by zero.
        if ((hyp = FixedMath.fixedHypot(dx << 16, dy << 16)) == 0) hyp = 2;
        int nx = FixedMath.fixedDiv(dx << 16, hyp), ny = FixedMath.fixedDiv(dy << 16, hyp);
        // The offsets come from the unit normal (-ny, nx) scaled per axis by the pen extents and
        // rounded to integers.
        int offX = FixedMath.round(FixedMath.fixedMul(offset.x, ny));
        int offY = FixedMath.round(FixedMath.fixedMul(offset.y, nx));
        if (!isClosed) {
            switch (capStyle) {
                case 2 -> {
                    translateCorner(px, py);
                    outputPaths.addSegment(reversedPath.xs, reversedPath.ys, reversedPath.count);
                }
                case 3 -> {
                    // The square end extends the start backwards along the direction by the pen
                    // extent. The end point is extended forwards the same way below.
                    px -= FixedMath.round(FixedMath.fixedMul(offset.x, nx));
                    py -= FixedMath.round(FixedMath.fixedMul(offset.y, ny));
                }
            }
        }
        for (int si = 1; si < count; si++) {
            boolean isLast = si == count - 1;
            if (isLast && !isClosed) {
                switch (capStyle) {
                    case 2 -> {
                        translateCorner(cx, cy);
                        outputPaths.addSegment(reversedPath.xs, reversedPath.ys, reversedPath.count);
                    }
                    case 3 -> {
                        cx += FixedMath.round(FixedMath.fixedMul(offset.x, nx));
                        cy += FixedMath.round(FixedMath.fixedMul(offset.y, ny));
                    }
                }
            }
            // Corners in order are start plus normal, end plus normal, end minus normal, and start
            // minus normal, then back to the first corner. The join code below may add two more
            // points to this quad.
            quadX[4] = quadX[0] = px - offX;
            quadY[4] = quadY[0] = py + offY;
            quadX[1] = cx - offX;
            quadY[1] = cy + offY;
            quadX[2] = cx + offX;
            quadY[2] = cy - offY;
            quadX[3] = px + offX;
            quadY[3] = py - offY;
            outputPaths.addSegment(quadX, quadY, 5, 7);
            if (!isLast || isClosed) {
                // Looks ahead to the next segment and computes its unit direction and offsets, so
                // that the corner at c can be joined.
                int nx2 = sx[si + 1], ny2 = sy[si + 1];
                int ndx = nx2 - cx, ndy = ny2 - cy;
                int ndh;
                if ((ndh = FixedMath.fixedHypot(ndx << 16, ndy << 16)) == 0) ndh = 2;
                int nnx = FixedMath.fixedDiv(ndx << 16, ndh), nny = FixedMath.fixedDiv(ndy << 16, ndh);
                int nOffX = FixedMath.round(FixedMath.fixedMul(offset.x, nny));
                int nOffY = FixedMath.round(FixedMath.fixedMul(offset.y, nnx));
                // Collinear segments with the same direction need no join.
                if (nnx != nx || nny != ny) {
                    // Cross product of the current and next directions. Its sign tells which side
                    // of the corner is the outer one, and so which offset corners the join must
                    // bridge.
                    int perpCross = FixedMath.fixedMul(nny, nx) - FixedMath.fixedMul(nnx, ny);
                    switch (joinStyle) {
                        case 1 -> {
                            // Dot product of the two unit directions, which is the cosine of the
                            // turn angle. The miter is kept while it is at least miterLimit, and
                            // turns sharper than that fall back to the bevel triangle.
                            int mk = FixedMath.fixedMul(nnx, nx) + FixedMath.fixedMul(nny, ny);
                            if (mk >= miterLimit) {
                                // Sum of the two directions, which points along the bisector. Zero
                                // components become 2 so the divisions below cannot divide by
                                // zero.
                                int u1 = nnx + nx;
                                if (u1 == 0) u1 = 2;
                                int v1 = nny + ny;
                                if (v1 == 0) v1 = 2;
                                int t;
                                if (perpCross < 0) {
                                    pairX[0] = cx - nOffX;
                                    pairY[0] = cy + nOffY;
                                    pairX[1] = cx;
                                    pairY[1] = cy;
                                    // Takes the gap between the next segment's offset corner and
                                    // this quad's corner along whichever axis of the bisector is
                                    // larger. Dividing by that component gives the distance t used
                                    // to move the corner.
                                    t = Math.abs(u1) >= Math.abs(v1)
                                            ? FixedMath.fixedDiv((pairX[0] - quadX[1]) << 16, u1)
                                            : FixedMath.fixedDiv((pairY[0] - quadY[1]) << 16, v1);
                                    // Moves this quad's outer corner forward along the current
                                    // direction by t, then inserts the next corner and the vertex,
                                    // so the quad reaches out to the miter point.
                                    outputPaths.setLastSegmentValue(1, quadX[1] + FixedMath.round(FixedMath.fixedMul(t, nx)), quadY[1] + FixedMath.round(FixedMath.fixedMul(t, ny)));
                                    outputPaths.insertIntoLastSegment(1, pairX, pairY, 2);
                                } else {
                                    pairX[0] = cx;
                                    pairY[0] = cy;
                                    pairX[1] = cx + nOffX;
                                    pairY[1] = cy - nOffY;
                                    t = Math.abs(u1) >= Math.abs(v1)
                                            ? FixedMath.fixedDiv((pairX[1] - quadX[2]) << 16, u1)
                                            : FixedMath.fixedDiv((pairY[1] - quadY[2]) << 16, v1);
                                    outputPaths.setLastSegmentValue(2, quadX[2] + FixedMath.round(FixedMath.fixedMul(t, nx)), quadY[2] + FixedMath.round(FixedMath.fixedMul(t, ny)));
                                    outputPaths.insertIntoLastSegment(1, pairX, pairY, 2);
                                }
                            } else {
                                if (perpCross < 0) {
                                    pairX[0] = cx - nOffX;
                                    pairY[0] = cy + nOffY;
                                    pairX[1] = cx;
                                    pairY[1] = cy;
                                } else {
                                    pairX[0] = cx;
                                    pairY[0] = cy;
                                    pairX[1] = cx + nOffX;
                                    pairY[1] = cy - nOffY;
                                }
                                outputPaths.insertIntoLastSegment(1, pairX, pairY, 2);
                            }
                        }
                        // The round shape is centred on the corner as a separate polygon, so no
                        // points are inserted into the quad.
                        case 2 -> {
                            translateCorner(cx, cy);
                            outputPaths.addSegment(reversedPath.xs, reversedPath.ys, reversedPath.count);
                        }
                        // Covers joinStyle 0 and any other unlisted value with a triangle between
                        // the vertex and the two offset corners on the outer side.
                        default -> {
                            if (perpCross < 0) {
                                pairX[0] = cx - nOffX;
                                pairY[0] = cy + nOffY;
                                pairX[1] = cx;
                                pairY[1] = cy;
                            } else {
                                pairX[0] = cx;
                                pairY[0] = cy;
                                pairX[1] = cx + nOffX;
                                pairY[1] = cy - nOffY;
                            }
                            outputPaths.insertIntoLastSegment(1, pairX, pairY, 2);
                        }
                    }
                }
                // Shifts the window forward so the next pass reuses the direction and offsets
                // already computed instead of computing them again.
                px = cx;
                py = cy;
                cx = nx2;
                cy = ny2;
                nx = nnx;
                ny = nny;
                offX = nOffX;
                offY = nOffY;
            }
        }
    }

    /**
     * Builds a round shape of the pen's radius centred on the origin. It is not passed through the
     * matrix, because offset is already in output units.
     */
    private void prepareCapShape() {
        // The radius is the larger pen extent rounded to an integer. Example: 229376 (3.5) plus
        // 32768 shifted right by 16 gives 4.
        int radius = Math.max(offset.x + 32768 >> 16, offset.y + 32768 >> 16);
        Path shape = Path.createPill(0 - radius, 0 - radius, 2 * radius, 2 * radius);
        prevPoint.y = prevPoint.x = 0;
        Subpath current = null;
        int count = shape.count;
        int index = 0;
        while (true) {
            if (index >= count) {
                // The shape is expected to contain at least one start command, since current is
                // used without a null check here and in the point and close cases.
                current.close();
                // Captures the flattened points in workPath. reversedPath gets the same capacity
                // so translateCorner can fill it with every point.
                capPath = new Subpath(workPath.xs, workPath.ys, workPath.count, workPath.count);
                reversedPath = new Subpath(workPath.count);
                break;
            }
            switch (shape.commands[index]) {
                case 1 -> {
                    workPath.reset();
                    current = workPath;
                    prevPoint.x = shape.xs[index];
                    prevPoint.y = shape.ys[index];
                    current.addPoint(prevPoint.x, prevPoint.y);
                    index++;
                }
                case 2 -> {
                    prevPoint.x = shape.xs[index];
                    prevPoint.y = shape.ys[index];
                    current.addPoint(prevPoint.x, prevPoint.y);
                    index++;
                }
                case 4 -> {
                    flattenCubic(shape.xs[index - 1] << 8, shape.ys[index - 1] << 8, shape.xs[index] << 8, shape.ys[index] << 8, shape.xs[index + 1] << 8, shape.ys[index + 1] << 8, shape.xs[index + 2] << 8, shape.ys[index + 2] << 8);
                    index += 3;
                }
                case 5 -> {
                    current.close();
                    index++;
                }
                default -> index++;
            }
        }
    }

    /**
     * Copies capPath in reverse point order, moved by (dx, dy), into reversedPath. The returned
     * object is the shared field itself.
     */
    private Subpath translateCorner(int dx, int dy) {
        reversedPath.count = capPath.count;
        int last = reversedPath.count - 1;
        int out = 0;
        while (out < reversedPath.count) {
            reversedPath.xs[out] = capPath.xs[last] + dx;
            reversedPath.ys[out] = capPath.ys[last] + dy;
            last--;
            out++;
        }
        return reversedPath;
    }

    /**
     * Estimates how far the control point lies from the chord and chooses a recursion depth from
     * that. Each depth level halves the curve.
     */
    private final void flattenQuad(int x1, int y1, int cx, int cy, int x2, int y2) {
        int cost;
        // The shift applies to the whole difference, because + and - bind tighter than << in Java.
        if ((cost = (x1 + x2 - cx << 2)) < 0) cost = -cost;
        int y;
        if ((y = (y1 + y2 - cy << 2)) < 0) y = -y;
        if (cost < y) cost = y;
        int depth = 1;
        // Each step divides by four. Example: cost 4096 gives remaining 256, 64, 16, 4, 1, so
        // depth reaches 6, and 6 / 2 + 1 gives 4, which allows up to 8 pieces.
        for (int remaining = cost / 16; remaining > 0; remaining >>= 2) depth++;
        flattenQuadDepth(x1, y1, cx, cy, x2, y2, depth / 2 + 1);
    }

    /**
     * Inputs carry eight fractional bits. Each emitted piece adds both of its ends, so consecutive
     * pieces repeat a point. strokeSubpath removes such repeats, and addEdge drops the horizontal
     * pairs they create.
     */
    private final void flattenQuadDepth(int x1, int y1, int cx, int cy, int x2, int y2, int depth) {
        // y is rounded to the nearest whole unit, and x is truncated by the shift when points are
        // emitted.
        int startY = (y1 + 128) / 256;
        int endY = (y2 + 128) / 256;
        int spanY = endY - startY;
        if (depth == 1) {
            workPath.addPoint(x1 >> 8, startY);
            workPath.addPoint(x2 >> 8, endY);
            return;
        }
        boolean nearVertical = false;
        // A piece spanning at most 8 units in y and 2048 (8 whole units) in x is emitted as a
        // straight line. A flat piece of that size emits nothing.
        if (FixedMath.abs(spanY) <= 8) {
            if (FixedMath.abs(x1 - x2) <= 2048) {
                if (spanY != 0) {
                    workPath.addPoint(x1 >> 8, startY);
                    workPath.addPoint(x2 >> 8, endY);
                }
                return;
            }
            nearVertical = true;
        }
        int origX2 = x2, origY2 = y2;
        // Midpoints of the control polygon. g is the curve point at t = 1/2, which splits it into
        // (p0, cx1, g) and (g, cx2, p2).
        int cx2 = (cx + x2) / 2, cy2 = (cy + y2) / 2;
        int cx1 = (x1 + cx) / 2, cy1 = (y1 + cy) / 2;
        int gx = (cx2 + cx1) / 2, gy = (cy2 + cy1) / 2;
        // When the y span is small but x is wide, each half is refined only if it moves in y. If
        // neither half does, a single straight line is emitted instead.
        if (nearVertical) {
            int splitY = (gy + 128) / 256;
            int d1 = splitY - startY;
            if (d1 != 0) flattenQuadDepth(x1, y1, cx1, cy1, gx, gy, depth - 1);
            int d2 = origY2 - gy;
            if (d2 != 0) flattenQuadDepth(gx, gy, cx2, cy2, origX2, origY2, depth - 1);
            if (d1 == 0 && d2 == 0) {
                workPath.addPoint(x1 >> 8, startY);
                workPath.addPoint(origX2 >> 8, endY);
            }
        } else {
            flattenQuadDepth(x1, y1, cx1, cy1, gx, gy, depth - 1);
            flattenQuadDepth(gx, gy, cx2, cy2, origX2, origY2, depth - 1);
        }
    }

    /**
     * Combines two estimates: the first from the first control point against the chord, the second
     * from both control points together. The depth grows until both are used up.
     */
    private final void flattenCubic(int x1, int y1, int cx1, int cy1, int cx2, int cy2, int x2, int y2) {
        int cost1, cost2;
        if ((cost1 = (x1 + x2 - cx1 << 2)) < 0) cost1 = -cost1;
        int y;
        if ((y = (y1 + y2 - cy1 << 2)) < 0) y = -y;
        if (cost1 < y) cost1 = y;
        // Example: cost1 1600 gives r1 100, and cost2 0 gives r2 0. r1 then steps through 25, 6,
        // 1, 0, so depth is 5 and 5 / 2 + 1 gives 3.
        if ((cost2 = (x1 + x2 - 3 * (cx1 + cx2))) < 0) cost2 = -cost2;
        if ((y = (y1 + y2 - 3 * (cy1 + cy2))) < 0) y = -y;
        if (cost2 < y) cost2 = y;
        int depth = 1;
        int r1 = cost1 / 16, r2 = cost2 / 16;
        while (r1 > 0 || r2 > 0) {
            r2 >>= 3;
            r1 >>= 2;
            depth++;
        }
        flattenCubicDepth(x1, y1, cx1, cy1, cx2, cy2, x2, y2, depth / 2 + 1);
    }

    /**
     * Works like flattenQuadDepth, with the same stopping rules for pieces small in y and wide in
     * x, but splits a cubic into two cubics at each level.
     */
    private final void flattenCubicDepth(int x1, int y1, int cx1, int cy1, int cx2, int cy2, int x2, int y2, int depth) {
        int startY = (y1 + 128) / 256;
        int endY = (y2 + 128) / 256;
        int spanY = endY - startY;
        if (depth == 1) {
            workPath.addPoint(x1 >> 8, startY);
            workPath.addPoint(x2 >> 8, endY);
            return;
        }
        boolean nearVertical = false;
        if (FixedMath.abs(spanY) <= 8) {
            if (FixedMath.abs(x1 - x2) <= 2048) {
                if (spanY != 0) {
                    workPath.addPoint(x1 >> 8, startY);
                    workPath.addPoint(x2 >> 8, endY);
                }
                return;
            }
            nearVertical = true;
        }
        int origX2 = x2, origY2 = y2;
        // de Casteljau split at t = 1/2
        int cx3 = (cx1 + cx2) / 2, cy3 = (cy1 + cy2) / 2;
        int cx1a = (cx2 + x2) / 2, cy1a = (cy2 + y2) / 2;
        int cx2a = (x1 + cx1) / 2, cy2a = (y1 + cy1) / 2;
        int lx = (cx2a + cx3) / 2, ly = (cy2a + cy3) / 2;
        int rx = (cx3 + cx1a) / 2, ry = (cy3 + cy1a) / 2;
        int gx = (lx + rx) / 2;
        int gy = (ly + ry) / 2;
        if (nearVertical) {
            int splitY = (gy + 128) / 256;
            int d1 = splitY - startY;
            if (d1 != 0) flattenCubicDepth(x1, y1, cx2a, cy2a, lx, ly, gx, gy, depth - 1);
            int d2 = origY2 - gy;
            if (d2 != 0) flattenCubicDepth(gx, gy, rx, ry, cx1a, cy1a, origX2, origY2, depth - 1);
            if (d1 == 0 && d2 == 0) {
                workPath.addPoint(x1 >> 8, startY);
                workPath.addPoint(origX2 >> 8, endY);
            }
        } else {
            flattenCubicDepth(x1, y1, cx2a, cy2a, lx, ly, gx, gy, depth - 1);
            flattenCubicDepth(gx, gy, rx, ry, cx1a, cy1a, origX2, origY2, depth - 1);
        }
    }

    /**
     * Horizontal pairs are dropped because they cross no scanline. The stored edge always runs
     * from the smaller y to the larger. direction is 1 when the input went downward in y and -1
     * when it went upward.
     */
    private void addEdge(int ox0, int oy0, int ox1, int oy1, boolean isRight) {
        int dir;
        if (oy0 == oy1) return;
        Edge e = allocEdge();
        if (oy0 <= oy1) {
            dir = 1;
            e.x0 = ox0;
            e.y0 = oy0;
            e.x1 = ox1;
            e.y1 = oy1;
        } else {
            dir = -1;
            e.x0 = ox1;
            e.y0 = oy1;
            e.x1 = ox0;
            e.y1 = oy0;
        }
        e.direction = dir;
        // New edges go at the head of the chosen list, so the lists hold edges newest first.
        if (isRight) {
            e.next = rightEdges;
            rightEdges = e;
        } else {
            e.next = leftEdges;
            leftEdges = e;
        }
    }

    /**
     * Fills the pool with 512 edges up front so that normal use allocates nothing.
     */
    private void initEdges() {
        edgeCapacity = 512;
        edges = new Edge[edgeCapacity];
        for (int i = 0; i < edgeCapacity; i++) edges[i] = new Edge();
        edgeCount = 0;
    }

    /**
     * Hands out the next pooled edge. When the pool is full it grows by 128, copying the old
     * references so that edges already linked into a list stay the same objects.
     */
    private Edge allocEdge() {
        if (edgeCount == edgeCapacity) {
            edgeCapacity += 128;
            Edge[] n = new Edge[edgeCapacity];
            System.arraycopy(edges, 0, n, 0, edgeCount);
            edges = n;
            for (int i = edgeCount; i < edgeCapacity; i++) edges[i] = new Edge();
        }
        Edge e = edges[edgeCount++];
        // Every other field is set by addEdge. Only direction needs a default here.
        e.direction = 1;
        return e;
    }

    /**
     * Empties the pool for reuse. Once the capacity has passed 640, the array shrinks back to its
     * first 512 edges, and the extra edge objects are dropped.
     */
    public final void reset() {
        if (edgeCapacity - 512 > 128) {
            edgeCapacity = 512;
            Edge[] n = new Edge[edgeCapacity];
            System.arraycopy(edges, 0, n, 0, edgeCapacity);
            edges = n;
        }
        edgeCount = 0;
    }
}
