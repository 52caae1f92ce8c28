/*
 * Runs a see-through screen that gets one image, from the camera or the gallery, optionally crops
 * it to a square, compresses it and hands a list of LocalMedia to PhotoManager's interceptor
 * before closing. startPhoto passes the crop and camera flags, and init asks for storage
 * permission, then camera permission on the camera path, before launching the outside screen.
 * Every outcome comes back through onActivityResult. There the request code picks the camera,
 * gallery or crop branch, and each of these goes on to startCrop or compressImage. mCameraPath is
 * the one piece of state that must outlive recreation, so it is written to the saved bundle.
 * Denied permissions and cancels close the screen without animation.
 */
package com.quavimex.common.photo

import android.Manifest
import android.annotation.SuppressLint
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.support.annotation.UiThread
import android.support.v4.content.ContextCompat
import android.support.v4.content.FileProvider
import android.text.TextUtils
import android.webkit.MimeTypeMap
import android.widget.Toast
import com.quavimex.common.R
import com.quavimex.common.crop.UCropMulti
import com.quavimex.common.imagepicker.PictureFileUtils
import com.quavimex.common.imagepicker.config.PictureMimeType
import com.quavimex.common.imagepicker.entity.LocalMedia
import com.quavimex.common.permission.Permission
import com.quavimex.common.permission.RxPermissions
import com.quavimex.common.ui.BaseActivity
import com.quavimex.common.ui.dialog.LoadingDialog
import com.quavimex.common.util.AndroidUtils
import com.quavimex.common.util.AndroidVersionUtil
import com.quavimex.common.util.ToastUtil
import io.reactivex.functions.Consumer
import java.io.File
import top.zibin.luban.Luban
import top.zibin.luban.OnCompressListener

/**
 * <pre>
 *     desc   : 透明界面
 * </pre>
 */
class PhotoTransparentActivity : BaseActivity() {

    /**
     * Built on first use in init, so it is bound to this activity and not created before the
     * screen exists.
     */
    private val rxPermissions: RxPermissions by lazy { RxPermissions(this) }

    /**
     * 是否裁剪
     */
    private var mCropPhoto = false

    /**
     * 是否拍照
     */
    private var mTakePhoto = false
    /**
     * Absolute path of the file the camera writes to; it stays empty until startOpenCamera runs,
     * and init treats a non-empty restored value as "camera already launched".
     */
    private var mCameraPath = ""
    /**
     * Created on the first showDialog(true) and reused afterwards; hiding does not clear it.
     */
    private var mLoadingDialog: LoadingDialog? = null

    companion object {
        /**
         * Keys for the launch intent's extras and, for CAMERA_PATH_KEY, for the saved instance
         * bundle.
         */
        private const val CROP_KEY = "crop"
        private const val TAKEPHOTO_KEY = "takePhoto"
        private const val CAMERA_PATH_KEY = "cameraPath"

        /**
         * 拍照与相册的请求返回码
         */
        private const val TAKEPHOTO_REQUEST_CODE = 1

        private const val CAMERAROLL_REQUEST_CODE = 2

        /**
         * Entry point for callers: crop selects the crop step and takePhoto selects the camera
         * instead of the gallery; both default to false when read back in init.
         */
        fun startPhoto(context: Context, crop: Boolean, takePhoto: Boolean) {
            val intent = Intent(context, PhotoTransparentActivity::class.java)
            intent.putExtra(CROP_KEY, crop)
            intent.putExtra(TAKEPHOTO_KEY, takePhoto)
            context.startActivity(intent)
        }
    }

    override val layoutId: Int
        get() = R.layout.activity_photo_transparent

    @SuppressLint("CheckResult")
    override fun init(savedInstanceState: Bundle?) {
        mCropPhoto = intent.getBooleanExtra(CROP_KEY, false)
        mTakePhoto = intent.getBooleanExtra(TAKEPHOTO_KEY, false)
        // Recreated while the camera is open: its result comes back to this screen, so the
        // camera is not opened again and the photo is read from the file saved before.
        mCameraPath = savedInstanceState?.getString(CAMERA_PATH_KEY, "") ?: ""
        if (mCameraPath.isNotEmpty()) return
        // Storage permission comes first; on the camera path onTakePhoto asks for CAMERA as a
        // second step. A denial passes the Permission object to PhotoManager's interceptor and
        // closes the screen.
        rxPermissions
                .requestEach(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .subscribe(object : Consumer<Permission> {
                    override fun accept(permission: Permission) {
                        if (permission.granted) {
                            if (mTakePhoto) onTakePhoto()
                            else cameraRoll()
                        } else {
                            PhotoManager.getInstance().callInterceptor(permission)
                            closeActivity()
                        }
                    }
                })
    }

    /**
     * Stores the path set by startOpenCamera, so that onActivityResult can still find the photo
     * file after the activity is recreated while the camera is in front.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(CAMERA_PATH_KEY, mCameraPath)
    }

    /**
     * 打开相册
     */
    private fun cameraRoll() {
        val intent = Intent(Intent.ACTION_PICK, null)
        intent.type = "image/*"
        startActivityForResult(intent, CAMERAROLL_REQUEST_CODE)
    }

    /**
     * 打开相机
     */
    @SuppressLint("CheckResult")
    private fun onTakePhoto() {
        rxPermissions
                .requestEach(Manifest.permission.CAMERA)
                .subscribe(object : Consumer<Permission> {
                    override fun accept(it: Permission) {
                        if (it.granted) {
                            startCamera()
                        } else {
                            PhotoManager.getInstance().callInterceptor(it)
                            closeActivity()
                        }
                    }
                })
    }

    /**
     * Called only from onTakePhoto, which init calls only when mTakePhoto is true, so the right
     * operand is true here and the camera opens whatever checkFastClick returns.
     */
    private fun startCamera() {
        if (!AndroidUtils.checkFastClick() || mTakePhoto) {
            startOpenCamera()
        }
    }

    /**
     * 打开系统相机
     */
    private fun startOpenCamera() {
        val cameraIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // Without an app that handles the capture intent, nothing is launched and the screen stays
        // open with no result.
        if (cameraIntent.resolveActivity(packageManager) != null) {
            val cameraFile = PictureFileUtils.createCameraFile(this, PictureMimeType.ofImage(), "", ".JPEG")
            // Recorded before launch because the camera returns no path itself; the TAKEPHOTO
            // branch rebuilds the File from this string.
            mCameraPath = cameraFile.absolutePath
            val imageUri = parUri(cameraFile)
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri)
            startActivityForResult(cameraIntent, TAKEPHOTO_REQUEST_CODE)
        }
    }

    /**
     * 创建图片地址uri,用于保存拍照后的照片
     *
     * @return 图片的uri
     */
    private fun parUri(cameraFile: File): Uri {
        val authority = packageName + ".provider"
        val imageUri: Uri
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            imageUri = FileProvider.getUriForFile(this, authority, cameraFile)
        } else {
            imageUri = Uri.fromFile(cameraFile)
        }
        return imageUri
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Branches on resultCode first. RESULT_OK then dispatches on requestCode, UCropMulti's
        // error code closes and shows the error message, and a cancel closes the screen.
        when (resultCode) {
            RESULT_OK -> {
                val selectList = ArrayList<LocalMedia>()
                when (requestCode) {
                /*
                 * 相机
                 */
                    TAKEPHOTO_REQUEST_CODE -> {
                        val cameraFile = File(mCameraPath)
                        // The media scanner broadcast makes the new photo known to the gallery.
                        // Rotation runs before cropping or compressing, so both later steps read
                        // an upright image from the same file.
                        sendBroadcast(Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(cameraFile)))
                        rotateImage(PictureFileUtils.readPictureDegree(cameraFile.absolutePath), cameraFile)

                        // With cropping on, the photo goes through startCrop and returns under
                        // REQUEST_MULTI_CROP; without it, it is compressed directly.
                        if (mCropPhoto) {
                            startCrop(arrayListOf(mCameraPath))
                        } else {
                            val media = LocalMedia()
                            media.path = mCameraPath
                            val pictureType = PictureMimeType.createImageType(mCameraPath)
                            media.duration = 0
                            media.mimeType = PictureMimeType.ofImage()
                            media.pictureType = pictureType
                            selectList.add(media)
                            compressImage(selectList)
                        }

                    }
                /*
                 * 图片
                 */
                    CAMERAROLL_REQUEST_CODE -> {
                        if (data != null) {
                            val uri = data.data
                            // getFilePathWithUri returns an empty string when the Uri maps to no
                            // file or the extension is not an image type; that case closes the
                            // screen.
                            val path = getFilePathWithUri(uri!!)
                            if (!path.isEmpty()) {
                                if (mCropPhoto) {
                                    startCrop(arrayListOf(path))
                                } else {
                                    val media = LocalMedia()
                                    val pictureType = PictureMimeType.createImageType(path)
                                    media.path = path
                                    media.pictureType = pictureType
                                    media.duration = 0
                                    media.mimeType = PictureMimeType.ofImage()
                                    selectList.add(media)
                                    compressImage(selectList)
                                }
                            } else {
                                // Nothing usable was picked; the screen closes as on a cancel.
                                closeActivity()
                            }
                        }
                    }
                /*
                 * 截图的返回码
                 */
                    UCropMulti.REQUEST_MULTI_CROP -> {
                        // Each cut result becomes a LocalMedia marked isCut, keeping both the
                        // source path and the cropped cutPath. compressImage then reads cutPath
                        // for these. compressImage is called even when data or output is null and
                        // the list is empty.
                        if (data != null) {
                            val output = UCropMulti.getOutput(data)
                            if (output != null) {
                                for (cutInfo in output) {
                                    val media = LocalMedia()
                                    val pictureType = PictureMimeType.createImageType(cutInfo.path)
                                    media.isCut = true
                                    media.path = cutInfo.path
                                    media.cutPath = cutInfo.cutPath
                                    media.pictureType = pictureType
                                    media.mimeType = PictureMimeType.ofImage()
                                    selectList.add(media)
                                }
                            }
                        }
                        compressImage(selectList)
                    }
                }
            }
            UCropMulti.RESULT_ERROR -> {
                // The error Throwable is read from the extra UCropMulti.EXTRA_ERROR, and its
                // message is shown after closing.
                val throwable = data?.getSerializableExtra(UCropMulti.EXTRA_ERROR) as Throwable
                closeActivity()
                toast(throwable.message)
            }
            RESULT_CANCELED -> closeActivity()
        }
    }

    /**
     * 得到相册中的File通过Uri
     *
     * @param uri
     * @return 文件路径，不可用时为空字符串
     */
    private fun getFilePathWithUri(uri: Uri): String {
        // Returns a path only after two checks, a file resolved from the Uri and an image
        // extension. A failed extension check turns the path back to an empty string, and
        // checkMimeType has already shown a toast by then.
        var path = ""
        val mediaFile = getFileWithUri(uri)
        if (mediaFile != null) {
            path = mediaFile.path
            if (path.isNullOrEmpty()) return path
            if (!checkMimeType(getExtension(uri))) {
                path = ""
            }
        }
        return path
    }

    /**
     * 通过一个Uri得到File
     */
    private fun getFileWithUri(uri: Uri): File? {
        var file: File? = null
        var path: String? = null
        // A content Uri is resolved through the MediaStore DATA column. A file Uri gives its path
        // directly, and any other scheme yields null.
        val scheme = uri.scheme
        if (ContentResolver.SCHEME_CONTENT == scheme) {
            val proj = arrayOf(MediaStore.Images.Media.DATA)
            val cursor = contentResolver.query(uri, proj, null, null, null)
            cursor!!.moveToFirst()
            val columnIndex = cursor.getColumnIndex(proj[0])
            // When the DATA column is absent and the Uri comes from this app's own provider, the
            // Uri's path is used as the file path.
            if (columnIndex >= 0) {
                path = cursor.getString(columnIndex)
            } else if (uri.authority == packageName + ".provider") {
                /**
                 * 支持7.0拍照
                 */
                path = uri.path
            }
            cursor.close()
        } else if (ContentResolver.SCHEME_FILE == scheme) {
            path = uri.path
        }
        if (!path.isNullOrEmpty()) {
            file = File(path)
        }
        return file
    }

    private fun checkMimeType(extension: String): Boolean {
        // The value is an extension and is matched as a substring of this list,
        // case-insensitively. So both "png" (from MimeTypeMap, no dot) and ".PNG" (from
        // getExtensionByFileName, with dot) pass. An empty value fails, and any failure shows a
        // toast.
        val isImage = if (TextUtils.isEmpty(extension)) false else ".jpg|.gif|.png|.bmp|.jpeg|.webp|".contains(extension.toLowerCase())
        if (!isImage) {
            Toast.makeText(this, "Choose not pictures", Toast.LENGTH_SHORT).show()
        }
        return isImage
    }

    private fun getExtension(uri: Uri): String {
        // Four attempts in order: the MIME-type lookup for content Uris or the URL extension for
        // others, then the other of the two, then the file name. For example, a content Uri typed
        // image/png gives "png" with no dot, while the name fallback for "IMG_1.JPG" gives ".JPG";
        // checkMimeType accepts both forms.
        var extension: String?
        //检查uri的类型
        extension = if (ContentResolver.SCHEME_CONTENT == uri.scheme) {
            val mime = MimeTypeMap.getSingleton()
            //文件的后缀名
            mime.getExtensionFromMimeType(contentResolver.getType(uri))
        } else {
            MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(File(uri.path)).toString())
        }
        if (TextUtils.isEmpty(extension)) {
            if (ContentResolver.SCHEME_CONTENT == uri.scheme) {
                extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(File(uri.path)).toString())
            } else {
                val mime = MimeTypeMap.getSingleton()
                //文件的后缀名
                extension = mime.getExtensionFromMimeType(contentResolver.getType(uri))
            }
        }
        if (TextUtils.isEmpty(extension)) {
            var fileName: String? = ""
            val mediaFile = getFileWithUri(uri)
            if (mediaFile != null) {
                fileName = mediaFile.name
            }
            extension = getExtensionByFileName(fileName!!)
        }
        return extension ?: ""
    }

    /**
     * Keeps the dot and the original case: "a.b.png" gives ".png", and a name with no dot, or an
     * empty name, gives "".
     */
    private fun getExtensionByFileName(fileName: String): String {
        if (fileName.isEmpty())
            return ""
        val indexOf = fileName.lastIndexOf(".")
        if (indexOf < 0)
            return ""
        return fileName.substring(indexOf, fileName.length)
    }

    @SuppressLint("NewApi")
    @UiThread
    private fun showDialog(show: Boolean) {
        // Showing is skipped once the activity is finishing, or destroyed on API 17 and up where
        // isDestroyed exists; the show call is also skipped while the dialog is already visible.
        if (show) {
            //是否被销毁
            if (isFinishing || AndroidVersionUtil.HAS_SDKVERSION_17 && isDestroyed) return

            if (mLoadingDialog == null) mLoadingDialog = LoadingDialog(this)
            if (!mLoadingDialog!!.isShowing) mLoadingDialog!!.show()
        } else {
            mLoadingDialog?.dismiss()
        }
    }

    /**
     * Compress image result.
     *
     * @param result
     */
    private fun compressImage(result: List<LocalMedia>) {
        showDialog(true)
        // index counts onStart calls on Luban's listener, starting at -1. For one image, the
        // single onStart moves it to 0, which equals result.size - 1, so the first onSuccess
        // records the compressed path and delivers the result. Cut items are compressed from
        // cutPath, others from path.
        var index = -1
        val builder = Luban.with(this)
        for (media in result) {
            val path: String
            if (media.isCut) {
                path = media.cutPath
            } else {
                path = media.path
            }
            builder.load(path)
        }
        builder.ignoreBy(100)
                .setTargetDir("")
                .setCompressListener(object : OnCompressListener {
                    override fun onStart() {
                        index++
                    }

                    override fun onSuccess(file: File?) {
                        // Only the LocalMedia at the current index gets compressPath. If Luban
                        // reports an http path, isCompressed is false and compressPath stays
                        // empty.
                        if (index == result.size - 1) {
                            showDialog(false)
                            if (file != null) {
                                val media = result[index]
                                val p = file.absolutePath
                                val http = PictureMimeType.isHttp(p)
                                media.isCompressed = !http
                                media.compressPath = if (http) "" else p
                            }
                            onResult(result)
                        }
                    }

                    // On a compression failure the list is still delivered, just without
                    // compressed paths.
                    override fun onError(e: Throwable) {
                        showDialog(false)
                        onResult(result)
                    }
                })
                .launch()
    }

    /**
     * 开始裁剪
     *
     * @param list
     */
    private fun startCrop(list: ArrayList<String>) {
        // Sets a fixed look for the crop screen: grey bars, a visible frame that can be dragged,
        // no grid or bottom controls, and full compression quality. withAspectRatio(1f, 1f) then
        // fixes a square crop. All paths go in through setCutListData, and the first one is opened
        // for preview.
        val options = UCropMulti.Options()

        val toolbarColor = ContextCompat.getColor(this, R.color.bar_grey)
        val statusBarColor = ContextCompat.getColor(this, R.color.bar_grey)
        val toolbarWidgetColor = ContextCompat.getColor(this, R.color.white)

        options.setToolbarColor(toolbarColor)
        options.setStatusBarColor(statusBarColor)
        options.setToolbarWidgetColor(toolbarWidgetColor)
        options.setCircleDimmedLayer(false)
        options.setShowCropFrame(true)
        options.setDragFrameEnabled(true)
        options.setShowCropGrid(false)
        options.setScaleEnabled(true)
        options.setRotateEnabled(true)
        options.setHideBottomControls(true)
        options.setCompressionQuality(100)
        options.setCutListData(list)
        options.setFreeStyleCropEnabled(false)
        //first image for preview
        val path = if (list.size > 0) list[0] else ""
        val http = PictureMimeType.isHttp(path)
        val suffix = PictureMimeType.getLastImgType(path)
        val uri = if (http) Uri.parse(path) else Uri.fromFile(File(path))
        //输出到缓存文件夹
        val destinationUri = Uri.fromFile(File(PictureFileUtils.getDiskCacheDir(this), System.currentTimeMillis().toString() + suffix))
        UCropMulti.of(uri, destinationUri)
                .withAspectRatio(1f, 1f)
                .withMaxResultSize(0, 0)
                .withOptions(options)
                .start(this)
    }

    /**
     * 旋转图片并写回原文件
     *
     * @param angle 被旋转角度
     * @param path  图片文件
     */
    private fun rotateImage(angle: Int, path: File) {
        // Only a positive angle rewrites the file. The bitmap is decoded with inSampleSize 2, so a
        // 4000x3000 photo is saved back as a rotated 2000x1500 image. Any exception is printed,
        // and the flow continues with the file as it is.
        if (angle > 0) {
            try {
                val opts = BitmapFactory.Options()
                opts.inSampleSize = 2
                val bitmap = BitmapFactory.decodeFile(path.absolutePath, opts)
                PictureFileUtils.saveBitmapFile(PictureFileUtils.rotaingImageView(angle, bitmap), path)
                if (!bitmap.isRecycled) {
                    bitmap.recycle()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
    }

    /**
     * 自制图片回调
     *
     * @param images
     */
    private fun onResult(images: List<LocalMedia>) {
        // finish only schedules the close, so the interceptor call after it still runs while the
        // activity exists.
        closeActivity()
        PhotoManager.getInstance().callInterceptor(images)
    }

    private fun closeActivity() {
        finish()
        // Passing zero for both animations removes the exit transition, so the transparent screen
        // disappears without a visible change.
        overridePendingTransition(0, 0)
    }

    private fun toast(message: String?) {
        ToastUtil.showToast(this, message)
    }
}
