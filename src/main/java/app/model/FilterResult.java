/*
 * Public-field holder for a list, two index/id maps and a scale.
 */
package app.model;

import java.util.List;
import java.util.Map;

public class FilterResult {
  
  public List list;
  
  public Map indexToId;
  
  public Map idToIndex;
  
  public Float scale;

  public FilterResult() {
    super();
  }

}
