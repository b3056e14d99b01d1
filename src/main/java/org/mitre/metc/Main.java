/*
 * Starts the HTTP server that serves the registration and configuration resources; start returns
 * the running server so callers such as tests can stop it.
 */
package org.mitre.metc;

import com.sun.jersey.api.container.httpserver.HttpServerFactory;
import com.sun.jersey.api.core.ClassNamesResourceConfig;
import com.sun.net.httpserver.HttpServer;

//Starts the service: java org.mitre.metc.Main [base URI]
public class Main {

  public static HttpServer start(String baseUri) throws Exception {
    HttpServer server = HttpServerFactory.create(baseUri,
        new ClassNamesResourceConfig(RegistrationService.class, ConfigurationService.class));
    server.start();
    return server;
  }

  public static void main(String[] args) throws Exception {
    // Takes the base URI from the first argument, else the local default on port 8080.
    String baseUri = args.length > 0 ? args[0] : "http://localhost:8080/";
    start(baseUri);
    System.out.println("METC surface service listening at " + baseUri);
  }
}
