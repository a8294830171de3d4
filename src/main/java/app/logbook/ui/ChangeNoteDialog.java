/*
 * Shows a note-entry dialog whose OK button passes the typed text to the registered NoteListener,
 * if one is set, and then closes; Cancel closes without calling it.
 */
package app.logbook.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.dravavik.freelogbook.R;

import app.dialog.BaseFragment;

public class ChangeNoteDialog extends BaseFragment {

	public interface NoteListener {
		public void onNoteEntered(String note);
	}

	/**
	 * Set by the caller after newInstance and before the user presses OK; if it is still null, OK
	 * only dismisses and the typed text is dropped.
	 */
	public NoteListener noteListener;

	public static ChangeNoteDialog newInstance() {
		return new ChangeNoteDialog();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		Context contextThemeWrapper = getActivity();
		// clone the inflater using the ContextThemeWrapper
		LayoutInflater localInflater = inflater.cloneInContext(contextThemeWrapper);

		View view = (LinearLayout) localInflater.inflate(R.layout.change_note, null);

		Button okBtn = (Button) view.findViewById(R.id.m_btOk);
		Button cancelBtn = (Button) view.findViewById(R.id.m_btCancel);
		final EditText noteText = (EditText) view.findViewById(R.id.m_etNote);
		okBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				if (noteListener != null) {
					// The text is read when OK is pressed, so an empty field reaches the listener
					// as an empty string.
					noteListener.onNoteEntered(noteText.getText().toString());
				}
				dismiss();
			}
		});
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				dismiss();
			}
		});
		// Touching outside the dialog does not close it, so the note is left through the OK or
		// Cancel button.
		getDialog().setCanceledOnTouchOutside(false);
		setupWindow();
		return view;
	}
}
