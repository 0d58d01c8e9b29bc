/*
 * Reads image sizes and produces bitmaps scaled, rotated or cropped for display. resizeImage reads
 * only the bounds first, then the orientation from MediaStore or EXIF. It decodes with a subsample
 * factor and then scales exactly to the limits before rotating upright. processPhoto crops a
 * camera frame to its centred square and applies the camera rotation. Each replaced intermediate
 * bitmap is recycled once its successor exists.
 */
package cz.pelsatra.android.util;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;

import cz.pelsatra.android.App;

import java.io.IOException;
import java.io.InputStream;

public class ImageUtils {
    private static final String LOG_TAG = App.LOG_TAG_PREFIX + ImageUtils.class.getSimpleName();

    public enum ResizeMode {
        FIT_IF_LARGER
    }

    /**
     * Decodes only the header, so no pixel memory is allocated. Width goes into dimensions[0] and
     * height into dimensions[1], so the array needs at least two slots.
     */
    public static void getImageDimensions(InputStream imageStream, int[] dimensions) throws IOException {
        BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
        bitmapOptions.inJustDecodeBounds = true;

        BitmapFactory.decodeStream(imageStream, null, bitmapOptions);

        dimensions[0] = bitmapOptions.outWidth;
        dimensions[1] = bitmapOptions.outHeight;
    }

    public static void getImageDimensions(byte[] data, int[] dimensions) throws IOException {
        BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
        bitmapOptions.inJustDecodeBounds = true;

        BitmapFactory.decodeByteArray(data, 0, data.length, bitmapOptions);

        dimensions[0] = bitmapOptions.outWidth;
        dimensions[1] = bitmapOptions.outHeight;
    }

    /**
     * Synchronized, so only one resize runs at a time across threads. The result fits within
     * maxWidth by maxHeight after rotation, and images already within the limits are not scaled
     * up.
     */
    public synchronized static Bitmap resizeImage(Context context, Uri imageUri, int maxWidth, int maxHeight, ResizeMode resizeMode) throws IOException {
        InputStream imageStream = null;
        try {
            int[] dimensions = new int[2];
            imageStream = context.getContentResolver().openInputStream(imageUri);
            // Reading the bounds consumes the stream, so it is closed here and a second stream is
            // opened for the real decode. If this step throws, the finally block still closes this
            // first stream.
            getImageDimensions(imageStream, dimensions);

            try {
                assert imageStream != null;
                imageStream.close();
            } catch (Exception e) {
                LogExt.w(LOG_TAG, "can't close input stream", e);
            }

            int orientation = getOrientation(context, imageUri);
            if (orientation == -1) {
                orientation = 0;
            } else if (orientation == 90 || orientation == 270) {
                int t = dimensions[0];
                dimensions[0] = dimensions[1];
                dimensions[1] = t;
            }

            imageStream = context.getContentResolver().openInputStream(imageUri);

            float scaleW = 1f;
            float scaleH = 1f;
            if (dimensions[0] > maxWidth) {
                scaleW = maxWidth / (float) dimensions[0];
            }
            if (dimensions[1] > maxHeight) {
                scaleH = maxHeight / (float) dimensions[1];
            }

            BitmapFactory.Options opts = new BitmapFactory.Options();
            // Coarse subsampling before the exact scale: a 4000x3000 image with limits of
            // 1000x1000 gives scales of 0.25 and 0.33, so the factor is 1/0.25 = 4 and the decoder
            // produces about 1000x750.
            opts.inSampleSize = (int) (1f / Math.min(scaleW, scaleH));
            Bitmap bitmap = BitmapFactory.decodeStream(imageStream, null, opts);
            if (bitmap == null) {
                throw new IOException("can't decode image " + imageUri);
            }

            // The bitmap is still unrotated, so for 90 and 270 the limits are swapped.
            boolean swapped = orientation == 90 || orientation == 270;
            int limitW = swapped ? maxHeight : maxWidth;
            int limitH = swapped ? maxWidth : maxHeight;

            if (bitmap.getWidth() > limitW || bitmap.getHeight() > limitH) {
                scaleW = 1f;
                scaleH = 1f;
                if (bitmap.getWidth() > limitW) {
                    scaleW = limitW / (float) bitmap.getWidth();
                }
                if (bitmap.getHeight() > limitH) {
                    scaleH = limitH / (float) bitmap.getHeight();
                }

                // The smaller factor preserves the aspect ratio, so both sides end within their
                // limits.
                float scale = Math.min(scaleW, scaleH);

                int w = Math.round(bitmap.getWidth() * scale);
                int h = Math.round(bitmap.getHeight() * scale);

                Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, w, h, true);
                bitmap.recycle();
                bitmap = scaledBitmap;
            }

            // Rotation comes last, after scaling, so that the matrix transform works on the
            // smaller bitmap.
            if (orientation != 0) {
                Matrix m = new Matrix();
                m.setRotate(orientation);
                Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, false);
                bitmap.recycle();
                bitmap = rotatedBitmap;
            }

            Utils.releaseMemory();

            return bitmap;
        } finally {
            if (imageStream != null) {
                imageStream.close();
            }
        }
    }

    /**
     * Returns the rotation in degrees, or -1 when unknown. The MediaStore column is used when the
     * query returns exactly one row; otherwise file: URIs fall back to EXIF, whose 90, 180 and 270
     * tags map to degrees while any other tag value leaves -1.
     */
    public static int getOrientation(Context context, Uri photoUri) {
        Cursor cursor = context.getContentResolver().query(photoUri,
                new String[]{MediaStore.Images.ImageColumns.ORIENTATION},
                null, null, null);

        int orientation = -1;
        try {
            if (cursor != null && cursor.getCount() == 1) {
                cursor.moveToFirst();
                orientation = cursor.getInt(0);
            } else if ("file".equals(photoUri.getScheme())) {
                try {
                    ExifInterface info = new ExifInterface(photoUri.getPath());
                    switch (info.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1)) {
                        case ExifInterface.ORIENTATION_ROTATE_90:
                            // Returning here still runs the outer finally block, so the cursor is
                            // closed.
                            return 90;
                        case ExifInterface.ORIENTATION_ROTATE_180:
                            return 180;
                        case ExifInterface.ORIENTATION_ROTATE_270:
                            return 270;
                    }
                } catch (Exception e) {
                    LogExt.w(LOG_TAG, "can't create ExifInterface for " + photoUri, e);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return orientation;
    }

    public static Bitmap processPhoto(Bitmap photo, int displayRotation, Camera.CameraInfo cameraInfo, int cameraOrientation) {
        int minSize = Math.min(photo.getWidth(), photo.getHeight());
        Bitmap processed = null;

        // Sum of the sensor orientation and the device orientation, brought into 0..359. For
        // example, 90 + (-180) gives -90 % 360 = -90, and adding 360 makes it 270.
        int cameraRotation = (cameraInfo.orientation + cameraOrientation) % 360;
        if (cameraRotation < 0) {
            cameraRotation += 360;
        }

        if (cameraRotation != 0 || cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            Matrix m = new Matrix();
            // Rotates about the centre of the cropped square, which has side minSize, so the
            // result stays the same square.
            m.postRotate(cameraRotation, minSize / 2, minSize / 2);
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            }

            // Crops the centred minSize square from the frame and applies the matrix in a single
            // step.
            processed = Bitmap.createBitmap(photo, (photo.getWidth() - minSize) / 2, (photo.getHeight() - minSize) / 2, minSize, minSize, m, true);
        } else if(photo.getWidth() != photo.getHeight()) {
            processed = Bitmap.createBitmap(photo, (photo.getWidth() - minSize) / 2, (photo.getHeight() - minSize) / 2, minSize, minSize);
        }

        // A bitmap that needed no rotation and is already square is returned as the same object,
        // without recycling.
        if (processed != null) {
            photo.recycle();
            photo = processed;

            Utils.releaseMemory();
        }

        return photo;
    }
}
