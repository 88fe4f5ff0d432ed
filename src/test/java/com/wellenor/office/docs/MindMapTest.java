/*
 * Exercises the mind map feature under Robolectric: the list on MainActivity with its seeded
 * samples, and the MindMapNotifyActivity editor, whose TreeView holds one NodeView per NodeModel.
 * It covers undo and redo, saving through LitePal and sharing as an image. Before each test the
 * server and device storage are set up, storage permissions granted and VIP unlocked, then
 * MainActivity is built and its looper drained. The helpers work through the UI. input fills and
 * confirms the latest dialog, view finds a node's NodeView by identity, and text flattens a tree
 * into one string, so a whole tree is checked with a single assertEquals.
 */
package com.wellenor.office.docs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.wellenor.office.docs.activity.MainActivity;
import com.wellenor.office.docs.activity.MindMapNotifyActivity;
import com.wellenor.office.docs.ads.AdConfig;
import com.wellenor.office.docs.entity.MindMapItemModel;
import com.wellenor.office.docs.entity.MindMapModel;
import com.wellenor.office.docs.view.mind.NodeView;
import com.wellenor.office.docs.view.mind.TreeView;
import com.wellenor.office.docs.view.mind.model.NodeModel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.LitePal;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/** Mind maps: the list with its samples, the editor, undo/redo, save, share. */
@RunWith(RobolectricTestRunner.class)
public class MindMapTest {
    /**
     * main is replaced when a test rebuilds the list screen, and the helpers read whichever screen
     * it holds at the time.
     */
    private Application app;
    private MainActivity main;

    @Before
    public void start() throws Exception {
        TestSupport.startServer();
        // A static flag, so reset() clears it after each test to keep it from reaching other
        // tests.
        AdConfig.vipUnlocked = true;
        app = RuntimeEnvironment.getApplication();
        TestSupport.useDeviceStorage();
        // Granted up front, so any storage permission check finds these already held.
        shadowOf(app).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Drains the main looper, so anything MainActivity queued while starting has run before a
        // test reads the list.
        idle();
    }

    @After
    public void reset() {
        AdConfig.vipUnlocked = false;
    }

    private static void idle() {
        // Runs the tasks due now on the main looper; delayed ones wait, which is why tip timing
        // uses idleFor instead.
        shadowOf(Looper.getMainLooper()).idle();
    }


    /** Types into the input dialog and confirms it. */
    private static Dialog input(String text) {
        // The latest dialog is taken to be the input dialog with et_content and tv_confirm. It is
        // returned so a caller can check whether confirming closed it.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_content)).setText(text);
        dialog.findViewById(R.id.tv_confirm).performClick();
        idle();
        return dialog;
    }

    private RecyclerView list() {
        RecyclerView list = main.findViewById(R.id.recycler_mind);
        // Laying the RecyclerView out makes it bind its rows, which
        // findViewHolderForAdapterPosition needs; without this the holders come back null.
        TestSupport.layOut(list);
        return list;
    }

    @SuppressWarnings("unchecked")
    private List<MindMapModel> rows() {
        // Reads the rows straight from the adapter, in list order.
        return ((BaseQuickAdapter<MindMapModel, ?>) list().getAdapter()).getData();
    }

    private static MindMapNotifyActivity editor(Intent intent) {
        // setup takes the editor through create, start and resume; idle then runs what it queued,
        // so its tree is built before use.
        MindMapNotifyActivity editor = Robolectric.buildActivity(MindMapNotifyActivity.class, intent).setup().get();
        idle();
        return editor;
    }

    private static TreeView tree(Activity editor) {
        return editor.findViewById(R.id.tree_view);
    }

    private static NodeView view(Activity editor, NodeModel<String> node) {
        TreeView tree = tree(editor);
        for (int i = 0; i < tree.getChildCount(); i++) {
            // Matched by reference, not equals, so a node is found only through its own view.
            // Every child of the tree is cast to NodeView, and null is returned when the node has
            // no view.
            if (((NodeView) tree.getChildAt(i)).getTreeNode() == node) {
                return (NodeView) tree.getChildAt(i);
            }
        }
        return null;
    }

    /** The tree as text: value(child,child(...)). */
    private static String text(NodeModel<String> node) {
        List<String> children = new ArrayList<>();
        for (NodeModel<String> child : node.getChildNodes()) {
            children.add(text(child));
        }
        // Leaves print bare, and a parent prints its children in brackets. A root R with children
        // A and B, where B has child C, gives R(A,B(C)).
        return node.getValue() + (children.isEmpty() ? "" : "(" + String.join(",", children) + ")");
    }

    private static NodeModel<String> root(Activity editor) {
        return tree(editor).getTreeModel().getRootNode();
    }

    private static void click(Activity editor, int id) {
        editor.findViewById(id).performClick();
        idle();
    }

    private int samples() {
        int count = 0;
        for (MindMapModel map : rows()) {
            // Samples are the rows with flag 0; maps the user saves carry flag 1, as
            // newMapSavesShowsInListAndReopens checks.
            count += map.getFlag() == 0 ? 1 : 0;
        }
        return count;
    }

    @Test
    public void samplesAreSeededOnceViewOnlyAndNotDeletable() {
        // Three samples are seeded on the first start.
        assertEquals(3, samples());
        RecyclerView.ViewHolder holder = list().findViewHolderForAdapterPosition(0);
        // The sample row's menu button is hidden, but performClick still opens its menu, so the
        // refusal to delete can be tested anyway.
        assertEquals(View.GONE, holder.itemView.findViewById(R.id.qib_item).getVisibility());
        holder.itemView.findViewById(R.id.qib_item).performClick();
        idle();
        TestSupport.clickInDialog("删除");
        // Choosing delete on a sample leaves the count unchanged.
        assertEquals(3, samples());
        // A second tip within the second closes the first; each closes after a second
        holder.itemView.findViewById(R.id.qib_item).performClick();
        idle();
        TestSupport.clickInDialog("删除");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertFalse(TestSupport.showing("这是示例文档，不支持删除"));

        // A second start reads the samples back without seeding again
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The rebuilt MainActivity reads the same storage, so an unchanged count means nothing was
        // seeded twice.
        assertEquals(3, samples());

        // A sample opens view-only with its tree rebuilt from the saved items
        list().findViewHolderForAdapterPosition(0).itemView.performClick();
        // The list starts the editor for result; the test takes that intent from the shadow and
        // builds the editor from it.
        MindMapNotifyActivity editor = editor(shadowOf(main).getNextStartedActivityForResult().intent);
        assertEquals("《时间管理》(核心观点(要事优先,专注当下),方法(番茄工作法,四象限法则),行动(每日计划))", text(root(editor)));
        // View-only means both add buttons are disabled and the save button is absent from the
        // layout.
        assertFalse(editor.findViewById(R.id.qib_add).isEnabled());
        assertFalse(editor.findViewById(R.id.qib_add_child).isEnabled());
        assertNull(editor.findViewById(R.id.top_bar_right_image1));
    }

    @Test
    public void newMapSavesShowsInListAndReopens() throws Exception {
        int maps = rows().size();
        // qib_mindmap starts a blank editor for result, whose root holds the default topic text.
        main.findViewById(R.id.qib_mindmap).performClick();
        idle();
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        MindMapNotifyActivity editor = editor(started.intent);
        // No node has been pressed yet, so the new child goes under the root.
        click(editor, R.id.qib_add_child);
        input("子级");
        NodeModel<String> child = root(editor).getChildNodes().get(0);
        view(editor, child).performClick();
        assertEquals(child, tree(editor).getCurrentFocusNode());
        // qib_add adds a sibling of the focused node, so with the first child focused the new node
        // becomes the root's second child.
        click(editor, R.id.qib_add);
        input("同级");
        view(editor, root(editor).getChildNodes().get(1)).performClick();
        click(editor, R.id.qib_add_child);
        input("孙级");
        // The three inputs give this shape: two children under the root and one grandchild under
        // the second child.
        assertEquals("主题内容(子级,同级(孙级))", text(root(editor)));

        // The first save asks for a title.
        click(editor, R.id.top_bar_right_image1);
        input("我的计划");
        TestSupport.waitFor(editor::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        // Robolectric does not route the editor's result back to the list, so it is delivered by
        // hand. The list then reloads and shows the new map last.
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, null);
        idle();
        assertEquals(maps + 1, rows().size());
        MindMapModel saved = rows().get(maps);
        assertEquals("我的计划", saved.getTitle());
        // User maps carry flag 1 and get a non-empty img value on save.
        assertEquals(1, saved.getFlag());
        assertFalse(saved.getImg().isEmpty());
        // Counts all item rows in storage, so the test can check later that saving again adds
        // none.
        int items = LitePal.where("id > ?", "0").find(MindMapItemModel.class).size();

        // Reopened from the list, edited and saved again under its title
        list().findViewHolderForAdapterPosition(maps).itemView.performClick();
        editor = editor(shadowOf(main).getNextStartedActivityForResult().intent);
        assertEquals("主题内容(子级,同级(孙级))", text(root(editor)));
        NodeModel<String> grandChild = root(editor).getChildNodes().get(1).getChildNodes().get(0);
        // A long press opens the node menu, and editing goes through the same input dialog.
        view(editor, grandChild).performLongClick();
        idle();
        TestSupport.clickInDialog("编辑");
        input("孙级2");
        // A map that already has a title saves without asking again, so no input follows.
        click(editor, R.id.top_bar_right_image1);
        TestSupport.waitFor(editor::isFinishing);
        // Saving again updates the map in place. The map count and the total item rows stay the
        // same, this map holds two items, and exactly one item carries the new text.
        List<MindMapModel> saved2 = LitePal.findAll(MindMapModel.class, true, saved.getId());
        assertEquals(2, saved2.get(0).getMindMapItems().size());
        assertEquals(maps + 1, LitePal.findAll(MindMapModel.class, false).size());
        assertEquals(items, LitePal.where("id > ?", "0").find(MindMapItemModel.class).size());
        assertEquals(1, LitePal.where("secondaryTheme = ?", "孙级2").find(MindMapItemModel.class).size());
    }

    @Test
    public void undoAndRedoAddEditDelete() {
        // createIntent with null opens a new, unsaved map.
        MindMapNotifyActivity editor = editor(MindMapNotifyActivity.Companion.createIntent(app, null));
        View back = editor.findViewById(R.id.qib_back), redo = editor.findViewById(R.id.qib_reback);
        click(editor, R.id.qib_add_child);
        input("A");
        NodeModel<String> a = root(editor).getChildNodes().get(0);

        // The pressed node takes the focus; the root can't be deleted
        view(editor, root(editor)).performLongClick();
        TestSupport.clickInDialog("删除");
        assertEquals("主题内容(A)", text(root(editor)));

        view(editor, a).performLongClick();
        TestSupport.clickInDialog("编辑");
        input("B");
        view(editor, a).performLongClick();
        TestSupport.clickInDialog("删除");
        assertEquals("主题内容", text(root(editor)));
        // Three changes are recorded (add A, edit to B, delete B) and none has been undone yet, so
        // redo is off.
        assertTrue(back.isEnabled());
        assertFalse(redo.isEnabled());

        // Each undo reverses one change. Undoing the delete restores B, undoing the edit brings
        // back A, and undoing the add leaves the root alone.
        String[] states = {"主题内容(B)", "主题内容(A)", "主题内容"};
        for (String state : states) {
            click(editor, R.id.qib_back);
            assertEquals(state, text(root(editor)));
        }
        // After the third undo there is nothing left to undo.
        assertFalse(back.isEnabled());
        assertTrue(redo.isEnabled());
        // Redo replays the same three changes forward, in order.
        String[] redone = {"主题内容(A)", "主题内容(B)", "主题内容"};
        for (String state : redone) {
            click(editor, R.id.qib_reback);
            assertEquals(state, text(root(editor)));
        }
        assertFalse(redo.isEnabled());

        // A deleted node comes back with its own children, so undoing a child's add takes it away
        click(editor, R.id.qib_add_child);
        input("P");
        view(editor, root(editor).getChildNodes().get(0)).performClick();
        click(editor, R.id.qib_add_child);
        input("C");
        view(editor, root(editor).getChildNodes().get(0)).performLongClick();
        TestSupport.clickInDialog("删除");
        // The delete took P together with its child C, and undo restores both. The next undo
        // reverses the add of C, the last change before the delete.
        click(editor, R.id.qib_back);
        assertEquals("主题内容(P(C))", text(root(editor)));
        click(editor, R.id.qib_back);
        assertEquals("主题内容(P)", text(root(editor)));

        // Leaving unsaved edits asks first
        editor.onBackPressed();
        // Back first shows a confirm dialog instead of finishing.
        assertFalse(editor.isFinishing());
        TestSupport.clickInDialog("确定");
        assertTrue(editor.isFinishing());
    }

    @Test
    public void emptyInputIsRefused() {
        MindMapNotifyActivity editor = editor(MindMapNotifyActivity.Companion.createIntent(app, null));
        click(editor, R.id.qib_add_child);
        Dialog dialog = input("");
        // Empty text is refused with a toast; the dialog stays open for another try and the tree
        // is untouched.
        assertEquals("请输入内容！", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        assertEquals("主题内容", text(root(editor)));

        // The root takes no sibling
        click(editor, R.id.qib_add);
        // With the root focused, pressing add opens no input dialog, so the latest dialog has no
        // et_content.
        assertNull(ShadowDialog.getLatestDialog().findViewById(R.id.et_content));
    }

    /**
     * NATIVE graphics draws real pixels, which the color scan below needs.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void shareWritesAnImageAndOpensTheChooser() throws Exception {
        // From the list: a sample's saved picture
        list().findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.qib_item).performClick();
        idle();
        TestSupport.clickInDialog("分享");
        // The picture is written by a worker thread, so the test polls until a chooser intent is
        // started.
        TestSupport.waitFor(() -> chooser(main) != null);
        // The pictures go to the app's image folder, which must now hold at least one file.
        File[] images = new File(App.getContext().getImgPath()).listFiles();
        assertNotNull(images);
        assertTrue(images.length > 0);

        // From the editor: the whole tree, with a focused (green) node past the right edge, dragged away
        MindMapNotifyActivity editor = editor(MindMapNotifyActivity.Companion.createIntent(app, null));
        click(editor, R.id.qib_add_child);
        // A long label makes the child wider than the screen.
        input("一个很长很长很长很长很长很长很长很长很长很长很长很长的子级");
        NodeView far = view(editor, root(editor).getChildNodes().get(0));
        far.performClick();
        // The scroll moves the tree's content, so the picture has to be drawn from the whole tree
        // rather than from the visible part.
        tree(editor).scrollBy(200, 100);
        idle();
        assertTrue(far.getRight() > tree(editor).getWidth());
        click(editor, R.id.top_bar_right_image);
        TestSupport.waitFor(() -> chooser(editor) != null);
        File[] after = new File(App.getContext().getImgPath()).listFiles();
        // Sharing adds exactly one file, and the set difference below finds it.
        assertEquals(images.length + 1, after.length);
        List<File> added = new ArrayList<>(List.of(after));
        added.removeAll(List.of(images));
        // The green node shows whole, inside the picture's edges
        Bitmap image = BitmapFactory.decodeFile(added.get(0).getPath());
        // left starts at the width and right at 0. If no green pixel is found, right - left + 1 is
        // negative and the width check fails.
        int left = image.getWidth(), right = 0;
        for (int x = 0; x < image.getWidth(); x++) {
            for (int y = 0; y < image.getHeight(); y++) {
                int c = image.getPixel(x, y);
                // A pixel counts as green when each channel lies within 29 of 0x3F, 0xA8 and 0x7E.
                if (Math.abs(Color.red(c) - 0x3F) < 30 && Math.abs(Color.green(c) - 0xA8) < 30 && Math.abs(Color.blue(c) - 0x7E) < 30) {
                    left = Math.min(left, x);
                    right = Math.max(right, x);
                }
            }
        }
        // Strictly inside: no green in the first or last column, so the node is cut at neither
        // edge.
        assertTrue(left > 0 && right < image.getWidth() - 1);
        // The green span must be at least the node's width less 2 pixels, so the whole node is in
        // the picture.
        assertTrue(right - left + 1 >= far.getWidth() - 2);

        // Leaving while the picture is written: the worker, held on the folder name's resource
        // until the screen is gone, then shares nothing and does not crash
        List<Throwable> crashes = new ArrayList<>();
        // Uncaught exceptions from any thread are collected instead of ending the run; the old
        // handler is put back afterwards.
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        // The threads alive now, so the ones the share starts can be told apart afterwards.
        Set<Thread> running = Thread.getAllStackTraces().keySet();
        ActivityController<MainActivity> leaving = Robolectric.buildActivity(MainActivity.class).setup();
        main = leaving.get();
        idle();
        // While this block holds the AssetManager's lock, a worker that needs that lock waits. So
        // the screen is destroyed before the worker can go on.
        synchronized (app.getAssets()) {
            list().findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.qib_item).performClick();
            idle();
            TestSupport.clickInDialog("分享");
            leaving.pause().stop().destroy();
        }
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Unnamed Java threads are named Thread-N by default, so this picks out the new plain
            // threads and waits up to 10 s for each one to end.
            if (!running.contains(thread) && thread.getName().startsWith("Thread-")) {
                thread.join(10_000);
            }
        }
        Thread.setDefaultUncaughtExceptionHandler(handler);
        // Any crash is listed in the failure message.
        assertTrue(crashes.toString(), crashes.isEmpty());
        // The destroyed screen started no chooser.
        assertNull(chooser(main));
    }

    private static Intent chooser(Activity activity) {
        // getNextStartedActivity removes the intent it returns, so a non-chooser intent read here
        // is dropped; null comes back unless the action is ACTION_CHOOSER.
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next != null && Intent.ACTION_CHOOSER.equals(next.getAction()) ? next : null;
    }
}
