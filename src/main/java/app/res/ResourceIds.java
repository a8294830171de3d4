/*
 * Exposes one view id from the generated resource class as a constant.
 */
package app.res;

import com.dravavik.freelogbook.R;

public abstract class ResourceIds {
  
  public final static int resourceId    = R.id.id_app_version;
}
