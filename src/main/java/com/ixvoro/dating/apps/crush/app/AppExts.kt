/*
 * Context and dialog helpers for sending the user to this app's system settings page after a
 * permission is refused. showPermissionDeniedDialog builds a two-button message dialog whose Open
 * Settings action launches the same details-settings intent as gotoAppSettins, and shows it
 * through showDialog. showDialog displays any QMUI dialog and, after its first non-empty layout,
 * fixes the inner view's height to its measured value.
 */
package com.ixvoro.dating.apps.crush.app

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.view.View
import android.view.ViewTreeObserver
import com.ixvoro.dating.apps.crush.R
import com.quavimex.common.permission.Permission
import com.quavimex.common.util.AndroidUtils
import com.quavimex.common.util.AndroidVersionUtil
import com.qmuiteam.qmui.widget.dialog.QMUIDialog
import com.qmuiteam.qmui.widget.dialog.QMUIDialogAction
import com.qmuiteam.qmui.widget.dialog.QMUIDialogBuilder

fun Context.gotoAppSettins() {
    val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
        // NEW_TASK is needed because the receiver may be a non-activity context.
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        data = Uri.fromParts("package", AndroidUtils.getPackageName(this@gotoAppSettins), null)
    }
    startActivity(intent)
}

fun Context.showPermissionDeniedDialog(permission: Permission?) {
    // A null permission or a null name shows nothing.
    if (permission != null && permission.name != null) {
        // Only CAMERA gets its own label; every other permission is labelled Storage.
        val permName: String = if (permission.name == Manifest.permission.CAMERA) {
            "Camera"
        } else {
            "Storage"
        }
        val builder = QMUIDialog.MessageDialogBuilder(this).setMessage(
            getString(
                R.string.open_settings_tip,
                permName
            )
        ).addAction("Cancel", null)
            .addAction("Open Settings", object : QMUIDialogAction.ActionListener {
                override fun onClick(dialog: QMUIDialog, index: Int) {
                    val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        data = Uri.fromParts("package", AndroidUtils.getPackageName(this@showPermissionDeniedDialog), null)
                    }
                    this@showPermissionDeniedDialog.startActivity(intent)
                }
            })
        builder.showDialog()
    }
}

fun QMUIDialogBuilder<*>.showDialog(): QMUIDialog {
    val dialog = show()
    val dialogView: View = dialog.findViewById(R.id.dialog)
    dialogView.viewTreeObserver.addOnGlobalLayoutListener(object :
        ViewTreeObserver.OnGlobalLayoutListener {
        @SuppressLint("NewApi")
        override fun onGlobalLayout() {
            // Layout passes with zero size are ignored; the first sized pass removes the listener,
            // so the height is pinned only once.
            if (dialogView.getMeasuredWidth() > 0 && dialogView.getMeasuredHeight() > 0) {
                // Uses the API 16 removal method when available, otherwise the older method name.
                if (AndroidVersionUtil.HAS_SDKVERSION_16) {
                    dialogView.viewTreeObserver.removeOnGlobalLayoutListener(this)
                } else {
                    dialogView.viewTreeObserver.removeGlobalOnLayoutListener(this)
                }

                // Pin the dialog view's height to its measured height
                dialogView.layoutParams.height = dialogView.height
            }
        }
    })
    return dialog
}
