/*
 * Shows one file as an image in a zoomable PhotoView, with a back button, a share button and a
 * banner ad. start puts the File into the launching intent under the key "File", and initViews
 * reads it back from that key, closing the screen when it is absent. It then titles the bar and
 * loads the image, fetching each view through findViewCached.
 */
package com.wellenor.office.docs.activity

import android.content.Context
import android.view.View
import android.widget.FrameLayout
import com.bumptech.glide.Glide
import com.github.chrisbanes.photoview.PhotoView
import com.wellenor.office.docs.R
import com.wellenor.office.docs.ViewIds
import com.wellenor.office.docs.ads.AdActivity
import com.wellenor.office.docs.util.FileShareHelper
import com.qmuiteam.qmui.widget.QMUITopBarLayout
import org.jetbrains.anko.startActivity
import java.io.File
import java.util.HashMap

class DocDetailsActivity : AdActivity() {

    companion object {

        /**
         * With a null context the safe call starts nothing; the extra key must match the one
         * initViews reads.
         */
        fun start(from: Context?, file: File) {
            from?.startActivity<DocDetailsActivity>(
                "File"
                    to file
            )
        }
    }

    private lateinit var mFile: File

    private var viewCache: HashMap<Int, View?>? = null

    override fun getLayoutId(): Int {
        return R.layout.activity_doc_details
    }

    override fun initViews() {
        val current = intent.getSerializableExtra("File")
        // The screen closes here so that the lateinit mFile is never read while it is unset.
        if (current == null || current !is File) {
            finish()
            return
        }
        this.mFile = current
        // substringBefore keeps the text before the first dot, so "report.v2.png" gives "report";
        // a name with no dot is kept whole.
        findViewCached<QMUITopBarLayout>(ViewIds.topBar).setTitle(
            mFile.name.substringBefore(".")
        )
        findViewCached<QMUITopBarLayout>(ViewIds.topBar).addLeftBackImageButton().setOnClickListener { finish() }
        findViewCached<QMUITopBarLayout>(ViewIds.topBar).addRightImageButton(
            R.mipmap.ic_share,
            R.id.top_bar_right_image
        ).setOnClickListener {
            FileShareHelper.shareFile(context, mFile.absolutePath)
        }
        Glide.with(this).load(mFile).into(findViewCached<PhotoView>(ViewIds.photoView))
        showBanner(findViewCached<FrameLayout>(ViewIds.frameLayout))
    }

    // Looks a view up by id once and keeps it for later calls
    @Suppress("UNCHECKED_CAST")
    fun <T : View> findViewCached(id: Int): T {
        // The map is created on first use.
        if (viewCache == null) {
            viewCache = HashMap()
        }
        var view = viewCache!![id]
        // findViewById may return null, and a stored null counts as a miss, so an absent id is
        // looked up again on every call.
        if (view == null) {
            view = findViewById(id)
            viewCache!![id] = view
        }
        // The cast is unchecked, so asking for the wrong view type fails only where the caller
        // uses the result.
        return view as T
    }
}
