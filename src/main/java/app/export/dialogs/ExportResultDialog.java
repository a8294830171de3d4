/*
 * Lists the files an export produced. The user can tick some and share them through FileSharer, or
 * tap a row to open that file in a matching viewer. The File list travels through the arguments as
 * absolute paths and is rebuilt in onCreate. checkedFiles holds the ticks for all rows and is
 * shared by the adapter's checkbox listeners and the share button, so the selection does not
 * depend on which row views exist.
 */
package app.export.dialogs;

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

import com.dravavik.freelogbook.R;

import app.route.FileOpener;
import app.route.FileSharer;
import app.theme.AppTheme;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ExportResultDialog extends app.dialog.BaseFragment
{
    /**
     * Raw list of File objects rebuilt in onCreate; it backs the adapter and keeps the order the
     * share button walks.
     */
    List files;
    private FileListAdapter adapter;
    /**
     * Keeps the ticks outside the row views, so recycling a row loses nothing.
     */
    private final Set<File> checkedFiles = new HashSet<File>();

    /**
     * Every element must be a File because of the cast. Absolute paths are stored because the
     * Bundle takes a String array.
     */
    public static ExportResultDialog newInstance(List files)
    {
        ExportResultDialog frag = new ExportResultDialog();

        String[] arr = new String[files.size()];
        for(int i = 0; i < files.size(); i++)
        {
            arr[i] = ((File) files.get(i)).getAbsolutePath();
        }

        Bundle args = new Bundle();
        args.putStringArray("files", arr);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        files = new ArrayList<File>();

        String[] arr = getArguments().getStringArray("files");

        // Keeps the order of the array, so rows appear in the order the caller gave.
        for(String s : arr)
        {
            files.add(new File(s));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        LinearLayout layout = (LinearLayout) inflater.cloneInContext(
                getActivity())
                                                     .inflate(
                                                             R.layout.export_result_popup,
                                                             null);

        final ListView listView = (ListView) layout.findViewById(R.id.m_lvTrips);
        // The adapter reference is kept in a field; the rows come from files.
        listView.setAdapter(adapter = new FileListAdapter(getActivity(),
                                                          R.layout.pause_list_item,
                                                          files));

        Button bt = (Button) layout.findViewById(R.id.m_ibTrips_createNew);

        bt.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                final List selectedFiles = new ArrayList();

                // Collects every checked file, including rows scrolled off screen. With
                // nothing checked, an empty list is passed on.
                for(Object o : files)
                {
                    if(checkedFiles.contains(o))
                    {
                        selectedFiles.add((File) o);
                    }
                }
                FileSharer.shareFiles(getContext(), selectedFiles,
                                      getFragmentManager());

            }
        });

        ((Button) layout.findViewById(R.id.m_btCancel)).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                dismiss();

            }
        });
        setupWindow();
        // Only touches outside the window are affected: they no longer close the dialog, so it
        // stays until Cancel is pressed.
        getDialog().setCanceledOnTouchOutside(false);

        return layout;
    }

    /**
     * Matching is by substring on the lower-cased name, with ".pdf" checked first. "Trips.PDF"
     * opens as PDF, "trips.xlsx" opens as Excel, and any other name does nothing.
     */
    private void openFile(File f)
    {
        if(f.getName().toLowerCase()
            .contains(".pdf"))
        {
            FileOpener.openPdf(f, getActivity());
        }
        else
        if(f.getName().toLowerCase()
            .contains(".xls"))
        {
            FileOpener.openExcel(f, getActivity());
        }
    }

    private class FileListAdapter extends ArrayAdapter
    {
        @SuppressWarnings("unchecked")
        public FileListAdapter(Context context, int textViewResourceId,
                               List objects)
        {
            super(context, textViewResourceId, objects);
        }

        public View getView(int position, View convertView,
                            ViewGroup parent)
        {
            // Reuses a recycled row when one is given; a new row is inflated only when convertView
            // is null.
            View v = convertView;
            if(v == null)
            {
                LayoutInflater vi = (LayoutInflater) getActivity().getSystemService(
                        android.content.Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.file_list_item, null);
            }

            File f = (File) getItem(position);
            if(f != null)
            {
                // Both the row and its checkbox carry the File, so the listeners read it from the
                // view they receive rather than from a captured position.
                v.setTag(f);
                TextView docName = (TextView) v.findViewById(R.id.tvDocument);
                docName.setText(f.getName());

                CheckBox cb = (CheckBox) v.findViewById(R.id.cbChecked);
                cb.setTag(f);
                // The old listener is removed before setChecked. Otherwise a recycled row's
                // listener would add or remove the file it showed before.
                cb.setOnCheckedChangeListener(null);
                cb.setChecked(checkedFiles.contains(f));
                cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
                {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                    {
                        File file = (File) buttonView.getTag();
                        if(isChecked)
                        {
                            checkedFiles.add(file);
                        }
                        else
                        {
                            checkedFiles.remove(file);
                        }
                    }
                });

                v.setOnTouchListener(new View.OnTouchListener()
                {
                    public boolean onTouch(View view, MotionEvent event)
                    {
                        // Pressing tints the row with the theme's surface border color, and
                        // release or cancel makes it transparent again. Returning false in every
                        // case lets the click listener still fire.
                        int a = event.getAction();

                        int color;

                        switch(a)
                        {
                            case MotionEvent.ACTION_DOWN:
                            {
                                color = getResources().getColor(
                                    AppTheme.getInstance(getContext())
                                        .getSurfaceBorderColor());

                                break;
                            }
                            case MotionEvent.ACTION_UP:
                            case MotionEvent.ACTION_CANCEL:
                            {
                                color = getResources().getColor(
                                        R.color.transparentColor);
                                break;
                            }
                            default:
                                return false;
                        }

                        view.setBackgroundColor(color);
                        return false;
                    }
                });

                v.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        // Reads the File from the tag so the row opens the file it currently
                        // shows.
                        File f = (File) view.getTag();
                        openFile(f);

                    }
                });
            }

            return v;
        }
    }
}
