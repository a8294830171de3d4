// Replacement for the colour-picker library yuku.ambilwarna, which no package registry serves:
// a small colour picker dialog written for this project with the members its callers use.
package yuku.ambilwarna;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.fragment.app.DialogFragment;

/**
 * A dialog with an AmbilWarnaView that starts at the given colour. OK hands the picked colour to
 * the listener's onOk, Cancel (or backing out) calls its onCancel.
 */
public class AmbilWarnaDialog extends DialogFragment {

    public interface OnAmbilWarnaListener {
        void onCancel(AmbilWarnaDialog dialog);

        void onOk(AmbilWarnaDialog dialog, int color);
    }

    public OnAmbilWarnaListener listener;
    private AmbilWarnaView picker;

    /**
     * A dialog opening at the given colour.
     */
    public static AmbilWarnaDialog newInstance(int color) {
        AmbilWarnaDialog dialog = new AmbilWarnaDialog();
        Bundle args = new Bundle();
        args.putInt("color", color);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        picker = new AmbilWarnaView(requireContext());
        int color = savedInstanceState != null && savedInstanceState.containsKey("color")
                ? savedInstanceState.getInt("color")
                : requireArguments().getInt("color");
        picker.setColor(color);
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        FrameLayout frame = new FrameLayout(requireContext());
        frame.setPadding(padding, padding, padding, 0);
        frame.addView(picker);
        return new AlertDialog.Builder(requireContext())
                .setView(frame)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            listener.onOk(AmbilWarnaDialog.this, picker.getColor());
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            listener.onCancel(AmbilWarnaDialog.this);
                        }
                    }
                })
                .create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (listener != null) {
            listener.onCancel(this);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (picker != null && picker.getColor() != null) {
            outState.putInt("color", picker.getColor());
        }
    }
}
