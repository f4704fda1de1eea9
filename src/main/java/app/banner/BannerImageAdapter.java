/*
 * Shows BannerItem entries in a banner carousel: onCreateHolder inflates R.layout.banner into a
 * BannerViewHolder, and onBindView loads the item's image by URI and shows its corner-mark text
 * only when it has one.
 */
package app.banner;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.cn.quatator.downloader.R;
import com.cn.quatator.downloader.bean.BannerItem;
import com.youth.banner.adapter.BannerAdapter;
import com.youth.banner.util.BannerUtils;

public class BannerImageAdapter extends BannerAdapter<BannerItem, BannerViewHolder> {

    public BannerImageAdapter() {
        // The adapter is created without a data list.
        super(null);
    }

    @Override
    public void onBindView(BannerViewHolder holder, BannerItem data, int position, int size) {
        holder.imageView.setImageURI(data.getImg());
        if (TextUtils.isEmpty(data.getCornerMark())) {
            // Holders are reused, so visibility is set in both branches; INVISIBLE keeps the
            // mark's space in the layout.
            holder.cornerMark.setVisibility(View.INVISIBLE);
        } else {
            holder.cornerMark.setVisibility(View.VISIBLE);
            holder.cornerMark.setText(data.getCornerMark());
        }
    }

    @Override
    public BannerViewHolder onCreateHolder(ViewGroup parent, int viewType) {
        return new BannerViewHolder(BannerUtils.getView(parent, R.layout.banner));
    }
}
