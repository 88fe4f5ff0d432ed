/*
 * Drives the mine tab of MainActivity and the screens it opens under Robolectric. The tests check
 * which activity and "type" extra each list row starts, and how the account label and VIP button
 * change with sign-in. They also check how the ad-recommendation row flips its setting and icon,
 * and what the policy, about and feedback screens show. Each test builds its activities fresh:
 * start signs out and sets AdConfig.vipUnlocked, and reset clears that flag. Tests that read the
 * QQ number call QqConfigLoader.loadQqNumber and wait for the value before building the screen
 * that uses it.
 */
package com.wellenor.office.docs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.qmuiteam.qmui.widget.QMUIViewPager;
import com.wellenor.office.docs.account.QqConfigLoader;
import com.wellenor.office.docs.account.UserManager;
import com.wellenor.office.docs.activity.AboutUsActivity;
import com.wellenor.office.docs.activity.FeedbackActivity;
import com.wellenor.office.docs.activity.MainActivity;
import com.wellenor.office.docs.activity.PrivacyActivity;
import com.wellenor.office.docs.adapter.IconItemAdapter;
import com.wellenor.office.docs.ads.AdConfig;
import com.wellenor.office.docs.ads.AdSdkHelper;
import com.wellenor.office.docs.loginAndVip.model.User;
import com.wellenor.office.docs.loginAndVip.ui.RegisterActivity;
import com.wellenor.office.docs.loginAndVip.ui.UserActivity;
import com.wellenor.office.docs.loginAndVip.ui.VipActivity;
import com.wellenor.office.docs.view.ProgressWebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

/** Mine tab, feedback, about us and the policy pages. */
@RunWith(RobolectricTestRunner.class)
public class MineTest {
    /**
     * Set by openMine and read by clickRow, so openMine must run before any clickRow call in a
     * test.
     */
    private MainActivity main;

    @Before
    public void start() throws Exception {
        TestSupport.startServer();
        AdConfig.vipUnlocked = true;
        // Logging out here makes every test begin with no saved user; the signed-in test saves its
        // own user afterwards.
        UserManager.getInstance().logout();
    }

    @After
    public void reset() {
        // Puts the flag back to false so later tests do not inherit the unlocked state.
        AdConfig.vipUnlocked = false;
    }

    private RecyclerView openMine() {
        // Builds and resumes MainActivity, moves the pager to index 3 (the fourth page) without
        // animation, then drains the main looper so the tab's list exists before it is returned.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((QMUIViewPager) main.findViewById(R.id.pager)).setCurrentItem(3, false);
        shadowOf(Looper.getMainLooper()).idle();
        return main.findViewById(R.id.recycler_mine);
    }

    private String clickRow(RecyclerView list, int position) {
        // Scrolls the row into view and lets the list lay out (a frame) before the click.
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        // findViewHolderForAdapterPosition gives null for a row that is not laid out, so the
        // scroll and idle above must come first.
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        // Joins the started class name with its "type" extra, using -1 when the extra is absent;
        // row 4 yields the PrivacyActivity name followed by 1. Null means the click started
        // nothing.
        return next == null ? null : next.getComponent().getClassName() + next.getIntExtra("type", -1);
    }

    @Test
    public void eachEntryOpensItsPage() {
        RecyclerView list = openMine();
        // With no user saved, the personal label shows the sign-in text and row 0 opens
        // registration.
        assertEquals("登录/注册", ((TextView) main.findViewById(R.id.tv_personal)).getText().toString());
        assertEquals(RegisterActivity.class.getName() + -1, clickRow(list, 0));
        assertEquals(FeedbackActivity.class.getName() + -1, clickRow(list, 1));
        assertEquals(AboutUsActivity.class.getName() + -1, clickRow(list, 2));
        // Rows 3 and 4 open the same page, told apart only by type 0 and type 1.
        assertEquals(PrivacyActivity.class.getName() + 0, clickRow(list, 3));
        assertEquals(PrivacyActivity.class.getName() + 1, clickRow(list, 4));
        main.findViewById(R.id.qiv0_vip).performClick();
        // Signed out, the VIP button starts a screen with isBuy set to true.
        assertTrue(shadowOf(main).getNextStartedActivity().getBooleanExtra("isBuy", false));
    }

    @Test
    public void signedInUserSeesNameUserCenterAndVip() {
        User user = new User();
        user.setUsername("tester1");
        user.setLoginType("1");
        // The user must be saved before openMine, because the label is filled when the tab is
        // built.
        UserManager.getInstance().saveUser(user);
        RecyclerView list = openMine();
        assertEquals("tester1", ((TextView) main.findViewById(R.id.tv_personal)).getText().toString());
        assertEquals(UserActivity.class.getName() + -1, clickRow(list, 0));
        main.findViewById(R.id.qiv0_vip).performClick();
        // Signed in, the same button opens VipActivity instead.
        assertEquals(VipActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void adsSwitchFlipsTheSettingAndItsIcon() {
        RecyclerView list = openMine();
        IconItemAdapter adapter = (IconItemAdapter) list.getAdapter();
        // Row 5's item is an icon resource id, so the icon reflects the current switch state.
        assertEquals(R.mipmap.icon_set_notice_open, (int) adapter.getItem(5));
        // This click starts no activity; its return value is ignored and only the setting, icon
        // and toast are checked.
        clickRow(list, 5);
        assertFalse(AdSdkHelper.isAdNoticeOpen());
        assertEquals(R.mipmap.icon_set_notice_close, (int) adapter.getItem(5));
        assertEquals("个性化推荐已关闭", ShadowToast.getTextOfLatestToast());
        // A second click restores both the setting and the icon, so the switch toggles both ways.
        clickRow(list, 5);
        assertTrue(AdSdkHelper.isAdNoticeOpen());
        assertEquals(R.mipmap.icon_set_notice_open, (int) adapter.getItem(5));
    }

    private ShadowWebView openPolicy(int type) {
        Intent intent = new Intent().putExtra("type", type);
        PrivacyActivity page = Robolectric.buildActivity(PrivacyActivity.class, intent).setup().get();
        // The page's web view is a ProgressWebView, and its shadow records what was loaded into
        // it.
        return shadowOf((ProgressWebView) page.findViewById(R.id.webView));
    }

    @Test
    public void privacyPageShowsTheBackendText() throws Exception {
        ShadowWebView web = openPolicy(0);
        // The text arrives asynchronously, so the test waits until loadDataWithBaseURL has been
        // called.
        TestSupport.waitFor(() -> web.getLastLoadDataWithBaseURL() != null);
        assertTrue(web.getLastLoadDataWithBaseURL().data.startsWith("<h3>隐私政策</h3>"));
    }

    @Test
    public void privacyPageFallsBackToTheBundledPage() throws Exception {
        // With the backend unreachable, the page falls back to loading the bundled asset by URL.
        TestSupport.useDeadServer();
        ShadowWebView web = openPolicy(0);
        TestSupport.waitFor(() -> "file:///android_asset/privacy_policy.html".equals(web.getLastLoadedUrl()));
    }

    @Test
    public void purchaseNoticeGetsItsValuesFilledIn() throws Exception {
        QqConfigLoader.loadQqNumber();
        // The number must be loaded before the page opens, because the script is built from it
        // when the page finishes.
        TestSupport.waitFor(() -> "800123456".equals(QqConfigLoader.qqNumber));
        ShadowWebView web = openPolicy(2);
        assertEquals("file:///android_asset/vip.html", web.getLastLoadedUrl());
        // The page-finished callback is fired by hand with a null view; the client then evaluates
        // setqq with the loaded number.
        web.getWebViewClient().onPageFinished(null, web.getLastLoadedUrl());
        assertEquals("setqq('800123456')", web.getLastEvaluatedJavascript());
    }

    @Test
    public void bundledPagesHoldThePageFunctions() throws Exception {
        for (String page : new String[]{"privacy_policy.html", "user_agreement.html", "vip.html"}) {
            try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open(page)) {
                String html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                // Every bundled page must define these four functions. setQQ here and setqq below
                // are different names.
                for (String function : new String[]{"setCompany(", "textModify(", "setQQ(", "setNotice("}) {
                    assertTrue(page + " " + function, html.contains("function " + function));
                }
                // Both setVipContent and setqq must be present in vip.html, and the other two
                // pages must not have both.
                assertEquals(page.equals("vip.html"), html.contains("function setVipContent(") && html.contains("function setqq("));
            }
        }
    }

    @Test
    public void aboutUsShowsTheConfigQq() throws Exception {
        QqConfigLoader.loadQqNumber();
        TestSupport.waitFor(() -> "800123456".equals(QqConfigLoader.qqNumber));
        // The about screen reads the QQ number when it is created, so loading is awaited first.
        AboutUsActivity about = Robolectric.buildActivity(AboutUsActivity.class).setup().get();
        assertEquals("客服QQ: 800123456", ((TextView) about.findViewById(R.id.tvCustomerService)).getText().toString());
    }

    @Test
    public void feedbackThanksAndCloses() {
        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        // Submitting the form as built, with nothing typed, still thanks the user and closes the
        // screen.
        feedback.findViewById(R.id.tvSubmit).performClick();
        assertEquals("谢谢您的宝贵建议~", ShadowToast.getTextOfLatestToast());
        assertTrue(feedback.isFinishing());
    }
}
