/*
 * Confirmation dialog for a file path. The path, and an optional "message" argument that replaces
 * the default text, are read from the arguments in onCreate. Yes passes the file to callback when
 * one is set and closes; No only closes. The path label acts as a press-and-release button: it
 * turns bold italic while pressed and asks the system to open the file when released.
 */
package app.dialog;

import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.ids.ResIds;

import java.io.File;
import com.dravavik.freelogbook.R;

public class FileViewFragment extends BaseFragment {
    /**
     * Path from the "filename" argument; onCreateView builds a File from it, so it must not be
     * null.
     */
    String filePath;
    private TextView pathView;
    private String message=null;


    public interface FileCallback{
        void onFileChosen(File file);
    }
    public FileCallback callback;

    public static FileViewFragment newInstance(String file){
        FileViewFragment fragment = new FileViewFragment();

        Bundle args = new Bundle();
        args.putString("filename", file);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.filePath=getArguments().getString("filename");

        // newInstance does not store a message, so the text changes only when the caller adds this
        // key to the arguments itself.
        if(getArguments().containsKey("message")){
            this.message=getArguments().getString("message");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout container2 = (LinearLayout) inflater.cloneInContext(getActivity()).inflate(R.layout.file_view, null);

        if(this.message!=null){
            ((TextView)container2.findViewById(ResIds.messageText)).setText(this.message);
        }

        final Button yesButton = container2.findViewById(ResIds.buttonYes);
        final Button noButton = container2.findViewById(ResIds.buttonNo);
        final File file=new File(this.filePath);

        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A null callback is skipped, and the dialog closes either way.
                if(callback!=null) {
                    callback.onFileChosen(new File(FileViewFragment.this.filePath));
                }
                FileViewFragment.this.dismiss();
            }
        });

        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FileViewFragment.this.dismiss();
            }
        });

        this.pathView=(TextView)container2.findViewById(ResIds.filePathText);
        pathView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch(motionEvent.getAction())
                {
                    case MotionEvent.ACTION_DOWN:

                        pathView.setTypeface(null, Typeface.BOLD_ITALIC);

                        // Consuming ACTION_DOWN is what makes the view receive the later
                        // ACTION_UP.
                        return true;
                    case MotionEvent.ACTION_UP:
                        // performClick keeps click handling and accessibility events working for a
                        // view that handles raw touches.
                        view.performClick();

                        // Any exception from opening is logged and shown to the user, so the
                        // typeface below is still reset.
                        try {
                            FileViewFragment.this.openFile(file);
                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(view.getContext(), "Could not open file", Toast.LENGTH_SHORT).show();
                        }
                        pathView.setTypeface(null, Typeface.NORMAL);

                        return true;
                    case MotionEvent.ACTION_MOVE:
                    case MotionEvent.ACTION_CANCEL:

                        // Movement or a cancel only restores the normal typeface; it does not stop
                        // a later ACTION_UP from opening the file.
                        pathView.setTypeface(null, Typeface.NORMAL);

                        return true;
                }
                return true;
            }
        });
        // The external storage root is stripped from the displayed path: with a root of /sdcard,
        // /sdcard/logs/a.csv shows as /logs/a.csv. Paths outside that root are shown in full.
        this.pathView.setText(file.getAbsolutePath().replace(
                Environment.getExternalStorageDirectory().getAbsolutePath(),""));
        this.setupWindow();

        return container2;
    }

    @Override
    public void onResume() {
        super.onResume();
    }


    /**
     * Wraps the file URI in a system chooser, so the user picks which app opens it; startActivity
     * throws if the fragment is not attached.
     */
    public void openFile(File file){

        Intent openIntent=new Intent(Intent.ACTION_GET_CONTENT);
        openIntent.setDataAndType(Uri.fromFile(file), "*/*");
        startActivity(Intent.createChooser(openIntent, "Open folder"));
    }
}
