package app.export.dialogs;

import app.dialog.ConfirmCheckDialogFragment;

/**
 * Listener, ueber den entschieden wird, ob eine !_ bestehenede Datei _!
 * überschrieben werden soll.
 * 
 * @see app.export.dialogs.ExportOkClickListener#onClick(android.view.View)
 */
class OverwriteDialogListener
	implements ConfirmCheckDialogFragment.ConfirmListener {

    final ExportOkClickListener parent;

    OverwriteDialogListener(ExportOkClickListener parent) {
        this.parent = parent;
    }

    /**
     * Re-enters the normal export path, which builds the options from the dialog fields as they
     * are now.
     */
    @Override
    public void onYes() {
	parent.saveExport();
    }

    @Override
    public void onNo() {
	// ignored
    }
}
