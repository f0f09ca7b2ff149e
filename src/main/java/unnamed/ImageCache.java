/*
 * Holds up to three shared pixel buffers of width*height ints and a map of cached entries keyed by
 * strings. init() records the dimensions, and allocate() sizes every buffer from them, so it must
 * come after init(). release() frees the second and third buffers but keeps the first, while
 * removeWithPrefix() and clear() drop entries from the map.
 */
package unnamed;

public final class ImageCache
{
    public static int[] primaryBuffer;
    public static int[] secondaryBuffer;
    public static int[] tertiaryBuffer;
    public static ObjectHashMap entries = new ObjectHashMap();
    public static int width, height;

    public static void init( int width, int height )
    {
        Logger.log( "ImageCache.init(" + width + "," + height + ")" );
        Logger.logWithMemory( "init.1" );

        System.gc();

        ImageCache.width  = width ;
        ImageCache.height = height ;
    }

    /**
     * Fall-through: 3 channels create the tertiary and secondary buffers, 2 only the secondary,
     * any other count neither; the primary is created in every case. Only null buffers are
     * allocated, so repeated calls keep existing arrays. Example: 240x320 gives 76800 ints per
     * buffer.
     */
    public static void allocate( int channels ) {
        /* Allocate image buffers, keep system memory for download */

        try {
            int size = width * height;
            switch (channels) {
                case 1:
                default:
                    break;
                case 3:
                    if ( ImageCache.tertiaryBuffer == null )
                        ImageCache.tertiaryBuffer = new int[ size ];

                case 2:
                    if ( ImageCache.secondaryBuffer == null )
                        ImageCache.secondaryBuffer = new int[ size ];
            }
            if ( ImageCache.primaryBuffer == null )
                ImageCache.primaryBuffer = new int[ size ];
        }
        catch ( OutOfMemoryError e ) {
            Logger.logMessage( "ImageCache.allocate", e );
            // When memory runs out, the extra buffers are dropped and only the primary is tried
            // again; a second failure reaches the caller.
            release();
            if ( ImageCache.primaryBuffer == null )
                ImageCache.primaryBuffer = new int[width * height];
        }
    }

    public static void release() {
        ImageCache.tertiaryBuffer = null;
        ImageCache.secondaryBuffer = null;

        System.gc();
    }

    /**
     * Removes a cache entry.
     * @param url Key
     */

    private static void remove( String url ) {
        entries.remove( url );
    }

    /**
     * Removes entries with a specific prefix.
     * @param mask Key
     */

    public static void removeWithPrefix( String mask ) {
        // Matching keys are gathered first and then removed one by one.
        String[] keys = keysWithPrefix( mask );
        if (keys == null)
            return;
        int len = keys.length;
        for (int i = 0; i < len; i++) remove( keys[ i ]);
        System.gc();
    }

    /**
     * Clears cache.
     */

    public static void clear() {
        entries.clear();
        System.gc();
    }

    /**
     * Gets keys matching a prefix.
     * @param key Key
     * @return Matching keys
     */

    private static String[] keysWithPrefix( String key ) {
        // Returns null rather than an empty array when the map is empty or nothing matches.
        Object[] o = entries.keys();
        if (o == null || o.length == 0) return null;
        StringList l = new StringList();
        int i, len;
        len = o.length;
        for (i = 0; i < len; i++) {
            String s = o[ i ].toString();
            if (s.startsWith( key )) l.add( s );
        }
        len = l.count;
        if (len == 0) return null;
        String[] s = new String[ len ];
        for (i = 0; i < len; i++) s[ i ] = l.get( i ).toString();
        return s;
    }

}
