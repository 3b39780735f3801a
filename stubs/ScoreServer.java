// Stand-in for the game's score server and the proxy in front of it, for runs on this machine;
// it is not the real server. It listens on 127.0.0.1 at the port given, takes the POST that
// UploadThread sends, reads the fields one a line (a backslash keeps a following backslash or
// newline and turns any other character into '?'), prints them, and answers "upload-OK" to an upload (first field "upload", then the
// time mm:ss and the client tag) and "upload-error" to anything else.
// Run with the JDK alone: java stubs/ScoreServer.java PORT

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class ScoreServer {

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
            List<String> fields = fields(body);
            boolean upload = "POST".equals(exchange.getRequestMethod())
                    && fields.size() == 3
                    && fields.get(0).equals("upload")
                    && fields.get(1).matches("[0-9][0-9]:[0-5][0-9]")
                    && !fields.get(2).isEmpty();
            System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI()
                    + " for " + exchange.getRequestHeaders().getFirst("X-Online-host") + ": " + fields);
            byte[] answer = ((upload ? "upload-OK" : "upload-error") + "\n").getBytes(StandardCharsets.ISO_8859_1);
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
        System.out.println("score server stand-in listening on 127.0.0.1:" + port);
    }

    /** The body's lines, read by the same rules as the game's LineParser. */
    static List<String> fields(String body) {
        List<String> fields = new ArrayList<>();
        StringBuilder field = new StringBuilder();
        for (int i = 0; i < body.length(); i++) {
            char c = body.charAt(i);
            if (c == '\\' && i + 1 < body.length()) {
                c = body.charAt(++i);
                field.append(c == '\\' || c == '\n' ? c : '?');
            } else if (c == '\n') {
                fields.add(field.toString());
                field.setLength(0);
            } else {
                field.append(c);
            }
        }
        if (field.length() > 0) {
            fields.add(field.toString());
        }
        return fields;
    }
}
