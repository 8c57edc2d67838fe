// Stand-in for the two Google Apps Script web apps the booking form posts to: the order script,
// which adds the order to a sheet, and the e-mail script, which mails the customer a confirmation.
// The sheet is an orders file and the mail service an outbox folder.
// Run: java stubs/ScriptsStandIn.java [port] [folder]
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.Map;

public class ScriptsStandIn {
    static final String[] FIELDS = {"wash", "vehicle", "modelName", "fullName", "phone", "addressLine1",
            "addressLine2", "city", "state", "pin", "landmark", "email"};
    static Path folder;
    static int mails;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        folder = Paths.get(args.length > 1 ? args[1] : "stand-in");
        Files.createDirectories(folder.resolve("outbox"));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        // Any deployment id before /exec is accepted here, whereas Apps Script answers only for a
        // script's own deployed id.
        server.createContext("/macros/s/", ScriptsStandIn::handle);
        server.start();
        System.out.println("Scripts stand-in at http://127.0.0.1:" + server.getAddress().getPort()
                + "/macros/s/ writing to " + folder.toAbsolutePath());
    }

    static synchronized void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2)
                form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
        }
        String action = exchange.getRequestMethod().equals("POST")
                && exchange.getRequestURI().getPath().matches("/macros/s/[^/]+/exec") ? form.get("action") : null;
        if ("registerOrder".equals(action)) {
            StringBuilder line = new StringBuilder();
            for (String field : FIELDS)
                line.append(line.length() > 0 ? "\t" : "").append(form.getOrDefault(field, ""));
            Files.writeString(folder.resolve("orders.tsv"), line + "\n",
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            System.out.println("registerOrder: " + line);
            reply(exchange, 200, "Order registered");
        } else if ("sendEmail".equals(action)) {
            StringBuilder mail = new StringBuilder("To: " + form.get("email") + "\nSubject: Your "
                    + form.get("wash") + " booking\n\nDear " + form.get("fullName") + ",\n\nWe have your booking:\n");
            for (String field : FIELDS)
                mail.append(field).append(": ").append(form.getOrDefault(field, "")).append("\n");
            Path file = folder.resolve("outbox").resolve(System.currentTimeMillis() + "-" + ++mails + ".eml");
            Files.writeString(file, mail);
            System.out.println("sendEmail: " + file);
            reply(exchange, 200, "Successfully Submitted");
        } else {
            System.out.println("refused: " + exchange.getRequestMethod() + " " + exchange.getRequestURI());
            // Unknown actions get a 400 here, whereas an Apps Script web app returns whatever its
            // doPost produces.
            reply(exchange, 400, "Unknown action");
        }
    }

    static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
