/*
 * Holds the image and counter views of one carousel page, looked up once in the constructor so
 * that each bind only sets the image URI and the position text without searching the layout again.
 */
package app.download.ui;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.cn.quatator.downloader.R;
import com.facebook.drawee.view.SimpleDraweeView;

/**
 * 轮播图
 */
public class BannerViewHolder extends RecyclerView.ViewHolder {

    public SimpleDraweeView imageView;
    public TextView numIndicator;

    public BannerViewHolder(@NonNull View view) {
        super(view);
        imageView = view.findViewById(R.id.image_view);
        numIndicator = view.findViewById(R.id.num_indicator_mark);
    }
}
