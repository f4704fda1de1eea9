/*
 * Binds a list of UrlInfo media entries to cards whose size, thumbnail and title depend on
 * sourceType. For WX, each thumbnail comes from a cached PNG derived from the video path, or is
 * generated on the app's thumbnail pool by ThumbnailTask, and the title shows size and duration.
 * Other sources load the cover URL, and AUTHOR_VIDEO also shows the entry's title. Tapping a card
 * serializes an AnalysisResult to JSON and opens the single-video or image download screen.
 * setData does not notify the adapter, so the caller must.
 */
package app.download.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.cn.quatator.downloader.App;
import com.cn.quatator.downloader.R;
import com.cn.quatator.downloader.bean.AnalysisResult;
import com.cn.quatator.downloader.bean.MediaType;
import com.cn.quatator.downloader.bean.UrlInfo;
import com.cn.quatator.downloader.module.analysis.ImagesDownloadActivity;
import com.cn.quatator.downloader.module.analysis.MultiVideoDownloadActivity;
import com.cn.quatator.downloader.module.analysis.SingleVideoDownloadActivity;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.common.collect.Lists;
import com.liulishuo.okdownload.core.Util;

import com.blankj.utilcode.util.ScreenUtils;
import com.blankj.utilcode.util.GsonUtils;
import app.util.MediaFileUtils;
import app.util.StoragePathUtils;
import app.util.VideoDurationUtils;

import java.io.File;
import java.util.List;

public class VideoListAdapter extends RecyclerView.Adapter<VideoViewHolder> {

    public Context context;
    public MultiVideoDownloadActivity.SourceType sourceType;
    /**
     * The list is replaced by reference in setData. It starts empty, so the item count is 0 until
     * then.
     */
    public List<UrlInfo> urlInfos = Lists.newArrayList();


    public VideoListAdapter(Context context, MultiVideoDownloadActivity.SourceType sourceType) {
        this.context = context;
        this.sourceType = sourceType;
    }

    @Override
    public int getItemCount() {
        return urlInfos.size();
    }

    public void setData(List<UrlInfo> urlInfos) {
        this.urlInfos = urlInfos;
    }

    @Override
    public void onBindViewHolder(@NonNull VideoViewHolder holder, int position) {
        UrlInfo urlInfo = urlInfos.get(position);

        if(MultiVideoDownloadActivity.SourceType.WX.equals(this.sourceType)) {
            // The position string marks which bind currently owns this view. ThumbnailTask
            // compares against it before applying a result.
            String tag = String.valueOf(position);
            holder.getImageView().setTag(tag);

            // The cache file name is generated from the video path with a png extension, so each
            // bind of the same video looks for the same file.
            File thumbFile = new File(StoragePathUtils.getAppWxVideoThumbDir(), MediaFileUtils.filenameGenerate(urlInfo.getVideo(), "png"));
            if(thumbFile.exists()) {
                Uri imageUri = new Uri.Builder()
                        .scheme("file")
                        .path(thumbFile.getAbsolutePath())
                        .build();
                DraweeController controller = Fresco.newDraweeControllerBuilder()
                        .setUri(imageUri)
                        .setAutoPlayAnimations(true)
                        .build();
                holder.getImageView().setController(controller);
            }else {
                // Thumbnail generation runs off the main thread. The task posts the result back to
                // the view itself.
                App.SharedInstance().getWxThumbThreadPool().submit(new ThumbnailTask(thumbFile, urlInfo.getVideo(), holder.getImageView(), tag));
            }
        }else {
            // For non-WX sources the cover is loaded straight from the entry's image URI.
            holder.getImageView().setImageURI(urlInfo.getImg());
        }





        // Any type other than IMAGE is labelled and shown as a video.
        switch (urlInfo.getType()) {
            case IMAGE:
                holder.getMediaTypeCorner().setText("图片");
                holder.getBtnPlayer().setVisibility(View.GONE);
                holder.getBtnViewer().setVisibility(View.VISIBLE);
                break;

            default:
                holder.getMediaTypeCorner().setText("视频");
                holder.getBtnPlayer().setVisibility(View.VISIBLE);
                holder.getBtnViewer().setVisibility(View.GONE);
                break;
        }

        // For source types other than these two, the title's text and visibility are not set here.
        if(MultiVideoDownloadActivity.SourceType.AUTHOR_VIDEO.equals(this.sourceType)) {
            holder.getTitle().setVisibility(View.VISIBLE);
            holder.getTitle().setText(urlInfo.getTitle());
        }else if(MultiVideoDownloadActivity.SourceType.WX.equals(this.sourceType)) {
            holder.getTitle().setVisibility(View.VISIBLE);

            // The duration is read from the video file on every bind.
            long duration = MediaFileUtils.getVideoDuration(urlInfo.getVideo());

            // The true flag selects 1000-based units, so 2,500,000 bytes reads as 2.5 MB.
            String text = Util.humanReadableBytes(urlInfo.getvSize(), true) + "  (" + VideoDurationUtils.getVideoDurationInSec(duration) + ")";
            holder.getTitle().setText(text);
        }

        // WX cards pass only the local video path plus the "wx" source flag. Other cards pass
        // video, cover and title, and IMAGE entries open the image screen instead.
        holder.getCardView().setOnClickListener(v -> {
            if(MultiVideoDownloadActivity.SourceType.WX.equals(this.sourceType)) {
                AnalysisResult result = new AnalysisResult();
                result.setVideoPath(urlInfo.getVideo());

                Intent intent = new Intent(context, SingleVideoDownloadActivity.class);
                intent.putExtra("data", GsonUtils.toJson(result));
                intent.putExtra("source_page_flag", "wx");
                context.startActivity(intent);
                return;
            }

            AnalysisResult result = new AnalysisResult();
            result.setVideo(urlInfo.getVideo());
            result.setCover(urlInfo.getImg());
            result.setText(urlInfo.getTitle());

            if(MediaType.IMAGE.equals(urlInfo.getType())) {
                Intent intent = new Intent(context, ImagesDownloadActivity.class);
                intent.putExtra("data", GsonUtils.toJson(result));
                context.startActivity(intent);
            }else {
                Intent intent = new Intent(context, SingleVideoDownloadActivity.class);
                intent.putExtra("data", GsonUtils.toJson(result));
                context.startActivity(intent);
            }

        });
    }

    /**
     * Builds a video thumbnail file on a worker thread, then shows it in the view, but only if the
     * view still belongs to the same bind.
     */
    public static class ThumbnailTask implements Runnable{
        public File file;
        public String videoPath;
        public SimpleDraweeView imageView;
        public String tag;

        public ThumbnailTask(File file, String videoPath, SimpleDraweeView imageView, String tag) {
            this.file = file;
            this.videoPath = videoPath;
            this.imageView = imageView;
            this.tag = tag;
        }

        @Override
        public void run() {
            // The file's existence afterwards is the only success test. If no file was written,
            // nothing is posted.
            MediaFileUtils.createVideoThumb(this.videoPath, this.file);
            if(!this.file.exists()) {
                return;
            }
            // only apply, on the main thread, if the view has not been rebound to another position
            imageView.post(() -> {
                // A view bound to position 3 and then rebound to 12 has tag "12", so a finished
                // task tagged "3" leaves it alone.
                if(tag.equals(imageView.getTag().toString())) {
                    Uri imageUri = new Uri.Builder()
                            .scheme("file")
                            .path(this.file.getAbsolutePath())
                            .build();
                    DraweeController controller = Fresco.newDraweeControllerBuilder()
                            .setUri(imageUri)
                            .setAutoPlayAnimations(true)
                            .build();
                    this.imageView.setController(controller);
                }
            });
        }

    }

    @NonNull
    @Override
    public VideoViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Passing the parent with attach false gives the card layout params sized by the
        // RecyclerView without adding the view yet.
        View view = LayoutInflater.from(context).inflate(R.layout.layout_video_list_item, parent, false);
        VideoViewHolder holder = new VideoViewHolder(view);
        ViewGroup.LayoutParams llp = holder.getCardView().getLayoutParams();

        if(MultiVideoDownloadActivity.SourceType.WX.equals(this.sourceType)) {
            // Card height is a fraction of the screen width, truncated by the cast. A 1080 px
            // width gives 432 px for WX and 540 px for the other sources.
            llp.height = (int) (ScreenUtils.getAppScreenWidth() * 0.4);
        }else {
            llp.height = (int) (ScreenUtils.getAppScreenWidth() * 0.5);
        }

        holder.getCardView().setLayoutParams(llp);
        return holder;
    }
}
