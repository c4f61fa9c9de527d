/*
 * Stand-in for the wa collection server: keeps each upload's body as it arrived and answers 200
 * with the server date (seconds since the epoch) as its body, or the failure status it was told.
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class WaCollectHandler implements HttpHandler {
    private final List<byte[]> bodies = new ArrayList<byte[]>();
    private volatile int failStatus;
    private volatile long date;

    /** Answers this status (e.g. 503) instead of 200 from now on; 0 answers 200 again. */
    public void setFailStatus(int status) {
        failStatus = status;
    }

    /** The date of the last 200 answer. */
    public long lastDate() {
        return date;
    }

    /** The bodies received so far, each as sent (encrypted, compressed). */
    public synchronized List<byte[]> bodies() {
        return new ArrayList<byte[]>(bodies);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        byte[] body = StubServer.readAll(exchange.getRequestBody());
        synchronized (this) {
            bodies.add(body);
        }
        int status = failStatus;
        byte[] answer = new byte[0];
        if (status == 0) {
            status = 200;
            date = System.currentTimeMillis() / 1000;
            answer = String.valueOf(date).getBytes("UTF-8");
        }
        exchange.sendResponseHeaders(status, answer.length > 0 ? answer.length : -1);
        OutputStream out = exchange.getResponseBody();
        out.write(answer);
        out.close();
    }
}
