/*
 * Stand-in for the activation web service (outside this program): activate.php and
 * enrollment.php, on HTTPS on the loopback port that the app's R.string.activation_url names, with
 * the self-signed key of the management-server stand-in (dmserver.DmServer.serverContext(), whose
 * start() makes the run trust it). It answers from the accounts it is given: the licence ID and
 * activation code, the activation mode, and the management-server account that the enrollment
 * hands out. It checks the code, builds the bootstrap bytes and the enrollment reply in the formats
 * BootstrapParser3 reads, and records every request. It stops by itself after the given time.
 */
package activationserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import dmserver.DmServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class ActivationServer implements AutoCloseable {

    /** The activation modes and the answer of check_android_for_work_status to each. */
    public static final String DEVICE_OWNER = "200", STANDARD = "409";

    /** One licence, and the management-server account its enrollment hands out. */
    public static class Account {
        public final String licenseId, code, mode;
        public final String clientUser, clientPass, serverUser, serverPass, serverUrl;
        String tempPass;

        public Account(String licenseId, String code, String mode, String clientUser, String clientPass,
                       String serverUser, String serverPass, String serverUrl) {
            this.licenseId = licenseId;
            this.code = code;
            this.mode = mode;
            this.clientUser = clientUser;
            this.clientPass = clientPass;
            this.serverUser = serverUser;
            this.serverPass = serverPass;
            this.serverUrl = serverUrl;
        }
    }

    private final Map<String, Account> accounts = new HashMap<>();
    private final List<String> requests = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();
    private HttpsServer server;
    private Timer timer;

    public synchronized ActivationServer add(Account account) {
        accounts.put(account.licenseId, account);
        return this;
    }

    /** Every request, as "path?query" (and the body of a POST after a space). */
    public synchronized List<String> requests() {
        return new ArrayList<>(requests);
    }

    /**
     * Listens on the given loopback port (the one the app's R.string.activation_url names) for at
     * most the given time; returns the service's base URL. While another run holds the port, it
     * waits for it up to that time, then fails naming the port.
     */
    public String start(int port, int seconds) throws Exception {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (server == null) {
            try {
                server = HttpsServer.create(new InetSocketAddress(loopback, port), 0);
            } catch (BindException e) {
                if (System.currentTimeMillis() > end) {
                    throw new BindException("the activation service's loopback port " + port
                            + " (R.string.activation_url) stayed in use for " + seconds + " s: " + e.getMessage());
                }
                Thread.sleep(250);
            }
        }
        server.setHttpsConfigurator(new HttpsConfigurator(DmServer.serverContext()));
        server.createContext("/", this::handle);
        server.start();
        timer = new Timer("ActivationServer stop", true);
        timer.schedule(new TimerTask() {
            public void run() {
                close();
            }
        }, seconds * 1000L);
        return "https://" + loopback.getHostAddress() + ":" + port + "/mobileit";
    }

    @Override
    public synchronized void close() {
        if (server != null) {
            server.stop(0);
            server = null;
            timer.cancel();
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        params.putAll(parse(body));
        String reply;
        synchronized (this) {
            requests.add(path + "?" + exchange.getRequestURI().getRawQuery() + (body.isEmpty() ? "" : " " + body));
            reply = path.endsWith("/enrollment.php") ? enrollment(params)
                    : path.endsWith("/activate.php") ? activate(params) : null;
        }
        byte[] bytes = (reply == null ? "" : reply).getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(reply == null ? 404 : 200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String activate(Map<String, String> p) {
        String action = String.valueOf(p.get("action"));
        if (action.equals("update_fcm_id")) {
            for (Account a : accounts.values()) {
                if (a.clientUser.equals(p.get("client_username")) && a.clientPass.equals(p.get("client_password"))) {
                    return "200";
                }
            }
            return "404";
        }
        Account a = accounts.get(p.get("msisdn"));
        if (a == null) {
            return "404";
        }
        // The afw_* reports of the work tasks name the licence but carry no code.
        if (action.equals("afw_legacy_play_status")) {
            return "200";
        } else if (action.equals("afw_account_expired")) {
            return newSecret();
        }
        if (!a.code.equals(p.get("activation_code"))) {
            return "410";
        }
        switch (action) {
            case "check_android_for_work_status":
                return a.mode;
            case "verify":
                return "200";
            case "whitelist":
                // not one of the devices exempted from the Samsung licence
                return "201";
            case "license":
            case "modern_samsung_license":
                return "KEY-" + Integer.toHexString(a.licenseId.hashCode());
            case "get_android_for_work_activation_token":
                return newSecret();
            case "get_bootstrap":
                a.tempPass = newSecret();
                return Base64.getEncoder().encodeToString(bootstrap(a));
            default:
                return "402";
        }
    }

    // 16 zero bytes of digest, the type 'A' (activation), then tag, length and value entries: F the
    // user (the licence ID), G its temporary password, O an empty "start a session" flag.
    private static byte[] bootstrap(Account a) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[16], 0, 16);
        out.write('A');
        entry(out, 'F', a.licenseId);
        entry(out, 'G', a.tempPass);
        entry(out, 'O', "");
        return out.toByteArray();
    }

    private static void entry(ByteArrayOutputStream out, char tag, String value) {
        byte[] bytes = value.getBytes(StandardCharsets.US_ASCII);
        out.write(tag);
        out.write(bytes.length);
        out.write(bytes, 0, bytes.length);
    }

    // The profile of the enrolled device: "key=value" pairs joined by ';'.
    private String enrollment(Map<String, String> p) {
        Account a = accounts.get(p.get("msisdn"));
        if (a == null || a.tempPass == null || !a.tempPass.equals(p.get("temp_pass"))) {
            return "404";
        }
        a.tempPass = null;
        return "user_name=" + a.clientUser + ";user_password=" + a.clientPass + ";server_id=" + a.serverUser
                + ";server_password=" + a.serverPass + ";url=" + a.serverUrl + ";init=1";
    }

    private String newSecret() {
        return Long.toString(random.nextLong() & Long.MAX_VALUE, 36);
    }

    private static Map<String, String> parse(String query) {
        Map<String, String> map = new LinkedHashMap<>();
        if (query == null || query.isEmpty()) {
            return map;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return map;
    }
}
