/*
 * Lists the PDF files found in a storage directory chosen from the file name argument. The user
 * can tick rows for a combined send, or long-press a row for a menu to view, sign, send or delete
 * it. newInstance packs the settings into the arguments bundle, onCreate reads them and builds the
 * menu, and onCreateView scans the directory and fills the adapter. The long-pressed file is held
 * in selectedFile for the menu action that follows. Ticked files collect in selectedFiles, which
 * the checkboxes, the send button and deletion all share.
 */
package app.export.dialogs;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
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

import androidx.core.content.FileProvider;

import app.dialog.BaseFragment;
import app.dialog.ConfirmCheckDialogFragment;
import app.dialog.OptionsFragment;
import app.route.FileOpener;
import app.route.FileSharer;
import app.route.StorageDirs;
import app.route.ThemeAttrs;
import app.theme.AppTheme;

import com.dravavik.freelogbook.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Document management menu, allowing the user to select all document available for further
 * action.
 */
public class PdfListFragment extends BaseFragment {

	/**
	 * Informs the creator when the user asks to sign or delete a document.
	 */
	public interface DocumentActionListener {
		/**
		 * Signing is handed entirely to the listener; this fragment does nothing else for a sign
		 * request.
		 */
		void onSignRequested(File file);
		/**
		 * Called while the file still exists, just before it is deleted.
		 */
		void onDocumentDeleted(File file);
	}

	private TextView emptyView;
	String fileName;
	int titleRes;
	int emptyMessageRes;
	boolean signEnabled;
	/**
	 * The file of the row last long-pressed; every context menu action works on it, not on the
	 * ticked files.
	 */
	File selectedFile;
	ListView documentList;

	private DocumentAdapter adapter;

	/**
	 * Item ids given to the context menu and matched in onContextMenuAction, so they must stay
	 * distinct.
	 */
	private final int menuShow = 1;
	private final int menuDelete = 2;
	private final int menuSign = 3;
	private final int menuSend = 4;

    public DocumentActionListener actionListener = null;

	private OptionsFragment contextMenu = null;
	/**
	 * Ticked files for the send button, kept outside the rows so a recycled row restores its
	 * checkbox from this list.
	 */
	private List<File> selectedFiles = new ArrayList<>();

	/**
	 * Re-scans the directory and replaces the adapter's contents, showing the empty message when
	 * nothing is found, as onCreateView does on first display.
	 */
	private void refreshDocumentList(String fileToSkip){
		List<File> documents = listPdfFiles(fileToSkip);
		emptyView.setVisibility(documents.size() == 0 ? View.VISIBLE : View.GONE);
		if(emptyView.getVisibility() == View.VISIBLE){
			emptyView.setText(emptyMessageRes);
		}
		adapter.setDocuments(documents);
		adapter.notifyDataSetChanged();

	}

	private void sendSelectedDocuments() {
		// With nothing ticked, only an informational dialog is shown and nothing is shared.
		if (selectedFiles.isEmpty()) {
			ConfirmCheckDialogFragment ndfragment = ConfirmCheckDialogFragment
					.newResYesInstance(
							R.string.bussinessstrip_no_files_selected_title,
							R.string.bussinessstrip_no_files_selected_message,
							R.string.bt_Ok);
			ndfragment.show(getFragmentManager(), "YesNoDialogFragment");
		}
		else {
			FileSharer.shareFiles(getContext(), selectedFiles, getFragmentManager());
		}
	}

	private List<File> listPdfFiles(String fileToSkip){
		List<File> documents = new ArrayList<File>();
		// A null directory is treated as unavailable storage: a dialog is shown and the returned
		// list stays empty.
		File path = StorageDirs.getStorageDir(fileToSkip, getContext());

		if (path != null) {
			if (path.exists()) {
				for (File file : path.listFiles()) {
					String fileNameLower = file.getName().toLowerCase();
					// The match is case-insensitive and anywhere in the name, so "Trip.PDF" and
					// "a.pdf.old" both count.
					if (fileNameLower.contains(".pdf")) {
						documents.add(file);
					}
				}
			}
		} else {
			ConfirmCheckDialogFragment ndfragment = ConfirmCheckDialogFragment
					.newResYesInstance(
							R.string.external_storage_not_mounted_title,
							R.string.external_storage_not_mounted_message,
							R.string.bt_Ok);
			ndfragment.show(getFragmentManager(), "YesNoDialogFragment");
		}
		return documents;
	}

	/**
	 * Built once in onCreate and reused for every long press; the sign item is added only when
	 * signing was enabled, so the menu has three or four items.
	 */
	private void setupContextMenu() {
		contextMenu = new OptionsFragment();
		contextMenu.createItem(getResources(), R.string.ctx_bussinesstrip_showpdf, ThemeAttrs.getThemeResourceId(getContext(), R.attr.ctx_pdf), menuShow);
		if(signEnabled) {
			contextMenu.createItem(getResources(), R.string.ctx_Sign_pdf, ThemeAttrs.getThemeResourceId(getContext(), R.attr.ctx_sign), menuSign);
		}
		contextMenu.createItem(getResources(), R.string.ctx_send, ThemeAttrs.getThemeResourceId(getContext(), R.attr.ctx_send), menuSend);
		contextMenu.createItem(getResources(), R.string.ctx_bussinesstrip_delete, ThemeAttrs.getThemeResourceId(getContext(), R.attr.ctx_delete), menuDelete);
        contextMenu.setListener(new OptionsFragment.ItemSelectListener() {
            @Override
            public void onItemSelected(int itemId) {
                onContextMenuAction(itemId);
            }
        });
	}

	/**
	 * The title and empty message are string resource ids; sign controls whether the context menu
	 * offers signing.
	 */
	public static PdfListFragment newInstance(String fileName, int listTitleRes, int emptyMessageRes, boolean sign) {
		PdfListFragment frag = new PdfListFragment();
		Bundle args = new Bundle();
		args.putString("filename", fileName);
		args.putInt("title", listTitleRes);
		args.putInt("empty", emptyMessageRes);
		args.putBoolean("sign", sign);
		args.putBoolean("showNew", false);
		frag.setArguments(args);
		return frag;
	}

    /*
     Context menu responses are delivered through listener from OptionsFragment
     */
    public void onContextMenuAction(int action) {
        // Each case acts on selectedFile, set by the long-click handler just before the menu was
        // shown.
        switch (action) {
            case menuShow:
            {
				FileOpener.openPdf(selectedFile, getActivity());
            } break;
            case menuDelete:
            {
				ConfirmCheckDialogFragment ndfragment = ConfirmCheckDialogFragment
						.newResInstance(R.string.dialogTitle_delete,
								R.string.dialogDelete_message,
								R.string.dialog_yes,
								R.string.dialog_cancel);
				ndfragment.confirmListener = new ConfirmCheckDialogFragment.ConfirmListener() {
					@Override
					public void onYes() {
						// The listener hears of the deletion first. The file then leaves the
						// ticked set so a later send can't include it, and last the list is
						// rebuilt from disk.
						if(actionListener != null) {
							actionListener.onDocumentDeleted(selectedFile);
						}
						selectedFile.delete();
						selectedFiles.remove(selectedFile);
						refreshDocumentList(fileName);
					}
					@Override
					public void onNo() {
					}
				};
				ndfragment.show(getFragmentManager(), "YesNoDialogFragment");
            } break;

			case menuSign:
			{
				if(actionListener != null) {
					actionListener.onSignRequested(selectedFile);
				}
			} break;

			case menuSend:
			{
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.putExtra(Intent.EXTRA_SUBJECT, "TripTracker Export");
				intent.putExtra(Intent.EXTRA_TEXT, "Exported trips from TripTracker");
				intent.setType("application/pdf");

				// The file is exposed through the FileProvider authority named by a string
				// resource, and the read grant lets the chosen app open that content URI.
				Uri uri = FileProvider.getUriForFile(getContext(), getString(R.string.fileProvider), selectedFile);
				intent.putExtra(Intent.EXTRA_STREAM, uri);
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				Intent chooserIntent = Intent.createChooser(intent, "Send email using:");
				startActivity(chooserIntent);
			}
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		fileName = getArguments().getString("filename");
		titleRes = getArguments().getInt("title");
		emptyMessageRes = getArguments().getInt("empty");
		signEnabled = getArguments().getBoolean("sign");

		// Must come after the arguments are read, because the menu's items depend on signEnabled.
		setupContextMenu();
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The directory is scanned before inflation so the adapter starts with the files and the
		// empty message can be set at once.
		List<File> documents = listPdfFiles(fileName);

		LinearLayout documentsLayout = (LinearLayout) inflater
				.cloneInContext(getActivity()).inflate(R.layout.document_list_popup,
						null);

		TextView tvTitle = (TextView) documentsLayout.findViewById(R.id.tvTitle);
		tvTitle.setText(titleRes);

		emptyView = (TextView) documentsLayout.findViewById(R.id.tv_documents_manual);
		emptyView.setVisibility(documents.size() == 0 ? View.VISIBLE : View.GONE);
		if(emptyView.getVisibility() == View.VISIBLE){
			emptyView.setText(emptyMessageRes);
		}

		documentList = (ListView) documentsLayout.findViewById(R.id.m_lvTrips);
		adapter = new DocumentAdapter(getActivity(),
				R.layout.pause_list_item, documents);
		documentList.setAdapter(adapter);

		Button m_btSend = (Button) documentsLayout
				.findViewById(R.id.m_btSend);
		m_btSend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendSelectedDocuments();
			}
		});
		Button m_btCancel = (Button) documentsLayout
				.findViewById(R.id.m_btCancel);
		m_btCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		setupWindow();
		return documentsLayout;
	}

	private class DocumentAdapter extends ArrayAdapter<File> {

		public DocumentAdapter(Context context, int textViewResourceId,
							   java.util.List<File> files) {
			super(context, textViewResourceId, files);
		}

		/**
		 * Clears then adds each file in order, replacing the whole list.
		 */
		public void setDocuments(List<File> docs){
			clear();
			for (File doc : docs){
				add(doc);
			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// assign the view we are converting to a local variable
			View v = convertView;

			// inflate a new row when no view is recycled
			if (v == null) {
				LayoutInflater li = (LayoutInflater)getActivity().getSystemService(
						Context.LAYOUT_INFLATER_SERVICE);
				v = li.inflate(R.layout.bussinesstrip_list_item, null);
			}
			final File file = getItem(position);

			if (file != null) {
				// The tag carries the file to the long-click handler, which reads it back from the
				// view.
				v.setTag(file);
				TextView filename = (TextView) v
						.findViewById(R.id.tvDocument);
				CheckBox send = (CheckBox) v
						.findViewById(R.id.checkBoxSendThis);
				// The listener is replaced before setChecked below, so on a recycled row the
				// programmatic change reaches this row's file; since the state then matches
				// membership, it changes nothing.
				send.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
						// toCheck is non-null only when the list must change: checked and absent,
						// or unchecked and present, so a file is never added twice or removed when
						// missing.
						List<File> toCheck = checked ? selectedFiles.contains(file) ? null : selectedFiles
								: selectedFiles.contains(file) ? selectedFiles : null;
						if (toCheck != null) {
							if (checked) {
								selectedFiles.add(file);
							}
							else {
								selectedFiles.remove(file);
							}
						}
					}
				});
				send.setChecked(selectedFiles.contains(file));
				filename.setText(file.getName());
				// A press tints the row with the theme's border color, and release or cancel
				// clears it; returning false lets the long click still be detected.
				v.setOnTouchListener(new View.OnTouchListener() {				
					@Override
					public boolean onTouch(View view, MotionEvent motionEvent) {
					    switch (motionEvent.getAction()) {
					        case MotionEvent.ACTION_DOWN:
					        	view.setBackgroundColor(getContext().getResources().getColor(AppTheme.getInstance(getContext()).getSurfaceBorderColor()));
					            break;
					        case MotionEvent.ACTION_UP:
					        	view.setBackgroundDrawable(null);
					            break;
					        case MotionEvent.ACTION_CANCEL:
					        	view.setBackgroundDrawable(null);
					            break;
					    }
					    return false;
					}
					
				});

				// Long click launches context menu
				v.setOnLongClickListener(new View.OnLongClickListener() {

					@Override
					public boolean onLongClick(View v) {
						selectedFile = (File) v.getTag();
						contextMenu.show(getActivity().getSupportFragmentManager());
						// Returning true consumes the long press so no ordinary click follows.
						return true;
					}
				});
			}
			return v;
		}
	}
}
