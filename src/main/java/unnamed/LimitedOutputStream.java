/*
 * Forwards writes to out while counting down remaining, so a caller-set byte budget is never
 * exceeded; write() returns how many bytes went out, 0 once the budget is spent or the write
 * fails.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;

public final class LimitedOutputStream {

    public OutputStream out ;
    public int          remaining ;

    public LimitedOutputStream() {
        this.remaining = 0 ;
    }

    public final int write( byte[] data , int offset , int length ) {
        if ( this.remaining <= 0 )
            return 0 ;

        if ( this.remaining < length )
            length = this.remaining ;

        try {
            this.out.write( data, offset, length ) ;
            this.remaining -= length ;
            return length ;
        }
        catch( IOException e ) {
            // remaining is left unchanged when the write fails.
            return 0 ;
        }
    }

}
