/*
 * Stand-in for the HTTP endpoint that SQL reports (report destination kind HTTP) and the reports
 * module's HTTP deliveries are delivered to, for tries on loopback. It takes POST and PUT on any
 * path, answers 401 unless the request carries
 * "Authorization: Bearer TOKEN", and otherwise stores the body in DIR under the file name of its
 * Content-Disposition (or a numbered name) and answers 204.
 *
 * Start: java stubs/report-receiver/ReportReceiver.java PORT TOKEN DIR
 * (port 0 picks a free one; it prints "READY <port>").
 */

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicInteger;

public final class ReportReceiver {
    public static void main(String[] args) throws Exception {
        String expected = "Bearer " + args[1];
        Path dir = Files.createDirectories(Path.of(args[2]));
        AtomicInteger count = new AtomicInteger();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            String method = exchange.getRequestMethod();
            int status;
            if (!method.equals("POST") && !method.equals("PUT")) {
                status = 405;
            } else if (!expected.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                status = 401;
            } else {
                String disposition = exchange.getRequestHeaders().getFirst("Content-Disposition");
                String name = disposition != null && disposition.matches(".*filename=\"[^\"/\\\\]+\".*")
                        ? disposition.replaceAll(".*filename=\"([^\"]+)\".*", "$1")
                        : "report-" + count.incrementAndGet();
                Files.write(dir.resolve(name.replace("..", "_")), exchange.getRequestBody().readAllBytes());
                System.out.println(method + " " + exchange.getRequestURI() + " -> " + dir.resolve(name));
                status = 204;
            }
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        server.start();
        System.out.println("READY " + server.getAddress().getPort());
    }
}
