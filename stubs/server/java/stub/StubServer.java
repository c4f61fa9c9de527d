/*
 * Stand-in for the SDK's servers, which can't be had: one small loopback HTTP server (JDK
 * com.sun.net.httpserver) for the tests and the example. Each endpoint keeps what arrives so
 * that the caller can read it back.
 */
package stub;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StubServer {
    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final FileEndpoint files = new FileEndpoint();
    private final WaCollectHandler wa = new WaCollectHandler();
    public final FtEndpoint ft = new FtEndpoint();

    /** Starts the server on a free loopback port. */
    public StubServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setExecutor(executor);
        server.createContext(FileEndpoint.PATH, files);
        server.createContext("/wa", wa);
        server.createContext(FtEndpoint.PATH, ft);
        server.start();
    }

    /** The base URL, e.g. http://127.0.0.1:port/ */
    public String baseUrl() {
        return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":"
                + server.getAddress().getPort() + "/";
    }

    /** Plain file downloads at baseUrl() + "files/name"; give them a folder with serveFrom. */
    public FileEndpoint files() {
        return files;
    }

    /** The wa collection endpoint, at baseUrl() + "wa". */
    public WaCollectHandler wa() {
        return wa;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
