// Stand-in for the feed site behind www.newsfeed.example and news.example, which can't be had here:
// a small HTTPS server on this machine's port 443 that serves feed.php and storyimg/ from a folder
// of stories (stories.tsv) and images (storyimg/). The build points both names at this machine
// (-Djdk.net.hosts.file) and gives it its key and the test JVM its trust (javax.net.ssl.*).
package feedsite;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.net.ssl.SSLContext;

public class FeedSite {

    /** Each request's host, path and query, in the order they came. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private final Path folder;
    private final HttpsServer server;

    /**
     * Serves the folder: stories.tsv holds a story a line, its fields split by tabs: category
     * (NEWS, BLOG or POPULAR), headline, source (empty for none), link, image name (empty for none),
     * age in minutes, story text. Lines starting with # are left out. storyimg/ holds the image files.
     */
    public FeedSite(Path folder) throws IOException {
        this.folder = folder;
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        try {
            server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
        server.createContext("/feed.php", this::feed);
        server.createContext("/storyimg/", this::image);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void feed(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        requests.add(host(exchange) + exchange.getRequestURI());
        int limit = Integer.MAX_VALUE;
        String category = null;
        for (String part : query == null ? new String[0] : query.split("&")) {
            if (part.startsWith("l=")) limit = Integer.parseInt(part.substring(2));
            else if (!part.equals("mobile")) category = part;
        }
        String host = "https://" + host(exchange);
        SimpleDateFormat rfc822 = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
        rfc822.setTimeZone(TimeZone.getTimeZone("GMT"));
        StringBuilder rss = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<rss version=\"2.0\"><channel><title>News feed</title><link>" + host + "/</link>\n");
        int count = 0;
        for (String line : Files.readAllLines(folder.resolve("stories.tsv"), StandardCharsets.UTF_8)) {
            String[] f = line.split("\t");
            if (line.startsWith("#") || f.length < 7 || (category != null && !category.equals(f[0]))) continue;
            if (count++ == limit) break;
            long published = System.currentTimeMillis() - Long.parseLong(f[5]) * 60000;
            rss.append("<item><title>").append(xml(f[1] + (f[2].isEmpty() ? "" : " (" + f[2] + ")")))
                    .append("</title><link>").append(xml(f[3]))
                    .append("</link><description>").append(xml(f[6]))
                    .append("</description><comments>").append(host).append("/storyimg/")
                    .append(f[4].isEmpty() ? "noimage" : xml(f[4])).append(".jpg</comments><pubDate>")
                    .append(rfc822.format(new Date(published))).append("</pubDate></item>\n");
        }
        send(exchange, 200, "application/rss+xml", rss.append("</channel></rss>\n").toString().getBytes(StandardCharsets.UTF_8));
    }

    private void image(HttpExchange exchange) throws IOException {
        requests.add(host(exchange) + exchange.getRequestURI());
        Path file = folder.resolve("storyimg").resolve(Path.of(exchange.getRequestURI().getPath()).getFileName());
        if (Files.isRegularFile(file)) {
            // Images go as plain bytes: the JDK answers image/* types with an ImageProducer.
            send(exchange, 200, "application/octet-stream", Files.readAllBytes(file));
        } else {
            send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    private static String host(HttpExchange exchange) {
        return exchange.getRequestHeaders().getFirst("Host").replaceAll(":.*", "");
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String xml(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
