/*
 * Stand-in, not the real servers: the partner portal and the partner network's API in one HTTPS
 * server on 127.0.0.1:443, for tries and tests here. Start: java stubs/Portal.java (as root). At each
 * start keytool makes a self-signed certificate for both names in stubs/.schluessel/portal.p12.
 * Web sign-in is a stand-in too: POST /anmelden {name} gives a session cookie for any non-empty name.
 * The portal's own side: POST /portal/meldung?konto=NAME with a news item as the body,
 * POST /portal/app with the newest build {code, version, datei}, POST /portal/entfernen?token=T.
 */
import com.sun.net.httpserver.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.*;
import java.util.*;
import java.util.concurrent.*;
import java.util.regex.*;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.*;

public class Portal {
    static final String PASSWORT = "spielgilde";
    static final SecureRandom ZUFALL = new SecureRandom();
    /** The secret that the portal and the partner API share for the one-time codes. */
    static final byte[] GEHEIM = new byte[32];
    static final Properties KONTEN = new Properties();
    static final Map<String, String> SITZUNGEN = new ConcurrentHashMap<>(); // cookie value -> name
    static final Map<String, String> GERAETE = new ConcurrentHashMap<>(); // device token -> name
    static final Map<String, List<String>> MELDUNGEN = new ConcurrentHashMap<>(); // name -> news
    static final Map<String, String> KENNUNGEN = new ConcurrentHashMap<>(); // 17-digit id -> name
    static final Set<String> EINGELOEST = ConcurrentHashMap.newKeySet(); // codes already taken
    static final String KEIN_ZUGANG = "{\"fehler\":\"kein-zugang\"}";
    static volatile String app = "{\"code\":4,\"version\":\"1.0.3\",\"datei\":\"partner-1.0.3.apk\"}";

    public static void main(String[] args) throws Exception {
        ZUFALL.nextBytes(GEHEIM);
        KONTEN.load(Files.newBufferedReader(Path.of("stubs/konten.properties")));
        Path p12 = Path.of("stubs/.schluessel/portal.p12");
        Files.createDirectories(p12.getParent());
        Files.deleteIfExists(p12);
        if (new ProcessBuilder("keytool", "-genkeypair", "-alias", "portal", "-keyalg", "RSA",
                "-validity", "30", "-dname", "CN=spielgilde.example",
                "-ext", "SAN=dns:spielgilde.example,dns:api.partnerbund.example",
                "-storetype", "PKCS12", "-keystore", p12.toString(), "-storepass", PASSWORT)
                .inheritIO().start().waitFor() != 0) throw new IllegalStateException("keytool");
        KeyStore ks = KeyStore.getInstance(p12.toFile(), PASSWORT.toCharArray());
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(ks, PASSWORT.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        HttpsServer s = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        s.setHttpsConfigurator(new HttpsConfigurator(tls));
        s.setExecutor(Executors.newCachedThreadPool());
        s.createContext("/", Portal::bearbeiten);
        s.start();
        System.out.println("Stand-in on https://127.0.0.1:443");
    }

    static void bearbeiten(HttpExchange x) {
        try (x) {
            String koerper = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String geraet = x.getRequestHeaders().getFirst("X-Geraet");
            String konto = geraet == null ? null : GERAETE.get(geraet);
            Map<String, String> q = felder(x.getRequestURI().getRawQuery());
            int code = 200;
            String aus = "{}";
            switch (x.getRequestURI().getPath()) {
                case "/anmelden" -> { // the web sign-in: a session cookie for any non-empty name
                    String name = wert(koerper, "name").trim();
                    if (name.isEmpty()) {
                        code = 403;
                        aus = KEIN_ZUGANG;
                        break;
                    }
                    String sitzung = hex(16);
                    SITZUNGEN.put(sitzung, name);
                    x.getResponseHeaders().add("Set-Cookie",
                        "sitzung=" + sitzung + "; Path=/; Secure; HttpOnly");
                }
                case "/api/app.php" -> {
                    String aktion = q.getOrDefault("aktion", wert(koerper, "aktion"));
                    if (aktion.equals("anmelden")) {
                        Matcher m = Pattern.compile("sitzung=(\\w+)")
                            .matcher(String.valueOf(x.getRequestHeaders().getFirst("Cookie")));
                        String name = m.find() ? SITZUNGEN.get(m.group(1)) : null;
                        if (name == null || wert(koerper, "geraet").isEmpty()) {
                            code = 403;
                            aus = KEIN_ZUGANG;
                        } else {
                            String token = hex(32);
                            GERAETE.put(token, name);
                            aus = "{\"token\":\"" + token + "\"," + bereiche(name) + "}";
                        }
                    } else if (konto == null) {
                        code = 403;
                        aus = "{\"fehler\":\"geraet\"}";
                    } else if (aktion.equals("neues")) {
                        List<String> neu = new ArrayList<>();
                        // News are handed out once, and only to a device that may show them.
                        if ("1".equals(q.get("meldungen"))) {
                            List<String> liste = MELDUNGEN.remove(konto);
                            if (liste != null) neu = liste;
                        }
                        aus = "{" + bereiche(konto) + ",\"meldungen\":[" + String.join(",", neu)
                            + "],\"app\":" + app + "}";
                    } else if (aktion.equals("nsm")) {
                        String id = String.format("7656%013d",
                            Math.floorMod((long) konto.hashCode(), 10_000_000_000_000L));
                        KENNUNGEN.put(id, konto);
                        String teil = id + "." + System.currentTimeMillis() / 1000 + "." + hex(16);
                        aus = "{\"code\":\"" + teil + "." + hmac(teil) + "\"}";
                    } else if (aktion.equals("abmelden")) {
                        GERAETE.remove(geraet);
                    } else {
                        code = 400;
                        aus = "{\"fehler\":\"aktion\"}";
                    }
                }
                case "/api/nsm/spielgilde/tausch" -> { // the partner API takes a code once
                    String nsm = wert(koerper, "code");
                    String[] t = nsm.split("\\.");
                    long jetzt = System.currentTimeMillis() / 1000;
                    if (t.length != 4 || !MessageDigest.isEqual(t[3].getBytes(),
                            hmac(t[0] + "." + t[1] + "." + t[2]).getBytes())
                            || Math.abs(jetzt - Long.parseLong(t[1])) > 60
                            || !EINGELOEST.add(nsm)) {
                        code = 401;
                        aus = "{\"fehler\":\"code\"}";
                        break;
                    }
                    String jwt = b64("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes()) + "."
                        + b64(("{\"sub\":\"" + t[0] + "\",\"iat\":" + jetzt + "}").getBytes());
                    jwt += "." + b64(mac(jwt));
                    aus = "{\"token\":\"" + jwt + "\",\"konto\":{\"id\":\"" + t[0] + "\",\"name\":"
                        + text(KENNUNGEN.get(t[0])) + "}}";
                }
                case "/portal/meldung" -> MELDUNGEN.computeIfAbsent(q.get("konto"),
                    k -> new ArrayList<>()).add(koerper);
                case "/portal/app" -> app = koerper;
                case "/portal/entfernen" -> GERAETE.remove(q.get("token"));
                default -> code = 404;
            }
            byte[] b = aus.getBytes(StandardCharsets.UTF_8);
            x.getResponseHeaders().set("Content-Type", "application/json");
            x.sendResponseHeaders(code, b.length);
            x.getResponseBody().write(b);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** An account's pages and communities from the data file, else the plain ones. */
    static String bereiche(String name) {
        return "\"seiten\":" + KONTEN.getProperty(name + ".seiten", KONTEN.getProperty("seiten"))
            + ",\"communities\":"
            + KONTEN.getProperty(name + ".communities", KONTEN.getProperty("communities"));
    }

    /** A string field of a flat JSON object, or "". */
    static String wert(String koerper, String feld) {
        Matcher m = Pattern.compile("\"" + feld + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(koerper);
        return m.find() ? m.group(1).replace("\\/", "/") : "";
    }

    static Map<String, String> felder(String s) {
        Map<String, String> f = new HashMap<>();
        if (s != null)
            for (String paar : s.split("&")) {
                String[] kv = paar.split("=", 2);
                if (kv.length == 2) f.put(kv[0], URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
            }
        return f;
    }

    static String text(String s) {
        return "\"" + String.valueOf(s).replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    static String hex(int bytes) {
        byte[] b = new byte[bytes];
        ZUFALL.nextBytes(b);
        return HexFormat.of().formatHex(b);
    }

    static byte[] mac(String s) throws Exception {
        Mac m = Mac.getInstance("HmacSHA256");
        m.init(new SecretKeySpec(GEHEIM, "HmacSHA256"));
        return m.doFinal(s.getBytes(StandardCharsets.UTF_8));
    }

    static String hmac(String s) throws Exception {
        return HexFormat.of().formatHex(mac(s));
    }

    static String b64(byte[] b) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }
}
