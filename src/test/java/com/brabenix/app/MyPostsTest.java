/*
 * Tests the member's own post list and the post editor, creating posts through SquareTest.post and
 * reading back what a save stored with newest(). Rows are rebuilt from the adapter on each check,
 * so they show data reloaded after an action. edit() returns the screen so a test can see whether
 * a save closed it.
 */
package com.brabenix.app;

import static com.brabenix.app.SquareTest.post;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.Test;

/** My posts (MyPostsActivity) and publishing or editing one (PostEditActivity). */
public class MyPostsTest extends TestSupport {

    private static View row(ListView lv, int i) { return lv.getAdapter().getView(i, null, lv); }

    /**
     * Saves the typed title and intro and waits for the given toast; the tests expect the editor
     * to finish only when the save is accepted.
     */
    private static PostEditActivity edit(PostEditActivity e, String title, String intro, String toast) {
        ((EditText) e.findViewById(R.id.etEditTitle)).setText(title);
        ((EditText) e.findViewById(R.id.etEditIntro)).setText(intro);
        e.findViewById(R.id.btnSavePost).performClick();
        waitForToast(toast);
        return e;
    }

    private static JSONObject newest() { return Api.get("/api/my/posts").optJSONArray("posts").optJSONObject(0); }

    @Test public void publishedPostIsRevokedAndPendingOneDeleted() {
        addMember("ming", "小明", 1, "1990-01-01");
        post("ming", "爬山", true);
        // The unapproved post is made last, so ming rather than the admin is logged in when the
        // screen opens.
        post("ming", "读书", false);
        MyPostsActivity a = open(MyPostsActivity.class);
        ListView lv = a.findViewById(R.id.lvMyPosts);
        waitUntil(() -> lv.getAdapter().getCount() == 2);
        // The list is newest first: row 1 is the approved 爬山 and row 0 the pending 读书.
        assertEquals("已发布", text(row(lv, 1), R.id.itemMyStatus));
        row(lv, 1).findViewById(R.id.btnItemRevoke).performClick();
        waitForToast("已撤回");
        waitUntil(() -> text(row(lv, 1), R.id.itemMyStatus).equals("已撤销"));
        assertEquals(0, Api.get("/api/posts").optInt("total"));
        assertEquals("待审核", text(row(lv, 0), R.id.itemMyStatus));
        row(lv, 0).findViewById(R.id.btnItemDelete).performClick();
        waitForToast("已删除");
        waitUntil(() -> lv.getAdapter().getCount() == 1);
    }

    @Test public void onlyMembersWithPassedMaterialPublish() {
        addUser("lei", "小雷", 1, "1995-01-01");
        login("lei", "666666");
        MyPostsActivity a = open(MyPostsActivity.class);
        waitUntil(() -> text(a, R.id.tvMyHint).startsWith("当前为普通用户"));
        a.findViewById(R.id.btnNewPost).performClick();
        waitForToast("仅会员可发布征婚信息——请先在【材料】页提交真实材料，审核通过后即成为会员");
        assertNull(shadowOf(a).getNextStartedActivity());
        // Opening the editor directly still ends in a refused save, and the screen is left open.
        assertFalse(edit(open(PostEditActivity.class), "爬山", "喜欢爬山的程序员一枚", "该功能仅对会员开放").isFinishing());
        addMember("ming", "小明", 1, "1990-01-01");
        submitMaterial("ming", "深圳");
        // submitMaterial sends new material that no admin has passed, so even a member is refused
        // until it passes.
        assertFalse(edit(open(PostEditActivity.class), "爬山", "喜欢爬山的程序员一枚",
                "需先在【材料】页提交真实材料并经管理员审核通过，方可发布").isFinishing());
    }

    @Test public void newPostIsCheckedAndSavedForReview() {
        addMember("ming", "小明", 1, "1990-01-01");
        PostEditActivity e = open(PostEditActivity.class);
        // The title has three characters with its spaces but one without, and it is refused, so
        // the length is checked after trimming.
        edit(e, " 爬 ", "喜欢爬山的程序员一枚", "标题至少2个字符");
        edit(e, "爬山", "喜欢爬山的程序员", "自我介绍至少10个字符");
        // The eight-character intro was refused; adding two characters gives ten, the minimum, and
        // the save goes through.
        assertTrue(edit(e, "爬山", "喜欢爬山的程序员一枚", "已提交，等待管理员审核").isFinishing());
        assertEquals("待审核", newest().optString("statusText"));
        assertEquals("爬山", newest().optString("title"));
    }

    @Test public void editedPostGoesBackToReview() {
        addMember("ming", "小明", 1, "1990-01-01");
        long id = post("ming", "爬山", true);
        // post() left the admin logged in after approving, so ming logs in again.
        login("ming", "666666");
        MyPostsActivity a = open(MyPostsActivity.class);
        ListView lv = a.findViewById(R.id.lvMyPosts);
        waitUntil(() -> lv.getAdapter().getCount() == 1);
        row(lv, 0).findViewById(R.id.btnItemEdit).performClick();
        Intent it = shadowOf(a).getNextStartedActivity();
        assertEquals(id, it.getLongExtra("id", 0));
        PostEditActivity e = open(PostEditActivity.class, it);
        assertEquals("爬山，真诚寻找另一半", text(e, R.id.etEditIntro));
        assertTrue(edit(e, "周末爬山", "爬山，真诚寻找另一半", "已修改，等待管理员重新审核").isFinishing());
        assertEquals("周末爬山", newest().optString("title"));
        assertEquals("待审核", newest().optString("statusText"));
        assertEquals(0, Api.get("/api/posts").optInt("total"));
    }
}
