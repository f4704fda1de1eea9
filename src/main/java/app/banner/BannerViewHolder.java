/*
 * Holds the image and corner-mark views of one inflated banner layout, looked up once by id so
 * BannerImageAdapter.onBindView can set them directly on every bind.
 */
package app.banner;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.cn.quatator.downloader.R;
import com.facebook.drawee.view.SimpleDraweeView;

public class BannerViewHolder extends RecyclerView.ViewHolder {

    public SimpleDraweeView imageView;
    public TextView cornerMark;

    public BannerViewHolder(@NonNull View view) {
        super(view);
        imageView = view.findViewById(R.id.banner_image);
        cornerMark = view.findViewById(R.id.banner_corner_mark);
    }
}
