/*
 * Extension helpers for views: click listeners that ignore clicks for which
 * AndroidUtils.checkFastClick returns false, a one-shot callback for the first layout pass in
 * which the view has a non-zero size, Fresco image loading with placeholder, failure image,
 * optional spinner and optional square resize, and clickable spans on keywords in a TextView. The
 * String overload of setImageUriAndDefImage turns a null or empty string into a null Uri and
 * always passes isDp = true, so its resize value is read as dp.
 */
package com.quavimex.common.ext

import android.annotation.SuppressLint
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import android.support.annotation.DrawableRes
import android.support.v4.widget.CircularProgressDrawable
import android.text.SpannableString
import android.text.Spanned
import android.view.View
import android.view.ViewTreeObserver
import android.widget.TextView

import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.drawable.ScalingUtils
import com.facebook.drawee.view.SimpleDraweeView
import com.facebook.imagepipeline.common.ResizeOptions
import com.facebook.imagepipeline.request.ImageRequestBuilder
import com.quavimex.common.R
import com.quavimex.common.util.AndroidUtils
import com.quavimex.common.util.AndroidVersionUtil
import com.qmuiteam.qmui.util.QMUIDisplayHelper
import com.qmuiteam.qmui.util.QMUIResHelper
import com.vise.log.ViseLog

/**
 * 快速点击事件，由 [AndroidUtils.checkFastClick] 判定的连续点击将被忽略
 */
fun <T : View> T.setOnKFastClickListener(fuc: T.() -> Unit) {
    // The callback gets the clicked view as its receiver, so fuc can use the view's members
    // directly.
    this.setOnClickListener {
        if (AndroidUtils.checkFastClick()) {
            fuc(this)
        }
    }
}

/**
 * 执行耗时网络操作的点击事件，由 [AndroidUtils.checkFastClick] 判定的连续点击将被忽略
 */
fun <T : View> T.setOnKNetworkClickListener(fuc: T.() -> Unit) {
    this.setOnClickListener {
        if (AndroidUtils.checkFastClick()) {
            fuc(this)
        }
    }
}

/**
 * 在 measure 完成时候回调，只会回调一次
 */
fun <T : View> T.afterMeasured(fuc: T.() -> Unit) {
    viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
        @SuppressLint("NewApi")
        override fun onGlobalLayout() {

            // Layout passes where width or height is still 0 leave the listener registered, so the
            // callback waits for a real size. Once both are positive the listener removes itself
            // before calling fuc, which limits it to one call. The SDK 16 flag picks between the
            // newer and the older removal method.
            if (measuredWidth > 0 && measuredHeight > 0) {
                if (AndroidVersionUtil.HAS_SDKVERSION_16) {
                    viewTreeObserver.removeOnGlobalLayoutListener(this)
                } else {
                    viewTreeObserver.removeGlobalOnLayoutListener(this)
                }
                fuc(this@afterMeasured)
            }
        }
    })
}

/**
 * 使用Fresco加载图片 。默认居中对齐
 */
fun SimpleDraweeView.setImageUriAndDefImage(
    uriString: String?,
    @DrawableRes resourceId: Int = 0,
    resize: Int = 0,
    progressRadius: Float = 0f
) {
    val uri = if (uriString.isNullOrEmpty()) {
        null
    } else {
        Uri.parse(uriString)
    }
    setImageUriAndDefImage(uri, resourceId, resize, true, progressRadius)
}

fun SimpleDraweeView.setImageUriAndDefImage(
    uri: Uri?,
    @DrawableRes resourceId: Int = 0,
    resize: Int = 0,
    isDp: Boolean = false,
    progressRadius: Float = 0f
) {
    // A resourceId of 0 means no drawable, so the hierarchy keeps whatever placeholder and failure
    // images it already had.
    if (resourceId != 0) {
        hierarchy.setPlaceholderImage(resourceId, ScalingUtils.ScaleType.CENTER_INSIDE)
        hierarchy.setFailureImage(resourceId, ScalingUtils.ScaleType.CENTER_INSIDE)
    }

    // The empty flag covers both a null Uri and one whose string form is empty. It decides whether
    // a spinner is shown and whether a resize request is built.
    val empty = uri == null || uri.toString() == ""
    // With progressRadius at 0 or below, the existing progress bar image is left untouched.
    if (progressRadius > 0) {
        if (!empty) {
            val mCircularProgressDrawable =
                CircularProgressDrawable(context).apply {
                    setCenterRadius(progressRadius)
                    setStrokeCap(Paint.Cap.ROUND)
                    // The ring is 3 dp thick and alternates between the theme's colorPrimary and
                    // one fixed second color.
                    strokeWidth = QMUIDisplayHelper.dp2px(context, 3).toFloat()
                    setColorSchemeColors(
                        QMUIResHelper.getAttrColor(context, R.attr.colorPrimary),
                        Color.parseColor("#FF6E85")
                    )
                }
            hierarchy.setProgressBarImage(
                mCircularProgressDrawable, ScalingUtils.ScaleType.CENTER_INSIDE
            )
            mCircularProgressDrawable.start()
        } else {
            // 加载链接为空时候清空原来的 ProgressBar
            hierarchy.setProgressBarImage(null)
        }
    }
    // Resizing needs a hand-built controller with square ResizeOptions. For example, resize 40
    // with isDp true becomes dp2px(40), which is 120 px on a 3x screen. Passing the old controller
    // lets Fresco reuse it.
    if (resize > 0 && !empty) {
        val mResize = if (isDp) QMUIDisplayHelper.dp2px(context, resize) else resize
        ViseLog.d("setImageUriAndDefImage  ==> %s", uri!!.toString())
        //自定义大小
        val requestBuilder = ImageRequestBuilder.newBuilderWithSource(uri).apply {
            resizeOptions = ResizeOptions(mResize, mResize)
        }.build()
        controller = Fresco.newDraweeControllerBuilder()
            .setOldController(controller)
            .setImageRequest(requestBuilder)
            .build()
    } else {
        // Without a positive resize, or with an empty Uri, the image is set with no resize
        // options.
        setImageURI(uri, null)
    }

}

/**
 * 为 [TextView] 设置 可点击的 [SpannableString]
 * @param [models] 关键词和点击事件
 */
fun TextView.setClickSpannableString(vararg models: ClickSpannableModel) {
    // Spans are built on a fresh SpannableString of the plain text. Any spans the current text
    // already carries are lost when text is reassigned at the end.
    val value = text.toString()
    if (value.isEmpty()) return

    var start: Int
    val ss = SpannableString(value)
    models.forEach {
        if (it.highlight.isNullOrEmpty()) return@forEach

        // Each search restarts at the end of the previous match, so matches never overlap. For
        // "ab" in "abab", the loop visits ranges 0–2 and then 2–4.
        start = value.indexOf(it.highlight, 0)
        while (start > -1) {
            start += it.highlight.length
            ss.setSpan(it.touchableSpan, start - it.highlight.length, start, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
            start = value.indexOf(it.highlight, start)
        }
    }
    text = ss
}
