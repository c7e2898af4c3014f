/*
 * Stand-in for the geotrac server, which can't be had here: a small working replacement written
 * from the app's callers (Senden.run, Senden.dateiinsarchiv, ServletMessage). It serves HTTPS on
 * 127.0.0.1:443 as www.geotrac-server.example with the self-signed key that the build makes
 * (target/geotrac-server.p12, given as javax.net.ssl.trustStore and its password) and stores what
 * arrives in a folder: track<n>.txt per track (its fields, then a line per point in arrival order:
 * lat, lon, marker, typ, tab-separated, and a line per filed photo or video), upload<k> for each
 * uploaded file until it is filed as track<n>_<nr>.<typ>.
 * By itself: java -cp target/test-classes geotracserver.GeotracServer <folder>
 */
package geotracserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class GeotracServer {

    private final File folder;
    private final HttpsServer server;

    public GeotracServer(File folder) throws Exception {
        this.folder = folder;
        folder.mkdirs();
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/geotrac/", this::handle);
    }

    public GeotracServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        String path = exchange.getRequestURI().getPath();
        String answer;
        try {
            if (path.endsWith("/GeoTrackFotoTempServ")) {
                answer = upload(body);
            } else {
                String query = exchange.getRequestURI().getRawQuery();
                Map<String, String> form = form(query != null ? query : new String(body, StandardCharsets.US_ASCII));
                if (path.endsWith("/GeoTrackServ")) answer = track(form);
                else if (path.endsWith("/GeoDataServ")) answer = point(form);
                else if (path.endsWith("/GeoTrackFotoSaveServ")) answer = save(form);
                else throw new IllegalArgumentException("unknown service " + path);
            }
        } catch (IllegalArgumentException e) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] out = (answer + "\n").getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private static Map<String, String> form(String encoded) {
        Map<String, String> fields = new HashMap<>();
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                fields.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return fields;
    }

    private File trackFile(String id) {
        if (id == null || !id.matches("\\d+") || !new File(folder, "track" + id + ".txt").exists()) {
            throw new IllegalArgumentException("no track " + id);
        }
        return new File(folder, "track" + id + ".txt");
    }

    private static void append(File file, String line) throws IOException {
        Files.writeString(file.toPath(), line + "\n", StandardCharsets.UTF_8,
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    private String track(Map<String, String> form) throws IOException {
        int nr = 1;
        while (new File(folder, "track" + nr + ".txt").exists()) nr++;
        File file = new File(folder, "track" + nr + ".txt");
        for (String field : new String[]{"breite", "laenge", "zeit", "name", "anz"}) {
            append(file, field + "=" + form.get(field));
        }
        return String.valueOf(nr);
    }

    private String point(Map<String, String> form) throws IOException {
        append(trackFile(form.get("track_id")), String.join("\t", form.get("breite"), form.get("laenge"),
                form.get("marker"), form.get("typ")));
        return "ok";
    }

    private String upload(byte[] body) throws IOException {
        int nr = 1;
        while (new File(folder, "upload" + nr).exists()) nr++;
        Files.write(new File(folder, "upload" + nr).toPath(), body);
        return "upload" + nr;
    }

    private String save(Map<String, String> form) throws IOException {
        File track = trackFile(form.get("track_id"));
        String datnam = form.get("datnam");
        if (datnam == null || !datnam.matches("upload\\d+") || !new File(folder, datnam).exists()) {
            throw new IllegalArgumentException("no upload " + datnam);
        }
        String name = "track" + form.get("track_id") + "_" + form.get("nr") + "." + form.get("typ");
        Files.move(new File(folder, datnam).toPath(), new File(folder, name).toPath());
        append(track, "media\t" + form.get("nr") + "\t" + form.get("typ") + "\t" + name);
        return "ok";
    }

    public static void main(String[] args) throws Exception {
        new GeotracServer(new File(args.length > 0 ? args[0] : "geotrac-data")).start();
        System.out.println("geotrac server stand-in on https://www.geotrac-server.example/geotrac/");
    }
}
