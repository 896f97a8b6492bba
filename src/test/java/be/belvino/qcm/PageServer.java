/*
 * Starts a JDK HttpServer on loopback that routes every path to one Page callback. The handler
 * reads the whole request body as UTF-8, passes it with the request path to answer, and sends the
 * returned string as a 200 UTF-8 response. url builds addresses from the port actually bound, and
 * close stops the server at once, so tests open it in try-with-resources.
 */
package be.belvino.qcm;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;

/**
 * A page server on 127.0.0.1 for the tests, answering each request from its path and body.
 */
public class PageServer implements AutoCloseable {

    public interface Page {
        String answer(String path, String body) throws IOException;
    }

    private final HttpServer server;

    public PageServer(final Page page) throws IOException {
        // Port 0 lets the system pick a free port, which url reads back from the bound address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                byte[] out = page.answer(exchange.getRequestURI().getPath(), read(exchange.getRequestBody())).getBytes("UTF-8");
                exchange.sendResponseHeaders(200, out.length);
                exchange.getResponseBody().write(out);
                exchange.close();
            }
        });
        server.start();
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        for (int n; (n = in.read(b)) > 0;) {
            buf.write(b, 0, n);
        }
        return buf.toString("UTF-8");
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public void close() {
        server.stop(0);
    }
}
