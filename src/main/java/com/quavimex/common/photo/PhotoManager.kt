/*
 * Singleton that keeps one pending PhotoResultListener. cameraRoll and takePhoto open
 * PhotoTransparentActivity, with false for the roll and true for the camera, and store the
 * listener. The callInterceptor overloads pass either the picked media or a failed permission to
 * that listener and then clear it, so a request gets at most one result. A new request started
 * before a result arrives replaces the earlier listener.
 */
package com.quavimex.common.photo

import android.content.Context
import android.support.annotation.NonNull

import com.quavimex.common.imagepicker.entity.LocalMedia
import com.quavimex.common.permission.Permission

import kotlin.LazyThreadSafetyMode

class PhotoManager : IPhoto {
    private var mListener: PhotoResultListener? = null

    companion object {
        /**
         * The JvmName getter and getInstance give Java callers two ways to reach the same object.
         * It is created once, under a lock, on first access.
         */
        @get:JvmName("instance")
        val instance by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { PhotoManager() }
        @JvmStatic fun getInstance() = instance
    }

    override fun cameraRoll(
        context: Context, crop: Boolean,
        @NonNull listener: PhotoResultListener
    ) {
        PhotoTransparentActivity.startPhoto(context, crop, false)
        mListener = listener
    }

    override fun takePhoto(
        context: Context, crop: Boolean,
        @NonNull listener: PhotoResultListener
    ) {
        PhotoTransparentActivity.startPhoto(context, crop, true)
        mListener = listener
    }

    fun callInterceptor(images: List<LocalMedia>) {
        mListener?.onUpdatePhoto(images)
        mListener = null
    }

    fun callInterceptor(permission: Permission) {
        mListener?.onRequestPermissionFail(permission)
        mListener = null
    }

}
