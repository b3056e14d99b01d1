package org.mitre.metc;

import java.net.URI;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.abdera.Abdera;

//Holds the surface tables registered with the running service
public class SurfaceWarehouse {

  private static final SurfaceWarehouse instance = new SurfaceWarehouse();

  private final Abdera abdera = new Abdera();
  //Surface table URI -> time of its last registration in milliseconds
  private final Map cache = new ConcurrentHashMap();

  public static SurfaceWarehouse getInstance() {
    return instance;
  }

  public Abdera getAbdera() {
    return abdera;
  }

  public Map getCache() {
    return cache;
  }

  public void addSurfaceTable(URI surface) {
    cache.put(surface, System.currentTimeMillis());
  }
}
