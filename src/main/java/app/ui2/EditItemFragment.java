/*
 * Shows a three-tab dialog for creating a ListItem or editing an existing one, with a title, a
 * description, a color picker and a grid of icons. newInstanceForKey puts the item's key in the
 * arguments. onCreateView builds the tabs and icon views, then, if a key is present, loads that
 * item and fills the controls from it. Saving copies the controls into the item, merges it through
 * the note DAO, notifies the activity's ItemActionListener and closes the dialog.
 */
package app.ui2;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.dravavik.commons.controls.FlowLayout;

import app.base.DrawableIds;
import app.base.ItemActionListener;
import app.data2.ListItem;
import app.model.IdIndexMap;
import app.route.ThemeAttrs;
import app.theme.AppTheme;

import java.util.Iterator;
import java.util.Random;

import yuku.ambilwarna.AmbilWarnaView;
import com.dravavik.freelogbook.R;

public class EditItemFragment extends RepositoryFragment {
    /**
     * Set in onCreate from the hosting activity; the save handler calls it after each merge.
     */
    ItemActionListener listener;
    /**
     * Holds one ImageView per icon, each tagged with an IconHolder; loadIcons fills it and
     * selectIcon and getSelectedIcon walk it.
     */
    FlowLayout iconLayout;
    /**
     * Stays null when creating a new item. The save handler compares by identity against this
     * field to choose the callback it sends.
     */
    private ListItem editingItem = null;
    private TabHost tabHost;

    /**
     * Runs for each touch event on an icon, down and up alike; selectIcon reaches the same state
     * each time for the same icon. Returning false leaves the event unconsumed.
     */
    class IconTouchListener implements View.OnTouchListener {
        IconTouchListener() {
        }

        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            EditItemFragment.this.selectIcon(((IconHolder) view.getTag()).icon);
            return false;
        }
    }

    /**
     * View tag that ties an icon view to its theme attribute id; selected is the mark that
     * getSelectedIcon reads back.
     */
    class IconHolder {
        public Integer icon;
        public boolean selected = false;

        IconHolder() {
        }
    }

    class SaveClickListener implements View.OnClickListener {
        private final EditText titleEdit;
        private final EditText descriptionEdit;
        private final AmbilWarnaView colorPicker;

        SaveClickListener(EditText titleEdit, EditText descriptionEdit, AmbilWarnaView colorPicker) {
            this.titleEdit = titleEdit;
            this.descriptionEdit = descriptionEdit;
            this.colorPicker = colorPicker;
        }

        @Override
        public void onClick(View view) {
            // A new item from createNew is only stored when merge runs below.
            ListItem listItem = EditItemFragment.this.editingItem != null ? EditItemFragment.this.editingItem : getRepository().getNoteDao().createNew();
            listItem.setTitle(titleEdit.getText().toString());
            listItem.setDescription(descriptionEdit.getText().toString());
            // Null when no icon is marked; an edited item then keeps its old icon and a new item
            // gets none.
            Integer selectedIcon = EditItemFragment.this.getSelectedIcon();
            if (selectedIcon != null) {
                listItem.setIcon(selectedIcon);
            }
            // When the picker gives no color, a random opaque one is used: nextInt(256) yields
            // 0..255 for each channel and alpha is fixed at 255.
            Integer color = colorPicker.getColor();
            if (color == null) {
                Random random = new Random();
                color = Integer.valueOf(Color.argb(255, random.nextInt(256), random.nextInt(256), random.nextInt(256)));
            }
            listItem.setColor(color);
            getRepository().getNoteDao().merge(listItem);
            // Identity, not equals: only the very object loaded in onCreateView counts as an edit;
            // a fresh createNew item takes the other branch.
            if (listItem == EditItemFragment.this.editingItem) {
                EditItemFragment.this.listener.onItemRemoved(listItem);
            } else {
                EditItemFragment.this.listener.onItemAdded(listItem);
            }
            EditItemFragment.this.dismiss();
        }
    }

    class CancelClickListener implements View.OnClickListener {
        CancelClickListener() {
        }

        @Override
        public void onClick(View view) {
            EditItemFragment.this.dismiss();
        }
    }

    /**
     * l is unboxed, so a null key throws NullPointerException. The "primeKey" name must match the
     * one onCreateView reads.
     */
    public static EditItemFragment newInstanceForKey(Long l) {
        EditItemFragment editItemFragment = new EditItemFragment();
        Bundle bundle = new Bundle();
        bundle.putLong("primeKey", l.longValue());
        editItemFragment.setArguments(bundle);
        return editItemFragment;
    }

    /**
     * Clears every icon's background, then highlights each view whose id equals num and marks only
     * those selected. With distinct ids at most one stays selected; a num that matches nothing
     * clears the selection.
     */
    private void selectIcon(Integer num) {
        for (int i = 0; i < this.iconLayout.getChildCount(); i++) {
            ImageView imageView = (ImageView) this.iconLayout.getChildAt(i);
            imageView.setBackgroundDrawable(null);
            IconHolder iconHolder = (IconHolder) imageView.getTag();
            if (iconHolder.icon.equals(num)) {
                imageView.setBackgroundDrawable(getResources().getDrawable(DrawableIds.iconId));
                iconHolder.selected = true;
            } else {
                iconHolder.selected = false;
            }
        }
    }

    /**
     * Returns the icon of the first holder marked selected, walking in view order, or null if none
     * is marked.
     */
    private Integer getSelectedIcon() {
        for (int i = 0; i < this.iconLayout.getChildCount(); i++) {
            ImageView imageView = (ImageView) this.iconLayout.getChildAt(i);
            imageView.setBackgroundDrawable(null);
            IconHolder iconHolder = (IconHolder) imageView.getTag();
            if (iconHolder.selected) {
                return iconHolder.icon;
            }
        }
        return null;
    }

    /**
     * Adds one view per id in IdIndexMap.ids, in iteration order. Each id is a theme attribute
     * that ThemeAttrs resolves to the drawable shown.
     */
    private void loadIcons() {
        Iterator it = IdIndexMap.ids.iterator();
        while (it.hasNext()) {
            Integer num = (Integer) it.next();
            // The cat_tank attribute is never offered as a choice.
            if (!num.equals(Integer.valueOf(R.attr.cat_tank))) {
                ImageView imageView = new ImageView(getActivity());
                imageView.setImageResource(ThemeAttrs.getThemeResourceId(getContext(), num.intValue()));
                IconHolder iconHolder = new IconHolder();
                iconHolder.icon = num;
                imageView.setTag(iconHolder);
                imageView.setOnTouchListener(new IconTouchListener());
                this.iconLayout.addView(imageView);
            }
        }
    }

    public static EditItemFragment newInstance() {
        return new EditItemFragment();
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The cast throws ClassCastException unless getActivity() returns an ItemActionListener.
        this.listener = (ItemActionListener) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // The inflater is cloned with the activity as context, and the cast needs the layout's
        // root to be a LinearLayout.
        View view = (LinearLayout) layoutInflater.cloneInContext(getActivity()).inflate(R.layout.category_edit_dialog, null);
        this.tabHost = (TabHost) view.findViewById(R.id.tabHost);
        // setup() must run before addTab on a TabHost found in an inflated layout.
        this.tabHost.setup();
        String firstTitle = getString(R.string.firstEditTabTitle);
        String secondTitle = getString(R.string.secondEditTabTitle);
        String thirdTitle = getString(R.string.thirdEditTabTitle);
        // Each tab's tag is its localized title, so the three titles must differ for the tags to
        // be distinct.
        TabHost.TabSpec newTabSpec = this.tabHost.newTabSpec(firstTitle);
        newTabSpec.setIndicator(firstTitle);
        newTabSpec.setContent(R.id.firstEditTab);
        TabHost.TabSpec newTabSpec2 = this.tabHost.newTabSpec(secondTitle);
        newTabSpec2.setIndicator(secondTitle);
        newTabSpec2.setContent(R.id.secondEditTab);
        TabHost.TabSpec newTabSpec3 = this.tabHost.newTabSpec(thirdTitle);
        newTabSpec3.setIndicator(thirdTitle);
        newTabSpec3.setContent(R.id.thirdEditTab);
        this.tabHost.addTab(newTabSpec);
        this.tabHost.addTab(newTabSpec2);
        this.tabHost.addTab(newTabSpec3);
        Integer statusBarColor = AppTheme.getInstance(getContext()).getStatusBarColor();
        // At -1 the tabs keep their own background; any other value is used as a drawable resource
        // id for every tab indicator.
        if (statusBarColor.intValue() != -1) {
            ViewGroup tabWidget = this.tabHost.getTabWidget();
            for (int i = 0; i < tabWidget.getChildCount(); i++) {
                tabWidget.getChildAt(i).setBackgroundDrawable(getResources().getDrawable(statusBarColor.intValue()));
            }
        }
        final Button button = (Button) view.findViewById(R.id.saveButton);
        Button button2 = (Button) view.findViewById(R.id.cancelButton);
        final EditText editText = (EditText) view.findViewById(R.id.titleEdit);
        final EditText editText2 = (EditText) view.findViewById(R.id.descriptionEdit);
        final AmbilWarnaView ambilWarnaView = (AmbilWarnaView) view.findViewById(R.id.colorPicker);
        // iconLayout must be set here, before loadIcons and selectIcon use it.
        this.iconLayout = (FlowLayout) view.findViewById(R.id.iconLayout);
        button.setOnClickListener(new SaveClickListener(editText, editText2, ambilWarnaView));
        button2.setOnClickListener(new CancelClickListener());
        // Must run before the prefill below, since selectIcon can only mark views that are already
        // in iconLayout.
        loadIcons();
        if (getArguments() != null && getArguments().containsKey("primeKey")) {
            long primeKey = getArguments().getLong("primeKey");
            // The key must name an existing item: the result is dereferenced at once with no null
            // check.
            this.editingItem = getRepository().getNoteDao().findByKey(primeKey);
            if (this.editingItem.getColor() != null) {
                ambilWarnaView.setColor(this.editingItem.getColor().intValue());
            }
            // String.replace changes every "**cat**" in the editHeader text to the title, and the
            // header is only changed when a title exists.
            if (this.editingItem.getTitle() != null) {
                editText.setText(this.editingItem.getTitle());
                ((TextView) view.findViewById(R.id.headerText)).setText(getString(R.string.editHeader).replace("**cat**", this.editingItem.getTitle()));
            }
            if (this.editingItem.getDescription() != null) {
                editText2.setText(this.editingItem.getDescription());
            }
            if (this.editingItem.getIcon() != null) {
                selectIcon(this.editingItem.getIcon());
            }
        }
        // Called last, once the view and its listeners are fully built.
        setupWindow();
        return view;
    }
}
