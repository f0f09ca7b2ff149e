/*
 * Stand-in for the content server, which can't be had: a small HTTP/1.1 server on this machine
 * that serves the files under a folder (pages, images and .mjb books). It keeps connections
 * alive, takes origin-form and absolute-form request lines (so it also serves as the host:port
 * proxy of the socket route), prints each request line and each POST body, redirects a folder
 * asked for without its trailing slash, and answers 404 for a missing file.
 *
 * Usage: java contentserver.ContentServer <port> <folder>
 */
package contentserver;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.Socket;
import java.net.URLDecoder;

public class ContentServer implements Runnable {
    private final ServerSocket server;
    private final File root;

    public ContentServer(int port, File root) throws IOException {
        this.server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        this.root = root;
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public void close() throws IOException {
        server.close();
    }

    public static void main(String[] args) throws IOException {
        ContentServer s = new ContentServer(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("Serving " + new File(args[1]).getAbsolutePath() + " on 127.0.0.1:" + s.getPort());
        s.run();
    }

    public void run() {
        while (!server.isClosed()) {
            try {
                final Socket socket = server.accept();
                new Thread(new Runnable() {
                    public void run() {
                        serve(socket);
                    }
                }).start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket socket) {
        try {
            InputStream in = new BufferedInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            String requestLine;
            while ((requestLine = readLine(in)) != null) {
                if (requestLine.length() == 0) {
                    continue;
                }
                System.out.println(requestLine);
                int length = 0;
                boolean close = false;
                String host = "127.0.0.1:" + getPort();
                String header;
                // Only Content-Length sizes a request body here; a body sent with
                // Transfer-Encoding: chunked, which HTTP/1.1 servers accept, is not read, and its
                // bytes would be taken as the next request.
                while ((header = readLine(in)) != null && header.length() > 0) {
                    String lower = header.toLowerCase();
                    if (lower.startsWith("content-length:")) {
                        length = Integer.parseInt(header.substring(15).trim());
                    } else if (lower.startsWith("host:")) {
                        host = header.substring(5).trim();
                    } else if (lower.startsWith("connection:") && lower.indexOf("close") > 0) {
                        close = true;
                    }
                }
                byte[] body = new byte[length];
                for (int n = 0; n < length; ) {
                    int r = in.read(body, n, length - n);
                    if (r < 0) {
                        return;
                    }
                    n += r;
                }
                String[] parts = requestLine.split(" ");
                if (parts[0].equals("POST")) {
                    System.out.println("POST body: " + new String(body, "UTF-8"));
                }
                answer(out, parts.length > 1 ? parts[1] : "/", host);
                if (close) {
                    break;
                }
            }
        } catch (IOException e) {
            System.out.println("connection ended: " + e);
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
            }
        }
    }

    private void answer(OutputStream out, String target, String host) throws IOException {
        // absolute-form: drop scheme and authority
        if (target.indexOf("://") > 0) {
            int slash = target.indexOf('/', target.indexOf("://") + 3);
            target = slash < 0 ? "/" : target.substring(slash);
        }
        int query = target.indexOf('?');
        String path = URLDecoder.decode(query < 0 ? target : target.substring(0, query), "UTF-8");
        // dot segments are removed, and none climbs above the folder
        path = URI.create("/").resolve(path.replace(" ", "%20")).normalize().getPath();
        while (path.startsWith("/..")) {
            path = path.substring(3);
        }
        File file = new File(root, path);
        if (file.isDirectory()) {
            if (!path.endsWith("/")) {
                send(out, "302 Found", "Location: http://" + host + path + "/\r\n", "text/html", new byte[0]);
                return;
            }
            file = new File(file, "index.html");
        }
        if (!file.isFile()) {
            byte[] page = ("<html><body><h1>404 Not Found</h1><p>" + path + "</p></body></html>").getBytes("UTF-8");
            send(out, "404 Not Found", "", "text/html; charset=utf-8", page);
            return;
        }
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        InputStream fin = new FileInputStream(file);
        byte[] buf = new byte[4096];
        for (int n; (n = fin.read(buf)) > 0; ) {
            data.write(buf, 0, n);
        }
        fin.close();
        send(out, "200 OK", "", contentType(file.getName()), data.toByteArray());
    }

    private static String contentType(String name) {
        String n = name.toLowerCase();
        if (n.endsWith(".html") || n.endsWith(".htm")) return "text/html; charset=utf-8";
        if (n.endsWith(".wml")) return "text/vnd.wap.wml";
        if (n.endsWith(".png")) return "image/png";
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
        if (n.endsWith(".gif")) return "image/gif";
        if (n.endsWith(".txt")) return "text/plain; charset=utf-8";
        return "application/octet-stream";
    }

    private static void send(OutputStream out, String status, String extra, String type, byte[] body) throws IOException {
        // Every response announces keep-alive, even one answering a request that asked to close,
        // after which the socket is closed; HTTP/1.1 has a closing server send Connection: close.
        String head = "HTTP/1.1 " + status + "\r\n" + extra + "Content-Type: " + type + "\r\nContent-Length: "
                + body.length + "\r\nConnection: keep-alive\r\n\r\n";
        out.write(head.getBytes("ISO-8859-1"));
        out.write(body);
        out.flush();
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        int c;
        while ((c = in.read()) != -1) {
            if (c == '\n') {
                int len = sb.length();
                return len > 0 && sb.charAt(len - 1) == '\r' ? sb.substring(0, len - 1) : sb.toString();
            }
            sb.append((char) c);
        }
        return sb.length() > 0 ? sb.toString() : null;
    }
}
