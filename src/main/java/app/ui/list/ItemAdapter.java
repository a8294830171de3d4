/*
 * Array adapter that shows places as rows with a name and a description, hiding either text view
 * when its value is null or empty. The drop-down reuses the same row view. When a selection
 * listener is set, each row takes the theme's surface border colour while pressed and passes its
 * place to the listener on click.
 */
package app.ui.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import app.ids.ResIds;
import app.route.PlacesClient;
import app.theme.AppTheme;

import java.util.List;
import com.dravavik.freelogbook.R;

public class ItemAdapter extends ArrayAdapter {

  
  private float density = 1;
  private List items;
  
  public ItemSelectionListener listener;
  
  public ItemAdapter(Context context, int textViewResourceId, List items,ItemSelectionListener listener) {
    super(context, textViewResourceId, items);
    this.listener =  listener;
    density = context.getResources().getDisplayMetrics().density;
    
    this.items = items;
  }
  
  
  /**
   * Empty means null or equal to the empty String. A non-String CharSequence with no characters is
   * not equal to "", so it counts as non-empty.
   */
  boolean isEmpty(CharSequence txt) {
    if (txt == null) {
      return true;
    }
    
    return txt.equals("");
  }
    
  @Override
  public View getDropDownView(int position, View convertView, ViewGroup parent) {

    return getView(position, convertView, parent);
  }
  
  
  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    
    View rowView = convertView;
    // A recycled row keeps its inflated layout. Only a new row is inflated, and it is inflated
    // without a parent.
    if (rowView == null) {
      LayoutInflater inflater = (LayoutInflater) getContext().getSystemService("layout_inflater");
      rowView = inflater.inflate(R.layout.list_item_place, null);
      
      
    }
    PlacesClient.Place pi = (PlacesClient.Place)getItem(position);
    if (pi != null) {
     
      // The tag carries the place to the click listener, which reads it back from the view.
      rowView.setTag(pi);
      
      TextView name = (TextView) rowView.findViewById(ResIds.tvName);

      
      TextView description = (TextView) rowView.findViewById(ResIds.tvDescription);
   
      if (!isEmpty(pi.getName())) {
        name.setText(pi.getName());
        name.setVisibility(View.VISIBLE);
      }
      else {
        name.setVisibility(View.GONE);
      }
      
      if (!isEmpty(pi.getDescription())) {
        description.setText(pi.getDescription());
        description.setVisibility(View.VISIBLE);
      }
      else {
        description.setVisibility(View.GONE);
      }
      
      
      // Touch and click handlers are attached only when a listener exists at bind time.
      if (listener != null) {
      rowView.setOnTouchListener(new View.OnTouchListener() {
        
        @Override
        public boolean onTouch(View view, MotionEvent event) {
          
          int eventAction = event.getAction();
          switch (eventAction) {

          case MotionEvent.ACTION_DOWN:
            // finger touches the screen
            view.setBackgroundColor(getContext().getResources().getColor(
              AppTheme.getInstance(getContext()).getSurfaceBorderColor()
            ));
            
            break;

          case MotionEvent.ACTION_MOVE:
            // finger moves on the screen
            break;

          // Both cancel and up clear the background, so a scroll that takes over the gesture also
          // removes the highlight.
          case MotionEvent.ACTION_CANCEL:
          case MotionEvent.ACTION_UP:
            // finger leaves the screen
            view.setBackgroundDrawable(null);
            break;

          }

          // Returning false leaves the event unconsumed, so the click listener still fires.
          return false;
        }
      });
      
      rowView.setOnClickListener(new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
          
          PlacesClient.Place place = (PlacesClient.Place)v.getTag();
          
          // Checked again at click time because listener is a public field that can be cleared
          // after binding.
          if (listener != null) {
            listener.onItemSelected(place);
          }
          
        }
      });
      
      }
    }
    
    return rowView;
  }
  
  
  public interface ItemSelectionListener {
    
    List getItems();
    void onItemSelected(PlacesClient.Place place);
  }
}
