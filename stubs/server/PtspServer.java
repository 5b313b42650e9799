/*
 * Stand-in for the app's server (not part of this repository): a small HTTP server on this
 * machine answering the paths the app posts to, doing that work in memory and printing one line
 * per request (path, session, body, status).
 *
 *   java stubs/server/PtspServer.java [PORT] [SESSION=JID,JID... ...]
 *
 * A session is the value of the "sid" cookie; each session given at start may post to the
 * conversations (jids) listed for it.
 */
package app.sydanor.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class PtspServer {

    /** Push token kept per session. */
    public final Map<String, String> token = new HashMap<>();
    /** Declined call rooms, in order. */
    public final List<String> tolak = new ArrayList<>();
    /** Messages kept, each "session|jid|text". */
    public final List<String> pesan = new ArrayList<>();
    /** Read marks, each "session|jid". */
    public final List<String> dibaca = new ArrayList<>();

    private final Map<String, Set<String>> boleh;
    private final HttpServer http;

    public PtspServer(int port, Map<String, Set<String>> boleh) throws IOException {
        this.boleh = boleh;
        http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        http.createContext("/", this::layani);
        http.start();
    }

    public void henti() { http.stop(0); }

    private synchronized void layani(HttpExchange x) throws IOException {
        String path = x.getRequestURI().getPath();
        String body;
        try (InputStream in = x.getRequestBody()) { body = new String(in.readAllBytes(), StandardCharsets.UTF_8); }
        String sesi = sesi(x.getRequestHeaders().getFirst("Cookie"));
        int status = !"POST".equals(x.getRequestMethod()) ? 404 : kerjakan(path, sesi, body);
        System.out.println("server: " + path + " session=" + (sesi == null ? "-" : sesi) + " body=" + body + " -> " + status);
        System.out.flush();
        byte[] jawab = ("{\"ok\":" + (status == 200) + "}").getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", "application/json");
        x.sendResponseHeaders(status, jawab.length);
        x.getResponseBody().write(jawab);
        x.close();
    }

    private int kerjakan(String path, String sesi, String body) {
        switch (path) {
            case "/api/push/fcm": {
                String t = medan(body, "token");
                if (t == null) return 400;
                token.put(sesi == null ? "" : sesi, t);
                return 200;
            }
            case "/api/call/tolak": {
                String room = medan(body, "roomId");
                if (room == null) return 400;
                tolak.add(room);
                return 200;
            }
            case "/api/kirim": {
                if (sesi == null) return 401;
                String jid = medan(body, "jid"), teks = medan(body, "pesan");
                if (jid == null || teks == null) return 400;
                if (!boleh.getOrDefault(sesi, Set.of()).contains(jid)) return 403;
                pesan.add(sesi + "|" + jid + "|" + teks);
                return 200;
            }
            case "/api/dibaca": {
                String jid = medan(body, "jid");
                if (jid == null) return 400;
                dibaca.add((sesi == null ? "" : sesi) + "|" + jid);
                return 200;
            }
            default:
                return 404;
        }
    }

    private static String sesi(String cookie) {
        if (cookie == null) return null;
        for (String c : cookie.split(";")) {
            String[] kv = c.trim().split("=", 2);
            if (kv.length == 2 && kv[0].equals("sid") && !kv[1].isEmpty()) return kv[1];
        }
        return null;
    }

    /** A string field of a flat JSON object, unescaped; null when absent. */
    static String medan(String json, String nama) {
        Matcher m = Pattern.compile("\"" + Pattern.quote(nama) + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        if (!m.find()) return null;
        StringBuilder s = new StringBuilder();
        String v = m.group(1);
        for (int i = 0; i < v.length(); i++) {
            char c = v.charAt(i);
            if (c != '\\' || i + 1 == v.length()) { s.append(c); continue; }
            char e = v.charAt(++i);
            switch (e) {
                case 'n': s.append('\n'); break;
                case 't': s.append('\t'); break;
                case 'r': s.append('\r'); break;
                case 'b': s.append('\b'); break;
                case 'f': s.append('\f'); break;
                case 'u': s.append((char) Integer.parseInt(v.substring(i + 1, i + 5), 16)); i += 4; break;
                default: s.append(e);
            }
        }
        return s.toString();
    }

    /** Parses "SESSION=JID,JID" arguments. */
    public static Map<String, Set<String>> sesiDari(List<String> args) {
        Map<String, Set<String>> m = new HashMap<>();
        for (String a : args) {
            String[] kv = a.split("=", 2);
            m.put(kv[0], new HashSet<>(kv.length > 1 ? Arrays.asList(kv[1].split(",")) : List.of()));
        }
        return m;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8787;
        new PtspServer(port, sesiDari(Arrays.asList(args).subList(Math.min(1, args.length), args.length)));
        System.out.println("server: listening on localhost:" + port);
    }
}
