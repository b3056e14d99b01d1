package org.mitre.metc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;

import org.apache.commons.io.IOUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class RegistrationServiceTest {

  static HttpServer server;
  static String base;

  @BeforeClass
  public static void startServer() throws Exception {
    ServerSocket socket = new ServerSocket(0);
    base = "http://localhost:" + socket.getLocalPort() + "/";
    socket.close();
    server = Main.start(base);
  }

  @AfterClass
  public static void stopServer() {
    server.stop(0);
  }

  static String call(String method, String path) throws Exception {
    HttpURLConnection connection = (HttpURLConnection)new URL(base + path).openConnection();
    connection.setRequestMethod(method);
    assertEquals(200, connection.getResponseCode());
    return IOUtils.toString(connection.getInputStream(), "UTF-8");
  }

  @Test
  public void registeredTablesAreInTheFeed() throws Exception {
    assertEquals("Hello table1:8000", call("POST", "rss/registration/table1:8000"));
    assertEquals("Hello table2", call("GET", "rss/debug/table2"));
    assertEquals("Hello table2", call("POST", "rss/registration/table2"));
    String feed = call("GET", "rss/feed");
    assertTrue(feed.contains("<title type=\"text\">Registered Surface Tables</title>"));
    assertTrue(feed.contains("<link href=\"http://table1:8000\"/>"));
    assertEquals(1, feed.split("<link href=\"http://table2\"/>").length - 1);
  }

  @Test
  public void badNameIsRefusedAndNotListed() throws Exception {
    assertEquals("bad uri syntax", call("POST", "rss/registration/bad%20table"));
    assertEquals("bad uri syntax", call("GET", "rss/debug/bad%20table"));
    assertFalse(call("GET", "rss/feed").contains("bad"));
  }
}
