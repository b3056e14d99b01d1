// Plain stand-in for the surface table, a device that isn't here: it listens on port 8000,
// answers every request with 200 and prints one line a request, the path and the form body.
// Start: java stubs/SurfaceTable.java
import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpServer;

public class SurfaceTable {

  public static void main(String[] args) throws Exception {
    HttpServer server = HttpServer.create(new InetSocketAddress(8000), 0);
    server.createContext("/", exchange -> {
      String body = new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
      System.out.println(exchange.getRequestURI().getPath() + " " + body);
      exchange.sendResponseHeaders(200, -1);
      exchange.close();
    });
    server.start();
    System.out.println("Surface table stand-in listening on port 8000");
  }
}
