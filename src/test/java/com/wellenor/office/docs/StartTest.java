/*
 * Starts the app at LauncherActivity and follows it to MainActivity, checking what the backend
 * config sets on the way. It checks the tab count, the channel and ad ids, the ad interval, the
 * VIP flag and the QQ number, along with how a stored splash id and channel change the outcome. It
 * also checks that a backend answering only errors is tried three times before the launch goes on.
 * reset puts the ad settings back before each test, because these tests assert how the config
 * changes them. clearServer removes the "docs.server" property, which points the app at the local
 * server in the retry test.
 */
package com.wellenor.office.docs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;

import com.qmuiteam.qmui.widget.QMUIViewPager;
import com.qmuiteam.qmui.widget.tab.QMUITabSegment;
import com.sun.net.httpserver.HttpServer;
import com.wellenor.office.docs.account.QqConfigLoader;
import com.wellenor.office.docs.activity.LauncherActivity;
import com.wellenor.office.docs.activity.MainActivity;
import com.wellenor.office.docs.ads.AdConfig;
import com.wellenor.office.docs.ads.AdTiming;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

/** Start, main screen and App.copyToClipboard. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void reset() {
        AdConfig.vipUnlocked = false;
        AdConfig.adMode = 0;
        // 2 * 60 * 1000 is 120,000 ms; the config test expects it to become 60,000.
        AdTiming.adIntervalMs = 2 * 60 * 1000;
    }

    @After
    public void clearServer() {
        System.clearProperty("docs.server");
    }

    /** Starts the app at its launcher and follows it to the screen it opens. */
    static MainActivity launch() throws Exception {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        // The launcher opens the next screen asynchronously, so the test waits until an activity
        // start is recorded.
        TestSupport.waitFor(() -> shadowOf(launcher).peekNextStartedActivity() != null);
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(launcher.isFinishing());
        // The main screen is built from the launcher's own intent, so any extras it set reach
        // MainActivity.
        MainActivity shown = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        System.out.println("Screen shown after the launcher: " + next.getComponent().getShortClassName());
        return shown;
    }

    @Test
    public void startReachesMainWithFourTabsThroughTheConfig() throws Exception {
        TestSupport.startServer();
        MainActivity main = launch();
        assertEquals(4, ((QMUITabSegment) main.findViewById(R.id.tabSegment)).getTabCount());
        assertEquals(4, ((QMUIViewPager) main.findViewById(R.id.pager)).getAdapter().getCount());
        // The config keeps the channel and ad ids; it has no splash id, so no ad is shown.
        assertEquals("huawei", AdConfig.getChannel());
        assertEquals("banner-ad-id", AdConfig.getBannerCodeId());
        assertEquals(60 * 1000, AdTiming.adIntervalMs);
        assertTrue(AdConfig.vipUnlocked);
        TestSupport.waitFor(() -> "800123456".equals(QqConfigLoader.qqNumber));
    }

    @Test
    public void storedSplashIdRefreshesTheChannelSwitchesAndGoesOnWithoutAnAd() throws Exception {
        TestSupport.startServer();
        // A stored channel and splash id are set before launch to take the splash path.
        AdConfig.setChannel("huawei");
        AdConfig.setSplashCodeId("splash-id");
        launch();
        // The "huawei" entry is "1.0", not "1.1": ads stay on; the splash ad answers none.
        assertFalse(AdConfig.vipUnlocked);
        assertEquals(1, AdConfig.adMode);
    }

    @Test
    public void backendDownTriesThreeTimesThenGoesOn() throws Exception {
        AtomicInteger tries = new AtomicInteger();
        // Port 0 lets the system pick a free port, which is read back below for the server
        // property.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // Only requests whose body carries the package name are counted as config attempts.
            if (body.contains("com.wellenor.office.docs")) {
                tries.incrementAndGet();
            }
            // Every request gets status 500 with no body; -1 means no response body is sent.
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        server.start();
        System.setProperty("docs.server", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
        try {
            launch();
        } finally {
            // Stopped in finally so the server is shut down even if launch fails.
            server.stop(0);
        }
        assertEquals(3, tries.get());
        // After three failed tries the launch goes on and the channel reads as "1".
        assertEquals("1", AdConfig.getChannel());
    }

    @Test
    public void copyToClipboardCopiesAndToasts() {
        App app = (App) RuntimeEnvironment.getApplication();
        app.copyToClipboard("800123456");
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("800123456", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // Copying puts the text in the primary clip as item 0 and shows a toast.
        assertEquals("复制成功~", ShadowToast.getTextOfLatestToast());
    }
}
