package com.dravavik.logbook.entities;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;

import entity.LogbookEntity;

import app.route.BitmapUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Base for entities whose image lives in a local file. The thumbnail sits beside it at
 * getThumbUrl(), and once loaded it is kept in memory for this instance.
 */
public abstract class ImageBaseObject implements LogbookEntity {

    /**
     * Standard size for rows
     */
    public int ImageSize = 60;
    /**
     * 8 KiB (8192 bytes) buffer used when writing JPEG files.
     */
    public static final int BUFFER_SIZE = 1024 * 8;
    /**
     * Once this is non-null, getThumb never reads the file again, so a thumb file rewritten later
     * is not seen by this instance.
     */
    private Bitmap loadedThumb = null;

    /**
     * Creates the thumbnail of this object's image at its thumb url.
     *
     * @param thumbSize  Requested width of the thumb image
     * @param imagezSize Requested height of the thumb image
     */
    public void createThumbnail(int thumbSize, int imagezSize) {
        // Without an image there is also no thumb path (getThumbUrl returns null), so there is
        // nothing to create.
        if (getImageUrl() != null) {
            ImageBaseObject.createThumbnail(getImageUrl(), getThumbUrl(), thumbSize, imagezSize);
        }
    }

    /**
     * Decodes a downsampled copy of the image, rotates it according to its EXIF orientation
     * and saves it as JPEG at the thumb path.
     */
    public static void createThumbnail(String imageUrl, String thumbImageUrl, int thumbSize, int imagezSize) {
        if (imageUrl != null) {
            File imageFile = new File(imageUrl);
            if (imageFile.exists()) {
                Bitmap b = BitmapUtils.decodeSampled(imageUrl, thumbSize, imagezSize);
                // -1 means the orientation is unknown. It is also the default when the tag is
                // missing, so a failed EXIF read and an absent tag both skip rotation.
                int or = -1;
                try {
                    ExifInterface exif = new ExifInterface(imageUrl);
                    or = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);

                } catch (IOException e1) {
                    // A failed EXIF read is only logged, and the thumbnail is still written
                    // unrotated.
                    e1.printStackTrace();
                }
                if (or != -1) {
                    b = BitmapUtils.rotateBitmap(b, or);
                }
                // A null bitmap from decoding or rotating means no thumb file is written.
                if (b != null) {
                    ImageBaseObject.writeExternalToCache(b, new File(thumbImageUrl));
                }
            }
        }
    }

    /**
     * Gets the thumb nail.
     *
     * @param context The the activity context to get display metrics for resolution independent px to pixel mapping
     * @return Returns the thumbnail as bitmap. Creates the thumb with ImageSize scaled by the display density if it is missing.
     */
    public Bitmap getThumb(Context context) {
        if (loadedThumb != null) {
            return loadedThumb;
        }
        String url = getThumbUrl();
        if (url != null) {
            if (!new File(url).exists()) {
                // file does not exist, so thumb image will be created on the fly
                int size = (int) (ImageSize * context.getResources().getDisplayMetrics().density);
                createThumbnail(size, size);
            }
            // A missing or undecodable file makes BitmapFactory.decodeFile return null.
            // loadedThumb then stays null, so the next call tries again.
            loadedThumb = BitmapFactory.decodeFile(getThumbUrl());
        }
        return loadedThumb;
    }
    /**
     * Deletes the previous image stored as image and thumb url as file.
     *
     * @param previousBaseObject The object holding the previous image
     * @param newImageBaseObject The object holding the new image
     */
    public static void deletePreviousImage(ImageBaseObject previousBaseObject, ImageBaseObject newImageBaseObject) {
        // Files are deleted only when the image path changed, because a shared path is still in
        // use by the new object. Both arguments must be non-null. A null new path counts as
        // changed.
        if (previousBaseObject.getImageUrl() != null) {
            if (!previousBaseObject.getImageUrl().equals(newImageBaseObject.getImageUrl())) {
                File previousImage = new File(previousBaseObject.getImageUrl());
                if (previousImage.exists()) {
                    previousImage.delete();
                }
                if (previousBaseObject.getThumbUrl() != null) {
                    File previousThumb = new File(previousBaseObject.getThumbUrl());
                    if (previousThumb.exists()) {
                        previousThumb.delete();
                    }
                }
            }
        }
    }

    /**
     * Rotates the image at the given path according to its EXIF orientation.
     *
     * @param imagePath Image path
     */
    public static void rotateThumbnail(String imagePath) {
        if (imagePath != null) {
            File imageFile = new File(imagePath);
            if (imageFile.exists()) {
                // Decodes at full resolution, unlike createThumbnail, which downsamples.
                Bitmap b = BitmapFactory.decodeFile(imagePath);
                if (b != null) {
                    int or = -1;
                    try {
                        ExifInterface exif = new ExifInterface(imagePath);
                        or = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);

                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                    if (or != -1) {
                        b = BitmapUtils.rotateBitmap(b, or);
                    }

                    if (b != null) {
                        // Replaces the source file in place with the re-encoded bitmap.
                        ImageBaseObject.writeExternalToCache(b, new File(imagePath));
                    }
                }
            }
        }
    }

    /**
     * @param b    The photo, to be saved
     * @param file Target file; the photo is saved there as JPEG with quality 100.
     */
    public static void writeExternalToCache(Bitmap b, File file) {
        try {
            // If the file already exists, this returns false and FileOutputStream then truncates
            // it, so an existing file is always overwritten.
            file.createNewFile();
            FileOutputStream out = new FileOutputStream(file);
            try {
                BufferedOutputStream bufOut = new BufferedOutputStream(out, BUFFER_SIZE);
                // 100 is the highest JPEG quality.
                b.compress(Bitmap.CompressFormat.JPEG, 100, bufOut);
                bufOut.flush();
                // Closing the buffered stream also closes out, so the later out.close() has no further
                // effect.
                bufOut.close();
            } finally {
                out.close();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }


    /**
     * Returns the path of the image associated with this object.
     *
     * @return The image Url
     */
    @Override
    public abstract String getImageUrl();

    /**
     * Returns the remote image url associated with this object.
     *
     * @return Remote image url or null.
     */
    @Override
    public abstract String getRemoteImageUrl();

    @Override
    public abstract void setRemoteImageUrl(String url);

    /**
     * Returns the name for an object.
     *
     * @return Gets the name
     */
    @Override
    public abstract String getName();

    public abstract Integer getColor();

    @Override
    public abstract Long getPrimeKey();

    @Override
    public abstract void setPrimeKey(Long primKey);

    @Override
    public abstract Long getVersion();

    @Override
    public abstract void setVersion(Long version);

    @Override
    public abstract Long getRemoteId();

    @Override
    public abstract void setRemoteId(Long remoteId);


    @Override
    public abstract Long getDataVersionSinceLastSync();

    @Override
    public abstract void setDataVersionSinceLastSync(Long dataVersion);

    @Override
    public abstract void setImageUrl(String path);

    /**
     * Example: "/pics/a.jpg" gives "/pics/a.jpg_small.jpg". The original extension is kept and the
     * suffix is appended.
     */
    public String getThumbUrl() {
        if (getImageUrl() != null) {
            File file = new File(getImageUrl());
            return file.getParent() + "/" + file.getName() + "_small.jpg";
        }
        return null;
    }

}
