/*
 * Removes watermarks with one crop view, in two ways chosen by the action extra. For an image, the
 * kept region is cropped out and written into the album, and the crop callback reports the saved
 * file. For any other action, the video's first frame is shown, the area drawn over the watermark
 * is converted to a delogo filter, and runFFmpeg does the work.
 */
package com.cn.quatator.downloader.module.tools;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.ui.bundle.cropper.CropImageView;
import android.view.View;

import com.cn.quatator.downloader.R;

import app.cropper.task.CropOptions;
import app.util.MediaFileUtils;
import app.util.ToastLoadingUtils;

import java.io.File;
import java.util.Collections;

/**
 * Watermark removal: an image keeps the chosen part without the watermark; a video has the area
 * chosen over its watermark filled in by FFmpeg's delogo.
 */
public class WatermarkRemoveActivity extends ToolActivity {

    public CropImageView cropImageView;

    @Override
    public void setupAction() {
        cropImageView = findViewById(R.id.crop_image_view);
        cropImageView.setVisibility(View.VISIBLE);
        // Only this action takes the image path; every other action is handled as video below.
        if ("action_image_watermark_remove".equals(action)) {
            setTitleAndTip("图片去水印", "框选要保留的部分（不含水印），然后保存");
            startButton.setText("保存");
            // An image the crop view cannot load closes the screen through unreadable().
            cropImageView.setOnSetImageCompleteListener((view, result) -> {
                if (result.error != null) {
                    unreadable();
                }
            });
            cropImageView.setOnCropCompleteListener((view, result) -> {
                if (result.error != null) {
                    ToastLoadingUtils.longCenterToast(this, "保存失败: " + result.error.getMessage());
                } else {
                    // output was set by the click that started this crop, so the saved file is the
                    // one just written.
                    saved(output);
                }
            });
            cropImageView.setImageUriAsync(Uri.fromFile(new File(file)));
            startButton.setOnClickListener(v -> {
                // The output name is generated from the source's own name, which keeps its ending
                // for the format choice below.
                output = MediaFileUtils.genFinalFile(this, null, new File(file).getName());
                cropImageView.getCroppedImageAsync(0, 0, CropOptions.NONE, Uri.fromFile(output),
                        output.getName().endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 100);
            });
            return;
        }
        // A null frame means the screen is already closing.
        Bitmap frame = readableVideoFrame();
        if (frame == null) {
            return;
        }
        setTitleAndTip("视频去水印", "框住水印所在的区域，然后开始处理");
        cropImageView.setImageBitmap(frame);
        startButton.setOnClickListener(v -> {
            // delogo takes an area that lies wholly inside the frame.
            Rect rect = cropImageView.getCropRect();
            int x = Math.max(1, rect.left);
            int y = Math.max(1, rect.top);
            int w = Math.min(rect.right, frame.getWidth() - 1) - x;
            // For a 720x1280 frame with the selection 0,0 to 720,100, this gives x=1, y=1,
            // w=719-1=718 and h=100-1=99.
            int h = Math.min(rect.bottom, frame.getHeight() - 1) - y;
            runFFmpeg(MediaFileUtils.genFinalFile(this, null, "video.mp4"), Collections.emptyList(), "-vf",
                    "delogo=x=" + x + ":y=" + y + ":w=" + w + ":h=" + h, "-c:a", "copy");
        });
    }
}
