/*
 * Looks up a video card's child views once, when the holder is created, so VideoListAdapter can
 * rebind each card through plain getters instead of repeated view lookups. The fields are filled
 * only in the constructor, and the getters return them unchanged.
 */
package app.download.ui;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.cn.quatator.downloader.R;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.material.card.MaterialCardView;

public class VideoViewHolder extends RecyclerView.ViewHolder {

    public MaterialCardView cardView;
    public SimpleDraweeView imageView;
    public TextView titleView;
    public TextView mediaTypeView;
    public TextView btnPlayer;
    public TextView btnViewer;

    /**
     * Each id must exist in the inflated card layout. findViewById returns null for a missing id,
     * and the matching getter would then return null.
     */
    public VideoViewHolder(@NonNull View itemView) {
        super(itemView);

        this.cardView = itemView.findViewById(R.id.card);
        this.imageView = itemView.findViewById(R.id.image_view);
        this.titleView = itemView.findViewById(R.id.bottom_title);
        this.mediaTypeView = itemView.findViewById(R.id.media_type_corner);
        this.btnPlayer = itemView.findViewById(R.id.btn_player);
        this.btnViewer = itemView.findViewById(R.id.btn_viewer);
    }

    public TextView getBtnPlayer() {
        return btnPlayer;
    }

    public TextView getBtnViewer() {
        return btnViewer;
    }

    public MaterialCardView getCardView() {
        return cardView;
    }

    public SimpleDraweeView getImageView() {
        return imageView;
    }

    public TextView getTitle() {
        return titleView;
    }

    public TextView getMediaTypeCorner() {
        return mediaTypeView;
    }
}
