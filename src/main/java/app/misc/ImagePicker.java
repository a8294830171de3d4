/*
 * Obtains an image for the host activity from the camera or the gallery, ending with a local
 * .jpg-named file in the Pics storage folder whose path goes to Callback.onImageReady.
 * captureImage and pickImage start activities with request codes 6661 and 6662, so the host must
 * forward its onActivityResult here. The pending path and tag survive recreation through
 * onSaveState and onRestoreState, and restoring delivers the path again. A stored tag limits
 * delivery to a callback whose getImageTag equals it.
 */
package app.misc;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import documents.ImportSource;
import app.route.StorageDirs;

import com.dravavik.commons.activity.ImageDetailActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import com.dravavik.freelogbook.R;

@SuppressWarnings( "unused")
public class ImagePicker {
	private final AppCompatActivity activity;
	private String imagePath;
	private String imageTag = null;
	private final Callback callback;
	public boolean rotated = false;

	public ImagePicker(AppCompatActivity activity, Callback callback) {
		this.activity = activity;
		this.callback = callback;
	}

	private AppCompatActivity getActivity() {
		return activity;
	}

	/**
	 * Rotates by angle degrees. createBitmap sizes the result to the rotated bounds, so at 90
	 * degrees a 400x300 bitmap becomes 300x400.
	 */
	public static Bitmap rotateBitmap(Bitmap source, float angle)
	{
		Matrix matrix = new Matrix();
		matrix.postRotate((float) angle);
		return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(),
			matrix, true);
	}

	/**
	 * Creates an empty file named "jpg-", a yyyyMMdd_HHmmss timestamp, "_", a random part and
	 * ".jpg", so two calls in the same second still get distinct files.
	 */
	public File createImageFile(String app_prefix) throws IOException
	{
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		String imageFileName = "jpg-" + timeStamp + "_";
		File storageDir = StorageDirs.getStorageDir("Pics", getActivity());
		return File.createTempFile(imageFileName, ".jpg", storageDir);
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// result of captureImage()
		if(6661 == requestCode && resultCode == Activity.RESULT_OK)
		{
			getActivity().getSupportFragmentManager().getFragments();

			// The camera wrote into the file created in captureImage, so only the stored path is
			// delivered, subject to the tag check.
			if(imageTag == null || imageTag.equals(callback.getImageTag()))
			{
				callback.onImageReady(imagePath);
			}
		}

		// result of pickImage()
		if(6662 == requestCode && resultCode == Activity.RESULT_OK)
		{
			try {

				// The picked content is copied byte by byte into a new local file, so the callback
				// gets a file path rather than a content URI. Any failure is only logged and
				// nothing is delivered.
				ImportSource importSource = ImportSource.create(getActivity(), data.getData());

				File file = createImageFile(callback.getFilePrefix());
				imagePath = file.getAbsolutePath();
				InputStream is = getActivity().getContentResolver().openInputStream(importSource.getUri());

				OutputStream output = new FileOutputStream(file);
				byte[] buffer = new byte[1024];
				int read;

				// read returns -1 at end of stream, which ends the loop.
				while ((read = is.read(buffer)) > 0) {
					output.write(buffer, 0, read);
				}

				is.close();
				output.close();

				if(imageTag != null)
				{
					if(imageTag.equals(callback.getImageTag()))
					{
						callback.onImageReady(imagePath);
					}
				}
				else
				{
					callback.onImageReady(imagePath);
				}

			} catch (Exception e) {
				e.printStackTrace();

			}
		}
	}

	/**
	 * Restores path and tag, then hands any known path to the callback again, so a result recorded
	 * before the activity was recreated still reaches the new callback.
	 */
	public void onRestoreState(Bundle savedInstanceState)
	{
		if(savedInstanceState != null)
		{
			if(savedInstanceState.containsKey("_imagePath"))
			{
				imagePath = savedInstanceState.getString("_imagePath");
			}
			if(savedInstanceState.containsKey("_imageTag"))
			{
				imageTag = savedInstanceState.getString("_imageTag");
			}
		}

		if(imagePath != null)
		{
			if(imageTag != null)
			{
				if(imageTag.equals(callback.getImageTag()))
				{
					callback.onImageReady(imagePath);
				}
			}
			else
			{
				callback.onImageReady(imagePath);
			}
		}
	}

	public void onSaveState(Bundle out)
	{
		if(imagePath != null)
		{
			out.putString("_imagePath", imagePath);
		}

		if(imageTag != null)
		{
			out.putString("_imageTag", imageTag);
		}
	}

	public void pickImage()
	{
		Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		getActivity().startActivityForResult(intent, 6662);
	}

	/**
	 * Each call turns the displayed bitmap a further 90 degrees and sets rotated; only the view
	 * changes, not the file. Drawables that are not bitmaps are left as they are.
	 */
	public void rotateImage(ImageView iv) {
		Drawable d = iv.getDrawable();
		if (d != null) {
			if (d instanceof BitmapDrawable) {
				Bitmap bd = ((BitmapDrawable)d).getBitmap();
				bd = ImagePicker.rotateBitmap(bd, 90);
				iv.setImageBitmap(bd);
				rotated = true;
			}
		}
	}

	public void openDetail(String imageUrl)
	{
		Intent intent = new Intent(getActivity(), ImageDetailActivity.class);
		intent.putExtra("ImageUrl", imageUrl);
		getActivity().startActivity(intent);
	}

	public void captureImage()
	{
		Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

		// Continue only if the File was successfully created
		try {
			File photoFile = createImageFile(callback.getFilePrefix());
			imagePath = photoFile.getAbsolutePath();

			// The camera app writes through a FileProvider URI whose authority comes from the
			// fileProvider string resource.
			Uri photoURI = FileProvider.getUriForFile(getActivity(), getActivity().getResources().getString(R.string.fileProvider), photoFile);
			takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
			getActivity().startActivityForResult(takePictureIntent, 6661);
		}
		catch(Exception ignored)
		{
			ignored.printStackTrace();
		}
	}

	/**
	 * getFilePrefix is passed to createImageFile, and getImageTag is compared with the stored tag
	 * before each delivery.
	 */
	static public interface Callback {
		void onImageReady(String path);
		String getFilePrefix();
		String getImageTag();
	}

}
