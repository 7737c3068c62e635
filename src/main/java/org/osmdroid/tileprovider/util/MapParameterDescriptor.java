/*
 * Describes one map layer: how its URL is built, the geographic areas it covers and the time steps
 * it offers. The areas in maps drive the zoom range, the bounding rectangle and both containment
 * checks. The tile-coordinate check caches a per-zoom tile rectangle on each bounding rect the
 * first time it is needed. getUrlParameter joins baseUrl with either pattern, where every $dtg is
 * replaced by the formatted start time, or a /dtg/ path segment. The dtgs object supplies the
 * frame count and the frame spacing from which displayTimeInterval picks a delay.
 */
package org.osmdroid.tileprovider.util;

import android.graphics.Point;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import microsoft.mappoint.TileSystem;

public class MapParameterDescriptor {
  public  Dtgs                          dtgs=new Dtgs();
  public  List<MapArea>                 maps = new ArrayList<MapArea>(4);
  public  List<Integer>                 countryCodes = new ArrayList<Integer>();
  public  List<Integer>                 pressureLevels;
  protected String                      name;
  public String                         id;
  private String                        baseUrl;
  private String                        pattern;
  private String                        description;
  private int                           forecast;
  private String                        legend;
  /**
   * Upper sentinel that minZoom returns when there is no area.
   */
  static  final public int              MAX_ZOOM = 999;
  private int                           transparent;
  private String                        dateFormat;

  public String toString() {
    final String       NEW_LINE = System.getProperty("line.separator");
    
    String             res = getClass().getName() + " Object {" + NEW_LINE;
    
    res += " name: " + name;
    res += " baseUrl: " + baseUrl;
    res += " pattern: " + pattern;
    res += " description: " + description;
    res += " forecast: " + forecast;
    res += " dtgs: " + dtgs;
    res += " maps: " + maps;
    res += " transparent: " + transparent;
    res += "}";
    return res;
  }
  
  
  /**
   * Takes the text after the last dot of pattern, so "$dtg/tile.png" gives ".png"; without a
   * pattern the result is ".jpg".
   */
  public String getExtension() {
    return pattern != null ? "." + getEnding(pattern) : ".jpg";
  }


  public String getName() {
    return this.name;
  }

  public String id() {
    return this.id;
  }
  public String getDescription() {
    return this.description;
  }


  public String getBaseUrl() {
    return this.baseUrl;
  }


  public String getPattern() {
    return this.pattern;
  }

  public String getLegend() {
    return this.legend;
  }
  
  public void setForecast(int value) {
    this.forecast = value;
  }
  
  public void setDescription(String value) {
    this.description = value;
  }


  public void setTransparent(int value) {
    this.transparent = value;
  }
  
  public void setBaseUrl(String value) {
    this.baseUrl = value;
  }
  
  public void setPattern(String value) {
    this.pattern = value;
    
  }
  public void setLegend(String value) {
    this.legend = value;
  }
  public void setDateFormat(String value) {
    this.dateFormat = value;
  }

  static public String toHires(String url) {
    String       ret = url;

    if(url != null) {
      int           dot = url.lastIndexOf('.');
      if(dot != -1) {
        // insert "@2x" before the extension unless it is already there
        if(dot >= 3 && !"@2x".equals(url.substring(dot-3,dot))){
          StringBuilder       sb = new StringBuilder(url);
          
          sb.insert(dot, "@2x");
          ret = sb.toString();
        }
      }
    }
    return ret;
  }
  /**
   * Splits on every dot and keeps the last piece, so a name without a dot comes back whole.
   */
  static public String getEnding(String filename) {
    //split the string after the . sign
    String[] filenameArray = filename.split("\\.");

    //take last result from array which is the ending
    String extension = filenameArray[filenameArray.length - 1];

    return extension;
  }


  /**
   * True as soon as any bounding rect of any area contains the point; the areas' zoom limits play
   * no part here.
   */
  public boolean contains(double latitude, double longitude) {
    boolean        res = false;
    
    // check for geo bounding rectangle
    loop:
      for(MapArea area : maps) {
        for(MapBoundingRect bounds : area.boundingRects()) {
          if(bounds.contains(latitude, longitude))  {
            res = true;
            break loop;
          }
        }
      }
    
    return res;
  }

  public boolean contains(int mapX, int mapY, int level) {
    boolean        res = false;
    
    // check the tile rectangle of each bounding rectangle, computed lazily per zoom level
    loop:
      for(MapArea area : maps) {
        // Skipping areas outside their zoom range also ensures that bounds.rect[level] below was
        // filled, since only the indices minZoom to maxZoom are populated.
        if(level < area.minZoom() || level > area.maxZoom()) continue;
        for(MapBoundingRect bounds : area.boundingRects()) {
          if(bounds.rect == null) {
            Point           p = new Point();
            
            // The cache is stored on the bounds object, so later calls at any zoom in this area's
            // range reuse it. Corner 1 supplies the tile x and y for the constructor, corner 2
            // sets right and bottom, and p is reused as the output of each conversion.
            bounds.rect = new MapBoundingRect.MapBlockRect[area.maxZoom()+1];
            for(int i = area.minZoom(); i <= area.maxZoom(); i++) {
              TileSystem.LatLongToPixelXY(bounds.latitude1, bounds.longitude1, i, p);
              TileSystem.PixelXYToTileXY(p.x, p.y, p, TileSystem.getTileSize());
              bounds.rect[i] = new MapBoundingRect.MapBlockRect(p.x, p.y);
              TileSystem.LatLongToPixelXY(bounds.latitude2, bounds.longitude2, i, p);
              TileSystem.PixelXYToTileXY(p.x, p.y, p, TileSystem.getTileSize());
              bounds.rect[i].right = p.x; bounds.rect[i].bottom = p.y;
            }
          }
          if(bounds.rect[level].contains(mapX, mapY))  {
            res = true;
            break loop;
          }
        }
      }
    
    return res;
  }

  /**
   * return the map parameter url from the given start time
   * 
   * @param from start time of the map
   * @return complete url of the map parameter
   */
  public String getUrlParameter(Calendar from) {
    StringBuilder     sb = new StringBuilder();
    
    sb.append(baseUrl);
    // Calendar.MONTH is zero-based, hence the +1. The result is year, month, day, an underscore,
    // then hour and minute with zero padding, so 9:05 ends in _0905. Locale.ENGLISH keeps the
    // digits ASCII whatever the device locale.
    String         dtg = String.format(Locale.ENGLISH, "%04d%02d%02d_%02d%02d", from.get(Calendar.YEAR), from.get(Calendar.MONTH) + 1, from.get(Calendar.DAY_OF_MONTH),
                                                                                from.get(Calendar.HOUR_OF_DAY), from.get(Calendar.MINUTE));
    if(pattern != null) {
      sb.append(pattern);
      replacePattern(sb, "$dtg", dtg);
    } else {
      // Without a pattern the time becomes its own path segment after baseUrl.
      sb.append("/" +  dtg + "/");
    }
     
    return sb.toString();
  }

  
  static void replacePattern(StringBuilder working, String pattern, String replacement) {
    while(working.indexOf(pattern) != -1) {
      int                     index = working.indexOf(pattern);
        
      working.replace(index, index + pattern.length(), replacement); 
    }
  }


  public long displayTimeInterval() {
    long                   frameIntervalMs = dtgs.frameTimeInterval();
    long                   displayTimeInterval;

    // Tiers by frame spacing: up to 15 minutes gives 400, up to 30 minutes gives 500, up to an
    // hour gives 600, and anything longer gives 800. A 20-minute spacing of 1,200,000 ms lands in
    // the second tier, 500.
    if(frameIntervalMs <= 15 * 60 * 1000) displayTimeInterval = 400;
    else if(frameIntervalMs <= 30 * 60 * 1000) displayTimeInterval = 500;
    else if(frameIntervalMs <= 60 * 60 * 1000) displayTimeInterval = 600;
    else displayTimeInterval = 800;
    
    return displayTimeInterval;
  }


  public int frames() {
    // Zero for a null or empty dtgs.
    return dtgs == null || dtgs.isEmpty() ? 0 : dtgs.size();
  }


  public RectF maximumRectangle() {
    RectF               ret = new RectF();
    int                 i = 0;
    
    for(MapArea area : maps) {
      RectF         max = area.maximumRectangle();
      // The first area is copied with set rather than unioned into the empty starting rectangle,
      // so with one area the result is exactly that area's rectangle; with no areas an empty RectF
      // is returned.
      if(i++ != 0) ret.union(max);
      else ret.set(max);
    }
    
    return ret;
  }


  /**
   * 0 when there are no areas; minZoom mirrors this with MAX_ZOOM.
   */
  public int maxZoom() {
    int                       ret = 0;
    
    if(maps != null) {
      for(MapArea m : this.maps) {
        if(m.maxZoom() > ret) ret = m.maxZoom();
      }
    }
    return ret;
  }

  public int minZoom() {
    int                       ret = MAX_ZOOM;
    
    if(maps != null) {
      for(MapArea m : this.maps) {
        if(m.minZoom() < ret) ret = m.minZoom();
      }
    }
    return ret;
  }


  public boolean isForecast() {
    return forecast != 0;
  }

}
