/*
 * STAND-IN for the app's server (the app data service and the API service that the app names by
 * host). It is not the real server: a small HTTPS server on 127.0.0.1, written from the app's own
 * requests, that answers each of them from the request and its own state (accounts, activation
 * codes, devices and site classifications from a properties file; devices it activates are kept in
 * memory), with the project's own writers and parsers for the binary bodies. It records what is
 * uploaded, decoded, so that a run can read it back. Its certificate (CN and IP SAN 127.0.0.1) is
 * in standin.p12 beside this folder.
 */
package com.zalnetra.control.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.zalnetra.control.firewall.common.id.ServerNameDecoder;
import com.zalnetra.control.firewall.data.baseconfig.BaseConfigurationWriter;
import com.zalnetra.control.firewall.data.basicusage.BasicNetworkUsageParser;
import com.zalnetra.control.firewall.data.common.configuration.ConfigurationFileWriter;
import com.zalnetra.control.firewall.data.common.datausage.DataUsageFileReader;
import com.zalnetra.control.firewall.data.common.datausage.DataUsageFlush;
import com.zalnetra.control.firewall.data.common.datausage.DataUsageFlushBuilder;
import com.zalnetra.control.firewall.data.site.ServerNameClassification;
import com.zalnetra.control.firewall.data.site.SiteQueryParser;
import com.zalnetra.control.firewall.data.site.SiteUpdateWriter;
import com.zalnetra.control.firewall.data.status.DeviceStatusUpdateParser;
import com.zalnetra.util.crypto.pkcs1.PKCS1PublicKeyCoder;
import com.zalnetra.util.score.OSVersionChecker;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public final class StandInServer implements HttpHandler {

    /** The key pair and certificate the server presents; also the trust store of its clients. */
    public static final File KEYSTORE = new File("stubs/server/standin.p12");
    public static final String PASSWORD = "standin";
    public static final File STATE = new File("stubs/server/accounts.properties");

    private static final long HOUR = 60L * 60L * 1000L;

    /** One request that carried data to the server, with its body decoded. */
    public static final class Upload {
        public final String userKey;
        public final Map<String, String> query;
        /**
         * android_vis: the List of DataUsageFlush records; android_vpn_summary: the List of
         * summary events; device_update: the DeviceStatusUpdateParser that read it; site_query:
         * the SiteQueryParser; android_dataws_v1: the query.
         */
        public final Object content;

        Upload(String userKey, Map<String, String> query, Object content) {
            this.userKey = userKey;
            this.query = query;
            this.content = content;
        }
    }

    private static final class Device {
        final String userKey;
        final long accountId;
        final long deviceId;
        final String user;
        final String name;

        Device(String userKey, long accountId, long deviceId, String user, String name) {
            this.userKey = userKey;
            this.accountId = accountId;
            this.deviceId = deviceId;
            this.user = user;
            this.name = name;
        }
    }

    private final Properties state = new Properties();
    private final Map<String, Device> devices = new HashMap<>();
    /** Devices activated through MDM, by account id and MDM identifier. */
    private final Map<String, Device> mdmDevices = new HashMap<>();
    private final Map<Long, KeyPair> accountKeys = new HashMap<>();
    private final Map<String, List<Upload>> uploads = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private long lastDeviceId = 0;
    private HttpsServer server;
    private boolean verbose;

    public StandInServer(File stateFile) throws IOException {
        try (InputStream in = new FileInputStream(stateFile)) {
            state.load(in);
        }
        for (String name : state.stringPropertyNames()) {
            if (name.startsWith("device.") && name.endsWith(".account")) {
                String userKey = name.substring(7, name.length() - 8);
                devices.put(userKey, new Device(userKey, Long.parseLong(state.getProperty(name)), ++lastDeviceId, null, null));
            }
        }
    }

    /** Listens on 127.0.0.1 (port 0 picks a free one) and returns "127.0.0.1:port". */
    public String start(int port) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEYSTORE)) {
            keyStore.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.createContext("/appws/dc/", this);
        server.start();
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** A client context that trusts this server's certificate. */
    public static SSLContext trustingContext() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEYSTORE)) {
            keyStore.load(in, PASSWORD.toCharArray());
        }
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(keyStore);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, trust.getTrustManagers(), null);
        return context;
    }

    /**
     * The RSA key pair of an account, made on first use. Its public key goes to the account's
     * devices in their base configuration (PKCS#1); MDM commands are encrypted with its private
     * key.
     */
    public synchronized KeyPair getAccountKeyPair(long accountId) {
        KeyPair keyPair = accountKeys.get(accountId);
        if (keyPair == null) {
            try {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
                generator.initialize(2048);
                keyPair = generator.generateKeyPair();
            } catch (NoSuchAlgorithmException e) {
                throw new IllegalStateException(e);
            }
            accountKeys.put(accountId, keyPair);
        }
        return keyPair;
    }

    /** What arrived at one endpoint (e.g. "android_vis"), oldest first. */
    public synchronized List<Upload> getUploads(String endpoint) {
        List<Upload> list = uploads.get(endpoint);
        return list == null ? new ArrayList<Upload>() : new ArrayList<>(list);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        int code;
        byte[] reply = new byte[0];
        try {
            // /appws/dc/<version>/<endpoint>
            String[] path = exchange.getRequestURI().getPath().split("/");
            String endpoint = path.length == 5 ? path[3] + "/" + path[4] : "";
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            byte[] body = readAll(exchange.getRequestBody());
            boolean get = "GET".equals(exchange.getRequestMethod());
            boolean put = "PUT".equals(exchange.getRequestMethod());
            synchronized (this) {
                switch (endpoint) {
                    case "1/activation_params":
                        code = get ? preactivation(exchange, query) : 405;
                        break;
                    case "1/android_activation":
                        reply = get ? activation(exchange, query) : null;
                        code = reply != null ? 200 : get ? 409 : 405;
                        break;
                    case "1/android_mdm_activation":
                        reply = get ? mdmActivation(exchange, query) : null;
                        code = reply != null ? 200 : get ? 409 : 405;
                        break;
                    case "1/android_activation_upgrade":
                        Device device = devices.get(query.get("user_key"));
                        reply = get && device != null ? baseConfiguration(exchange, device) : new byte[0];
                        code = !get ? 405 : device != null ? 200 : 403;
                        break;
                    case "2/configuration":
                        reply = get ? configuration(query) : null;
                        code = reply != null ? 200 : get ? 403 : 405;
                        if (reply != null) {
                            exchange.getResponseHeaders().set("zalnetra-content-length", Integer.toString(reply.length));
                        }
                        break;
                    case "2/site_query":
                        reply = put ? siteQuery(query, body) : null;
                        code = reply != null ? 200 : put ? 403 : 405;
                        break;
                    case "1/device_update":
                    case "1/android_vis":
                    case "2/android_vpn_summary":
                    case "1/android_dataws_v1":
                        code = put ? upload(exchange, path[4], query, body) : 405;
                        break;
                    default:
                        code = 404;
                }
            }
        } catch (Exception e) {
            code = 400;
            reply = null;
        }
        if (reply == null) {
            reply = new byte[0];
        }
        if (verbose) {
            System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " -> " + code);
        }
        exchange.sendResponseHeaders(code, reply.length == 0 ? -1 : reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }

    /** Tells the app how the code is confirmed: by the full e-mail, or by the phone's last 4 digits. */
    private int preactivation(HttpExchange exchange, Map<String, String> query) {
        String code = query.get("activation_code");
        if (code == null || code.isEmpty()) {
            return 400;
        }
        if (state.getProperty("code." + code + ".account") == null) {
            return 404;
        }
        String email = state.getProperty("code." + code + ".email");
        if (email != null) {
            exchange.getResponseHeaders().set("X-zalnetra-activation-params-type", "EML");
            exchange.getResponseHeaders().set("X-zalnetra-activation-params-hint", email.charAt(0) + "***" + email.substring(email.indexOf('@')));
        } else {
            // The two digits before the four that the user confirms.
            String digits = state.getProperty("code." + code + ".phone", "").replaceAll("[^0-9]", "");
            exchange.getResponseHeaders().set("X-zalnetra-activation-params-type", "PHN");
            exchange.getResponseHeaders().set("X-zalnetra-activation-params-hint", digits.substring(Math.max(0, digits.length() - 6), Math.max(0, digits.length() - 4)));
        }
        return 200;
    }

    /** Null (409, invalid login) unless the code is known and its confirmation matches. */
    private byte[] activation(HttpExchange exchange, Map<String, String> query) throws IOException {
        String code = query.get("login_code");
        String confirmation = query.get("email");
        String account = state.getProperty("code." + code + ".account");
        if (account == null || confirmation == null) {
            return null;
        }
        String email = state.getProperty("code." + code + ".email");
        String phone = state.getProperty("code." + code + ".phone");
        boolean confirmed;
        if ("EML".equals(query.get("activation_type"))) {
            confirmed = email != null && email.equalsIgnoreCase(confirmation.trim());
        } else if ("PHN".equals(query.get("activation_type"))) {
            String digits = phone == null ? "" : phone.replaceAll("[^0-9]", "");
            confirmed = digits.length() >= 4 && digits.endsWith(confirmation.trim()) && confirmation.trim().length() == 4;
        } else {
            confirmed = false;
        }
        if (!confirmed) {
            return null;
        }
        return baseConfiguration(exchange, newDevice(Long.parseLong(account), email != null ? email : phone, query));
    }

    /**
     * Null (409) for an unknown account key or no MDM identifier. A device that was activated
     * already gets its own key again.
     */
    private byte[] mdmActivation(HttpExchange exchange, Map<String, String> query) throws IOException {
        String accountKey = query.get("account_key");
        String identifier = query.get("mdm_identifier");
        if (accountKey == null || identifier == null || identifier.isEmpty()) {
            return null;
        }
        for (String name : state.stringPropertyNames()) {
            if (name.startsWith("account.") && name.endsWith(".mdmKey") && accountKey.equals(state.getProperty(name))) {
                long accountId = Long.parseLong(name.substring(8, name.length() - 7));
                Device device = mdmDevices.get(accountId + "/" + identifier);
                if (device == null) {
                    device = newDevice(accountId, identifier, query);
                    mdmDevices.put(accountId + "/" + identifier, device);
                }
                return baseConfiguration(exchange, device);
            }
        }
        return null;
    }

    private Device newDevice(long accountId, String user, Map<String, String> query) {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder userKey = new StringBuilder();
        for (byte b : bytes) {
            userKey.append(String.format("%02x", b & 0xFF));
        }
        Device device = new Device(userKey.toString(), accountId, ++lastDeviceId, user,
                query.get("device_manufacturer") + " " + query.get("device_model"));
        devices.put(device.userKey, device);
        return device;
    }

    private byte[] baseConfiguration(HttpExchange exchange, Device device) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] publicKey = PKCS1PublicKeyCoder.encode((RSAPublicKey) getAccountKeyPair(device.accountId).getPublic());
        new BaseConfigurationWriter().write(out, device.accountId, device.userKey, publicKey,
                exchange.getRequestHeaders().getFirst("Host"), false);
        return out.toByteArray();
    }

    /** The configuration file of the device's account; null (403) for an unknown user key. */
    private byte[] configuration(Map<String, String> query) throws IOException {
        Device device = devices.get(query.get("user_key"));
        if (device == null) {
            return null;
        }
        String account = "account." + device.accountId + ".";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ConfigurationFileWriter writer = new ConfigurationFileWriter();
        writer.open(out);
        // The header is read back as: configuration flags, privacy flags, account id, device id,
        // security blocks, compliance blocks, last update, usage adjustment (256: none), then the
        // account, user and device names.
        writer.add(device.accountId, state.getProperty(account + "name"), device.user, device.deviceId, device.name,
                Integer.decode(state.getProperty(account + "configurationFlags", "0")),
                Integer.decode(state.getProperty(account + "privacyFlags", "0")),
                Long.decode(state.getProperty(account + "securityBlocks", "0")), 0, System.currentTimeMillis(), 256,
                null, null, null, null, null,
                new OSVersionChecker.OSVersion[0], null, null, null);
        writer.close();
        return out.toByteArray();
    }

    /** Answers each queried name with its categories (0 if unknown), valid for an hour. */
    private byte[] siteQuery(Map<String, String> query, byte[] body) throws Exception {
        SiteQueryParser parser = new SiteQueryParser();
        parser.read(new ByteArrayInputStream(body));
        if (state.getProperty("account." + parser.getAccountId() + ".name") == null) {
            return null;
        }
        record("site_query", null, query, parser);
        long now = System.currentTimeMillis();
        List<ServerNameClassification> classifications = new ArrayList<>();
        ServerNameDecoder decoder = new ServerNameDecoder();
        for (byte[] name : parser.getNames()) {
            decoder.set(name);
            long categories = Long.decode(state.getProperty("site." + decoder.toDisplayString(), "0"));
            classifications.add(new ServerNameClassification(name, 0, now + HOUR, categories, 0));
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        SiteUpdateWriter writer = new SiteUpdateWriter();
        writer.open(out);
        writer.add(now, classifications);
        writer.close();
        return out.toByteArray();
    }

    /** Decodes and records an upload of a known device: 200, 403 for an unknown user key. */
    private int upload(HttpExchange exchange, String endpoint, Map<String, String> query, byte[] body) throws Exception {
        String userKey = query.get("user_key");
        Object content;
        switch (endpoint) {
            case "device_update":
                DeviceStatusUpdateParser status = new DeviceStatusUpdateParser();
                status.read(new ByteArrayInputStream(body));
                userKey = status.getUserKey();
                content = status;
                break;
            case "android_vis":
                String size = exchange.getRequestHeaders().getFirst("zalnetra-size");
                if (size == null || Long.parseLong(size) != body.length) {
                    return 400;
                }
                content = usageRecords(body);
                break;
            case "android_vpn_summary":
                content = summaryEvents(body);
                break;
            default:
                content = query;
        }
        if (!devices.containsKey(userKey)) {
            return 403;
        }
        record(endpoint, userKey, query, content);
        return 200;
    }

    private static List<DataUsageFlush> usageRecords(byte[] body) throws IOException {
        DataUsageFileReader reader = new DataUsageFileReader();
        DataUsageFlushBuilder builder = new DataUsageFlushBuilder();
        reader.start(new ByteArrayInputStream(body), builder);
        List<DataUsageFlush> records = new ArrayList<>();
        while (reader.readRecord()) {
            if (builder.getDataUsageFlush() != null) {
                records.add(builder.getDataUsageFlush());
            }
        }
        return records;
    }

    private static List<BasicNetworkUsageParser.NetworkUsageEvent> summaryEvents(byte[] body) throws Exception {
        BasicNetworkUsageParser p = new BasicNetworkUsageParser();
        p.read(new ByteArrayInputStream(body));
        List<BasicNetworkUsageParser.NetworkUsageEvent> events = new ArrayList<>();
        while (p.hasNext()) {
            p.next();
            switch (p.tagId) {
                case BasicNetworkUsageParser.TAG_NEWCAP:
                    events.add(new BasicNetworkUsageParser.CapEvent(p.uid, p.deviceWallTime, p.periodId, p.contextId, p.networkType, p.mobileNetworkIdentifier, p.breachedLimit, p.hardCap));
                    break;
                case BasicNetworkUsageParser.TAG_UNCAP:
                    events.add(new BasicNetworkUsageParser.UncapEvent(p.uid, p.deviceWallTime, p.periodId, p.contextId, p.networkType, p.mobileNetworkIdentifier));
                    break;
                case BasicNetworkUsageParser.TAG_USAGERECORD:
                    events.add(new BasicNetworkUsageParser.BasicVPNStatistics(p.uid, p.deviceWallTime, p.periodId, p.contextId, p.networkType, p.mobileNetworkIdentifier,
                            p.txBytes, p.rxBytes, p.txTetheringBytes, p.rxTetheringBytes, p.capStatus, p.serverChecks, p.securityBlocks, p.c2Blocks));
                    break;
            }
        }
        return events;
    }

    private void record(String endpoint, String userKey, Map<String, String> query, Object content) {
        List<Upload> list = uploads.get(endpoint);
        if (list == null) {
            list = new ArrayList<>();
            uploads.put(endpoint, list);
        }
        list.add(new Upload(userKey, query, content));
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                String name = eq < 0 ? pair : pair.substring(0, eq);
                query.put(URLDecoder.decode(name, StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try (InputStream body = in) {
            return body.readAllBytes();
        }
    }

    /**
     * Runs the stand-in for a run of the app: arguments [port (default 8443)] [state file].
     */
    public static void main(String[] args) throws Exception {
        StandInServer standIn = new StandInServer(args.length > 1 ? new File(args[1]) : STATE);
        standIn.verbose = true;
        String address = standIn.start(args.length > 0 ? Integer.parseInt(args[0]) : 8443);
        System.out.println("Stand-in server on " + address + "; point the app at it with -Dzalnetra.server="
                + address + " -Djavax.net.ssl.trustStore=" + KEYSTORE + " -Djavax.net.ssl.trustStorePassword=" + PASSWORD);
    }
}
