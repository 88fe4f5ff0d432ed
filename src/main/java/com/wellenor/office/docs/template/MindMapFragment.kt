/*
 * Lists mind-map records stored with LitePal, seeding the default documents when the table is
 * empty, and lets the user create, edit, share or delete them. Creating and editing both launch
 * MindMapNotifyActivity through mMindMapLauncher, registered in onAttach, which reloads the whole
 * list when that activity returns RESULT_OK. Choosing share leaves the model in selectedModel and
 * calls guardAction; onAdFinished later picks that model up, renders its image to a JPG on a
 * worker thread and shares the file. imagePath holds the last JPG written, which is removed before
 * the next one is saved and when the fragment is destroyed.
 */
package com.wellenor.office.docs.template

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.SimpleItemAnimator
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.wellenor.office.docs.R
import com.wellenor.office.docs.activity.MindMapNotifyActivity
import com.wellenor.office.docs.ads.AdFragment
import com.wellenor.office.docs.entity.MindMapModel
import com.wellenor.office.docs.util.FileShareHelper
import com.wellenor.office.docs.util.ImageUtils
import com.wellenor.office.docs.util.PermissionHelper
import com.qmuiteam.qmui.widget.dialog.QMUIDialog
import com.qmuiteam.qmui.widget.dialog.QMUIDialogAction
import kotlin.concurrent.thread
import kotlinx.android.synthetic.main.fragment_mind.*
import org.litepal.LitePal

class MindMapFragment : AdFragment() {

    private lateinit var mAdapter: MindMapAdapter
    /**
     * Registered in onAttach because registerForActivityResult must be called before the fragment
     * reaches STARTED; using it before then throws, since it is lateinit.
     */
    private lateinit var mMindMapLauncher: ActivityResultLauncher<Intent>
    /**
     * Set whenever an item's menu opens, whatever the choice; onAdFinished shares it and then
     * resets it to null.
     */
    private var selectedModel: MindMapModel? = null

    override fun getLayoutId(): Int {
        return R.layout.fragment_mind
    }

    override fun initData() {
        qib_mindmap.setOnClickListener {
            mMindMapLauncher.launch(MindMapNotifyActivity.createIntent(context))
        }

        mAdapter = MindMapAdapter()
        mAdapter.addChildClickViewIds(R.id.qib_item)
        mAdapter.setOnItemChildClickListener { _, _, position ->
            selectedModel = mAdapter.getItem(position)
            val menu = arrayOf("分享", "编辑", "删除")
            QMUIDialog.MenuDialogBuilder(context)
                .addItems(menu) { dialog, which ->
                    when (which) {
                        0 -> {
                            // Sharing does not start here; it runs from onAdFinished, which reads
                            // selectedModel.
                            guardAction()
                        }
                        1 -> {
                            mMindMapLauncher.launch(MindMapNotifyActivity.createIntent(context, selectedModel))
                        }
                        2 -> {
                            // Records with flag 0 get a toast instead of a delete confirmation.
                            if (selectedModel!!.flag == 0) {
                                showTimedToast(qib_mindmap, "这是示例文档，不支持删除")
                            } else {
                                confirmDelete(selectedModel!!)
                            }
                        }
                    }
                    // The menu closes only after the choice is handled, so the delete confirmation
                    // opens while the menu is still showing.
                    dialog.dismiss()
                }.show()
        }
        mAdapter.setOnItemClickListener { _, _, position ->
            val model = mAdapter.getItem(position)
            mMindMapLauncher.launch(MindMapNotifyActivity.createIntent(context, model))
        }

        recycler_mind.layoutManager = LinearLayoutManager(context)
        var itemAnimator = recycler_mind.itemAnimator as SimpleItemAnimator
        itemAnimator.supportsChangeAnimations = false
        recycler_mind.adapter = mAdapter

        var list = loadData()
        // On a first run with no rows, the defaults are added and the table is queried again so
        // the seeded rows appear.
        if (list.isNullOrEmpty()) {
            MindMapModel.addDefaultDocuments()
            list = loadData()
        }
        mAdapter.setList(list)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        mMindMapLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            // Any other result, such as the user backing out, leaves the list unchanged.
            if (it.resultCode == Activity.RESULT_OK) {
                // 重新拿一下所有数据，以保证文件图片刷新
                mAdapter.setList(loadData())
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Removes the last image generated for sharing.
        deleteSavedImage()
    }

    override fun onAdFinished() {
        super.onAdFinished()
        // Posting to the RecyclerView runs the share on the main thread; clearing selectedModel
        // afterwards means a second call shares nothing until another menu opens.
        recycler_mind.post {
            if (selectedModel != null) {
                shareMindMap(selectedModel!!)
            }
            selectedModel = null
        }
    }

    private fun confirmDelete(model: MindMapModel) {
        QMUIDialog.MessageDialogBuilder(context)
            .setMessage("确定删除${model.title}？")
            .addAction("取消", MindMapDismissAction)
            .addAction("确定", QMUIDialogAction.ActionListener { dialog, _ ->
                LitePal.delete(MindMapModel::class.java, model.id)
                dialog.dismiss()
                mAdapter.remove(model)
            }).show()
    }

    /**
     * Written on the worker thread in shareMindMap and read on the main thread when sharing and in
     * onDestroy.
     */
    private var imagePath = ""

    // 删除上一次生成的图片文件
    private fun deleteSavedImage() {
        if (imagePath.length > 0) {
            f.b.a.a.h.a.b(context, imagePath)
        }
    }

    private fun loadData(): List<MindMapModel>? {
        // The true argument asks LitePal for eager loading, so associated models come back with
        // each record.
        return LitePal.findAll(MindMapModel::class.java, true)
    }

    private fun shareMindMap(model: MindMapModel) {
        // save the image to local file dir
        // then share the file
        PermissionHelper.requestPermission(activity, PermissionHelper.PermissionCallback {
            // The loading dialog stays up until the UI-thread block below dismisses it.
            showNonCancelableLoading("")
            thread {
                // 先删除上一次生成的思维导图图片文件
                deleteSavedImage()

                var mapBitmap = ImageUtils.toBitmap(model.img)
                // Storing the new path lets the next share or onDestroy delete this file.
                imagePath = ImageUtils.saveBitmapJPG(context, mapBitmap)

                // Once the screen is gone there is nothing to close or share from
                activity?.runOnUiThread {
                    dismissBlockingDialog()
                    FileShareHelper.shareFile(context, imagePath)
                }
            }
        }, Manifest.permission.MANAGE_EXTERNAL_STORAGE)
    }

    // 通用列表展示
    private class MindMapAdapter : BaseQuickAdapter<MindMapModel, BaseViewHolder>(R.layout.item_mind) {

        override fun convert(holder: BaseViewHolder, item: MindMapModel) {
            // Records with no stored image show the example placeholder.
            if (item.img.isNullOrEmpty()) {
                holder.setImageResource(R.id.qiv2_item, R.mipmap.ic_mind_examples)
            } else {
                // item.img -> bitmap
                holder.setImageBitmap(R.id.qiv2_item, ImageUtils.toBitmap(item.img))
            }
            holder.setText(R.id.tv_item1, item.title)
            holder.setText(R.id.tv_item2, item.time)
            // flag为0表示示例文档
            holder.setGone(R.id.qib_item, item.flag == 0)
        }

    }

}
