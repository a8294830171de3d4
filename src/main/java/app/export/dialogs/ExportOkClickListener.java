package app.export.dialogs;

import android.view.View;

import com.dravavik.freelogbook.R;

import app.dialog.ConfirmCheckDialogFragment;
import app.route.ExportOptions;

/**
 * Listener, um die Eingaben im Dialog zu Exportieren zu prüfen.
 * 
 */
class ExportOkClickListener implements View.OnClickListener {

    final ExportPropertiesDialog dialog;

    ExportOkClickListener(ExportPropertiesDialog dialog) {
        this.dialog = dialog;
    }

    /**
     * Übergibt die gewählten Exportoptionen an den Listener und schließt den
     * Dialog.
     */
    final void saveExport() {
	// Without a listener no options are built, but dismiss() still runs.
	if (dialog.listener != null) {
	    ExportOptions options = new ExportOptions();
	    options.includePrivate = dialog.checkPrivate.isChecked();
	    // A hidden anonymous checkbox may still be checked from earlier, so it counts only while
	    // private is checked.
	    options.anonymous = dialog.checkAnonymous.isChecked()
		    && dialog.checkPrivate.isChecked();
	    options.includeBusiness = dialog.checkBusiness.isChecked();
	    options.includeToWork = dialog.checkToWork.isChecked();
	    options.includeFromWork = dialog.checkFromWork.isChecked();
	    options.completeHistory = dialog.checkCompleteHistory.isChecked();
	    options.fileName = dialog.fileNameEdit.getText().toString();
	    options.printChart = dialog.checkPrintChart.isChecked();

	    dialog.listener.onExport(options);
	}
	dialog.dismiss();

    }

    /**
     * Fragt nach, ob eine bestehende Datei überschrieben werden soll (wenn
     * nötig), und exportiert sonst direkt.
     */
    @Override
    public void onClick(View view) {
	// The existence check adds ".pdf", but options.fileName keeps the bare name as typed, e.g.
	// "trips" checks "trips.pdf".
	String filename = dialog.fileNameEdit.getText().toString() + ".pdf";

	if (dialog.hasFile(filename)) {
	    ConfirmCheckDialogFragment dialog = ConfirmCheckDialogFragment
		    .newResInstance(R.string.dialog_file_already_exists_title,
			    R.string.dialog_file_already_exists_desc,
			    R.string.bt_Ok, R.string.bt_Cancel);
	    dialog.confirmListener = new OverwriteDialogListener(
		    ExportOkClickListener.this);

	    // The local fragment variable shadows the field, so the owning dialog is reached through
	    // this.dialog.
	    dialog.show(this.dialog.getFragmentManager(), "YesNoDialogFragment");
	} else {
	    saveExport();
	}

    }
}
