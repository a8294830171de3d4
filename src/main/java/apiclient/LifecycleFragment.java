package apiclient;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.internal.LifecycleCallback;

/**
 * Host of lifecycle callbacks that can also start activities for a result.
 */
public interface LifecycleFragment {

	/**
	 * Starts an activity for a given intent with the given request code.
	 *
	 * @param intent
	 *        the intent of the started activity
	 * @param requestCode
	 *        the request code of the started activity
	 */
	 void startActivityForResult(Intent intent, int requestCode);

	/**
	 * Adds the provided callback to this fragment, identified by the given id.
	 */
	void addCallback(String id, LifecycleCallback callback);

	/**
	 * Returns the callback added with the provided id.
	 */
	LifecycleCallback getCallback(String id, Class clazz);

	/**
	 * Returns the parent activity of this fragment.
	 */
	 Activity getActivity();

}
