/*
 * Robolectric tests for the main screen's template tab and the template details screen, run
 * against the stub server that TestSupport starts. The helpers work in a chain: templateTab finds
 * the tab, page waits for one category's child page to have a view, items reads that page's
 * adapter data, pull fakes a finger pull on the page's pull layout, and tipShown searches the
 * shown dialogs for a text. Each test first calls TestSupport.startServer() so the docs.server
 * property points at the live stub. Tests that switch to a dead server switch back before they
 * end.
 */
package com.wellenor.office.docs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Intent;
import android.os.Process;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.flyco.tablayout.SlidingTabLayout;
import com.qmuiteam.qmui.widget.pullLayout.QMUIPullLayout;
import com.wellenor.office.docs.activity.MainActivity;
import com.wellenor.office.docs.activity.TemplateDetailsActivity;
import com.wellenor.office.docs.entity.TemplateModel;
import com.wellenor.office.docs.template.TemplateFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TemplateTest {

    /** The main screen's template tab. */
    private static TemplateFragment templateTab(MainActivity main) {
        // Returns the first TemplateFragment the activity's fragment manager holds; if there is
        // none, the test fails with an AssertionError.
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof TemplateFragment) {
                return (TemplateFragment) fragment;
            }
        }
        throw new AssertionError("no template tab");
    }

    /** The tab's page for the category. */
    private static View page(TemplateFragment tab, int category) throws Exception {
        // A one-element array, because the lambda below can only capture effectively final locals.
        Fragment[] found = new Fragment[1];
        // The pager may create pages only after the main looper has run, so this keeps running it
        // until a matching page with a view exists.
        TestSupport.waitFor(() -> {
            for (Fragment child : tab.getChildFragmentManager().getFragments()) {
                // Every child must have arguments, or getInt throws here; if several children
                // match, the last one wins.
                if (child.getArguments().getInt("type") == category && child.getView() != null) {
                    found[0] = child;
                }
            }
            return found[0] != null;
        });
        return found[0].getView();
    }

    @SuppressWarnings("unchecked")
    private static List<TemplateModel.DataModel> items(View page) {
        RecyclerView list = page.findViewById(R.id.recycler_template);
        // The adapter must be a BaseQuickAdapter, or this cast throws; callers call items again
        // inside each wait, so they always read the current list.
        return ((BaseQuickAdapter<TemplateModel.DataModel, ?>) list.getAdapter()).getData();
    }

    /** A finger scrolling the list to its top (dy < 0) or bottom (dy > 0), pulling on and letting go. */
    private static void pull(View page, int dy) throws Exception {
        QMUIPullLayout layout = page.findViewById(R.id.pull_layout);
        View list = page.findViewById(R.id.recycler_template);
        // Frames run the layout's settle animation after a pull; Robolectric draws none, so step it.
        // A bottom pull that brought nothing leaves the list lifted a little.
        TestSupport.waitFor(() -> {
            // Each pass steps the settle animation once, until the list is back at or above the
            // layout's top and a new pull starts from rest.
            layout.computeScroll();
            return list.getTop() <= 0;
        });
        // Scrolls far past any end (dy 400 gives 400000 px), so the list sits at its top or bottom
        // edge before the pull.
        list.scrollBy(0, dy * 1000);
        // The start, accepted, scroll and stop calls follow the nested-scroll order a real drag
        // produces; the stop call is the finger letting go.
        layout.onStartNestedScroll(list, list, ViewCompat.SCROLL_AXIS_VERTICAL, ViewCompat.TYPE_TOUCH);
        layout.onNestedScrollAccepted(list, list, ViewCompat.SCROLL_AXIS_VERTICAL, ViewCompat.TYPE_TOUCH);
        // All of dy is reported as unconsumed, as when a list at its edge cannot scroll further,
        // so the layout treats it as a pull.
        layout.onNestedScroll(list, 0, 0, 0, dy, ViewCompat.TYPE_TOUCH, new int[2]);
        layout.onStopNestedScroll(list, ViewCompat.TYPE_TOUCH);
    }

    private static boolean tipShown(String text) {
        // Unlike TestSupport.showing, this does not check isShowing, so a tip that has already
        // closed still counts.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (TestSupport.find(dialog.getWindow().getDecorView(), text) != null) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void categoryListsItsTemplatesAndPages() throws Exception {
        TestSupport.startServer();
        TemplateFragment tab = templateTab(Robolectric.buildActivity(MainActivity.class).setup().get());
        View contracts = page(tab, 38);
        SlidingTabLayout tabs = tab.getView().findViewById(R.id.stl_model);
        assertEquals(12, tabs.getTabCount());
        assertEquals("商务合同", tabs.getTitleView(0).getText().toString());
        // The first load of this page brings 21 templates.
        TestSupport.waitFor(() -> items(contracts).size() == 21);
        assertEquals("商务合同模板1", items(contracts).get(0).title);
        View staff = page(tab, 35);
        TestSupport.waitFor(() -> items(staff).size() == 3);
        assertEquals("人事招聘合同", items(staff).get(0).title);

        // A next page that fails is asked for again on the next pull
        TestSupport.useDeadServer();
        pull(contracts, 400);
        TestSupport.waitFor(() -> tipShown("请求失败"));
        // The server process is already running, so this only points the property back at it.
        TestSupport.startServer();
        pull(contracts, 400);
        // If the failed page had been counted as loaded, this pull would ask for the page after
        // it. Getting 23 items, with the 23rd titled as number 23, shows the same page was fetched
        // again.
        TestSupport.waitFor(() -> items(contracts).size() == 23);
        assertEquals("商务合同模板23", items(contracts).get(22).title);
        // A top pull reloads from the first page and replaces the list, so 23 items drop back to
        // 21.
        pull(contracts, -400);
        TestSupport.waitFor(() -> items(contracts).size() == 21);
        assertEquals("商务合同模板1", items(contracts).get(0).title);

        // Far to the right and back: the pager makes the page's view again, which keeps its list
        ViewPager pager = tab.getView().findViewById(R.id.qvp_model);
        // Jumping without smooth scrolling to the seventh page makes the pager drop page 0's view;
        // the next line waits until the view is detached.
        pager.setCurrentItem(6, false);
        TestSupport.waitFor(() -> contracts.getParent() == null);
        pager.setCurrentItem(0, false);
        // The QMUIFragment shown in this document hands back the same root view, so the list still
        // holds 21 items and no new load shows the progress bar.
        View again = page(tab, 38);
        assertEquals(21, items(again).size());
        assertEquals(View.GONE, again.findViewById(R.id.progress_template).getVisibility());
    }

    @Test
    public void failedListShowsToast() throws Exception {
        TestSupport.startServer();
        // The dead server is set before the activity is built, so the page's first load fails.
        TestSupport.useDeadServer();
        try {
            TemplateFragment tab = templateTab(Robolectric.buildActivity(MainActivity.class).setup().get());
            View contracts = page(tab, 38);
            TestSupport.waitFor(() -> tipShown("请求失败"));
            assertEquals(View.GONE, contracts.findViewById(R.id.progress_template).getVisibility());
            assertTrue(items(contracts).isEmpty());
        } finally {
            // Points the property back at the live server even when an assertion above fails.
            TestSupport.startServer();
        }
    }

    @Test
    public void detailsShowsTemplateAndDownloadsOnce() throws Exception {
        TestSupport.startServer();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TemplateFragment tab = templateTab(main);
        View contracts = page(tab, 38);
        TestSupport.waitFor(() -> items(contracts).size() == 21);
        RecyclerView list = contracts.findViewById(R.id.recycler_template);
        // Rows are bound only after layout passes, so the test waits until the fifth row (index 4)
        // has a view holder before clicking it.
        TestSupport.waitFor(() -> list.findViewHolderForAdapterPosition(4) != null);
        list.findViewHolderForAdapterPosition(4).itemView.performClick();
        // The click's intent is only recorded, not launched; the test uses it to build the details
        // activity, whose title must be template 5.
        Intent intent = shadowOf(main).getNextStartedActivity();

        // A device with shared storage, all-files access granted.
        TestSupport.useDeviceStorage();
        App app = App.getContext();
        // Grants all-files access through AppOps, as on a device where the user allowed it.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        TemplateDetailsActivity details = Robolectric.buildActivity(TemplateDetailsActivity.class, intent).setup().get();
        assertEquals("商务合同模板5", ((TextView) details.findViewById(R.id.tvDetails)).getText().toString());
        ImageView cover = details.findViewById(R.id.imageView);
        // The cover image arrives asynchronously.
        TestSupport.waitFor(() -> cover.getDrawable() != null);

        File file = new File(app.getDownloadPath(), "template-1005.rtf");
        // The storage from useDeviceStorage lasts for the whole run, so this checks that no
        // earlier download left the file behind.
        assertFalse(file.exists());
        details.findViewById(R.id.top_bar_right_image).performClick();
        TestSupport.waitFor(() -> tipShown("下载成功"));
        assertTrue(new String(Files.readAllBytes(file.toPath())).startsWith("{\\rtf1"));
        // The second click must answer with a different tip and leave this timestamp unchanged,
        // which shows the file was not written again.
        long written = file.lastModified();

        details.findViewById(R.id.top_bar_right_image).performClick();
        TestSupport.waitFor(() -> tipShown("已下载"));
        assertEquals(written, file.lastModified());
    }

    @Test
    public void downloadOfAnUnknownTemplateFails() throws Exception {
        TestSupport.startServer();
        TestSupport.useDeviceStorage();
        App app = App.getContext();
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // A template built by hand, with an id the test expects the server not to know.
        TemplateModel.DataModel model = new TemplateModel.DataModel();
        model.id = 9999;
        model.title = "不存在的模板";
        model.cover = new TemplateModel.CoverModel();
        Intent intent = new Intent(app, TemplateDetailsActivity.class).putExtra("Model", model);
        TemplateDetailsActivity details = Robolectric.buildActivity(TemplateDetailsActivity.class, intent).setup().get();

        details.findViewById(R.id.top_bar_right_image).performClick();
        TestSupport.waitFor(() -> tipShown("下载失败"));
        // A failed download leaves no file behind.
        assertFalse(new File(app.getDownloadPath(), "template-9999.rtf").exists());
    }
}
