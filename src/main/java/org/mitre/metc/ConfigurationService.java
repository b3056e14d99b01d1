/*
 * Serves two GET endpoints that work from JSON scenario files on the classpath, each loaded
 * through this class's class loader. The list endpoint reads scenarios.conf, which holds one
 * scenario resource name per line, and turns each scenario into an Atom entry. Each entry's title
 * carries the scenario's metadata as attributes, and its content lists the scenario's config
 * pairs. The configure endpoint loads one scenario named by the file parameter. For each config
 * key it sends a form POST to the given host on port 8000, using the key as the path. No state is
 * kept between calls.
 */
package org.mitre.metc;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.util.Date;
import java.util.Iterator;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;
import net.sf.json.JSONSerializer;

import org.apache.abdera.model.Entry;
import org.apache.abdera.model.Feed;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.io.IOUtils;

@Path("/configuration")
public class ConfigurationService {

  @GET
  @Produces("application/atom+xml")
  @Path("/list")
  public String produceRSS() throws MalformedURLException, IOException, URISyntaxException {
    SurfaceWarehouse warehouse = SurfaceWarehouse.getInstance();
    Feed feed = warehouse.getAbdera().newFeed();
    feed.setId("tag:surface.example,2010:/metc");
    feed.setTitle("Available Scenarios");
    feed.setSubtitle("METC Surface Simulation");
    feed.setUpdated(new Date());
    feed.addAuthor("Mule ESB");

    String filename="scenarios.conf";
    // If scenarios.conf is not on the classpath, the stream is null and building the reader fails.
    InputStream is = ConfigurationService.class.getClassLoader().getResourceAsStream(filename);
    BufferedReader br = new BufferedReader(new InputStreamReader(is));
    String scenarioFileName;
    // Each line is used verbatim as a resource name and yields exactly one feed entry.
    while ((scenarioFileName = br.readLine()) != null) {
      InputStream isScenario = ConfigurationService.class.getClassLoader().getResourceAsStream(scenarioFileName);
      String jsonData = IOUtils.toString(isScenario);
      isScenario.close();
      // The scenario must be a top-level JSON object that has name, config and the five metadata
      // keys read below; json-lib's getString throws when a key is absent.
      JSONObject json = (JSONObject)JSONSerializer.toJSON(jsonData);
      String name = json.getString("name");
      JSONObject config = json.getJSONObject("config");
      Entry entry = feed.addEntry();
      // The entry id ends with the resource name, so "a.json" gives
      // tag:surface.example,2010:/a.json.
      entry.setId("tag:surface.example,2010:/" + scenarioFileName);
      entry.setTitle(name);
      entry.getTitleElement().setAttributeValue("RecommendedUsers", json.getString("RecommendedUsers"));
      entry.getTitleElement().setAttributeValue("ExpectedTime", json.getString("ExpectedTime"));
      entry.getTitleElement().setAttributeValue("Status", json.getString("Status"));
      entry.getTitleElement().setAttributeValue("PreReq", json.getString("PreReq"));
      entry.getTitleElement().setAttributeValue("MovieFile", json.getString("MovieFile"));
      entry.getTitleElement().setAttributeValue("file", scenarioFileName);
      entry.setUpdated(new Date());
      entry.setPublished(new Date());
      // Builds one string of key:value pairs ending in <br>, so config {"/x":"1"} gives
      // "<![CDATA[/x:1<br>]]>".
      String content = "<![CDATA[";
      for (Iterator it = config.names().iterator(); it.hasNext();) {
        String key = (String)it.next();
        content = content + key + ":" + config.get(key) + "<br>";
      }
      content = content + "]]>";
      entry.setContent(content);
    }
    br.close();
    return feed.toString();

  }

  @GET
  @Produces("application/json")
  @Path("/configure")
  public String configure(@QueryParam("file") String file, @QueryParam("host") String host) throws IOException {
    // The file parameter is a classpath resource name, and the loaded text is parsed the same way
    // as in the list endpoint.
    InputStream is = ConfigurationService.class.getClassLoader().getResourceAsStream(file);
    String jsonTxt = IOUtils.toString(is);
    is.close();
    JSONObject json = (JSONObject)JSONSerializer.toJSON(jsonTxt);
    JSONObject config = json.getJSONObject("config");

    for (Iterator it = config.names().iterator(); it.hasNext();) {
      String key = (String)it.next();
      if (config.get(key) instanceof JSONArray){
        // For an array value, one PostMethod is reused and each element is posted as its own
        // request under the same field name.
        JSONArray sameUrl = (JSONArray)config.get(key);
        HttpClient client = new HttpClient();
        PostMethod method = new PostMethod("http://" + host + ":8000" + key);
        //TODO the headers should come from the conf file
        method.setRequestHeader("User-Agent","URLlib2/1.0 (Windows; U; Windows NT 6.0; en-US; rv:1.8.1.12)");
        method.setRequestHeader("Accept","text/plain");
        //Post each value of the array separately to the same URL
        for (int i = 0; i < sameUrl.size(); i++){
          // Each array element is cast to String.
          method.setRequestBody(new NameValuePair[] {new NameValuePair(key.substring(key.lastIndexOf("/")+1),(String)sameUrl.get(i))});
          //Content-Length of the URL-encoded "name=value" body set explicitly
          method.setRequestHeader("Content-Length",String.valueOf(method.getRequestEntity().getContentLength()));
          // Execute
          client.executeMethod(method);
          // Releasing the connection after each request lets the same method object be executed
          // again for the next element.
          method.releaseConnection();
        }
      } else {
        // A non-array value is cast to String and sent in a single POST.
        HttpClient client = new HttpClient();
        PostMethod method = new PostMethod("http://" + host + ":8000" + key);
        //TODO the headers should come from the conf file
        method.setRequestHeader("User-Agent","URLlib2/1.0 (Windows; U; Windows NT 6.0; en-US; rv:1.8.1.12)");
        method.setRequestHeader("Accept","text/plain");
        method.setRequestBody(new NameValuePair[] {new NameValuePair(key.substring(key.lastIndexOf("/")+1),(String)config.get(key))});
        // Execute
        client.executeMethod(method);
        method.releaseConnection();
      }
    }

    // Returns the scenario JSON unchanged; the responses to the POSTs are not read.
    return jsonTxt;

  }
}
