package unnamed;

/**
 * Game keys after MainCanvas.toKeyCode; negative, so they never meet the raw digit, '*' and '#'
 * codes that it passes through.
 */
public final class KeyCodes {
    /**
     * New codes must stay negative and distinct so that raw key codes never match them.
     */
    public static final int UP = -1;
    public static final int DOWN = -2;
    public static final int LEFT = -3;
    public static final int RIGHT = -4;
    public static final int FIRE = -5;
    public static final int SOFT_LEFT = -6;
    public static final int SOFT_RIGHT = -7;
    public static final int CLEAR = -8;
}
