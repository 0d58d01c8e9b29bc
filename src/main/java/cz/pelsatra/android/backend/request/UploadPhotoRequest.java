/*
 * Uploads a photo as the profile picture or as a gallery item through "photo.upload". The
 * constructor does the heavy work first: it loads the image from the Uri, scales it to fit within
 * MAX_PHOTO_SIZE on each side when it is larger, and encodes it as JPEG at quality 85 into a byte
 * array kept for sending. The reply's data struct is then parsed into a Photo.
 */
package cz.pelsatra.android.backend.request;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import cz.pelsatra.android.backend.exception.DataManagerException;
import cz.pelsatra.android.domain.Photo;
import cz.pelsatra.android.util.ImageUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class UploadPhotoRequest extends Request<Photo> {

    /**
     * Largest allowed width and height in pixels.
     */
    public static final int MAX_PHOTO_SIZE = 1000;

    private PhotoType photoType;
    private String comment;
    private byte[] data;

    public UploadPhotoRequest(Context context, PhotoType photoType, Uri photoUri, String comment)
            throws IOException {
        this.photoType = photoType;
        this.comment = comment;

        // Loading and scaling happen on the thread that builds the request, and a read failure
        // comes out of the constructor as IOException.
        Bitmap bitmap = ImageUtils.resizeImage(context, photoUri, MAX_PHOTO_SIZE, MAX_PHOTO_SIZE,
                ImageUtils.ResizeMode.FIT_IF_LARGER);
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 85, os);
        data = os.toByteArray();
    }

    @Override
    public String getMethodName() {
        return "photo.upload";
    }

    @Override
    public Object[] getMethodParams() {
        // The comment is sent as a third parameter only when it is non-null; otherwise only the
        // type and the bytes are sent.
        return comment == null ? new Object[]{photoType.getExtId(), data} : new Object[]{
                photoType.getExtId(), data, comment};
    }

    @Override
    public Photo buildResponse(Context context, AnucStructWrapper data)
            throws DataManagerException {
        // A null or empty data struct gives a null Photo.
        return Parser.parsePhoto(data.getFrpcStruct(DATA));
    }

    public enum PhotoType {

        /**
         * Each extId is the string the server receives as the photo type.
         */
        PROFILE("photo-profile"), GALLERY("photo-gallery");

        private String extId;

        private PhotoType(String extId) {
            this.extId = extId;
        }

        public String getExtId() {
            return extId;
        }
    }
}
