/*
 * Records surface tables in the shared SurfaceWarehouse singleton and publishes them as an Atom
 * feed. POST /rss/registration/{name}, or GET /rss/debug/{name}, turns the name into an http URI
 * and adds it to the warehouse. GET /rss/feed walks the warehouse cache, which maps URIs to Long
 * timestamps, and emits one entry per registered URI.
 */
package org.mitre.metc;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Date;
import java.util.Iterator;

import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;

import org.apache.abdera.model.Entry;
import org.apache.abdera.model.Feed;

@Path("/rss")
public class RegistrationService {

  @GET
  @Produces("application/atom+xml")
  @Path("/feed")
  public String produceRSS() throws MalformedURLException {
    SurfaceWarehouse warehouse = SurfaceWarehouse.getInstance();
    Feed feed = warehouse.getAbdera().newFeed();
    feed.setId("tag:surface.example,2010:/metc");
    feed.setTitle("Registered Surface Tables");
    feed.setSubtitle("METC Surface Simulation");
    feed.setUpdated(new Date());
    feed.addAuthor("Mule ESB");

    // Cache keys are cast to URI, and their values to Long milliseconds, which become each entry's
    // updated time.
    for (Iterator it = warehouse.getCache().keySet().iterator(); it.hasNext();) {
      URI surface = (URI)it.next();
      Entry entry = feed.addEntry();
      entry.setId("tag:surface.example,2010:/" + surface.getHost()); //TODO this needs to be a unique tag
      entry.setTitle(surface.toURL().toString());
      entry.setUpdated(new Date((Long)warehouse.getCache().get(surface)));
      entry.setPublished(new Date());
      entry.addLink(surface.toURL().toString());
    }
    return feed.toString();

  }

  @POST
  @Produces("text/plain")
  @Path("/registration/{name}")
  public String sayHelloWithUri(@PathParam("name")final String name) {
    SurfaceWarehouse warehouse = SurfaceWarehouse.getInstance();
    try {
      URI surfaceHost = new URI("http://" + name);
      warehouse.addSurfaceTable(surfaceHost);
    } catch (URISyntaxException e) {
      return "bad uri syntax";
    }
    return "Hello " + name;
  }

  //For testing purposes from the browser
  @GET
  @Produces("text/plain")
  @Path("/debug/{name}")
  public String sayHelloWithUriDebug(@PathParam("name")final String name) {
    // Registers exactly as the POST endpoint does, but can be reached by a plain GET.
    SurfaceWarehouse warehouse = SurfaceWarehouse.getInstance();
    try {
      URI surfaceHost = new URI("http://" + name);
      warehouse.addSurfaceTable(surfaceHost);
    } catch (URISyntaxException e) {
      return "bad uri syntax";
    }
    return "Hello " + name;
  }
}
