/*
 * Dialog fragment that lets the user pick one promotion from a spinner and records it through
 * PromoPreferences before closing the host activity. Spinner position 0 counts as no choice and
 * shows an info dialog instead. Positions 1 to 5 each set one promo flag.
 */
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
import app.dialog.BaseFragment;
import app.trips.PromoPreferences;

public class PromoChooseDialog extends BaseFragment  {


    /** Creates a new dialog instance. */
    public static PromoChooseDialog newInstance() {
      

        PromoChooseDialog frag = new PromoChooseDialog();

        return frag;
    }

    @Override
    public View onCreateView(final LayoutInflater INFLATER, final ViewGroup CONTAINER,
            Bundle savedInstanceState) {
        // Inflated with no parent, so no layout params from the container are applied.
        LinearLayout view = (LinearLayout) INFLATER
        .cloneInContext(getActivity()).inflate(R.layout.promo_choose_item, null);
        
        final Spinner spChooseItem = (Spinner) view.findViewById(R.id.spChooseItem);
        
        final Button btOk =  (Button)view.findViewById(R.id.btOk);
      
       

        btOk.setOnClickListener(new View.OnClickListener() {
          
          @Override
          public void onClick(View view) {
            
            
            
              // Position 0 is the placeholder, so the dialog stays open until a real item is
              // chosen.
              if (spChooseItem.getSelectedItemPosition() == 0) {
                  ConfirmDialog.newInstanceFromText("Info", "Please selecte item")
                  .show(getFragmentManager(), "InfoDialogFragment");
                  
                  return;
              }
              
              if (spChooseItem.getSelectedItemPosition() ==1 ) {
                  // ads free
                  PromoPreferences.setAdsRemovedPromo(true, getActivity());
              }
              
              if (spChooseItem.getSelectedItemPosition() == 2) {
                  PromoPreferences.setDocumentsPromo(true, getActivity());
              }
              
              if (spChooseItem.getSelectedItemPosition() == 3) {
                  // journeys
                  PromoPreferences.setJourneysPromo(true, getActivity());
              }
              

              if (spChooseItem.getSelectedItemPosition() == 4) {
                  PromoPreferences.setObdiiPromo(true, getActivity());
              }
              
              if (spChooseItem.getSelectedItemPosition() == 5) {
                  PromoPreferences.setSyncPromo(true, getActivity());
              }

              // The dialog is dismissed before the activity finishes. A position above 5 sets no
              // flag but still closes both.
              dismiss();
              
              getActivity().finish();
            
          }
        });
        
    
        setupWindow();
        
        // A touch outside the dialog does not cancel it, so the user has to press OK.
        getDialog().setCanceledOnTouchOutside(false);
        
        return view;
    }
}
