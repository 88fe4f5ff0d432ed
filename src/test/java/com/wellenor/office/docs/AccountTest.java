/*
 * Drives the account screens through their own views under Robolectric, against the server that
 * TestSupport starts before each test. It checks both what the screens do (tips, finishing, result
 * codes, the next screen) and what UserManager holds afterwards. Every test starts signed out, and
 * PayClient's paid flag is cleared after each one, so no state passes between tests. Registration
 * goes through the register screen and leaves the new user signed in, which later tests build on.
 * Error tips appear as dialogs, so tip() reads the text of the latest dialog rather than a toast.
 */
package com.wellenor.office.docs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.wellenor.office.docs.account.Md5Util;
import com.wellenor.office.docs.account.UserManager;
import com.wellenor.office.docs.account.VipTypeConverter;
import com.wellenor.office.docs.loginAndVip.ui.ChangePasswordActivity;
import com.wellenor.office.docs.loginAndVip.ui.LoginActivity;
import com.wellenor.office.docs.loginAndVip.ui.RegisterActivity;
import com.wellenor.office.docs.loginAndVip.ui.UserActivity;
import com.wellenor.office.docs.loginAndVip.ui.VipActivity;
import com.wellenor.office.docs.loginAndVip.ui.VipFeedbackActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import billing.PayClient;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    @Before
    public void setUp() throws Exception {
        // Started before every test; the feedback test switches to useDeadServer on purpose and
        // then starts this server again.
        TestSupport.startServer();
        // UserManager is one shared instance, so without this a user signed in by an earlier test
        // would still be current.
        UserManager.getInstance().logout();
    }

    @After
    public void tearDown() {
        // The purchase test turns the paid flag on; clearing it here keeps purchases in later
        // tests unpaid.
        PayClient.setPaidForTest(false);
    }

    private static String newName() {
        // The nanosecond clock keeps names apart across tests on the same server, and "user" plus
        // its digits is well over the six-character minimum the register screen enforces.
        return "user" + System.nanoTime();
    }

    /**
     * Sets the text directly instead of typing key by key; the view under the id must be an
     * EditText or the cast fails.
     */
    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static void click(Activity a, int id) {
        // performClick runs the listener at once on the test thread, even when the view is hidden.
        a.findViewById(id).performClick();
    }

    /** All texts of the latest dialog (the screens' tips are QMUI tip dialogs). */
    private static String tip() {
        // Returns an empty string when no dialog has been shown, so a contains check fails instead
        // of throwing. The latest dialog can be left over from an earlier step, which is why
        // several tests wait for a new text to appear.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null ? "" : texts(dialog.getWindow().getDecorView());
    }

    /**
     * Depth-first concatenation with no separator. A TextView (an EditText too) gives its own
     * text, a ViewGroup gives its children's texts in order, and any other view gives nothing; a
     * tip with an icon and one label yields just the label.
     */
    private static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder sb = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                sb.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return sb.toString();
    }

    /**
     * The screen goes through setup (create, start, resume) before its fields are filled. One
     * click on tipLayout ticks the agreement; the unticked case in registerChecksItsFields shows
     * that it starts unticked.
     */
    private static RegisterActivity fillRegister(String name, String pwd, String pwd2, boolean agree) {
        RegisterActivity a = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        type(a, R.id.etAccount, name);
        type(a, R.id.etPassword, pwd);
        type(a, R.id.etPassword1, pwd2);
        if (agree) {
            click(a, R.id.tipLayout);
        }
        return a;
    }

    /** Registers through the register screen; the new user is then signed in. */
    private static void register(String name, String pwd) throws Exception {
        RegisterActivity a = fillRegister(name, pwd, pwd, true);
        // Registration is answered by the server, so the caller waits until the screen finishes,
        // which it does once the user exists and is signed in.
        click(a, R.id.registerBtn);
        TestSupport.waitFor(a::isFinishing);
    }

    private static LoginActivity login(String name, String pwd, boolean agree, Intent intent) {
        // The intent reaches the screen when it is created, so extras such as isBuy must be set
        // before the call. The caller reads the outcome from the returned screen.
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        type(a, R.id.et_account, name);
        type(a, R.id.et_password, pwd);
        if (agree) {
            click(a, R.id.agreeLayout);
        }
        click(a, R.id.login);
        return a;
    }

    @Test
    public void registerSignsInAndRefusesAnExistingAccount() throws Exception {
        String name = newName();
        register(name, "secret1");
        // The stored password is the MD5 of the typed text, not the text itself.
        assertEquals(name, UserManager.getInstance().getCurrentUser().getUsername());
        assertEquals(Md5Util.md5("secret1"), UserManager.getInstance().getCurrentUser().getPassword());
        // Reloading from storage gives back the same user, so registration also persisted it.
        UserManager.getInstance().loadUser();
        assertEquals(name, UserManager.getInstance().getCurrentUser().getUsername());

        // When the same name is registered again, the server refuses it: the tip appears, the
        // screen stays open and nobody is signed in.
        UserManager.getInstance().logout();
        RegisterActivity again = fillRegister(name, "secret1", "secret1", true);
        click(again, R.id.registerBtn);
        TestSupport.waitFor(() -> tip().contains("账号已存在"));
        assertFalse(again.isFinishing());
        assertFalse(UserManager.getInstance().isLoggedIn());
    }

    @Test
    public void registerChecksItsFields() {
        // Each row holds name, password, confirmation, whether the agreement is ticked, and the
        // expected tip. The rows are a three-letter name, a three-digit password, mismatched
        // passwords and an unticked agreement, each with the other fields valid.
        Object[][] cases = {{"abc", "secret1", "secret1", true, "账号的长度不能少于6个字符"},
                {newName(), "123", "123", true, "密码的长度不能少于6个字符"},
                {newName(), "secret1", "secret2", true, "密码不一致"},
                {newName(), "secret1", "secret1", false, "请阅读并勾选用户协议"}};
        for (Object[] c : cases) {
            // A fresh screen is built for each row, so fields never carry from one case into the
            // next. No wait is needed because these checks answer before any request is sent.
            RegisterActivity a = fillRegister((String) c[0], (String) c[1], (String) c[2], (Boolean) c[3]);
            click(a, R.id.registerBtn);
            assertTrue(tip(), tip().contains((String) c[4]));
        }
        // None of the refused attempts may leave anyone signed in.
        assertFalse(UserManager.getInstance().isLoggedIn());
    }

    @Test
    public void wechatSignInReportsAnErrorWithoutWechat() {
        RegisterActivity a = fillRegister("", "", "", true);
        // The WeChat button is hidden here, yet performClick still runs its listener, which has to
        // end in the failure tip.
        assertEquals(View.GONE, a.findViewById(R.id.wechatLogin).getVisibility());
        click(a, R.id.wechatLogin);
        assertTrue(tip().contains("登录失败"));
    }

    @Test
    public void loginSavesTheUserAndOffersVipWhenBuying() throws Exception {
        String name = newName();
        register(name, "secret1");
        UserManager.getInstance().logout();
        // With isBuy set, a successful sign-in returns RESULT_OK to the caller and goes on to
        // VipActivity.
        LoginActivity a = login(name, "secret1", true, new Intent().putExtra("isBuy", true));
        TestSupport.waitFor(a::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals(name, UserManager.getInstance().getCurrentUser().getUsername());
        assertEquals(VipActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void loginRefusesWrongPasswordAndEmptyFields() throws Exception {
        String name = newName();
        register(name, "secret1");
        UserManager.getInstance().logout();
        LoginActivity a = login(name, "wrong99", true, new Intent());
        // A wrong password is refused by the server, so the test waits for the tip.
        TestSupport.waitFor(() -> tip().contains("账号或密码错误"));
        assertFalse(a.isFinishing());
        assertFalse(UserManager.getInstance().isLoggedIn());

        // The empty account, empty password and unticked agreement are caught on the screen
        // itself, so each tip is there as soon as the click returns.
        login("", "secret1", true, new Intent());
        assertTrue(tip().contains("请输入账号"));
        login(name, "", true, new Intent());
        assertTrue(tip().contains("请输入密码"));
        login(name, "secret1", false, new Intent());
        assertTrue(tip().contains("请阅读并勾选用户协议"));
        assertFalse(UserManager.getInstance().isLoggedIn());
    }

    @Test
    public void changePasswordChecksTheOldOneThenSavesTheNew() throws Exception {
        String name = newName();
        register(name, "secret1");
        ChangePasswordActivity a = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
        type(a, R.id.et_password, "wrong99");
        type(a, R.id.et_password1, "secret2");
        type(a, R.id.et_password2, "secret3");
        // The old password is wrong and the new ones differ, yet the mismatch tip comes first. So
        // the new passwords are compared on the screen before the server ever checks the old one.
        click(a, R.id.submitButton);
        assertTrue(tip().contains("密码不一致"));
        // A second tip within the second closes the first; each closes after a second
        click(a, R.id.submitButton);
        // Moving the clock 1100 ms passes the one-second life of the later tip, so any tip still
        // showing would be one that was never closed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertFalse(TestSupport.showing("密码不一致"));
        type(a, R.id.et_password2, "secret2");
        click(a, R.id.submitButton);
        // With matching new passwords the request reaches the server, which rejects the old
        // password.
        TestSupport.waitFor(() -> tip().contains("旧密码错误"));

        type(a, R.id.et_password, "secret1");
        click(a, R.id.submitButton);
        // The right old password finishes the screen and stores the MD5 of the new one; signing in
        // with the new password must then succeed.
        TestSupport.waitFor(a::isFinishing);
        assertEquals(Md5Util.md5("secret2"), UserManager.getInstance().getCurrentUser().getPassword());
        UserManager.getInstance().logout();
        LoginActivity login = login(name, "secret2", true, new Intent());
        TestSupport.waitFor(login::isFinishing);
    }

    @Test
    public void logoutForgetsTheUser() throws Exception {
        register(newName(), "secret1");
        UserActivity a = Robolectric.buildActivity(UserActivity.class).setup().get();
        // A newly registered user is not a VIP, which the screen shows as this state text.
        assertEquals("未开通会员", ((TextView) a.findViewById(R.id.vipState)).getText().toString());
        click(a, R.id.logoutButton);
        // Logout finishes the screen at once, with no confirmation and no server wait.
        assertTrue(a.isFinishing());
        assertFalse(UserManager.getInstance().isLoggedIn());
        // loadUser reads storage again and finds no user, so logout also cleared the stored user,
        // not only the current one.
        UserManager.getInstance().loadUser();
        assertNull(UserManager.getInstance().getCurrentUser());
    }

    @Test
    public void deleteAccountAfterConfirm() throws Exception {
        String name = newName();
        register(name, "secret1");
        UserActivity a = Robolectric.buildActivity(UserActivity.class).setup().get();
        click(a, R.id.deleteAccountButton);
        // Deleting the account asks first; the button with the given text is found in the confirm
        // dialog and pressed.
        Dialog confirm = ShadowDialog.getLatestDialog();
        TestSupport.find(confirm.getWindow().getDecorView(), "注销").performClick();
        TestSupport.waitFor(a::isFinishing);
        assertFalse(UserManager.getInstance().isLoggedIn());

        // The account is gone on the server too, so signing in with it is refused.
        login(name, "secret1", true, new Intent());
        TestSupport.waitFor(() -> tip().contains("账号不存在"));
    }

    @Test
    public void vipListsGoodsAndGrantsOnlyAPaidPurchase() throws Exception {
        register(newName(), "secret1");
        VipActivity a = Robolectric.buildActivity(VipActivity.class).setup().get();
        LinearLayout goods = a.findViewById(R.id.goodsLayout);
        // The goods load from the server. Three rows are expected, with the yearly plan at index
        // 1, and the click selects it.
        TestSupport.waitFor(() -> goods.getChildCount() == 3);
        assertTrue(((TextView) goods.getChildAt(1)).getText().toString().contains("年度会员"));
        goods.getChildAt(1).performClick();

        // With the paid flag off the purchase does not complete: a toast appears, the screen stays
        // open and no VIP is granted.
        click(a, R.id.buy);
        assertEquals("支付未完成", ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
        assertFalse(UserManager.getInstance().isVip());

        // With the flag on, the purchase completes and the screen returns RESULT_OK. The user's
        // VIP type then maps back to the name of the selected plan.
        PayClient.setPaidForTest(true);
        click(a, R.id.buy);
        TestSupport.waitFor(a::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertTrue(UserManager.getInstance().isVip());
        assertEquals("年度会员", VipTypeConverter.toVipName(UserManager.getInstance().getCurrentUser().getVipType()));

        // The notice link starts a screen with type 2 in its extras; the feedback link opens
        // VipFeedbackActivity.
        click(a, R.id.vipNotice);
        assertEquals(2, shadowOf(a).getNextStartedActivity().getIntExtra("type", -1));
        click(a, R.id.vipFeedback);
        assertEquals(VipFeedbackActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void feedbackUploadsTheScreenshotAndSends() throws Exception {
        register(newName(), "secret1");
        VipFeedbackActivity a = Robolectric.buildActivity(VipFeedbackActivity.class).setup().get();
        File shot = File.createTempFile("shot", ".png");
        // A three-byte file is written and later returned as the picked image's Uri.
        Files.write(shot.toPath(), new byte[]{1, 2, 3});
        click(a, R.id.addImage);
        // addImage starts a picker for result; the result is delivered by hand with the file's
        // Uri, which fills only the first image slot.
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(shot)));
        assertEquals(View.VISIBLE, a.findViewById(R.id.img1Layout).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.img2Layout).getVisibility());

        type(a, R.id.content, "开通失败");
        type(a, R.id.contact, "13800000000");
        // A failed upload closes the loading dialog and leaves the screen open to send again
        TestSupport.useDeadServer();
        click(a, R.id.top_bar_right_image);
        TestSupport.waitFor(() -> tip().contains("图片上传失败"));
        assertFalse(TestSupport.showing("请稍后..."));
        // Once the server is back, the same screen sends again and finishes with the success
        // toast.
        TestSupport.startServer();
        click(a, R.id.top_bar_right_image);
        TestSupport.waitFor(a::isFinishing);
        assertEquals("提交成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void feedbackChecksLoginContentAndContact() throws Exception {
        // Started with nobody signed in; the checks run in order (login, content, contact), and
        // each answers as soon as the click returns.
        VipFeedbackActivity a = Robolectric.buildActivity(VipFeedbackActivity.class).setup().get();
        click(a, R.id.top_bar_right_image);
        assertTrue(tip().contains("您还未登录哦"));
        // Registering signs in while this screen stays open, so the next click sees the new user.
        register(newName(), "secret1");
        click(a, R.id.top_bar_right_image);
        assertTrue(tip().contains("请输入反馈内容"));
        type(a, R.id.content, "开通失败");
        click(a, R.id.top_bar_right_image);
        assertTrue(tip().contains("请输入联系方式"));
        // None of these refusals closes the screen.
        assertFalse(a.isFinishing());
    }
}
