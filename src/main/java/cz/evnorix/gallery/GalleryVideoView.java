package cz.evnorix.gallery;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import cz.evnorix.gallery.entities.GalleryItem;

/**
 * Shows a video item: its thumbnail (the item url) and a play button that reports the click. It
 * neither zooms nor pans.
 */
public class GalleryVideoView extends GalleryImageView {

    public interface OnPlayVideoClickListener {
        void playVideoClick(GalleryItem item);
    }

    private OnPlayVideoClickListener onPlayVideoClickListener;

    /**
     * @param playIcon icon of the play button; null keeps the layout's icon
     */
    public GalleryVideoView(Context context, final GalleryItem item, Drawable playIcon) {
        super(context, null, item, null, R.layout.view_gallery_video);
        ImageView play = (ImageView) findViewById(R.id.ivPlayVideo);
        if (playIcon != null) {
            play.setImageDrawable(playIcon);
        }
        play.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onPlayVideoClickListener != null) {
                    onPlayVideoClickListener.playVideoClick(item);
                }
            }
        });
    }

    public void setOnPlayVideoClickListener(OnPlayVideoClickListener onPlayVideoClickListener) {
        this.onPlayVideoClickListener = onPlayVideoClickListener;
    }

    @Override
    public boolean canZoom() {
        return false;
    }
}
