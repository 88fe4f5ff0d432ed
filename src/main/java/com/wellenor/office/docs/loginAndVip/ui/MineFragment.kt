/*
 * Builds the account screen: a header showing the user's name or a login prompt, and a list of
 * icon rows where each row's click position picks a screen to open or flips the ad notice setting.
 * initData registers for EventBus, fills the header, wires the clicks and attaches the adapter.
 * doEventMessage re-runs updateUserName whenever a UserEvent is posted, so the header follows
 * login and logout. Both the header and row 0 go through openUserCenter, which sends logged-out
 * users to RegisterActivity instead of UserActivity.
 */
package com.wellenor.office.docs.loginAndVip.ui

import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.SimpleItemAnimator
import com.wellenor.office.docs.R
import com.wellenor.office.docs.ads.AdSdkHelper
import com.wellenor.office.docs.account.UserManager
import com.wellenor.office.docs.activity.AboutUsActivity
import com.wellenor.office.docs.activity.FeedbackActivity
import com.wellenor.office.docs.activity.PrivacyActivity
import com.wellenor.office.docs.adapter.IconItemAdapter
import com.wellenor.office.docs.base.BaseFragment
import com.wellenor.office.docs.loginAndVip.model.UserEvent
import kotlinx.android.synthetic.main.login_mine.*
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.support.v4.startActivity

class MineFragment : BaseFragment() {

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Logged-out users go to registration with false here and with true from openVipCenter, so
     * RegisterActivity is told which entry point was used.
     */
    private fun openUserCenter() {
        if (UserManager.getInstance().isLoggedIn) {
            startActivity<UserActivity>()
        } else {
            RegisterActivity.launch(this.context, false)
        }
    }

    private fun openVipCenter() {
        if (UserManager.getInstance().isLoggedIn) {
            startActivity<VipActivity>()
        } else {
            RegisterActivity.launch(this.context, true)
        }
    }

    /**
     * A loginType of "1" shows the username, and any other type shows the nickname. When nobody is
     * logged in, the fixed prompt text is shown instead.
     */
    private fun updateUserName() {
        if (UserManager.getInstance().isLoggedIn) {
            val user = UserManager.getInstance().currentUser
            if ("1" == user.loginType) {
                tv_personal.text = user.username
            } else {
                tv_personal.text = user.nickName
            }
        } else {
            tv_personal.text = "登录/注册"
        }
    }

    /**
     * It runs on the main thread because updateUserName writes to tv_personal.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun doEventMessage(event: UserEvent) {
        updateUserName()
    }

    override fun getLayoutId(): Int {
        return R.layout.login_mine;
    }

    override fun initData() {
        // Registering before the first updateUserName means a UserEvent posted after this call
        // still reaches doEventMessage.
        registerEventBus()

        updateUserName()

        tv_personal.setOnClickListener {
            openUserCenter()
        }

        qiv0_vip.setOnClickListener {
            openVipCenter()
        }

        // The order of this list is the contract with the position switch below: moving or
        // inserting an icon changes what each row opens.
        val listIcon: ArrayList<Int> = arrayListOf(
            R.mipmap.login_mine_personal,//个人中心
            R.mipmap.icon_set_feedback,//意见反馈
            R.mipmap.icon_set_about_us,//关于我们
            R.mipmap.icon_set_privacy_policy,//隐私政策
            R.mipmap.icon_set_user_agreement,//用户协议
        )

        // The sixth icon, position 5, starts out matching the stored notice state.
        if (AdSdkHelper.isAdNoticeOpen()) {
            listIcon.add(R.mipmap.icon_set_notice_open)
        } else {
            listIcon.add(R.mipmap.icon_set_notice_close)
        }

        val mineIconItemAdapter = IconItemAdapter(listIcon)
        mineIconItemAdapter.setOnItemClickListener { adapter, view, position ->
            when (position) {
                0 -> {
                    openUserCenter()
                }
                1 -> {
                    startActivity<FeedbackActivity>()
                }
                2 -> {
                    startActivity<AboutUsActivity>()
                }
                3 -> {
                    // The privacy row passes 0 and the agreement row passes 1, so PrivacyActivity
                    // is the single entry point for both texts.
                    PrivacyActivity.start(
                        this.context,
                        0
                    )
                }
                4 -> {
                    PrivacyActivity.start(
                        this.context,
                        1
                    )
                }
                5 -> {
                    // This reads the current state, swaps the icon at the same position and stores
                    // the opposite value. For example, open becomes the close icon with false
                    // saved, so the icon and the setting stay in step.
                    if (AdSdkHelper.isAdNoticeOpen()) {
                        mineIconItemAdapter.setItemIcon(position, R.mipmap.icon_set_notice_close)
                        AdSdkHelper.setAdNoticeOpen(false)
                        Toast.makeText(
                            requireActivity(),
                            "个性化推荐已关闭",
                            Toast.LENGTH_SHORT
                        ).show()
                    } else {
                        mineIconItemAdapter.setItemIcon(position, R.mipmap.icon_set_notice_open)
                        AdSdkHelper.setAdNoticeOpen(true)
                        Toast.makeText(
                            requireActivity(),
                            "个性化推荐已开启",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            }
        }
        recycler_mine.run {
            layoutManager = LinearLayoutManager(this@MineFragment.context)
            (itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
            adapter = mineIconItemAdapter
        }
    }
}
