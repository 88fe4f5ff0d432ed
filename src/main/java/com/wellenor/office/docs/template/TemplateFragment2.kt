/*
 * Shows a three-column grid of templates loaded page by page with RxHttp, for the category passed
 * through newInstance. The shared page field drives everything: a pull at the top resets it to 1
 * and replaces the list, and a pull at the bottom increments it and appends. loadTemplates reads
 * page to choose between replace and append, and steps it back when a later page fails. Tapping a
 * cell opens TemplateDetailsActivity with that item.
 */
package com.wellenor.office.docs.template

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.SimpleItemAnimator
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.wellenor.office.docs.R
import com.wellenor.office.docs.activity.TemplateDetailsActivity
import com.wellenor.office.docs.base.BaseFragment
import com.wellenor.office.docs.entity.TemplateModel
import com.qmuiteam.qmui.widget.pullLayout.QMUIPullLayout
import com.rxjava.rxlife.RxLife
import kotlinx.android.synthetic.main.fragment_template_item.*
import rxhttp.wrapper.param.RxHttp

class TemplateFragment2 : BaseFragment() {
    private lateinit var mAdapter: TemplateAdapter
    /**
     * 38 is used only when the fragment was created without an arguments bundle.
     */
    private var categoryItemId: Int = 38

    /**
     * Pages are 1-based, and page 1 means "replace the list".
     */
    private var page = 1

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // getInt returns 0, not null, when the key is missing. So a bundle without "type" gives 0,
        // and the 38 fallback applies only when arguments is null.
        categoryItemId = arguments?.getInt("type") ?: 38
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_template_item
    }

    override fun initData() {
        mAdapter = TemplateAdapter()

        // pos indexes the adapter's current list, which grows as pages are appended.
        mAdapter.setOnItemClickListener { _, _, pos ->
            val templateModel = mAdapter.getItem(pos)
            TemplateDetailsActivity.start(context, templateModel)
        }

        recycler_template.run {
            layoutManager = GridLayoutManager(this@TemplateFragment2.context, 3)
            (itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
            adapter = mAdapter
        }

        // The first page loads right away, before any pull.
        loadTemplates()
        pull_layout.run {
            // Top edge reloads the first page, bottom edge loads the next one
            setActionListener { action ->
                postDelayed({
                    when (action.pullEdge) {
                        QMUIPullLayout.PULL_EDGE_TOP -> {
                            page = 1
                            loadTemplates()
                        }
                        QMUIPullLayout.PULL_EDGE_BOTTOM -> {
                            page++
                            loadTemplates()
                        }
                    }
                    pull_layout?.finishActionRun(action)
                }, 3000)
            }
        }
    }

    private fun loadTemplates() {
        // The page and categoryItemId parameters are added to a fixed query for each request.
        RxHttp.get("https://api.templates.example/v1/goods/lists?categoryId=3&endGold=0&goodsColor=&num=21&order=recommendTime&search=&startGold=0")
            .add("page", "${page}")
            .add("categoryItemId", categoryItemId)
            .asClass(TemplateModel::class.java)
            .to(RxLife.toMain(this))
            .subscribe({
                // The spinner is hidden on success and on failure alike.
                progress_template.visibility = View.GONE
                // After a top pull (page 1), the list is replaced and scrolled to the top. After
                // two bottom pulls (page 3), the new items are appended after the earlier ones.
                if (page == 1) {
                    mAdapter.setList(it.data)
                    recycler_template.scrollToPosition(0)
                } else {
                    mAdapter.addData(it.data)
                }
            }, {
                progress_template.visibility = View.GONE
                // A failed next page is asked for again on the next pull
                if (page > 1) page--
                showTimedToast(progress_template, "请求失败")
            })
    }

    private class TemplateAdapter :
        BaseQuickAdapter<TemplateModel.DataModel, BaseViewHolder>(R.layout.item_template) {
        /**
         * Each cell gets the cover image, loaded with Glide into qiv2_item, and the title text.
         */
        override fun convert(holder: BaseViewHolder, item: TemplateModel.DataModel) {
            Glide.with(context)
                .load(item.cover.imgUrl)
                .into(holder.getView<ImageView>(R.id.qiv2_item))
            holder.setText(R.id.tv_item, item.title)
        }
    }

    companion object {
        /**
         * The category is stored under "type", the key that onAttach reads back.
         */
        fun newInstance(type: Int): TemplateFragment2 {
            val fragment = TemplateFragment2()
            fragment.arguments = Bundle().apply {
                putInt("type", type)
            }
            return fragment
        }
    }
}
