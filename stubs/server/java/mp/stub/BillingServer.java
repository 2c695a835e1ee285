// Stand-in for the billing server: a small loopback HTTP server (JDK com.sun.net.httpserver) answering every request the client library makes.
package mp.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Answers from the plain files under the data directory (stubs/data). Every payment stays
 * unpaid until a test calls markPaid or markProductPaid; no request or file can change that.
 */
public class BillingServer {

    private static final String CARD_PREFIX = "$bt4|";

    private final File dataDir;
    private final Properties secrets = new Properties();
    private HttpServer server;
    private ExecutorService executor;
    private PrivateKey cardKey;

    private final List<String> statistics = Collections.synchronizedList(new ArrayList<String>());
    private final List<Received> received = Collections.synchronizedList(new ArrayList<Received>());
    private final Map<String, Payment> payments = Collections.synchronizedMap(new LinkedHashMap<String, Payment>());
    private final Set<String> paidCodes = Collections.synchronizedSet(new HashSet<String>());
    private final Map<String, Long> paidProducts = Collections.synchronizedMap(new LinkedHashMap<String, Long>());

    private static class Received {
        final String path;
        final Map<String, String> params;

        Received(String path, Map<String, String> params) {
            this.path = path;
            this.params = params;
        }
    }

    private static class Payment {
        final String code;
        final String serviceId;
        final long seenAt = System.currentTimeMillis();
        String userId;
        String productName;
        String amount;
        String currency;

        Payment(String code, String serviceId) {
            this.code = code;
            this.serviceId = serviceId;
        }
    }

    private BillingServer(File dataDir) throws IOException {
        this.dataDir = dataDir;
        Reader reader = Files.newBufferedReader(new File(dataDir, "secrets.properties").toPath(), StandardCharsets.UTF_8);
        try {
            secrets.load(reader);
        } finally {
            reader.close();
        }
    }

    /** Starts on an ephemeral loopback port with the data in stubs/data under the working directory. */
    public static BillingServer start() throws IOException {
        return start(new File("stubs/data"), 0);
    }

    public static BillingServer start(File dataDir, int port) throws IOException {
        BillingServer stub = new BillingServer(dataDir);
        stub.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        stub.executor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "billing-stand-in");
            thread.setDaemon(true);
            return thread;
        });
        stub.server.setExecutor(stub.executor);
        stub.server.createContext("/", stub::handle);
        stub.server.start();
        return stub;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public void markPaid(String paymentCode) {
        paidCodes.add(paymentCode);
    }

    public void markProductPaid(String serviceId, String productName) {
        paidProducts.put(serviceId + "\n" + productName, System.currentTimeMillis());
    }

    /** Decompressed JSON bodies of the statistics uploads, in arrival order. */
    public List<String> statistics() {
        synchronized (statistics) {
            return new ArrayList<String>(statistics);
        }
    }

    /** Parameters of the accepted requests whose path ends with pathSuffix; card fields decrypted. */
    public List<Map<String, String>> received(String pathSuffix) {
        List<Map<String, String>> result = new ArrayList<Map<String, String>>();
        synchronized (received) {
            for (Received r : received) {
                if (r.path.endsWith(pathSuffix)) {
                    result.add(r.params);
                }
            }
        }
        return result;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> params = readParams(exchange);

            if (path.equals("/api/in-app/service.xml")) {
                serveService(exchange, path, params);
            } else if (path.equals("/api/in-app/payment_status.xml")) {
                servePaymentStatus(exchange, path, params);
            } else if (path.equals("/api/in-app-payments/history.xml")) {
                serveHistory(exchange, path, params);
            } else if (path.startsWith("/api/in-app-payments/list-by-product/")) {
                serveProductList(exchange, path);
            } else if (path.equals("/mobile_widget")) {
                serveWidget(exchange, path, params);
            } else if (path.equals("/api/v1/in-app/android.json") && "POST".equals(exchange.getRequestMethod())) {
                serveStatistics(exchange);
            } else if (path.matches("/in-app/android/translations/[0-9]+\\.zip")) {
                serveTranslations(exchange, path);
            } else if (path.matches("/step/[A-Za-z0-9_]+")) {
                serveStep(exchange, path, params);
            } else {
                send(exchange, 404, "text/plain", "not found");
            }
        } catch (Exception e) {
            if (exchange.getResponseCode() == -1) {
                send(exchange, 500, "text/plain", String.valueOf(e));
            }
        } finally {
            exchange.close();
        }
    }

    private void serveService(HttpExchange exchange, String path, Map<String, String> params) throws IOException {
        String serviceId = params.get("service_id");
        File file = new File(dataDir, "services/" + serviceId + ".xml");
        if (!isSafeName(serviceId) || secrets.getProperty(serviceId) == null || !file.isFile()) {
            send(exchange, 200, "text/xml", "<mobile_inapp_response version=\"9.0\"><status code=\"-3\" message=\"Unknown service\"/></mobile_inapp_response>");
            return;
        }
        if (!accept(exchange, path, params, secrets.getProperty(serviceId))) {
            return;
        }
        send(exchange, 200, "text/xml", read(file).replace("{base}", baseUrl()));
    }

    private void servePaymentStatus(HttpExchange exchange, String path, Map<String, String> params) throws IOException {
        if (!accept(exchange, path, params, secretFor(params))) {
            return;
        }
        String code = params.get("payment_code");
        boolean paid = code != null && paidCodes.contains(code);
        send(exchange, 200, "text/xml", "<response><payment code=\"" + escape(code) + "\" status=\""
                + (paid ? "ok" : "pending") + "\" final=\"" + paid + "\"/></response>");
    }

    /**
     * Lists the service's earlier payments from history/SERVICE.xml and every payment the client
     * reported for it, each CONFIRMED only when marked paid.
     */
    private void serveHistory(HttpExchange exchange, String path, Map<String, String> params) throws Exception {
        String serviceId = params.get("service_id");
        if (!accept(exchange, path, params, secretFor(params))) {
            return;
        }
        StringBuilder xml = new StringBuilder("<payments>");
        File seed = new File(dataDir, "history/" + serviceId + ".xml");
        if (isSafeName(serviceId) && seed.isFile()) {
            NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(seed)
                    .getElementsByTagName("payment");
            for (int i = 0; i < nodes.getLength(); i++) {
                Map<String, String> attrs = new LinkedHashMap<String, String>();
                NamedNodeMap map = ((Element) nodes.item(i)).getAttributes();
                for (int j = 0; j < map.getLength(); j++) {
                    Node attr = map.item(j);
                    attrs.put(attr.getNodeName(), attr.getNodeValue());
                }
                attrs.put("service_id", serviceId);
                attrs.put("status", paidCodes.contains(attrs.get("payment_code")) ? "CONFIRMED" : "PENDING");
                appendElement(xml, "payment", attrs);
            }
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
        for (Payment p : paymentsOf(serviceId)) {
            Map<String, String> attrs = new LinkedHashMap<String, String>();
            attrs.put("payment_code", p.code);
            attrs.put("service_id", p.serviceId);
            attrs.put("user_id", p.userId);
            attrs.put("product_name", p.productName);
            attrs.put("sku", p.productName);
            attrs.put("cost", p.amount);
            attrs.put("currency", p.currency);
            attrs.put("timestamp", format.format(new Date(p.seenAt)));
            attrs.put("status", paidCodes.contains(p.code) ? "CONFIRMED" : "PENDING");
            appendElement(xml, "payment", attrs);
        }
        send(exchange, 200, "text/xml", xml.append("</payments>").toString());
    }

    /**
     * Path: SERVICE/DEVICE/PRODUCT/SIG with SIG = hash(SERVICE + DEVICE + PRODUCT + secret). Only
     * confirmed purchases of the product are listed.
     */
    private void serveProductList(HttpExchange exchange, String path) throws IOException {
        String[] parts = exchange.getRequestURI().getRawPath()
                .substring("/api/in-app-payments/list-by-product/".length()).split("/");
        if (parts.length != 4) {
            send(exchange, 404, "text/plain", "not found");
            return;
        }
        for (int i = 0; i < parts.length; i++) {
            parts[i] = URLDecoder.decode(parts[i].replace("+", "%2B"), "UTF-8");
        }
        String serviceId = parts[0];
        String productName = parts[2];
        String secret = secrets.getProperty(serviceId);
        if (secret == null || !hash(serviceId + parts[1] + productName + secret).equals(parts[3])) {
            send(exchange, 403, "text/plain", "wrong sig");
            return;
        }
        Map<String, String> params = new LinkedHashMap<String, String>();
        params.put("service_id", serviceId);
        params.put("device_id", parts[1]);
        params.put("product_name", productName);
        received.add(new Received(path, params));

        StringBuilder xml = new StringBuilder("<payments_list_response><status>OK</status><payments>");
        Long paidAt = paidProducts.get(serviceId + "\n" + productName);
        if (paidAt != null) {
            appendListEntry(xml, paidAt + "a0", productName);
        }
        for (Payment p : paymentsOf(serviceId)) {
            if (productName.equals(p.productName) && paidCodes.contains(p.code)) {
                // The client reads the purchase time from the digits before the first 'a'.
                appendListEntry(xml, p.code.matches("[0-9]+(a.*)?") ? p.code : p.seenAt + "a" + p.code, productName);
            }
        }
        send(exchange, 200, "text/xml", xml.append("</payments></payments_list_response>").toString());
    }

    private void serveWidget(HttpExchange exchange, String path, Map<String, String> params) throws IOException {
        if (!accept(exchange, path, params, secretFor(params))) {
            return;
        }
        String code = params.get("payment_code");
        String page = read(new File(dataDir, "widget.html"))
                .replace("{service_id}", escape(params.get("service_id")))
                .replace("{product_name}", escape(params.get("product_name")))
                .replace("{payment_code}", escape(code))
                .replace("{status}", code != null && paidCodes.contains(code) ? "Paid" : "Not paid");
        send(exchange, 200, "text/html", page);
    }

    private void serveStatistics(HttpExchange exchange) throws IOException {
        InputStream body = exchange.getRequestBody();
        if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
            body = new GZIPInputStream(body);
        }
        statistics.add(new String(readAll(body), StandardCharsets.UTF_8));
        send(exchange, 200, "application/json", "{\"status\":\"ok\"}");
    }

    /** Zips the files under translations/VERSION/, keeping their paths as the entry names. */
    private void serveTranslations(HttpExchange exchange, String path) throws IOException {
        String version = path.substring(path.lastIndexOf('/') + 1, path.length() - ".zip".length());
        File dir = new File(dataDir, "translations/" + version);
        if (!dir.isDirectory()) {
            send(exchange, 404, "text/plain", "no translations for " + version);
            return;
        }
        received.add(new Received(path, new LinkedHashMap<String, String>()));
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(zipped);
        addToZip(zip, dir, "");
        zip.close();
        exchange.getResponseHeaders().set("Content-Type", "application/zip");
        exchange.sendResponseHeaders(200, zipped.size());
        exchange.getResponseBody().write(zipped.toByteArray());
    }

    /**
     * Answers steps/NAME.xml, or steps/NAME.paid.xml when the request's payment was marked paid and
     * that file exists. Placeholders: {base}, {payment_code}.
     */
    private void serveStep(HttpExchange exchange, String path, Map<String, String> params) throws Exception {
        String name = path.substring("/step/".length());
        File file = new File(dataDir, "steps/" + name + ".xml");
        if (!file.isFile()) {
            send(exchange, 404, "text/plain", "no step " + name);
            return;
        }
        if (!accept(exchange, path, params, secretFor(params))) {
            return;
        }
        String code = params.get("payment_code");
        File paidFile = new File(dataDir, "steps/" + name + ".paid.xml");
        if (code != null && paidCodes.contains(code) && paidFile.isFile()) {
            file = paidFile;
        }
        send(exchange, 200, "text/xml", read(file).replace("{base}", baseUrl())
                .replace("{payment_code}", escape(code == null ? "" : code)));
    }

    /**
     * Checks sig against the other parameters (key=value in case-insensitive key order, then the
     * secret, MD5 in lower-case hex). A refused request gets 403 and false; an accepted one is
     * recorded with its card fields decrypted.
     */
    private boolean accept(HttpExchange exchange, String path, Map<String, String> params, String secret)
            throws IOException {
        TreeMap<String, String> sorted = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
        sorted.putAll(params);
        String sig = sorted.remove("sig");
        StringBuilder input = new StringBuilder();
        for (Map.Entry<String, String> e : sorted.entrySet()) {
            input.append(e.getKey()).append('=').append(e.getValue());
        }
        if (secret == null || sig == null || !hash(input.append(secret).toString()).equals(sig)) {
            send(exchange, 403, "text/plain", "wrong sig");
            return false;
        }
        Map<String, String> plain = new LinkedHashMap<String, String>();
        for (Map.Entry<String, String> e : params.entrySet()) {
            String value = e.getValue();
            plain.put(e.getKey(), value.startsWith(CARD_PREFIX) ? decrypt(value) : value);
        }
        received.add(new Received(path, Collections.unmodifiableMap(plain)));
        recordPayment(plain);
        return true;
    }

    private void recordPayment(Map<String, String> params) {
        String code = params.get("payment_code");
        String serviceId = serviceOf(params);
        if (isEmpty(code) || serviceId == null) {
            return;
        }
        synchronized (payments) {
            Payment p = payments.get(code);
            if (p == null) {
                p = new Payment(code, serviceId);
                payments.put(code, p);
            }
            if (!isEmpty(params.get("user_id"))) p.userId = params.get("user_id");
            if (!isEmpty(params.get("product_name"))) p.productName = params.get("product_name");
            if (!isEmpty(params.get("price_amount"))) p.amount = params.get("price_amount");
            if (!isEmpty(params.get("price_currency"))) p.currency = params.get("price_currency");
        }
    }

    private List<Payment> paymentsOf(String serviceId) {
        List<Payment> result = new ArrayList<Payment>();
        synchronized (payments) {
            for (Payment p : payments.values()) {
                if (p.serviceId.equals(serviceId)) {
                    result.add(p);
                }
            }
        }
        return result;
    }

    /** The service_id parameter, or else the service of the payment named by payment_code. */
    private String serviceOf(Map<String, String> params) {
        String serviceId = params.get("service_id");
        if (!isEmpty(serviceId)) {
            return serviceId;
        }
        Payment p = params.get("payment_code") == null ? null : payments.get(params.get("payment_code"));
        return p == null ? null : p.serviceId;
    }

    private String secretFor(Map<String, String> params) {
        String serviceId = serviceOf(params);
        return serviceId == null ? null : secrets.getProperty(serviceId);
    }

    private synchronized String decrypt(String value) {
        try {
            if (cardKey == null) {
                StringBuilder text = new StringBuilder();
                for (String line : read(new File(dataDir, "card_private_key.txt")).split("\n")) {
                    if (!line.startsWith("#")) {
                        text.append(line.trim());
                    }
                }
                cardKey = KeyFactory.getInstance("RSA").generatePrivate(
                        new PKCS8EncodedKeySpec(Base64.getDecoder().decode(text.toString())));
            }
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, cardKey);
            byte[] plain = cipher.doFinal(Base64.getDecoder().decode(value.substring(CARD_PREFIX.length())));
            return new String(plain, StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IOException | IllegalArgumentException e) {
            throw new IllegalStateException("cannot decrypt card field", e);
        }
    }

    /** Query parameters, then form parameters of a url-encoded POST body; a later key replaces an earlier one. */
    private static Map<String, String> readParams(HttpExchange exchange) throws IOException {
        Map<String, String> params = new LinkedHashMap<String, String>();
        parseForm(exchange.getRequestURI().getRawQuery(), params);
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if ("POST".equals(exchange.getRequestMethod()) && type != null
                && type.startsWith("application/x-www-form-urlencoded")) {
            parseForm(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8), params);
        }
        return params;
    }

    private static void parseForm(String form, Map<String, String> params) throws IOException {
        if (isEmpty(form)) {
            return;
        }
        for (String pair : form.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
    }

    private static void addToZip(ZipOutputStream zip, File dir, String prefix) throws IOException {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            if (f.isDirectory()) {
                addToZip(zip, f, prefix + f.getName() + "/");
            } else {
                zip.putNextEntry(new ZipEntry(prefix + f.getName()));
                zip.write(Files.readAllBytes(f.toPath()));
                zip.closeEntry();
            }
        }
    }

    private static void appendListEntry(StringBuilder xml, String code, String productName) {
        Map<String, String> attrs = new LinkedHashMap<String, String>();
        attrs.put("payment_code", code);
        attrs.put("product_name", productName);
        attrs.put("status", "CONFIRMED");
        appendElement(xml, "payment", attrs);
    }

    private static void appendElement(StringBuilder xml, String name, Map<String, String> attrs) {
        xml.append('<').append(name);
        for (Map.Entry<String, String> e : attrs.entrySet()) {
            if (e.getValue() != null) {
                xml.append(' ').append(e.getKey()).append("=\"").append(escape(e.getValue())).append('"');
            }
        }
        xml.append("/>");
    }

    static String hash(String s) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String escape(String s) {
        if (s == null) {
            return "";
        }
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    private static boolean isSafeName(String s) {
        return s != null && s.matches("[A-Za-z0-9_-]+");
    }

    private static String read(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            return new String(readAll(in), StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int len;
        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
    }

    /** Runs on the port given as the first argument (default 8089) until killed. */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        BillingServer stub = start(new File("stubs/data"), port);
        System.out.println(stub.baseUrl());
        new CountDownLatch(1).await();
    }
}
