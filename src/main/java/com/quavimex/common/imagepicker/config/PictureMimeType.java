package com.quavimex.common.imagepicker.config;

import android.text.TextUtils;

import java.util.Locale;

public final class PictureMimeType {
    private static final int TYPE_IMAGE = 1;

    private PictureMimeType() {
    }

    public static int ofImage() {
        return TYPE_IMAGE;
    }

    public static boolean isHttp(String path) {
        if (TextUtils.isEmpty(path)) return false;
        String lower = path.toLowerCase(Locale.US);
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    /**
     * The MIME type from the file suffix, "image/jpeg" when the suffix gives none.
     */
    public static String createImageType(String path) {
        String suffix = suffix(path);
        if (suffix.isEmpty() || suffix.equals(".jpg")) return "image/jpeg";
        return "image/" + suffix.substring(1);
    }

    /**
     * The image suffix with its dot, ".jpg" when the path has none.
     */
    public static String getLastImgType(String path) {
        String suffix = suffix(path);
        return suffix.isEmpty() ? ".jpg" : suffix;
    }

    private static String suffix(String path) {
        if (TextUtils.isEmpty(path)) return "";
        int dot = path.lastIndexOf('.');
        if (dot < 0 || dot < path.lastIndexOf('/')) return "";
        return path.substring(dot).toLowerCase(Locale.US);
    }
}
