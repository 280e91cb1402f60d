package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * A stand-in for the library's ad server, which can't be had here: a small HTTP server on
 * 127.0.0.1 that a run reaches as the JVM's HTTP proxy (http.proxyHost, http.proxyPort), so the
 * URLs in the library stay as they are. HTTPS goes through the proxy's CONNECT tunnel
 * (https.proxyHost, https.proxyPort) to an HTTPS server with a test certificate for
 * www.adserver.example (data/adserver.p12), which the JVM's HTTPS connections are made to trust.
 * It answers by path from its data folder: the resource list, each zone's ad config, the media
 * files, the tracking actions (with the V4VC verdict against the zone's daily cap) and the
 * app-tracking POST; anything else (third-party tracking) is answered 200. It keeps every request
 * it gets, so that tests can read them.
 */
public class AdServer implements HttpHandler
{
    public static class Request
    {
        public final String method;
        public final String url;
        public final String body;

        Request(String method_in, String url_in, String body_in)
        {
            method = method_in;
            url = url_in;
            body = body_in;
        }
    }

    public final List<Request> received = Collections.synchronizedList(new ArrayList<Request>());
    public volatile boolean offline;
    final File data;
    final JSONObject zones;
    final Map<String,Integer> awards = new HashMap<String,Integer>();
    HttpServer server;
    HttpsServer secure;
    ServerSocket tunnel;

    public AdServer(File data_in) throws Exception
    {
        data = data_in;
        zones = new JSONObject(new String(Files.readAllBytes(new File(data, "zones.json").toPath()), StandardCharsets.UTF_8));
    }

    /** Starts on free ports of 127.0.0.1 and makes them the JVM's HTTP and HTTPS proxies. **/
    public AdServer start() throws Exception
    {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this);
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + server.getAddress().getPort());

        char[] password = "adserver".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(data, "adserver.p12")))
        {
            keys.load(in, password);
        }
        KeyManagerFactory key_managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        key_managers.init(keys, password);
        TrustManagerFactory trust_managers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust_managers.init(keys);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(key_managers.getKeyManagers(), trust_managers.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        secure = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        secure.setHttpsConfigurator(new HttpsConfigurator(tls));
        secure.createContext("/", this);
        secure.start();

        tunnel = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        new Thread(() -> acceptTunnels()).start();
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", "" + tunnel.getLocalPort());
        return this;
    }

    public void stop() throws IOException
    {
        server.stop(0);
        secure.stop(0);
        tunnel.close();
    }

    /** Answers each CONNECT with 200, then passes the bytes both ways to the HTTPS server. **/
    void acceptTunnels()
    {
        while (!tunnel.isClosed())
        {
            try
            {
                Socket client = tunnel.accept();
                new Thread(() -> openTunnel(client)).start();
            }
            catch (IOException closed)
            {
            }
        }
    }

    void openTunnel(Socket client)
    {
        try (Socket upstream = new Socket("127.0.0.1", secure.getAddress().getPort()); Socket down = client)
        {
            InputStream in = down.getInputStream();
            int last = 0;
            while (last != 0x0d0a0d0a)
            {
                int c = in.read();
                if (c == -1) return;
                last = (last << 8) | c;
            }
            down.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            new Thread(() -> pass(upstream, down)).start();
            pass(down, upstream);
        }
        catch (IOException closed)
        {
        }
    }

    static void pass(Socket from, Socket to)
    {
        try
        {
            from.getInputStream().transferTo(to.getOutputStream());
            to.shutdownOutput();
        }
        catch (IOException closed)
        {
        }
    }

    public List<Request> requests(String part)
    {
        List<Request> found = new ArrayList<Request>();
        synchronized (received)
        {
            for (Request r : received)
                if (r.url.contains(part)) found.add(r);
        }
        return found;
    }

    public void handle(HttpExchange exchange) throws IOException
    {
        URI uri = exchange.getRequestURI();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String path = uri.getPath();
        Map<String,String> query = query(uri.getRawQuery());
        String url = exchange instanceof HttpsExchange ? "https://" + exchange.getRequestHeaders().getFirst("Host") + uri : uri.toString();
        received.add(new Request(exchange.getRequestMethod(), url, body));
        try
        {
            if (offline)
            {
                send(exchange, 503, "");
                return;
            }
            if (path.startsWith("/media/"))
                sendFile(exchange, new File(data, path));
            else if (path.equals("/clients/skins/resource_json_iphone.json"))
                send(exchange, 200, resources());
            else if ("serve".equals(query.get("section")) && "adConfig".equals(query.get("action")))
                send(exchange, 200, adConfig(query.get("zid")));
            else if ("tracking_1_9_6".equals(query.get("section")))
                send(exchange, 200, tracking(query));
            else if ("tracking".equals(query.get("section")) && "appTrack".equals(query.get("action")))
                send(exchange, 200, "{\"status\":\"success\"}");
            else
                send(exchange, 200, "");
        }
        catch (Exception e)
        {
            send(exchange, 500, e.toString());
        }
    }

    String resources() throws Exception
    {
        JSONArray list = new JSONArray();
        for (String name : new File(data, "media").list())
            if (name.endsWith("-normal.png") || name.endsWith("-pushed.png"))
                list.put(new JSONObject().put("key", name.substring(0, name.length() - 4))
                                         .put("location", "http://www.adserver.example/media/" + name));
        return new JSONObject().put("resources", list).toString();
    }

    String adConfig(String zid) throws Exception
    {
        JSONArray answer = new JSONArray();
        if (zid == null || !zones.has(zid)) return answer.toString();
        JSONObject zone = new JSONObject(zones.getJSONObject(zid).toString());
        JSONArray videos = zone.getJSONObject("data").getJSONArray("campaign").getJSONArray(0).getJSONArray(0);
        for (int i = 0; i < videos.length(); i++)
        {
            JSONObject video = videos.getJSONObject(i);
            video.put("vidhash", sha1(mediaFile(video.getString("url"))));
            video.put("imghash", sha1(mediaFile(video.getString("image"))));
        }
        return answer.put(zone).toString();
    }

    String tracking(Map<String,String> query) throws Exception
    {
        JSONObject answer = new JSONObject().put("status", "success");
        if ("acVidImpressionTrack".equals(query.get("action")) && "1".equals(query.get("v4vc")) && "0".equals(query.get("replay")))
        {
            String zid = query.get("zid");
            int cap = zones.has(zid) ? zones.getJSONObject(zid).optInt("vc_playcap", 0) : 0;
            String key = query.get("dev_id") + " " + zid + " " + LocalDate.now();
            synchronized (awards)
            {
                int count = awards.containsKey(key) ? awards.get(key) : 0;
                boolean success = count < cap;
                if (success) awards.put(key, count + 1);
                answer.put("v4vc_status", success ? "success" : "failure");
            }
        }
        return answer.toString();
    }

    File mediaFile(String url)
    {
        return new File(data, "media/" + url.substring(url.lastIndexOf('/') + 1));
    }

    void sendFile(HttpExchange exchange, File file) throws Exception
    {
        if (!file.isFile())
        {
            send(exchange, 404, "");
            return;
        }
        long modified_s = file.lastModified() / 1000;
        String since = exchange.getRequestHeaders().getFirst("If-Modified-Since");
        exchange.getResponseHeaders().set("Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME.format(
                ZonedDateTime.ofInstant(Instant.ofEpochSecond(modified_s), ZoneOffset.UTC)));
        if (since != null && ZonedDateTime.parse(since, DateTimeFormatter.RFC_1123_DATE_TIME).toEpochSecond() >= modified_s)
        {
            exchange.sendResponseHeaders(304, -1);
            exchange.close();
            return;
        }
        byte[] bytes = Files.readAllBytes(file.toPath());
        exchange.sendResponseHeaders(200, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    static void send(HttpExchange exchange, int code, String text) throws IOException
    {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    static String sha1(File file) throws Exception
    {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-1").digest(Files.readAllBytes(file.toPath())))
            hex.append(String.format("%02x", b));
        return hex.toString();
    }

    static Map<String,String> query(String raw)
    {
        Map<String,String> fields = new HashMap<String,String>();
        if (raw == null) return fields;
        for (String pair : raw.split("&"))
        {
            int eq = pair.indexOf('=');
            if (eq > 0) fields.put(pair.substring(0, eq), pair.substring(eq + 1));
        }
        return fields;
    }
}
