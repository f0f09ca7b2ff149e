/*
 * Downloads one URL on its own thread and streams the body into a caller-supplied OutputStream,
 * reporting headers, redirects, progress, completion, errors and the end of the run to a
 * FetchListener. run() picks one of two transports per attempt: fetchHttp() uses the platform
 * HttpConnection, while fetchTcp() writes a raw HTTP/1.1 request over a PooledSocket and feeds the
 * bytes it gets back through receive(). receive() is a state machine held in the state, chunked,
 * contentLength, lineReader and bodyWriter fields. Sockets are kept per target host in the static
 * pools map and shared by all fetch threads. cancel() only sets a flag that the transports poll.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class HttpFetchThread extends Thread
{
    /**
     * Line terminator written after the request line, after every header line and once more to end
     * the header block in fetchTcp().
     */
    private static final byte[] crlf = "\r\n".getBytes();

    /**
     * Maps each target "host:port" to a StringList of idle PooledSocket objects; all fetch threads
     * share it, so lookups lock the map and each list.
     */
    public static ObjectHashMap pools = new ObjectHashMap(); /* PooledSocketList */
    /**
     * Response headers of the current attempt; run() replaces the map before each attempt. The TCP
     * path stores keys lower-cased, the HttpConnection path as the platform gives them.
     */
    public ObjectHashMap responseHeaders = new ObjectHashMap();

    /**
     * Appended to the User-Agent value as Model/ and Version/; empty unless assigned.
     */
    public static String model = "";
    public static String version = "";

    public FetchListener  listener;
    public String         url;
    public String         method;
    public String         proxy;
    public String         postBody;

    /**
     * True when the proxy string starts with CMWAP, ignoring case and surrounding spaces; both
     * transports then send to a fixed proxy address and name the real host in X-Online-Host.
     */
    private boolean useCmwapProxy;

    /**
     * Parser state for receive(): 1 status line, 2 headers, 3 body of known or open length, 4
     * chunk-size line, 5 chunk data, 6 line ending after a chunk.
     */
    public int            state;
    public boolean        chunked;
    /**
     * Body length from Content-Length or HttpConnection.getLength(); 0 means not given, and the
     * HttpConnection path can also hold -1.
     */
    public int            contentLength;
    public int            bytesRead;
    public LineReader     lineReader  = new LineReader();
    public LimitedOutputStream bodyWriter = new LimitedOutputStream();
    public OutputStream   output;

    /**
     * Set only when the listener accepts a redirect; run() then makes another attempt with
     * this.url, which already holds the new target.
     */
    public String         redirectUrl; /* For HTTP-redirection */

    public boolean        cancelled;
    /**
     * Set when receive() returns false, which ends fetchTcp()'s wait loop; that happens on a
     * finished body as well as on an abort.
     */
    public boolean        failed = false; /* TCPIP */
    /**
     * Time of the last received data, measured against fetchTcp()'s 60-second inactivity limit.
     */
    public long           lastActivity;
    /**
     * Socket in use by fetchTcp(); returned to its pool or closed when the request ends.
     */
    public PooledSocket   connection = null;

    public HttpFetchThread( String method, String url, String proxy, FetchListener listener, OutputStream output, String postBody )
    {
        super();

        this.url  = url;
        this.method = method;
        this.listener = listener;
        this.postBody = postBody;

        boolean useCmwapProxy;
        // Example: " cmwap-http " is trimmed and upper-cased to "CMWAP-HTTP", so the CMWAP mode is
        // on.
        useCmwapProxy = (proxy != null) && (proxy.trim().toUpperCase().startsWith( "CMWAP" ));
        this.useCmwapProxy = useCmwapProxy;

        // A blank proxy becomes null, so run() and fetchTcp() need only a null check to mean no
        // proxy.
        if ((proxy != null) && (proxy.trim().length() == 0))
            proxy = null;
        this.proxy = proxy;

        this.state          = 1;
        this.chunked        = false;
        this.contentLength  = 0;
        System.currentTimeMillis();
        this.output         = output;
    }

    public final void run()
    {
        try {
            // Direct requests and CMWAP proxies whose name ends with HTTP use HttpConnection;
            // every other proxy goes through fetchTcp(). useCmwapProxy is only true with a
            // non-null proxy, so the trim() calls below cannot meet null.
            boolean http = (proxy == null) || (proxy.trim().length() == 0);
            if ((this.useCmwapProxy) && (proxy.trim().toUpperCase().endsWith( "HTTP" ))) {
                http = true;
            }
            this.cancelled = false;
            // At most five attempts; an attempt is repeated only for an accepted redirect or the
            // refetch case below, so a plain success or failure ends the loop after one.
            for (int i = 0; i < 5; i++) {
                if (this.cancelled)
                    break;

                this.responseHeaders = new ObjectHashMap();
                // each attempt parses a new response from its status line
                this.state         = 1;
                this.chunked       = false;
                this.contentLength = 0;
                this.lineReader    = new LineReader();

                boolean success;
                if (http)
                    success = fetchHttp();
                else
                    success = fetchTcp();

                // A request that succeeded through the proxy named in ProxyFetcher.proxyUrl but
                // delivered no bytes, while ProxyFetcher.proxyDisabled is set, is tried again.
                if ((success) && (this.bytesRead == 0) && (ProxyFetcher.proxyDisabled)
                        && (ProxyFetcher.proxyUrl != null) && (ProxyFetcher.proxyUrl.equals( proxy ))) {
                    Logger.log( "Refetch again! " + this.url + " via " + proxy );
                }
                else if ( this.redirectUrl == null )
                    return;
                else
                    this.redirectUrl = null;
            }
        }
        finally {
            /* return a buffer to writer */
            if ( this.listener != null )
                this.listener.onEnd( this, this.output );
        }
    }

    /**
     * Only sets a flag; the transports check it between steps and while waiting, so a blocking
     * connect or read finishes before the fetch stops.
     */
    public final void cancel()
    {
        this.cancelled = true;
    }

    /**
     * Request headers for the HttpConnection path; Content-Language is added only when the
     * platform reports a locale.
     */
    private ObjectHashMap buildHeaders()
    {
        ObjectHashMap headers = new ObjectHashMap();
        String locale = System.getProperty( "microedition.locale" );

        headers.put( "User-Agent"        , userAgent() );
        headers.put( "Accept"            , "*/*" );

        if (locale != null) {
            headers.put( "Content-Language", locale );
        }

        return headers;
    }

    /**
     * Builds the User-Agent value from MIDP system properties plus model and version; a missing
     * property appears as the text null, e.g. Profile/null when microedition.profiles is unset.
     */
    private static String userAgent()
    {
        String microedition_platform      = System.getProperty( "microedition.platform" );
        String microedition_configuration = System.getProperty( "microedition.configuration" );
        String microedition_profiles      = System.getProperty( "microedition.profiles" );

        return  "Profile/" + microedition_profiles +
                " Configuration/" + microedition_configuration +
                " Platform/" + microedition_platform +
                " Model/" + model +
                " Version/" + version ;
    }

    /**
     * Runs one request through HttpConnection and returns false when it was cancelled, refused by
     * the listener or redirected, true otherwise, including after an I/O error, which is reported
     * through onIoError() instead.
     */
    private boolean fetchHttp()
    {
        String url = this.url;

        if (url.toLowerCase().startsWith( "http://" ))
            url = url.substring( 7, url.length() );

        /* Parse host & path */
        int i = url.indexOf( '/' );
        String host = (  i == -1 ) ? url : url.substring( 0, i );
        String path = (( i == -1 ) ? ""  : url.substring( i + 1, url.length() ));

        url = "http://" + host + "/" + path;
        this.url = url;

        HttpConnection h       = null;
        InputStream    input   = null;
        OutputStream   out     = null;
        int            code;

        try {
            {
                int tries;

                tries = 0;

                /* Open HTTP connection */

                if (useCmwapProxy) {
                    // The request goes to the fixed proxy address with only the path, and
                    // X-Online-Host carries the real host.
                    String proxyHost = "10.0.0.172:80";
                    h = (HttpConnection)Connector.open( "http://" + proxyHost + "/" + path );
                    h.setRequestProperty( "X-Online-Host" , host );
                }
                else {
                    // The true argument asks the connection to raise an exception on timeouts
                    // instead of waiting.
                    h = (HttpConnection)Connector.open( url, Connector.READ_WRITE, true );
                }

                /* Add HTTP request headers */
                ObjectHashMap headers = buildHeaders();

                // Pairs the key and value at the same index of the two arrays, up to headers.size
                // entries.
                for ( int index = 0; index < headers.size; index++ )
                    h.setRequestProperty( headers.keys()[ index ].toString(),
                                          headers.values()[ index ].toString() );
                // A body turns the request into a form POST; without one the connection keeps its
                // default GET, and the method field plays no part on this path.
                if (this.postBody != null) {
                    h.setRequestProperty( "Content-Type", "application/x-www-form-urlencoded" );
                    h.setRequestMethod( "POST" );
                    out = h.openOutputStream();
                    out.write( this.postBody.getBytes() );
                }

                /* Connect */
                if (this.cancelled)
                    return false;

                // Sends the request, including any body already written, and blocks until the
                // status line arrives.
                code = h.getResponseCode();
                if (this.cancelled)
                    return false;

                /* Get HTTP header */
                for ( int i2 = 0; i2 < 20; i2++ ) {
                    String key, value;

                    key   = h.getHeaderFieldKey( i2 );
                    if (key == null) break;

                    value = h.getHeaderField( i2 );
                    this.responseHeaders.put( key, value );
                }

                // The listener may refuse the response after seeing its headers; the request then
                // ends without reading the body.
                if (!this.listener.onHeaders( this )) {
                    if ( out != null )
                        out.close();
                    if ( h != null )
                        h.close();
                    return false;
                }

                /* Check for redirection code */
                if ((code == 307) || (code == 302 || code == 301)) {
                    url = UrlResolver.resolve( url, h.getHeaderField( "location" ));
                    this.url = url;
                    if (this.listener.onRedirect( this, url ))
                        this.redirectUrl = url;
                    if ( out != null )
                        out.close();
                    if ( h != null )
                        h.close();
                    return false;
                }

                /* Get data */
                input = h.openInputStream();

                byte[] buffer = new byte[ 1024 ];
                // getLength() gives -1 when the server sends no length, which the read loop treats
                // like 0.
                this.contentLength = (int)h.getLength();
                this.bytesRead = 0;
                while (true)
                {
                    if (this.cancelled)
                        break;
                    i = input.read( buffer );
                    // Keeps reading past an empty read while fewer than contentLength bytes have
                    // arrived; read() returns -1 at end of stream, which ends the body whatever
                    // its count, so a short body stays short.
                    if (( i < 0 ) || (( i == 0 ) && ((this.contentLength <= 0) || (this.contentLength <= this.bytesRead))))
                        break;
                    this.bytesRead += i;
                    /* Send it back */
                    this.output.write( buffer, 0, i );
                    // Returning false from onProgress() stops the download; the finally block
                    // still closes the streams.
                    if (!this.listener.onProgress( this.bytesRead, this.contentLength ))
                        return false;
                }

                // Also reached when a cancel breaks out of the read loop; the method still returns
                // false below in that case.
                this.listener.onComplete();
                System.gc();
            }
        }
        catch ( Exception e )
        {
            // Both branches call onIoError, so the proxy mode makes no difference to error
            // handling.
            if (this.useCmwapProxy)
                this.listener.onIoError();
            else
                this.listener.onIoError();
            Logger.logMessage( "HttpFetchThread.requestHTTP.1", e );
        }
        finally
        {
            // Closes input, then output, then the connection; a failure here is also reported, so
            // onIoError() may be called twice for one request.
            try
            {
                if ( input != null )
                    input.close();
                if ( out != null )
                    out.close();
                if ((h != null))
                    h.close();
            }
            catch ( IOException e )
            {
                this.listener.onIoError();
                Logger.logMessage( "HttpFetchThread.requestHTTP.2", e );
            }
        }
        // run() uses this result only in its refetch check.
        if ( this.cancelled ) return false;
        return true;
    }

    /**
     * Sends the request over a pooled or new socket and polls until the socket reports completion,
     * receive() stops the exchange, a cancel arrives, or 60 seconds pass without data. It puts the
     * method field in the request line and leaves this.url without its scheme.
     */
    private boolean fetchTcp()
    {
        String url = this.url;

        if (url.toLowerCase().startsWith( "http://" ))
            url = url.substring( 7, url.length() );
        this.url = url;

        /* Parse host & path */
        int i = url.indexOf( '/' );
        String host         = (  i == -1 ) ? url : url.substring( 0, i );
        String path         = (( i == -1 ) ? ""  : url.substring( i + 1, url.length() ));
        String targetHost;
        String hostHeader;
        String targetUrl;

        if (this.useCmwapProxy) {
            targetHost = "10.0.0.172:80";
            hostHeader = "10.0.0.172:80";
            targetUrl  = "http://" + targetHost + "/" + path;
        }
        else {
            targetHost = host;
            if (this.proxy != null) {
                targetHost = this.proxy;
                if (targetHost.indexOf( ':' ) == -1)
                    targetHost = targetHost + ":80";
            } else {
                if (targetHost.indexOf( ':' ) == -1)
                    targetHost = targetHost + ":80";
            }
            hostHeader = host;
            if (this.proxy != null)
                targetUrl = "http://" + host + "/" + path;
            else
                targetUrl = "/" + path;
        }
        /* Get socket pools list */
        StringList alSocketPools = null;
        // Locking the shared map makes lookup and insertion one step, so two threads for one host
        // end up with the same list.
        synchronized (pools) {
            if (pools.containsKey( targetHost )) {
                alSocketPools = (StringList)pools.get( targetHost );
            } else {
                alSocketPools = new StringList();
                pools.put( targetHost, alSocketPools );
            }
        }

        // The socket's reader thread calls these as the connection goes.
        PooledSocket.Listener socketListener = new PooledSocket.Listener()
            {
                public final void onConnected()
                {
                    Logger.log( "Connected" );
                }
                public final void onDisconnected()
                {
                    Logger.log( "onDisconnected" );
                }
                public final void onError( String message )
                {
                    Logger.log( "ERROR:" + message );
                    // Socket errors go straight to the fetch listener and do not set failed, so
                    // the wait below is ended by isComplete(), a cancel or the timeout.
                    listener.onIoError();
                }
                public final void receive( byte[] data, int offset, int length )
                throws IOException
                {
                    // Each received block restarts the inactivity clock; failed becomes true once
                    // receive() returns false, which covers a finished body as well as an abort.
                    lastActivity = System.currentTimeMillis();
                    failed = !HttpFetchThread.this.receive( data, offset, length );
                }
            };

        // Cleared before any socket gets the listener, so a value from an earlier attempt cannot
        // end this wait.
        this.failed = false;

        try {
            synchronized (alSocketPools) {
                Logger.log( "alSocketPools.size() = " + alSocketPools.count );
                // Takes the first pooled socket for this host; one whose isComplete() already
                // reports true is dropped and a new connection opened in its place.
                if (alSocketPools.count > 0) {
                    Logger.log( "Reuse socket connection from pool (" + alSocketPools.count + ")" );
                    this.connection = (PooledSocket)alSocketPools.get( 0 );
                    alSocketPools.remove( 0 );
                    if (!this.connection.isComplete()) {
                        this.connection.listener = socketListener;
                    } else {
                        this.connection = new PooledSocket();
                        this.connection.listener = socketListener;
                        this.connection.connect( targetHost );
                    }
                } else {
                    this.connection = new PooledSocket();
                    this.connection.listener = socketListener;
                    this.connection.connect( targetHost );
                }
            }

            /* Build & send request */
            Logger.log( "Request : " + targetUrl );
            Logger.log( "Host : " + hostHeader );

            ByteArrayOutputStream tempStream = new ByteArrayOutputStream();
            // Example request head: "GET /c HTTP/1.1", then Accept, Host, User-Agent,
            // X-Online-Host in CMWAP mode, Content-Type and Content-Length when there is a body, a
            // blank line and the body.
            tempStream.write( (this.method + " " + targetUrl + " HTTP/1.1").getBytes() );
            tempStream.write( crlf );

            tempStream.write( "Accept: */*".getBytes() );
            tempStream.write( crlf );

            tempStream.write( ("Host: "       + hostHeader).getBytes() );
            tempStream.write( crlf );

            tempStream.write( ("User-Agent: " + userAgent()).getBytes() );
            tempStream.write( crlf );

            if ( this.useCmwapProxy ) {
                tempStream.write( ("X-Online-Host: " + host).getBytes() );
                tempStream.write( crlf );
            }

            if (this.postBody != null) {
                tempStream.write( "Content-Type: application/x-www-form-urlencoded".getBytes() );
                tempStream.write( crlf );

                // Content-Length counts the body's bytes in the platform default encoding, the
                // same bytes written below.
                tempStream.write( ("Content-Length: " + this.postBody.getBytes().length).getBytes() );
                tempStream.write( crlf );
            }
            tempStream.write( crlf );
            if (this.postBody != null) {
                tempStream.write( this.postBody.getBytes() );
            }
            byte[] request = tempStream.toByteArray();

            // The whole request goes out in one send and is kept, so a retry can resend it
            // unchanged.
            this.connection.send( request, 0, request.length );

            this.bytesRead = 0;
            this.lastActivity = System.currentTimeMillis();
            /* Wait for complete, error, or cancel */
            int retry = 5;
            while (!this.failed) {
                if (this.cancelled) {
                    this.connection.close();
                    return false;
                }
                if (System.currentTimeMillis() - this.lastActivity > 60000L) {
                    if ((this.bytesRead == 0) && (retry > 0)) {
                        Logger.log( "Retry : " + retry );
                        retry--;
                        this.lastActivity = System.currentTimeMillis();
                        // The old socket loses its listener before closing, so late callbacks from
                        // it cannot touch this fetch's state.
                        this.connection.listener = null;
                        this.connection.close();
                        this.connection = new PooledSocket();
                        this.connection.listener = socketListener;
                        this.connection.connect( targetHost );
                        this.connection.send( request, 0, request.length );
                    }
                    else
                    {
                        break;
                    }
                }
                // The socket's own completion ends the fetch with true; otherwise the loop sleeps
                // 100 ms between checks.
                if (this.connection.isComplete())
                    return true;
                try {
                    Thread.sleep( 100 );
                }
                catch ( Exception e )
                {
                }
            }

            // Detached so the socket no longer calls into this fetch; one that went quiet past the
            // limit is closed and reported as a timeout, any other goes back to its host's pool.
            this.connection.listener = null;
            if (System.currentTimeMillis() - this.lastActivity > 60000L) {
                this.connection.close();
                this.listener.onTimeout();
            }
            else
            {
                synchronized (alSocketPools) {
                    alSocketPools.add( this.connection );
                }
            }
        }
        catch (Exception e) {
            // On an exception the socket is closed instead of pooled, and the error goes to the
            // listener.
            if (this.connection != null)
                this.connection.close();
            listener.onIoError();
            Logger.logMessage( "HttpFetchThread.requestTCPIP.2", e );
        }
        // failed is also true after a normally finished body, so the result is false then too.
        if (this.failed)
            return false;
        return true;
    }

    /**
     * Parses response bytes as they arrive, so a status line, header or chunk boundary may be
     * split across calls; each step consumes i bytes and the loop moves s forward by that count.
     * Returning false tells the socket listener to end the exchange: headers refused, a Location
     * header, a known-length body complete, or the final chunk.
     */
    public final boolean receive( byte[] data, int offset, int length )
    {
        int s, total, i;

        // Empty deliveries change nothing and skip the progress callback.
        if (length <= 0) return true;

        for( s = offset, total = length; s < total; s += i )
        {
            // The status line is consumed only to move on to the headers.
            if ( this.state == 1 )
            {
                i = this.lineReader.feed( data, s, total - s );

                if ( this.lineReader.lineComplete )
                {
                    String responseData = this.lineReader.getText();
                    this.state = 2;
                }
            }
            else if ( this.state == 2 )
            {
                i = this.lineReader.feed( data, s, total - s );

                if ( this.lineReader.lineComplete )
                {
                    String line = this.lineReader.getText();
                    // The blank line ends the headers: chunked bodies go to chunk-size parsing,
                    // others to state 3 with bodyWriter limited to Content-Length; bodyWriter is
                    // pointed at output either way.
                    if ( line.length() == 0 )
                    {
                        /* Empty line. */
                        if ( this.chunked )
                        {
                            this.state = 4;
                        }
                        else
                        {
                            this.state = 3;
                            this.bodyWriter.remaining = this.contentLength;
                        }

                        this.bodyWriter.out = this.output;
                        if (!this.listener.onHeaders( this ))
                          return false;
                    }
                    else
                    {
                        /* Process header. */
                        int keyEnd = line.indexOf( ":" );
                        // Lines with no colon, or starting with one, are skipped; names are
                        // lower-cased so matching ignores case.
                        if ( keyEnd > 0 )
                        {
                            String key, value;
                            key = line.substring( 0, keyEnd ).trim().toLowerCase();
                            value = line.substring( keyEnd + 1 ).trim();
                            if ( key.equals( "transfer-encoding" ))
                                this.chunked = value.equals( "chunked" );
                            else if ( key.equals( "content-length" ))
                                this.contentLength = Integer.parseInt( value );
                            else if ( key.equals( "location" )) {
                                // Any response carrying Location is treated as a redirect whatever
                                // its status; this.url gets the resolved target while redirectUrl
                                // gets the header text as sent, and parsing stops.
                                this.url = UrlResolver.resolve( this.url, value );
                                if (this.listener.onRedirect( this, value ))
                                    this.redirectUrl = value;
                                return false;
                            }
                            // Transfer-Encoding and Content-Length are stored as well as acted on.
                            this.responseHeaders.put( key, value );
                        }
                    }
                }
            }
            else if ( this.state == 3 )
            {
                // Without a Content-Length everything after the headers is written straight to
                // output and counted; this state never reports completion, so the end is left to
                // the socket or the timeout.
                if (this.contentLength == 0) {
                    try {
                        this.output.write( data, s, total - s );
                        this.bytesRead += (total - s);
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                    }
                    i = total - s;
                } else {
                    i = this.bodyWriter.write( data, s, total - s );
                    this.bytesRead += i;
                    // Example: with Content-Length 100 and 60 bytes written, a 70-byte block
                    // writes 40, remaining drops to 0 and the exchange ends; the other 30 bytes
                    // are not written.
                    if ( this.bodyWriter.remaining == 0 ) {
                        this.listener.onComplete();
                        return false;
                    }
                }
            }
            else if ( this.state == 4 )
            {
                i = this.lineReader.feed( data, s, total - s );

                if ( this.lineReader.lineComplete )
                {
                    /* Read length */
                    String line = this.lineReader.getText().trim().toUpperCase();
                    int chunkLength = 0;
                    int digit;
                    // Reads leading hex digits and stops at the first other character, so "1a;ext"
                    // upper-cases to "1A;EXT" and gives 1*16+10 = 26; an empty or non-hex line
                    // gives 0 and ends the body.
                    for(  int i2 = 0; i2 < line.length() && ((digit = "0123456789ABCDEF".indexOf( line.charAt( i2 )))  >= 0 ); i2++ ) {
                        chunkLength *= 16;
                        chunkLength += digit;
                    }
                    if ( chunkLength == 0 )
                    {
                        /* Final chunk - done */
                        this.listener.onComplete();
                        return false;
                    }

                    this.bodyWriter.remaining = chunkLength;
                    this.state = 5;
                }
            }
            else if ( this.state == 5 )
            {
                i = this.bodyWriter.write( data, s, total - s );
                this.bytesRead += i;
                // Once the chunk's data is written, state 6 consumes the line ending after it
                // before the next size line.
                if ( this.bodyWriter.remaining == 0 )
                    this.state = 6;
            }
            else if ( this.state == 6 )
            {
                i = this.lineReader.feed( data, s, total - s );

                if ( this.lineReader.lineComplete )
                    this.state = 4;
            }
            else
            {
                break;
            }
        }

        // Progress is reported once per call with the running total; contentLength stays 0 unless
        // the response carried Content-Length.
        if ( this.bytesRead > 0 )
            return ( this.listener.onProgress( this.bytesRead, this.contentLength ));

        return true;
    }

}
