package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

/**
 * Keep-alive socket of the proxy route. A reader thread hands each chunk that arrives to the
 * current listener, which is swapped when the socket is reused from the pool.
 */
public final class PooledSocket implements Runnable {
    public interface Listener {
        public void onConnected();

        public void onDisconnected();

        public void onError(String message);

        public void receive(byte[] data, int offset, int length) throws IOException;
    }

    /**
     * Read again for every chunk, so a listener set while the socket is reused gets the next data.
     */
    public Listener listener;
    private StreamConnection connection;
    private InputStream input;
    private OutputStream output;
    /**
     * volatile because close and the reader thread both write it.
     */
    private volatile boolean complete;

    /**
     * Opens socket://hostPort and starts the reader thread.
     */
    public final void connect(String hostPort) throws IOException {
        connection = (StreamConnection) Connector.open("socket://" + hostPort);
        input = connection.openInputStream();
        output = connection.openOutputStream();
        // The streams are open before the thread starts, so run never sees them unset.
        new Thread(this).start();
    }

    public final void send(byte[] data, int offset, int length) throws IOException {
        output.write(data, offset, length);
        // Flushed at once so the bytes go out without waiting for more writes.
        output.flush();
    }

    public final boolean isComplete() {
        return complete;
    }

    public final void close() {
        // Set before closing, so the read error this causes in run is not passed to onError.
        complete = true;
        try {
            connection.close();
        } catch (Exception e) {
            Logger.logMessage("PooledSocket.close", e);
        }
    }

    public final void run() {
        // Local copy, because the field can change between the null check and the call.
        Listener l = listener;
        if (l != null) {
            l.onConnected();
        }
        // One buffer is reused for every read; receive must use or copy the bytes before
        // returning.
        byte[] buffer = new byte[1024];
        try {
            int n;
            while ((n = input.read(buffer)) != -1) {
                l = listener;
                if (l != null) {
                    // offset 0: receive takes the length as its end index
                    l.receive(buffer, 0, n);
                }
            }
            // Set before onDisconnected, so the listener already sees the socket as finished.
            complete = true;
            l = listener;
            if (l != null) {
                l.onDisconnected();
            }
        } catch (Exception e) {
            // closed is true when close came first; only failures before that reach onError.
            boolean closed = complete;
            complete = true;
            l = listener;
            if (!closed && l != null) {
                l.onError(e.toString());
            }
        }
    }
}
