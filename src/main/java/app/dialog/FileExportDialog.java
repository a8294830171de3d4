/*
 * Lists files, lets the user tick some of them and share them, and opens a file when its row is
 * tapped. newInstance stores the files as absolute paths, onCreate turns them back into File
 * objects, and onCreateView binds them to FileListAdapter. The adapter's getView keeps
 * checkedFiles in step with each row's checkbox, and the Share handler reads that same set.
 * checkedFiles lives only in memory and is not written to the arguments.
 */
package app.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.ids.ResIds;
import app.route.FileOpener;
import app.route.FileSharer;
import app.theme.AppTheme;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import com.dravavik.freelogbook.R;

public class FileExportDialog extends BaseFragment {
    /**
     * Every element must be a File. Paths go into the Bundle as a string array; an empty list
     * stores an empty array.
     */
    public static FileExportDialog newInstance(List files) {
        FileExportDialog filesDialog = new FileExportDialog();
        String[] data = new String[files.size()];
        for (int i = 0; i < files.size(); i++) data[i] = ((File)files.get(i)).getAbsolutePath();
        Bundle args = new Bundle();
        args.putStringArray("files", data);
        filesDialog.setArguments(args);
        return filesDialog;
    }

    List files;
    private FileListAdapter adapter;
    /**
     * Keyed by File equality, which compares paths, so ticks survive row recycling and scrolling.
     */
    private final Set<File> checkedFiles = new HashSet<File>();

    /**
     * Matches a substring of the lowercased name, so "Report.PDF" opens as PDF and ".xlsx" matches
     * ".xls". PDF is tested first, so "a.pdf.xml" opens as PDF. A name with none of the three does
     * nothing.
     */
    private void openFile(File file) {
        if (file.getName().toLowerCase().contains(".pdf")) FileOpener.openPdf(file, getContext());
        else if (file.getName().toLowerCase().contains(".xls")) FileOpener.openExcel(file, getContext());
        else if (file.getName().toLowerCase().contains(".xml")) FileOpener.openText(file, getContext());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        files = new ArrayList<File>();
        // Expects the arguments built by newInstance.
        String[] data = getArguments().getStringArray("files");
        for (String one : data) {
            File file = new File(one);
            files.add(file);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        inflater = inflater.cloneInContext(getContext());
        final LinearLayout v = (LinearLayout)inflater.inflate(R.layout.dialog_files,null);

        final ListView listView = (ListView) v.findViewById(ResIds.fileList);
        adapter = new FileListAdapter(getContext(), R.layout.item_file, files);
        listView.setAdapter(adapter);

        final Button shareButton = (Button) v.findViewById(ResIds.shareButton);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Collects the checked files in list order, including rows scrolled off screen.
                // getView records each checkbox's state against its File.
                List files = new ArrayList();
                for (Object one : FileExportDialog.this.files) {
                    if (checkedFiles.contains(one)) files.add(one);
                }
                // Gets an empty list when nothing is ticked.
                FileSharer.shareFiles(getActivity(), files, getFragmentManager());

            }
        });
        final Button cancelButton = (Button) v.findViewById(ResIds.cancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {dismiss();}
        });
        setupWindow();
        // Only the Cancel button closes the dialog; outside taps are ignored.
        getDialog().setCanceledOnTouchOutside(false);
        return v;
    }

    /**
     * Rows use item_file and show one File each.
     */
    private class FileListAdapter extends ArrayAdapter {
        public FileListAdapter(Context context, int textViewResourceId, List files) {
            super(context, textViewResourceId, files);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            // A new row is inflated only when there is no recycled view to reuse.
            if (view ==  null) {
                LayoutInflater vi = (LayoutInflater) FileExportDialog.this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = vi.inflate(R.layout.item_file, null);
            }
            File file = (File)getItem(position);
            if (file != null) {
                // Both tags are set on every bind because recycled rows carry the previous file.
                // The row's tag feeds the click handler and the checked set feeds Share.
                view.setTag(file);
                TextView name = (TextView) view.findViewById(ResIds.fileName);
                name.setText(file.getName());

                CheckBox checkBox = (CheckBox) view.findViewById(ResIds.fileCheckBox);
                checkBox.setTag(file);
                // The old listener is removed before setChecked, so restoring the state of a
                // recycled row does not add or remove the previous file in the set.
                checkBox.setOnCheckedChangeListener(null);
                checkBox.setChecked(checkedFiles.contains(file));
                checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // Reads the File from the tag rather than a captured variable, so it
                        // matches the row's current binding.
                        if (isChecked) checkedFiles.add((File) buttonView.getTag());
                        else checkedFiles.remove(buttonView.getTag());
                    }
                });
                // Gives a pressed highlight: ACTION_DOWN paints the theme's surface border color,
                // and ACTION_UP or ACTION_CANCEL restores the list background. Returning false
                // lets the click listener still fire.
                view.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {

                        int action = motionEvent.getAction();
                        switch (action) {
                            case MotionEvent.ACTION_DOWN:
                                view.setBackgroundColor(getResources().getColor(AppTheme.getInstance(getContext()).getSurfaceBorderColor()));
                                break;
                            case MotionEvent.ACTION_UP:
                            case MotionEvent.ACTION_CANCEL:
                                view.setBackgroundColor(getResources().getColor(R.color.list_item_background));
                                break;
                        }
                        return false;
                    }
                });

                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The tag holds whichever file the row was last bound to.
                        File file = (File) v.getTag();
                        openFile(file);
                    }
                });
            }


            return view;

        }
    }
}
