/*
 * Popup menu built in code from a list of MenuItem2 entries. Callers add items with createItem or
 * addItem before the dialog is shown, because onCreateView turns each item into a text row only
 * once. A row is highlighted while pressed, and a release near the press point sends the item's
 * value to the listener and closes the menu. A release that has moved too far clears the highlight
 * and selects nothing.
 */
package app.dialog;

import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import app.theme.AppTheme;

import java.util.ArrayList;
import java.util.List;

public class OptionsFragment extends DialogFragment {

    LinearLayout container;
    /**
     * Raw list of MenuItem2 objects; onCreateView casts every element, so anything else added
     * through getItems fails there.
     */
    private List items=new ArrayList();
    private OptionsFragment.ItemSelectListener listener;



    public static OptionsFragment newInstance(){
        OptionsFragment fragment=new OptionsFragment();

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        this.container=new LinearLayout(this.getActivity());
        this.container.setOrientation(LinearLayout.VERTICAL);

        for (Object o:this.items){
            final MenuItem2 item=(MenuItem2)o;
            final TextView itemView = new TextView(this.getActivity());

            itemView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            itemView.setPadding(5,5,45,5);
            itemView.setGravity(android.view.Gravity.CENTER_VERTICAL);
            itemView.setCompoundDrawablePadding(5);
            // The row's tag is its item, which the touch handler reads back on release.
            itemView.setTag(item);

            itemView.setText(item.label);
            itemView.setCompoundDrawablesWithIntrinsicBounds(item.icon, null, null, null);

            itemView.setOnTouchListener(new View.OnTouchListener() {

                // Press coordinates kept per row, so the release in ACTION_UP can be compared with
                // them.
                private float downX;
                private float downY;

                public boolean onTouch(View v, MotionEvent event) {

                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            downX = event.getX();
                            downY = event.getY();

                            v.setBackgroundColor(getResources().getColor(AppTheme.getInstance(getContext()).getSurfaceBorderColor()));

                            return (true);
                        case MotionEvent.ACTION_UP:
                            float x = event.getX();
                            float y = event.getY();

                            // A release far from the press point is a scroll, not a selection
                            if (Math.abs(downX - x) > 100 || Math.abs(downY - y) > 50) {
                                itemView.setBackgroundColor(Color.TRANSPARENT);
                            } else {
                                MenuItem2 tagItem = (MenuItem2) v.getTag();

                                // With no listener set, a selection only closes the menu.
                                if (listener != null) {
                                    listener.onItemSelected(tagItem.value);
                                }

                                OptionsFragment.this.dismiss();
                            }

                            return (true);
                        case MotionEvent.ACTION_CANCEL:
                            // A cancelled gesture clears the highlight, and returning false leaves
                            // the event unconsumed.
                            v.setBackgroundDrawable(null);

                            return (false);
                    }

                    return (true);
                }
            });

            this.container.addView(itemView);
        }

        // The title bar is removed here because this class extends DialogFragment directly rather
        // than BaseFragment, and so has no setupWindow.
        this.getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        return this.container;
    }

    /**
     * Builds an item from resource IDs, appends it in display order and returns it.
     */
    public MenuItem2 createItem(Resources res, int labelId, int iconId, int value){
        MenuItem2 item=new MenuItem2(res, labelId, iconId, value);
        this.addItem(item);

        return item;
    }
    public void addItem(MenuItem2 newItem){
        this.items.add(newItem);
    }

    public List getItems(){
        return this.items;
    }

    public void setListener(ItemSelectListener listener) {
        this.listener = listener;
    }

    public void show(androidx.fragment.app.FragmentManager fm) {
        // Shows the menu under a fixed tag of "a".
        this.show(fm,"a");
    }

    public interface ItemSelectListener{
        public void onItemSelected(int value);
    }
}
