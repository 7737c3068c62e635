/*
 * Builds a tree of map groups, each node holding its own map parameter descriptors, an optional
 * list of child groups and a link back to its parent. Zoom limits and menu item counts are
 * computed on demand by walking the descriptors and recursing into the children. The description
 * and the display path are resolved the other way, upward through the parent links. The child list
 * stays null until addGroup first receives a non-null entry, so callers of the accessors that
 * return it must allow for null.
 */
package org.osmdroid.tileprovider.util;

import android.graphics.RectF;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A group structure to hold information about maps and groups
 */
public class MapGroup {
  /**
   * Values for groupType; menuItemCount counts nodes of type GROUP_MENUITEM and hasSubitems looks
   * for direct children of type GROUP_SAME.
   */
  public static final int GROUP_MENUITEM  = 1;
  public static final int GROUP_SAME      = 2;
  public static final int GROUP_GROUPITEM = 3;
  
  
  /**
   * Link used by groupName and getDescription to walk toward the root; null marks the root.
   */
  private final MapGroup               parent;
  public final String name;
  private List<MapGroup>         leaves; // null until the first group is added
  private int                    groupType;

  protected List<MapParameterDescriptor> mapParameter;
  protected String iconImg;
  private   String iconHiresImg;
  protected String description;
  protected String moreInfo;
  protected String prefix; 
  private   String id;

  
  /**
   * Leaves groupType at 0, which matches none of the three constants, so this node is never
   * counted by menuItemCount nor matched by hasSubitems.
   */
  public MapGroup(MapGroup parent) {

    this.parent = parent;
    this.name = "";
    
    init();
  }
  
  public MapGroup(MapGroup parent, String name, int type) {
    this.parent = parent;
    this.name = name;
    this.groupType = type;
    
    init();
  }
  
  private void init() {
    this.mapParameter = new ArrayList<MapParameterDescriptor>();
  }

  /**
   * Add a group branch
   */
  public void addGroup(MapGroup entry) {
    if(entry == null) return;
    if(leaves == null) leaves= new ArrayList<MapGroup>();
    leaves.add(entry);
  }
  
  /**
   * return the parent of the this object
   * 
   * @return the parent group, null for the root
   */
  public MapGroup getParent() {
    return parent;
  }
  
  /**
   * return the name of the current group.
   * 
   * @return the name you supplied previously
   */
  public String getName() {
    return name;
  }
  
  
  /**
   * Recursive count of GROUP_MENUITEM nodes in the subtree rooted at grp, grp itself included; the
   * no-argument overload applies the same rule starting from this node.
   */
  public int menuItemCount(MapGroup grp) {
    int               res = 0;

    // check if we have to count ourselves
    if(grp.groupType == GROUP_MENUITEM) res++;
    if(grp.leaves != null) {
      // add all our leaves
      for(MapGroup subentry : grp.leaves) {
        res += menuItemCount(subentry);
      }
    }
    return res;
  }

  public int menuItemCount() {
    int               res = 0;

    // check if we have to count ourselves
    if(groupType == GROUP_MENUITEM) res++;
    if(leaves != null) {
      // add all our leaves
      for(MapGroup subentry : leaves) {
        res += menuItemCount(subentry);
      }
    }
    return res;
  }
  
  public Collection<MapGroup>leaves() {
    return leaves;
  }

  /**
   * Largest maxZoom over this node's descriptors and, recursively, every descendant group; 0 when
   * there are none.
   */
  public int maxZoom() {
    int                       maxZoom = 0;

    for(MapParameterDescriptor desc : this.mapParameter) {
      if(desc.maxZoom() > maxZoom) maxZoom = desc.maxZoom();
    }
    if(this.leaves != null) {
      for(MapGroup subentry : this.leaves) {
        if(subentry.maxZoom() > maxZoom) maxZoom = subentry.maxZoom();
      }
    }
    
    return maxZoom;
  }

  /**
   * Starts at MAX_ZOOM (999) and keeps the lowest minZoom seen, so a descriptor without maps, which
   * reports MAX_ZOOM, counts only when nothing else does.
   */
  public int minZoom() {
    int                       minZoom = MapParameterDescriptor.MAX_ZOOM;
 
    for(MapParameterDescriptor desc : this.mapParameter) {
      if(desc.minZoom() < minZoom) minZoom = desc.minZoom();
    }
    if(this.leaves != null) {
      for(MapGroup subentry : this.leaves) {
        if(subentry.minZoom() < minZoom) minZoom = subentry.minZoom();
      }
    }
    
    return minZoom;
  }

  public int groupCount() {
    return leaves == null ? 0 : leaves.size();
  }


  public MapGroup groupAt(int index) {
    return leaves == null ? null : leaves.get(index);
  }


  /**
   * Prefixes each ancestor's name while climbing the parent links, so for a child B of a root
   * named A the result is ">> A>> B".
   */
  public String groupName() {
    StringBuilder         sb = new StringBuilder();
    MapGroup              p;
    
    sb.append(">> " + name);
    p = parent;
    while(p != null) {
      sb.insert(0, ">> " + p.name);
      p = p.getParent();
    }
    return sb.toString();
  }

  public List<MapParameterDescriptor> mapDescriptors() {
    if(mapParameter == null) mapParameter = new ArrayList<MapParameterDescriptor>();
    return mapParameter;
  }

  /**
   * Only direct children are checked, not deeper descendants.
   */
  public boolean hasSubitems() {
    if(this.leaves != null) {
      for(MapGroup leaf : this.leaves) {
        if(leaf.groupType == GROUP_SAME) return true;
      }
    }
    return false;
  }
  
  /**
   * Unions the area rectangles of this node's own descriptors only, starting from an empty RectF;
   * child groups are not included.
   */
  public RectF maximumRectangle() {
    RectF               ret = new RectF();
    
    if(mapParameter == null) mapParameter = new ArrayList<MapParameterDescriptor>();
    
    for(MapParameterDescriptor desc : mapParameter) {
      for(MapArea area : desc.maps) {
        RectF         max = area.maximumRectangle();
        ret.union(max);
      }
    }
    return ret;
  }
  

  /**
   * Returns null when no descriptor has exactly this id. Otherwise it returns the first match,
   * paired with the descriptor right after it when that one is a forecast whose id begins with
   * searchId; ids radar then radar_fc give both.
   */
  public MapParameterDescriptor[] findMapParameter(String searchId) {
    MapParameterDescriptor[]     mapParam = null;
    
    for(int i = 0; i < mapParameter.size(); i++) {
      MapParameterDescriptor desc = mapParameter.get(i);
      if(desc.id != null && desc.id.equals(searchId) ) {
        if(getMapParameter(i+1) != null && getMapParameter(i+1).isForecast() && getMapParameter(i+1).id() != null && getMapParameter(i+1).id().startsWith(searchId)) {
          mapParam = new MapParameterDescriptor[] { desc, getMapParameter(i+1) };
        } else {
          mapParam = new MapParameterDescriptor[] { desc }; 
        }
        break;
      }
    }
   
    return mapParam;
  }

  public MapParameterDescriptor getMapParameter(int index) {
    // Returns null instead of throwing for an index at or past the end, which lets
    // findMapParameter probe i+1 after the last entry.
    return mapParameter == null || index >= mapParameter.size() ? null : mapParameter.get(index);
  }


  public List<MapGroup> getLeaves() {
   return this.leaves;
  }


  public int getType() {
      return groupType;
  }


  public int getMapParameterCount() {
    return mapParameter.size();
  }


  public String getIconName() {
    return this.iconImg;
  }

  public String getIconHiresName() {
    // Derives and caches the @2x name on first use; while iconImg is null the result stays null
    // and is recomputed on each call.
    if(iconHiresImg == null) iconHiresImg = MapParameterDescriptor.toHires(this.iconImg);
    return this.iconHiresImg;
  }

  public void setIconName(String value) {
    this.iconImg = value;
  }

  /**
   * Falls back to the nearest ancestor that has a description, returning null only if none on the
   * path to the root does.
   */
  public String getDescription() {
    String     ret = this.description;
    MapGroup   current = this.parent;
    
    while(ret == null && current != null) {
      ret = current.description;
      current = current.parent;
    }
    
    return ret;
  }

  public void setId(String newValue) {
    this.id = newValue;
  }

  public String getId() {
    return this.id;
  }

}
