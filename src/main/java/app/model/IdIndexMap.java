package app.model;

import app.base.DrawableRes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Mapping of resource ids to indexes.
 */
public abstract class IdIndexMap {

  /** An indexed table of drawable ids. */
  public static final List ids = new ArrayList();
  

  /** Maps index to drawable id. */
  public final static Map idByIndex = new HashMap();
  
  
  /** Maps drawable id to index. */
  public final static Map indexById = new HashMap();
    
  static {
    ids.add(Integer.valueOf(DrawableRes.icon0));
    ids.add(Integer.valueOf(DrawableRes.icon1));
    ids.add(Integer.valueOf(DrawableRes.icon2));
    ids.add(Integer.valueOf(DrawableRes.icon3));
    ids.add(Integer.valueOf(DrawableRes.icon4));
    ids.add(Integer.valueOf(DrawableRes.icon5));
    ids.add(Integer.valueOf(DrawableRes.icon6));
    ids.add(Integer.valueOf(DrawableRes.icon7));
    ids.add(Integer.valueOf(DrawableRes.icon8));
    ids.add(Integer.valueOf(DrawableRes.icon9));
    ids.add(Integer.valueOf(DrawableRes.icon10));

    ids.add(Integer.valueOf(DrawableRes.icon11));
    ids.add(Integer.valueOf(DrawableRes.icon12));
    ids.add(Integer.valueOf(DrawableRes.icon13));

    ids.add(Integer.valueOf(DrawableRes.icon14));

    ids.add(Integer.valueOf(DrawableRes.icon15));

    ids.add(Integer.valueOf(DrawableRes.icon16));
    ids.add(Integer.valueOf(DrawableRes.icon17));
    ids.add(Integer.valueOf(DrawableRes.icon18));
    ids.add(Integer.valueOf(DrawableRes.icon19));
    ids.add(Integer.valueOf(DrawableRes.icon20));

    
    for (int i=0; i < ids.size(); i++) {
      
      idByIndex.put(Integer.valueOf(i), (Integer)ids.get(i));
      indexById.put((Integer)ids.get(i), Integer.valueOf(i));
    }
  }
}
