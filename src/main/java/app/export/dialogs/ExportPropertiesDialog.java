/*
 * Collects the options for a PDF export: which trip kinds to include, anonymisation, complete
 * history, chart printing and a file name. newInstance puts the proposed name in the arguments,
 * onCreate reads it, and onCreateView prefills the name field and wires the buttons. OK is handled
 * by ExportOkClickListener. It reads the package-private checkboxes and fileNameEdit directly and
 * calls hasFile before exporting. Cancel calls listener.cancel() when a listener is set, then
 * dismisses.
 */
package app.export.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.dravavik.freelogbook.R;

import app.dialog.BaseFragment;
import app.route.ExportOptions;

public class ExportPropertiesDialog extends BaseFragment
{
    /**
     * Package-private so ExportOkClickListener can read the checked states when OK is pressed.
     */
    CheckBox checkPrivate;
    CheckBox checkAnonymous;
    CheckBox checkBusiness;
    CheckBox checkToWork;
    CheckBox checkFromWork;
    CheckBox checkCompleteHistory;
    CheckBox checkPrintChart;
    String fileName;
    /**
     * Read by ExportOkClickListener, which adds ".pdf" for the existence check and passes the bare
     * text as options.fileName.
     */
    EditText fileNameEdit;
    private String privateLabel;
    private String businessLabel;
    private String toWorkLabel;
    private String fromWorkLabel;
    private String invalidFileLabel;

    /**
     * Must be set before OK is pressed, because hasFile calls it without a null check.
     */
    public ExportListener listener;

    /**
     * Delegates to listener.fileExists. The OK handler passes the entered name plus ".pdf", and a
     * true result leads to the overwrite confirmation.
     */
    final boolean hasFile(String name)
    {
        return listener.fileExists(name);
    }

    public static ExportPropertiesDialog newInstance(String filename)
    {
        ExportPropertiesDialog frag = new ExportPropertiesDialog();
        Bundle args = new Bundle();
        args.putString("filename", filename);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Requires the arguments created by newInstance; the name is whatever string was passed
        // there.
        fileName = getArguments().getString("filename");

        privateLabel = getResources().getString(R.string.private_short);
        businessLabel = getResources().getString(R.string.bussiness_short);
        toWorkLabel = getResources().getString(R.string.to_work_short);
        fromWorkLabel = getResources().getString(R.string.from_work_short);
        invalidFileLabel = getResources().getString(R.string.invalid_short_file);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        LinearLayout layout = (LinearLayout) inflater.cloneInContext(
                getActivity())
                                                     .inflate(
                                                             R.layout.export_properties,
                                                             null);

        checkPrivate = (CheckBox) layout.findViewById(R.id.cb_private);
        checkAnonymous = (CheckBox) layout.findViewById(R.id.cb_anonym);
        checkBusiness = (CheckBox) layout.findViewById(R.id.cb_bussiness);
        checkToWork = (CheckBox) layout.findViewById(R.id.cb_toWork);
        checkFromWork = (CheckBox) layout.findViewById(R.id.cb_fromWork);
        checkCompleteHistory = (CheckBox) layout.findViewById(R.id.cbCompleteHistory);
        checkPrintChart = (CheckBox) layout.findViewById(R.id.cbPrintChart);

        // Anonymous is offered only while private is checked. The OK handler also requires both
        // boxes, so a hidden anonymous box that is still checked has no effect.
        checkPrivate.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton,
                                         boolean b)
            {
                checkAnonymous.setVisibility(b ? View.VISIBLE :
                                             View.GONE);

            }
        });

        Button okButton = (Button) layout.findViewById(R.id.m_btOk);
        Button cancelButton = (Button) layout.findViewById(R.id.m_btCancel);

        okButton.setOnClickListener(new ExportOkClickListener(this));
        cancelButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // listener may be unset; dismiss() runs either way.
                if(listener != null)
                {
                    listener.cancel();
                }
                dismiss();

            }
        });

        // Prefilled from the arguments; the user can change it before pressing OK.
        fileNameEdit = (EditText) layout.findViewById(R.id.m_etFileName);
        fileNameEdit.setText(fileName);

        setupWindow();
        return layout;
    }

    /**
     * fileExists decides whether a confirmation is shown first. onExport then gets the options
     * directly or after the user confirms.
     */
    public interface ExportListener
    {
        void onExport(ExportOptions options);
        boolean fileExists(String filename);
        void cancel();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }
}
