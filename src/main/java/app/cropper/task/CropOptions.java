/*
 * Modes that CropUtils.resizeBitmap reads to decide whether and how to rescale a cropped bitmap.
 */
package app.cropper.task;

/**
 * How a cropped bitmap meets the size asked for: kept as it is, shrunk to fit inside it, scaled
 * to fit it, or stretched to it exactly.
 */
public enum CropOptions {
    NONE,
    RESIZE_INSIDE,
    RESIZE_FIT,
    RESIZE_EXACT
}
