// Stand-in for the outside e-signature service, for running and testing this project here; it is not
// the real service. It holds one account and signs by appending a line to the PDF it gets.
// Run: java stubs/EsignServer.java <port> <nik> <passphrase>   (listens on 127.0.0.1)
// POST /api/sign/pdf, multipart fields nik, passphrase and file (the PDF): answers 200 with the PDF and a
// signature line (NIK, time, SHA-256 of the bytes received), or 400 with the reason as text.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EsignServer {

    private static String nik;
    private static String passphrase;

    public static void main(String[] args) throws IOException {
        nik = args[1];
        passphrase = args[2];
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/api/sign/pdf", EsignServer::sign);
        server.start();
        System.out.println("E-signature stand-in listening on 127.0.0.1:" + args[0]);
    }

    private static void sign(HttpExchange exchange) throws IOException {
        Map<String, String> fields = fields(exchange);
        String pdf = fields.get("file");
        int status = 400;
        String answer;
        if (pdf == null) {
            answer = "PDF file is required";
        } else if (!nik.equals(fields.get("nik")) || !passphrase.equals(fields.get("passphrase"))) {
            answer = "Invalid NIK or passphrase";
        } else {
            status = 200;
            answer = pdf + "\n% e-signature: NIK " + nik + " at " + Instant.now() + " SHA-256 " + sha256(pdf) + "\n";
        }
        byte[] body = answer.getBytes(StandardCharsets.ISO_8859_1);
        exchange.getResponseHeaders().set("Content-Type", status == 200 ? "application/pdf" : "text/plain");
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    /** Multipart form fields by name; each value holds its bytes one char a byte (ISO-8859-1). */
    private static Map<String, String> fields(HttpExchange exchange) throws IOException {
        Map<String, String> fields = new HashMap<>();
        Matcher boundary = Pattern.compile("boundary=([^;]+)")
                .matcher(String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type")));
        if (!boundary.find()) {
            return fields;
        }
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        for (String part : body.split("--" + Pattern.quote(boundary.group(1)))) {
            int headersEnd = part.indexOf("\r\n\r\n");
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(part);
            if (headersEnd >= 0 && name.find() && name.start() < headersEnd) {
                fields.put(name.group(1), part.substring(headersEnd + 4, part.length() - 2));
            }
        }
        return fields;
    }

    private static String sha256(String bytes) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                    .digest(bytes.getBytes(StandardCharsets.ISO_8859_1)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
