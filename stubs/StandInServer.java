/*
 * Stand-in for the servers that the app talks to and that can't be had here:
 * the SOAP gateway that looks a consumer up, the meter-reading service that takes
 * a reading and bills it, and its photo upload. One process on port 50000, which
 * stubs/hosts points the app's host names at. Consumers come from stubs/consumers.csv;
 * uploaded photos are stored in target/stub-uploads/.
 *
 * Run: java stubs/StandInServer.java   (from the project's root)
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StandInServer {
    public static final int PORT = 50000;
    public static final Path UPLOADS = Paths.get("target", "stub-uploads");
    private static final Path CONSUMERS = Paths.get("stubs", "consumers.csv");
    private static final DateTimeFormatter MR_DATE = DateTimeFormatter.ofPattern("dd.MM.uuuu");
    private static final AtomicLong invoiceNumber = new AtomicLong(3245678654L);
    private static HttpServer server;

    public static void main(String[] args) throws IOException {
        start();
        System.out.println("Stand-in servers listening on port " + PORT);
    }

    /** Starts the servers once; where the port is already taken, they are taken to run there. */
    public static synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        } catch (BindException alreadyRunning) {
            return;
        }
        server.createContext("/XISOAPAdapter/MessageServlet", exchange -> answer(exchange, fetchConsumer(body(exchange))));
        server.createContext("/SelfMeterReading", exchange -> answer(exchange, meterReading(body(exchange))));
        server.createContext("/UploadImage", exchange -> answer(exchange, uploadImage(body(exchange))));
        server.start();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** The gateway: the consumer whose installation (ANLAGE) or CA (VKONTO) the request names. */
    static Map<String, String> fetchConsumer(String soapRequest) throws IOException {
        String key = element(soapRequest, "VKONT");
        Map<String, String> consumer = findConsumer("ANLAGE", key);
        if (consumer == null) {
            consumer = findConsumer("VKONTO", key);
        }
        if (consumer == null) {
            Map<String, String> unknown = new LinkedHashMap<>();
            unknown.put("ACTIVE", "N");
            unknown.put("MESSAGE", "No consumer found for " + key);
            return unknown;
        }
        consumer.remove("TARIFF");
        return consumer;
    }

    /** The meter-reading service: checks the reading against the consumer and bills the units since PREVKWH. */
    static Map<String, String> meterReading(String json) throws IOException {
        Map<String, String> answer = new LinkedHashMap<>();
        String ca = field(json, "CA");
        Map<String, String> consumer = findConsumer("VKONTO", ca);
        String error = null;
        double reading = 0;
        LocalDate readDate = null;
        if (consumer == null) {
            error = "Unknown CA " + ca;
        } else if (!"Y".equals(consumer.get("ACTIVE"))) {
            error = consumer.get("MESSAGE");
        } else if (!consumer.get("ANLAGE").equals(field(json, "Installation")) || !consumer.get("MTR_NO").equals(field(json, "MeterNumber"))) {
            error = "Installation or meter number does not belong to CA " + ca;
        } else {
            try {
                readDate = LocalDate.parse(String.valueOf(field(json, "MRDate")), MR_DATE);
                reading = Double.parseDouble(String.valueOf(meterRead(json, "CKWH")));
            } catch (DateTimeParseException e) {
                error = "Reading date is not a date";
            } catch (NumberFormatException e) {
                error = "Meter reading is not a number";
            }
        }
        if (error != null) {
            answer.put("status", "E");
            answer.put("Message", error);
            return answer;
        }
        double units = Math.max(0, reading - Double.parseDouble(consumer.get("PREVKWH")));
        answer.put("status", "G");
        answer.put("Message", "Meter reading submitted successfully");
        answer.put("BillAmount", String.format(Locale.ROOT, "%.2f", units * Double.parseDouble(consumer.get("TARIFF"))));
        answer.put("InvoiceNumber", String.valueOf(invoiceNumber.incrementAndGet()));
        answer.put("DueDate", readDate.plusDays(15).format(MR_DATE));
        return answer;
    }

    /** The photo upload: stores the decoded image under the file name it is given. */
    static Map<String, String> uploadImage(String json) throws IOException {
        Map<String, String> answer = new LinkedHashMap<>();
        Files.createDirectories(UPLOADS);
        Files.write(UPLOADS.resolve(field(json, "FileName")), Base64.getDecoder().decode(field(json, "Image")));
        answer.put("status", "G");
        answer.put("Message", "Image stored");
        return answer;
    }

    private static Map<String, String> findConsumer(String column, String value) throws IOException {
        List<String> lines = Files.readAllLines(CONSUMERS, StandardCharsets.UTF_8);
        String[] header = lines.get(0).split(",", -1);
        for (String line : lines.subList(1, lines.size())) {
            String[] cells = line.split(",", -1);
            Map<String, String> row = new LinkedHashMap<>();
            for (int i = 0; i < header.length; i++) {
                row.put(header[i], i < cells.length ? cells[i] : "");
            }
            if (row.get(column).equals(value)) {
                return row;
            }
        }
        return null;
    }

    private static String element(String xml, String name) {
        Matcher m = Pattern.compile("<" + name + ">(.*?)</" + name + ">", Pattern.DOTALL).matcher(xml);
        return m.find() ? m.group(1).trim() : "";
    }

    private static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return m.find() ? m.group(1).replace("\\/", "/") : null;
    }

    private static String meterRead(String json, String registerCode) {
        Matcher m = Pattern.compile("\\{[^{}]*\"RegisterCode\"\\s*:\\s*\"" + registerCode + "\"[^{}]*\\}").matcher(json);
        return m.find() ? field(m.group(), "MeterRead") : null;
    }

    private static String body(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static void answer(HttpExchange exchange, Map<String, String> fields) throws IOException {
        List<String> pairs = new ArrayList<>();
        for (Map.Entry<String, String> e : fields.entrySet()) {
            pairs.add(quote(e.getKey()) + ":" + quote(e.getValue()));
        }
        byte[] bytes = ("{" + String.join(",", pairs) + "}").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String quote(String value) {
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
