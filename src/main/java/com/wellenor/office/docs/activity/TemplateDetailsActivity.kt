/*
 * Shows a template's title and cover image, and saves its file into the app's download folder.
 * start passes the DataModel under "Model", and initViews checks it, sets the title, loads the
 * cover scaled to the screen width and wires the download button to guardAction. When onAdFinished
 * runs, it asks for a storage permission; once that is granted, requestDownloadUrl fetches the
 * download address and hands it to downloadFile. The non-cancelable dialog shown in
 * requestDownloadUrl is dismissed on every outcome, whether rejected, already present, succeeded
 * or failed.
 */
package com.wellenor.office.docs.activity

import android.Manifest
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.drawable.Drawable
import android.media.MediaScannerConnection
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.wellenor.office.docs.App
import com.wellenor.office.docs.R
import com.wellenor.office.docs.ViewIds
import com.wellenor.office.docs.ads.AdActivity
import com.wellenor.office.docs.entity.DownloadUrlModel
import com.wellenor.office.docs.entity.TemplateModel
import com.wellenor.office.docs.util.PermissionHelper
import com.qmuiteam.qmui.widget.QMUITopBarLayout
import com.rxjava.rxlife.RxLife
import com.qmuiteam.qmui.util.QMUIDisplayHelper
import rxhttp.wrapper.param.RxHttp
import org.jetbrains.anko.startActivity
import java.io.File
import java.io.IOException
import java.util.HashMap

class TemplateDetailsActivity : AdActivity() {

    companion object {

        /**
         * The key "Model" must match the one initViews reads back.
         */
        fun start(from: Context?, model: TemplateModel.DataModel) {
            from?.startActivity<TemplateDetailsActivity>(
                "Model"
                    to model
            )
        }
    }

    private lateinit var mDetailsModel: TemplateModel.DataModel

    private var viewCache: HashMap<Int, View?>? = null

    private fun downloadFile(url: String) {
        val app = App.getContext()
        val folderPath = "${app.getDownloadPath()}/"
        // lastIndexOf keeps the last slash, so a url ending in "/b.docx" adds "/b.docx" to the
        // folder path.
        val filePath = "$folderPath${url.substring(url.lastIndexOf("/"))}"
        // The name is taken from the url, so it is resolved first; a url ending in "/.." would
        // point at the folder's parent and is refused.
        if (!isInsideFolder(File(folderPath), File(filePath))) {
            dismissBlockingDialog()
            showFailToast(findViewCached<QMUITopBarLayout>(ViewIds.topBar), "下载失败")
            return
        }
        // Any existing file with that name counts as downloaded; nothing is fetched again or
        // compared.
        if (File(filePath).exists()) {
            dismissBlockingDialog()
            showSuccessToast(findViewCached<QMUITopBarLayout>(ViewIds.topBar), "已下载")
            return
        }
        // The download is tied to this activity's lifecycle through RxLife, and its results arrive
        // on the main thread.
        RxHttp.get(url).asDownload(filePath).to(RxLife.toMain(this))
            .subscribe({
                dismissBlockingDialog()
                // Registers the new file with the media scanner.
                MediaScannerConnection.scanFile(context, arrayOf(filePath), null, null)
                showSuccessToast(findViewCached<QMUITopBarLayout>(ViewIds.topBar), "下载成功")
            }, {
                dismissBlockingDialog()
                showFailToast(findViewCached<QMUITopBarLayout>(ViewIds.topBar), "下载失败")
            })
    }

    private fun isInsideFolder(folder: File, target: File): Boolean {
        return try {
            val folderPath = folder.canonicalPath
            // The trailing separator stops a sibling such as "/x/Download2/a" from matching the
            // folder "/x/Download".
            val prefix = if (folderPath.endsWith(File.separator)) folderPath else folderPath + File.separator
            // Canonical paths resolve ".." and symbolic links before the prefix test.
            target.canonicalPath.startsWith(prefix)
        } catch (e: IOException) {
            // If a path cannot be resolved, it is treated as outside, so the download is reported
            // as failed.
            false
        }
    }

    private fun requestDownloadUrl() {
        showNonCancelableLoading("正在下载")
        // The template id is sent as goodsId, and the reply is parsed into DownloadUrlModel, whose
        // data.downAddr becomes the file url.
        RxHttp.get("https://api.templates.example/v1/down/addr")
            .add("goodsId", mDetailsModel.id)
            .asClass(DownloadUrlModel::class.java)
            .to(RxLife.toMain(this))
            .subscribe({ model ->
                val url = model.data.downAddr
                downloadFile(url)
            }, {
                dismissBlockingDialog()
                showFailToast(findViewCached<QMUITopBarLayout>(ViewIds.topBar), "下载失败")
            })
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_template_details
    }

    override fun initViews() {
        val current = intent.getSerializableExtra("Model")
        // A missing or wrong-typed extra closes the screen before the lateinit mDetailsModel is
        // read.
        if (current == null || current !is TemplateModel.DataModel) {
            finish()
            return
        }
        this.mDetailsModel = current
        findViewCached<QMUITopBarLayout>(ViewIds.topBar).addLeftBackImageButton().setOnClickListener { finish() }
        findViewCached<QMUITopBarLayout>(ViewIds.topBar).addRightImageButton(
            R.mipmap.ic_download,
            R.id.top_bar_right_image
        ).setOnClickListener {
            guardAction()
        }
        val tvDetails = findViewCached<TextView>(ViewIds.tvDetails)
        tvDetails.text = mDetailsModel.title
        val bitmapRequest: RequestBuilder<Bitmap> = Glide.with(this).asBitmap()
        bitmapRequest.load(mDetailsModel.cover.imgUrl)
        bitmapRequest.into(object : CustomTarget<Bitmap>() {
                override fun onLoadCleared(placeholder: Drawable?) {}

                override fun onLoadFailed(errorDrawable: Drawable?) {
                    super.onLoadFailed(errorDrawable)
                    // On a failed load the cover falls back to a bundled empty-state image.
                    findViewCached<ImageView>(ViewIds.imageView).setImageResource(R.mipmap.ic_home_empty)
                }

                override fun onResourceReady(
                    resource: Bitmap,
                    transition: Transition<in Bitmap>?
                ) {
                    // Scale the cover to the screen width
                    val scale = QMUIDisplayHelper.getScreenWidth(context) * 1.0f / resource.width
                    val matrix = Matrix()
                    matrix.setScale(scale, scale)
                    // The matrix applies the same scale to both axes, and the true flag filters
                    // while scaling.
                    val resizedBitmap = Bitmap.createBitmap(
                        resource,
                        0,
                        0,
                        resource.width,
                        resource.height,
                        matrix,
                        true
                    )
                    findViewCached<ImageView>(ViewIds.imageView).setImageBitmap(resizedBitmap)
                }
            })
        showBanner(findViewCached<FrameLayout>(ViewIds.frameLayout))
    }

    override fun onAdFinished() {
        super.onAdFinished()
        // Posting to the top bar queues the permission request behind the current work on the UI
        // thread.
        findViewCached<QMUITopBarLayout>(ViewIds.topBar).post {
            PermissionHelper.requestPermission(
                activity,
                object : PermissionHelper.PermissionCallback {
                    // Only onGranted is overridden here, so a download starts only after the
                    // permission is granted.
                    override fun onGranted() {
                        requestDownloadUrl()
                    }
                },
                Manifest.permission.MANAGE_EXTERNAL_STORAGE
            )
        }
    }

    // Looks a view up by id once and keeps it for later calls
    @Suppress("UNCHECKED_CAST")
    fun <T : View> findViewCached(id: Int): T {
        if (viewCache == null) {
            viewCache = HashMap()
        }
        var view = viewCache!![id]
        // Every view is resolved once per activity and then served from viewCache.
        if (view == null) {
            view = findViewById(id)
            viewCache!![id] = view
        }
        return view as T
    }
}
