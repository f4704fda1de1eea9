/*
 * Feeds a list of image URI strings into a banner carousel: onCreateHolder inflates the
 * images_carousel layout into a BannerViewHolder, and onBindView loads each URI and shows a
 * one-based counter, so the third of five images reads 3/5.
 */
package app.download.ui;

import android.view.ViewGroup;

import com.cn.quatator.downloader.R;
import com.youth.banner.adapter.BannerAdapter;
import com.youth.banner.util.BannerUtils;

import java.util.List;

/**
 * banner图
 */
public class BannerImageAdapter extends BannerAdapter<String, BannerViewHolder> {

    public BannerImageAdapter(List<String> datas) {
        super(datas);
    }

    @Override
    public void onBindView(BannerViewHolder holder, String data, int position, int size) {
        holder.imageView.setImageURI(data);
        holder.numIndicator.setText((position + 1) + "/" + size);
    }

    @Override
    public BannerViewHolder onCreateHolder(ViewGroup parent, int viewType) {
        return new BannerViewHolder(BannerUtils.getView(parent, R.layout.images_carousel));
    }

}
