/*
 * Tests run the service once per class on a free local port and reach it only over HTTP through
 * call. They check that registrations show up in the feed, that malformed names are refused, that
 * the scenario list follows the scenarios.conf resource, and that configure forwards each scenario
 * value to a fake table listening on port 8000.
 */
package org.mitre.metc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.sf.json.JSONObject;

import org.apache.abdera.model.Entry;
import org.apache.abdera.model.Feed;
import org.apache.commons.io.IOUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class ServiceTest {

  static HttpServer server;
  static String base;

  @BeforeClass
  public static void startServer() throws Exception {
    // Port 0 makes the OS pick a free port; the socket is closed so the service can bind that same
    // port.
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
    // Any status other than 200 fails the test before the body is read, so even refusals must come
    // back with 200.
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
    // Splitting on the link counts its occurrences: one match gives two pieces, 2 - 1 = 1, so
    // table2 is listed exactly once although it was named twice.
    assertEquals(1, feed.split("<link href=\"http://table2\"/>").length - 1);
  }

  @Test
  public void badNameIsRefusedAndNotListed() throws Exception {
    // %20 decodes to a space, which the service answers with an error text rather than an error
    // status.
    assertEquals("bad uri syntax", call("POST", "rss/registration/bad%20table"));
    assertEquals("bad uri syntax", call("GET", "rss/debug/bad%20table"));
    assertFalse(call("GET", "rss/feed").contains("bad"));
  }

  static String resource(String name) throws Exception {
    return IOUtils.toString(ServiceTest.class.getClassLoader().getResourceAsStream(name), "UTF-8");
  }

  @Test
  public void listHasAnEntryPerScenario() throws Exception {
    // Each line names a scenario JSON resource; the feed entries must follow the same order,
    // titled by the file's name field and carrying the file name as an attribute.
    String[] files = resource("scenarios.conf").split("\n");
    Feed feed = (Feed)SurfaceWarehouse.getInstance().getAbdera().getParser()
        .parse(new StringReader(call("GET", "configuration/list"))).getRoot();
    assertEquals("Available Scenarios", feed.getTitle());
    assertEquals(files.length, feed.getEntries().size());
    for (int i = 0; i < files.length; i++) {
      Entry entry = feed.getEntries().get(i);
      assertEquals(JSONObject.fromObject(resource(files[i])).getString("name"), entry.getTitle());
      assertEquals(files[i], entry.getTitleElement().getAttributeValue("file"));
    }
  }

  @Test
  public void configurePostsEachValueToTheTable() throws Exception {
    final List received = new ArrayList();
    // The fake table binds fixed port 8000, where the service's posts for host=localhost arrive.
    HttpServer table = HttpServer.create(new InetSocketAddress(8000), 0);
    table.createContext("/", exchange -> {
      received.add(exchange.getRequestURI().getPath() + " " + IOUtils.toString(exchange.getRequestBody(), "UTF-8"));
      // A length of -1 sends the 200 with no response body.
      exchange.sendResponseHeaders(200, -1);
      exchange.close();
    });
    table.start();
    try {
      // configure echoes the scenario file unchanged while posting its values to the table.
      assertEquals(resource("departures.json"), call("GET", "configuration/configure?file=departures.json&host=localhost"));
      assertEquals(resource("runways.json"), call("GET", "configuration/configure?file=runways.json&host=localhost"));
    } finally {
      table.stop(0);
    }
    // Expected order shows one post per flight and form-encoded values, so a runway such as 4R/22L
    // arrives as 4R%2F22L.
    assertEquals(Arrays.asList("/config/airport airport=KBOS", "/config/flights flights=AAL101",
        "/config/flights flights=UAL202", "/config/flights flights=DAL303",
        "/config/runways runways=4R%2F22L", "/config/runways runways=9%2F27"), received);
  }
}
