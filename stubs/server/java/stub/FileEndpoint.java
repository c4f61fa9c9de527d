/*
 * Stands in for the file server that games download from: plain GETs of the files in a folder
 * given at the start (serveFrom), "Range: bytes=N-" answered as 206 with the rest of the file, 404
 * for a file that isn't there. The Range header of each request is kept.
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class FileEndpoint implements HttpHandler {
    static final String PATH = "/files/";
    /** The Range header of each request (null when none came), in order. */
    public final List<String> ranges = new CopyOnWriteArrayList<String>();
    private volatile File folder;

    /** Files are served from folder, as baseUrl() + "files/" + name. */
    public void serveFrom(File folder) {
        this.folder = folder;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String range = exchange.getRequestHeaders().getFirst("Range");
        ranges.add(String.valueOf(range));
        File file = folder == null ? null
                : new File(folder, exchange.getRequestURI().getPath().substring(PATH.length()));
        if (file == null || !file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] data = Files.readAllBytes(file.toPath());
        int start = range == null ? 0 : Integer.parseInt(range.substring(6, range.indexOf('-')));
        if (start >= data.length && start > 0) {
            exchange.getResponseHeaders().set("Content-Range", "bytes */" + data.length);
            exchange.sendResponseHeaders(416, -1);
            exchange.close();
            return;
        }
        if (range != null) {
            exchange.getResponseHeaders().set("Content-Range",
                    "bytes " + start + "-" + (data.length - 1) + "/" + data.length);
        }
        int length = data.length - start;
        exchange.sendResponseHeaders(range == null ? 200 : 206, length == 0 ? -1 : length);
        OutputStream out = exchange.getResponseBody();
        try {
            out.write(data, start, length);
        } finally {
            exchange.close();
        }
    }
}
