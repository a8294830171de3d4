/*
 * Builds, once at class load, a list of twenty-one theme attribute ids for category icons, plus
 * two maps that translate between each id and its list position.
 */
package app.model;


import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import com.dravavik.freelogbook.R;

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
    // List order defines each index, so inserting or reordering an entry changes the index of
    // every id after it.
    ids.add(Integer.valueOf(R.attr.cat_icon0));
    ids.add(Integer.valueOf(R.attr.cat_icon1));
    ids.add(Integer.valueOf(R.attr.cat_icon2));
    ids.add(Integer.valueOf(R.attr.cat_icon3));
    ids.add(Integer.valueOf(R.attr.cat_icon4));
    ids.add(Integer.valueOf(R.attr.cat_icon5));
    ids.add(Integer.valueOf(R.attr.cat_icon6));
    ids.add(Integer.valueOf(R.attr.cat_icon7));
    ids.add(Integer.valueOf(R.attr.cat_icon8));
    ids.add(Integer.valueOf(R.attr.cat_icon9));
    ids.add(Integer.valueOf(R.attr.cat_icon10));

    ids.add(Integer.valueOf(R.attr.cat_icon11));
    ids.add(Integer.valueOf(R.attr.cat_icon12));
    ids.add(Integer.valueOf(R.attr.cat_icon13));

    ids.add(Integer.valueOf(R.attr.cat_icon14));

    ids.add(Integer.valueOf(R.attr.cat_icon15));

    ids.add(Integer.valueOf(R.attr.cat_icon16));
    ids.add(Integer.valueOf(R.attr.cat_icon17));
    ids.add(Integer.valueOf(R.attr.cat_icon18));
    ids.add(Integer.valueOf(R.attr.cat_icon19));
    // The tank icon comes last, at index 20.
    ids.add(Integer.valueOf(R.attr.cat_tank));

    
    // Example: position 20 maps to R.attr.cat_tank and back. If two attributes shared a value,
    // indexById would keep the later position.
    for (int i=0; i < ids.size(); i++) {
      
      idByIndex.put(Integer.valueOf(i), (Integer)ids.get(i));
      indexById.put((Integer)ids.get(i), Integer.valueOf(i));
    }
  }
}
