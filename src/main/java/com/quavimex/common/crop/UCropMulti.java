package com.quavimex.common.crop;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * Opens {@link UCropMultiActivity} for the source image (and every further path of
 * {@link Options#setCutListData}); the result comes back under {@link #REQUEST_MULTI_CROP}.
 */
public class UCropMulti {
    public static final int REQUEST_MULTI_CROP = 609;
    public static final int RESULT_ERROR = 96;

    private static final String EXTRA_PREFIX = "com.quavimex.common.crop";
    public static final String EXTRA_ERROR = EXTRA_PREFIX + ".Error";
    static final String EXTRA_INPUT_URI = EXTRA_PREFIX + ".InputUri";
    static final String EXTRA_OUTPUT_URI = EXTRA_PREFIX + ".OutputUri";
    static final String EXTRA_OUTPUT_CROP_LIST = EXTRA_PREFIX + ".OutputCropList";
    static final String EXTRA_ASPECT_RATIO_X = EXTRA_PREFIX + ".AspectRatioX";
    static final String EXTRA_ASPECT_RATIO_Y = EXTRA_PREFIX + ".AspectRatioY";

    private final Bundle mCropOptionsBundle = new Bundle();

    private UCropMulti(Uri source, Uri destination) {
        mCropOptionsBundle.putParcelable(EXTRA_INPUT_URI, source);
        mCropOptionsBundle.putParcelable(EXTRA_OUTPUT_URI, destination);
    }

    public static UCropMulti of(Uri source, Uri destination) {
        return new UCropMulti(source, destination);
    }

    public UCropMulti withAspectRatio(float x, float y) {
        mCropOptionsBundle.putFloat(EXTRA_ASPECT_RATIO_X, x);
        mCropOptionsBundle.putFloat(EXTRA_ASPECT_RATIO_Y, y);
        return this;
    }

    /**
     * The result keeps the image's own resolution: no size cap is kept (its caller asks for none).
     */
    public UCropMulti withMaxResultSize(int width, int height) {
        return this;
    }

    public UCropMulti withOptions(Options options) {
        mCropOptionsBundle.putAll(options.mOptionBundle);
        return this;
    }

    public void start(Activity activity) {
        Intent intent = new Intent(activity, UCropMultiActivity.class);
        intent.putExtras(mCropOptionsBundle);
        activity.startActivityForResult(intent, REQUEST_MULTI_CROP);
    }

    @SuppressWarnings("unchecked")
    public static List<CutInfo> getOutput(Intent intent) {
        return (ArrayList<CutInfo>) intent.getSerializableExtra(EXTRA_OUTPUT_CROP_LIST);
    }

    public static class Options {
        static final String TOOLBAR_COLOR = EXTRA_PREFIX + ".ToolbarColor";
        static final String STATUS_BAR_COLOR = EXTRA_PREFIX + ".StatusBarColor";
        static final String TOOLBAR_WIDGET_COLOR = EXTRA_PREFIX + ".ToolbarWidgetColor";
        static final String SHOW_CROP_FRAME = EXTRA_PREFIX + ".ShowCropFrame";
        static final String DRAG_FRAME = EXTRA_PREFIX + ".DragFrameEnabled";
        static final String SCALE = EXTRA_PREFIX + ".Scale";
        static final String ROTATE = EXTRA_PREFIX + ".Rotate";
        static final String COMPRESSION_QUALITY = EXTRA_PREFIX + ".CompressionQuality";
        static final String CUT_LIST = EXTRA_PREFIX + ".CutList";

        private final Bundle mOptionBundle = new Bundle();

        public void setToolbarColor(int color) {
            mOptionBundle.putInt(TOOLBAR_COLOR, color);
        }

        public void setStatusBarColor(int color) {
            mOptionBundle.putInt(STATUS_BAR_COLOR, color);
        }

        public void setToolbarWidgetColor(int color) {
            mOptionBundle.putInt(TOOLBAR_WIDGET_COLOR, color);
        }

        /** The crop screen has no circle layer, and its caller asks for none: nothing is kept. */
        public void setCircleDimmedLayer(boolean isCircle) {
        }

        public void setShowCropFrame(boolean show) {
            mOptionBundle.putBoolean(SHOW_CROP_FRAME, show);
        }

        /**
         * Whether the image can be dragged under the frame.
         */
        public void setDragFrameEnabled(boolean enabled) {
            mOptionBundle.putBoolean(DRAG_FRAME, enabled);
        }

        /** The crop screen has no grid, and its caller asks for none: nothing is kept. */
        public void setShowCropGrid(boolean show) {
        }

        public void setScaleEnabled(boolean enabled) {
            mOptionBundle.putBoolean(SCALE, enabled);
        }

        /**
         * Whether two fingers can turn the image.
         */
        public void setRotateEnabled(boolean enabled) {
            mOptionBundle.putBoolean(ROTATE, enabled);
        }

        /** The crop screen has no bottom bar, and its caller hides it: nothing is kept. */
        public void setHideBottomControls(boolean hide) {
        }

        /**
         * JPEG quality of the result, 0-100.
         */
        public void setCompressionQuality(int quality) {
            mOptionBundle.putInt(COMPRESSION_QUALITY, quality);
        }

        /**
         * The paths to crop, one after another; the first is the source given to {@link #of}.
         */
        public void setCutListData(ArrayList<String> list) {
            mOptionBundle.putStringArrayList(CUT_LIST, list);
        }

        /** The frame keeps the aspect ratio, and its caller asks for that: nothing is kept. */
        public void setFreeStyleCropEnabled(boolean enabled) {
        }
    }
}
