/*
 * Provides 16.16 fixed-point arithmetic (65536 is 1.0) and table-driven trigonometry with angles
 * in 256 units per degree. The static initialiser fills the sine and secant tables once, before
 * any method can read them. fixedSin folds any angle onto 0–90° and reads the sine table; fixedCos
 * and fixedTan are built on it, and fixedHypot combines fixedDiv, fixedMul and the secant table.
 */
package unnamed;

/**
 * Fixed-point math helpers (16-bit fractional, {@code FIXED_ONE = 65536}).
 */
public final class FixedMath {

    /** Fixed-point 1.0. */
    public static final int FIXED_ONE = 65536;

    // 91 entries: sin LUT for 0–90° at 1° quantisation
    private static final int[] sineTable;
    // Secant-hypotenuse LUT for fixedHypot (65 entries + guard)
    private static final int[] secantTable;

    static {
        // sineTable[i] ≈ 65536 * sin(i°)
        sineTable = new int[91];
        sineTable[0]  = 0;
        sineTable[1]  = 1143;
        sineTable[2]  = 2287;
        sineTable[3]  = 3429;
        sineTable[4]  = 4571;
        sineTable[5]  = 5711;
        sineTable[6]  = 6850;
        sineTable[7]  = 7986;
        sineTable[8]  = 9120;
        sineTable[9]  = 10252;
        sineTable[10] = 11380;
        sineTable[11] = 12504;
        sineTable[12] = 13625;
        sineTable[13] = 14742;
        sineTable[14] = 15854;
        sineTable[15] = 16961;
        sineTable[16] = 18064;
        sineTable[17] = 19160;
        sineTable[18] = 20251;
        sineTable[19] = 21336;
        sineTable[20] = 22414;
        sineTable[21] = 23486;
        sineTable[22] = 24550;
        sineTable[23] = 25606;
        sineTable[24] = 26655;
        sineTable[25] = 27696;
        sineTable[26] = 28729;
        sineTable[27] = 29752;
        sineTable[28] = 30767;
        sineTable[29] = 31772;
        sineTable[30] = 32767;
        sineTable[31] = 33753;
        sineTable[32] = 34728;
        sineTable[33] = 35693;
        sineTable[34] = 36647;
        sineTable[35] = 37589;
        sineTable[36] = 38521;
        sineTable[37] = 39440;
        sineTable[38] = 40347;
        sineTable[39] = 41243;
        sineTable[40] = 42125;
        sineTable[41] = 42995;
        sineTable[42] = 43852;
        sineTable[43] = 44695;
        sineTable[44] = 45525;
        sineTable[45] = 46340;
        sineTable[46] = 47142;
        sineTable[47] = 47929;
        sineTable[48] = 48702;
        sineTable[49] = 49460;
        sineTable[50] = 50203;
        sineTable[51] = 50931;
        sineTable[52] = 51643;
        sineTable[53] = 52339;
        sineTable[54] = 53019;
        sineTable[55] = 53683;
        sineTable[56] = 54331;
        sineTable[57] = 54963;
        sineTable[58] = 55577;
        sineTable[59] = 56175;
        sineTable[60] = 56755;
        sineTable[61] = 57319;
        sineTable[62] = 57864;
        sineTable[63] = 58393;
        sineTable[64] = 58903;
        sineTable[65] = 59395;
        sineTable[66] = 59870;
        sineTable[67] = 60326;
        sineTable[68] = 60763;
        sineTable[69] = 61183;
        sineTable[70] = 61583;
        sineTable[71] = 61965;
        sineTable[72] = 62328;
        sineTable[73] = 62672;
        sineTable[74] = 62997;
        sineTable[75] = 63302;
        sineTable[76] = 63589;
        sineTable[77] = 63856;
        sineTable[78] = 64103;
        sineTable[79] = 64331;
        sineTable[80] = 64540;
        sineTable[81] = 64729;
        sineTable[82] = 64898;
        sineTable[83] = 65047;
        sineTable[84] = 65176;
        sineTable[85] = 65286;
        sineTable[86] = 65376;
        sineTable[87] = 65446;
        sineTable[88] = 65496;
        sineTable[89] = 65526;
        sineTable[90] = 65536;

        // Computed but not stored anywhere.
        int[] stepTable = {
            0, 0, 256, 512, 768, 1024, 1280, 1536, 1792, 2048, 2048, 2304, 2560, 2816, 3072, 3328,
            3584, 3584, 3840, 4096, 4352, 4608, 4608, 4864, 5120, 5376, 5632, 5632, 5888, 6144, 6400, 6400,
            6656, 6912, 6912, 7168, 7424, 7680, 7680, 7936, 8192, 8192, 8448, 8448, 8704, 8960, 8960, 9216,
            9216, 9472, 9472, 9728, 9984, 9984, 10240, 10240, 10496, 10496, 10752, 10752, 11008, 11008, 11264, 11264,
            11264
        };

        // secantTable[i] ≈ 2^30 / cos( atan(i/64) ), i = 0..64; the last entry repeats
        secantTable = new int[66];
        secantTable[0]  = 1073741824;
        secantTable[1]  = 1073872888;
        secantTable[2]  = 1074265984;
        secantTable[3]  = 1074920825;
        secantTable[4]  = 1075836932;
        secantTable[5]  = 1077013639;
        secantTable[6]  = 1078450093;
        secantTable[7]  = 1080145258;
        secantTable[8]  = 1082097918;
        secantTable[9]  = 1084306681;
        secantTable[10] = 1086769986;
        secantTable[11] = 1089486107;
        secantTable[12] = 1092453157;
        secantTable[13] = 1095669100;
        secantTable[14] = 1099131748;
        secantTable[15] = 1102838780;
        secantTable[16] = 1106787739;
        secantTable[17] = 1110976045;
        secantTable[18] = 1115401003;
        secantTable[19] = 1120059807;
        secantTable[20] = 1124949552;
        secantTable[21] = 1130067241;
        secantTable[22] = 1135409791;
        secantTable[23] = 1140974043;
        secantTable[24] = 1146756771;
        secantTable[25] = 1152754686;
        secantTable[26] = 1158964447;
        secantTable[27] = 1165382668;
        secantTable[28] = 1172005924;
        secantTable[29] = 1178830760;
        secantTable[30] = 1185853694;
        secantTable[31] = 1193071229;
        secantTable[32] = 1200479854;
        secantTable[33] = 1208076055;
        secantTable[34] = 1215856315;
        secantTable[35] = 1223817123;
        secantTable[36] = 1231954981;
        secantTable[37] = 1240266402;
        secantTable[38] = 1248747921;
        secantTable[39] = 1257396097;
        secantTable[40] = 1266207514;
        secantTable[41] = 1275178788;
        secantTable[42] = 1284306569;
        secantTable[43] = 1293587545;
        secantTable[44] = 1303018442;
        secantTable[45] = 1312596028;
        secantTable[46] = 1322317116;
        secantTable[47] = 1332178565;
        secantTable[48] = 1342177280;
        secantTable[49] = 1352310217;
        secantTable[50] = 1362574382;
        secantTable[51] = 1372966831;
        secantTable[52] = 1383484673;
        secantTable[53] = 1394125071;
        secantTable[54] = 1404885240;
        secantTable[55] = 1415762448;
        secantTable[56] = 1426754019;
        secantTable[57] = 1437857331;
        secantTable[58] = 1449069814;
        secantTable[59] = 1460388955;
        secantTable[60] = 1471812291;
        secantTable[61] = 1483337417;
        secantTable[62] = 1494961978;
        secantTable[63] = 1506683672;
        secantTable[64] = 1518500250;
        secantTable[65] = 1518500250;
    }

    // ── Basic arithmetic ──────────────────────────────────────────────────────

    public static final int abs(int a) {
        // Negating Integer.MIN_VALUE yields Integer.MIN_VALUE again, so that single input comes
        // back negative.
        return a >= 0 ? a : -a;
    }

    public static final int max(int a, int b) {
        return a >= b ? a : b;
    }

    public static final int min(int a, int b) {
        return a <= b ? a : b;
    }

    /** Multiply two fixed-point integers: {@code (a * b + 0x8000) >> 16}. */
    public static final int fixedMul(int a, int b) {
        // The product is formed in a long so two 32-bit operands cannot overflow before the shift,
        // and adding 0x8000 (half of 1.0) rounds to nearest; 1.5 × 1.5 is (98304 × 98304 + 32768)
        // >> 16 = 147456, which is 2.25.
        return (int)(((long) a * b + 0x8000L) >> 16);
    }

    /**
     * Compute the hypotenuse using the fixed-point secant table.
     */
    public static final int fixedHypot(int a, int b) {
        // After the swap below, major holds the smaller magnitude and minor the larger, so the
        // ratio computed later never exceeds 1.0.
        int major = abs(a);
        int minor = abs(b);
        if (major > minor) {
            int tmp  = major;
            major    = minor;
            minor    = tmp;
        }
        // Both inputs are zero here; returning early also keeps fixedDiv from dividing by zero.
        if (minor == 0) {
            return 0;
        }
        int ratio    = fixedDiv(major, minor);           // ratio = major / minor
        // The ratio runs from 0 to 65536, so shifting by 10 gives steps of 1/64 and an index of 0
        // to 64; at exactly 1.0 the index is 64 and the read of index 65 lands on the repeated
        // final entry.
        int tableIdx = ratio >> 10;                      // integer part (0..64)
        // The low 10 bits are scaled up to a 16-bit weight for linear interpolation between
        // neighbouring entries.
        int frac     = (ratio & 0x3FF) << 6;             // fractional part scaled to 16 bits
        // The two weights sum to 65536, so the blend keeps the table's 2^30 scale; the shift by 14
        // then brings it to 16.16 before it multiplies the larger magnitude. For a = b = 1.0:
        // index 64, weight 0, secant 1518500250, shifted 92681, result 92681 ≈ 1.4142.
        int secant   = fixedMul(65536 - frac, secantTable[tableIdx])
                     + fixedMul(frac,         secantTable[tableIdx + 1]);
        return fixedMul(minor, secant >> 14);
    }

    /**
     * Divide two fixed-point integers: {@code (a << 16) / b}.
     * Handles negatives and division by zero.
     */
    public static final int fixedDiv(int a, int b) {
        // The sign is tracked separately so the division works on magnitudes, truncating toward
        // zero; fixedDiv(65536, 131072) gives (65536 << 16) / 131072 = 32768, which is 0.5.
        boolean positive = true;
        if (a < 0) { a = -a; positive = !positive; }
        if (b < 0) { b = -b; positive = !positive; }
        int result;
        // A zero divisor yields Integer.MAX_VALUE, negated when a is negative; fixedTan relies on
        // this at 90°.
        if (b == 0) {
            result = Integer.MAX_VALUE;
        } else {
            // Shifting in a long keeps a dividend above 32767.0 from overflowing before the
            // division.
            result = (int)(((long) a << 16) / b);
        }
        return positive ? result : -result;
    }

    /**
     * Round a fixed-point integer to the nearest integer.
     * Rounds halves away from zero, so -0.5 rounds to -1.
     */
    public static final int round(int fixed) {
        // Java division truncates toward zero, so subtracting half for negatives and adding it for
        // positives rounds halves away from zero: -98304 (-1.5) becomes -131072 / 65536 = -2.
        if (fixed < 0) {
            return (fixed - 0x8000) / 65536;
        }
        return (fixed + 0x8000) / 65536;
    }

    // ── Trigonometry ──────────────────────────────────────────────────────────

    /** Fixed-point sine. {@code angle} in 256 units per degree (23040 = 90°). */
    public static int fixedSin(int angle) {
        boolean negative = false;
        if (angle < 0) {
            angle    = -angle;
            negative = true;
        }
        // Subtracting whole turns leaves an angle of exactly 92160 unchanged; the next fold then
        // maps it to 0.
        while (angle > 92160) {        // > 360°
            angle -= 92160;
        }
        // Uses sin(θ) = -sin(360° - θ). For 210° (53760), the angle becomes 38400 (150°) and the
        // sign flips.
        if (angle > 46080) {           // fold (180°, 360°] onto [0°, 180°) with sign flip
            angle   = 92160 - angle;
            negative = !negative;
        }
        // Uses sin(θ) = sin(180° - θ); continuing the example, 38400 becomes 7680 (30°).
        if (angle > 23040) {           // fold (90°, 180°] onto [0°, 90°)
            angle = 46080 - angle;
        }
        // The shift discards fractional degrees, so results change once per whole degree with no
        // interpolation; the index is at most 90. The example reads entry 30, giving 32767, which
        // is returned as -32767.
        int result = sineTable[angle >> 8];  // one table entry per degree
        return negative ? -result : result;
    }

    public static int fixedCos(int angle) {
        // A result of 23040 - angle below zero is handled by fixedSin's negative branch; cos(0)
        // reads sin(90°), which is 65536.
        return fixedSin(23040 - angle); // cos(θ) = sin(90° - θ)
    }

    public static int fixedTan(int angle) {
        // At 45° both sine and cosine read entry 45 (46340), so the tangent is 65536; at 90° the
        // cosine is 0 and fixedDiv's zero-divisor result is returned.
        return fixedDiv(fixedSin(angle), fixedCos(angle));
    }
}
