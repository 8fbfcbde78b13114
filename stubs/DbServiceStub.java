/*
 * Stand-in for the user's DB web service (the "DB server" of the app's settings), which can't be
 * had here. A small working replacement: it serves GET /<servicename>?code=<code>, looks the code
 * up in a CSV list (the same kind of file the app imports: fields split by comma, else semicolon)
 * and answers "OK - <the matching line>" when a line holds the code as one of its fields, else
 * "KO-<code> not found".
 *
 * Run: java stubs/DbServiceStub.java <list.csv> <port> <servicename>
 */
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

public class DbServiceStub {

    static String answer(List<String> lines, String code) {
        for (String line : lines) {
            String[] fields = line.replace("\"", "").split(line.contains(",") ? "," : ";");
            for (String field : fields) {
                if (field.trim().equals(code.trim())) return "OK - " + line;
            }
        }
        return "KO-" + code + " not found";
    }

    static String code(String query) {
        if (query == null) return "";
        for (String pair : query.split("&")) {
            if (pair.startsWith("code=")) return URLDecoder.decode(pair.substring(5), StandardCharsets.UTF_8);
        }
        return "";
    }

    public static void main(String[] args) throws Exception {
        List<String> lines = Files.readAllLines(Paths.get(args[0]), StandardCharsets.ISO_8859_1);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[1])), 0);
        server.createContext("/" + args[2], exchange -> {
            byte[] body = answer(lines, code(exchange.getRequestURI().getRawQuery())).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.out.println("DB service stub on 127.0.0.1:" + args[1] + "/" + args[2]);
    }
}
