/*
 * Holds one picked image with up to three file paths, plus flags saying which derived copies
 * exist. getUploadPath chooses a path by the flags alone, so a flag set without its path yields
 * null.
 */
package com.quavimex.common.imagepicker.entity;

/**
 * One picked image: the original path, the cropped and compressed copies, and its type.
 */
public class LocalMedia {
    private String path;
    private String cutPath;
    private String compressPath;
    private long duration;
    private int mimeType;
    private String pictureType;
    private boolean cut;
    private boolean compressed;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getCutPath() {
        return cutPath;
    }

    public void setCutPath(String cutPath) {
        this.cutPath = cutPath;
    }

    public String getCompressPath() {
        return compressPath;
    }

    public void setCompressPath(String compressPath) {
        this.compressPath = compressPath;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public int getMimeType() {
        return mimeType;
    }

    public void setMimeType(int mimeType) {
        this.mimeType = mimeType;
    }

    public String getPictureType() {
        return pictureType;
    }

    public void setPictureType(String pictureType) {
        this.pictureType = pictureType;
    }

    public boolean isCut() {
        return cut;
    }

    public void setCut(boolean cut) {
        this.cut = cut;
    }

    public boolean isCompressed() {
        return compressed;
    }

    public void setCompressed(boolean compressed) {
        this.compressed = compressed;
    }

    /**
     * The file to upload: the compressed copy, else the cropped one, else the original.
     */
    public String getUploadPath() {
        // Compression wins over cropping: with cut and compressed both true the compressed path
        // comes back, and with only cut true the cropped one.
        if (compressed) return compressPath;
        if (cut) return cutPath;
        return path;
    }
}
