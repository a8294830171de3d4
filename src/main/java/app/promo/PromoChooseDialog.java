package app.promo;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.dravavik.freelogbook.R;

import app.dialog.ConfirmDialog;
import app.export.dialogs.BaseDialogFragment;
import app.trips.PromoPreferences;

public class PromoChooseDialog extends BaseDialogFragment  {


    /** Creates a new dialog instance. */
    public static PromoChooseDialog newInstance() {
      

        PromoChooseDialog frag = new PromoChooseDialog();

        return frag;
    }

    @Override
    public View onCreateView(final LayoutInflater INFLATER, final ViewGroup CONTAINER,
            Bundle savedInstanceState) {
        LinearLayout view = (LinearLayout) INFLATER
        .cloneInContext(i()).inflate(R.layout.promo_choose_item, null);
        
        final Spinner spChooseItem = (Spinner) view.findViewById(R.id.spChooseItem);
        
        final Button btOk =  (Button)view.findViewById(R.id.btOk);
      
       

        btOk.setOnClickListener(new View.OnClickListener() {
          
          @Override
          public void onClick(View view) {
            
            
            
              if (spChooseItem.getSelectedItemPosition() == 0) {
                  ConfirmDialog.newInstanceFromText("Info", "Please selecte item")
                  .r2(A(), "InfoDialogFragment");
                  
                  return;
              }
              
              if (spChooseItem.getSelectedItemPosition() ==1 ) {
                  // ads free
                  PromoPreferences.setAdsRemovedPromo(true, i());
              }
              
              if (spChooseItem.getSelectedItemPosition() == 2) {
                  PromoPreferences.setDocumentsPromo(true, i());
              }
              
              if (spChooseItem.getSelectedItemPosition() == 3) {
                  // journeys
                  PromoPreferences.setJourneysPromo(true, i());
              }
              

              if (spChooseItem.getSelectedItemPosition() == 4) {
                  PromoPreferences.setObdiiPromo(true, i());
              }
              
              if (spChooseItem.getSelectedItemPosition() == 5) {
                  PromoPreferences.setSyncPromo(true, i());
              }

              f2();
              
              i().finish();
            
          }
        });
        
    
        s2();
        
        i2().setCanceledOnTouchOutside(false);
        
        return view;
    }
}
