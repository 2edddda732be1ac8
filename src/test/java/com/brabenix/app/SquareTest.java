/*
 * Tests the public square and post details against the test backend. post() creates a post through
 * the API for a member and optionally approves it as admin, and MyPostsTest uses it too. click()
 * and detail() wait for a page label or a title, so a test reads only loaded data. The tests cover
 * paging and filters, and show that members spend one contact card per post to see contacts while
 * owners see their own for free.
 */
package com.brabenix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.Test;

/** The square (MainActivity) and a post's details with contact cards (PostDetailActivity). */
public class SquareTest extends TestSupport {

    /** The member posts (an admin approves it when asked); returns the id. Leaves the last one logged in. */
    static long post(String username, String title, boolean approve) {
        login(username, "666666");
        assertTrue(Api.postForm("/api/post/save", form("title", title, "selfIntro", title + "，真诚寻找另一半")).optBoolean("ok"));
        // The user's own list puts the newest first, so index 0 is the post just saved.
        long id = Api.get("/api/my/posts").optJSONArray("posts").optJSONObject(0).optLong("id");
        if (approve) {
            loginAdmin();
            assertTrue(Api.postForm("/api/admin/post/approve", form("id", "" + id)).optBoolean("ok"));
        }
        return id;
    }

    private static MainActivity square() {
        return open(MainActivity.class, new Intent().putExtra("nickname", "看客").putExtra("role", "VIP"));
    }

    private static void click(MainActivity main, int button, String label) {
        main.findViewById(button).performClick();
        // Waiting for the exact label text is how the test knows the reload for this click has
        // come back.
        waitUntil(() -> text(main, R.id.tvPage).equals(label));
    }

    static View row(ListView lv, int i) { return lv.getAdapter().getView(i, null, lv); }

    @Test public void squareListsPublishedPostsByPageAndFilter() {
        addMember("ming", "小明", 1, "1990-01-01");
        addMember("hong", "小红", 2, "2000-06-01");
        for (int i = 1; i <= 10; i++) post("ming", "爬山" + i, true);
        post("hong", "读书", true);
        post("hong", "草稿", false);
        MainActivity main = square();
        ListView lv = main.findViewById(R.id.lvPosts);
        // Eleven approved posts at ten per page make two pages; the pending 草稿 is not counted.
        waitUntil(() -> text(main, R.id.tvPage).equals("第 1 / 2 页 · 共 11 条"));
        assertEquals(10, lv.getAdapter().getCount());
        // Newest first: hong's 读书, approved last, heads page 1, and page 2 holds only the oldest
        // post, 爬山1.
        assertEquals("读书", text(row(lv, 0), R.id.itemTitle));
        click(main, R.id.btnNext, "第 2 / 2 页 · 共 11 条");
        assertEquals("爬山1", text(row(lv, 0), R.id.itemTitle));
        click(main, R.id.btnFirst, "第 1 / 2 页 · 共 11 条");
        click(main, R.id.btnLast, "第 2 / 2 页 · 共 11 条");
        ((Spinner) main.findViewById(R.id.spGender)).setSelection(2);
        click(main, R.id.btnSearch, "第 1 / 1 页 · 共 1 条");
        assertTrue(text(row(lv, 0), R.id.itemMeta).startsWith("小红 · 女 · "));
    }

    @Test public void keywordAgeAndAddressFiltersNarrowTheSquare() {
        addMember("ming", "小明", 1, "1990-01-01");
        addMember("hong", "小红", 2, "2000-06-01");
        post("ming", "爬山", true);
        post("hong", "读书", true);
        // hong's new material gives the address 深圳, while ming's stays 广州 from addMember.
        submitMaterial("hong", "深圳");
        MainActivity main = square();
        ListView lv = main.findViewById(R.id.lvPosts);
        waitUntil(() -> text(main, R.id.tvPage).equals("第 1 / 1 页 · 共 2 条"));
        // Each round sets all three fields, which clears the filter from the last round. Keyword
        // 读书 finds hong, a minimum age of 30 finds only ming, the older of the two, and 深圳 finds
        // hong.
        String[][] filters = {{"读书", "", ""}, {"", "30", ""}, {"", "", "深圳"}};
        String[] found = {"读书", "爬山", "读书"};
        for (int i = 0; i < 3; i++) {
            ((EditText) main.findViewById(R.id.etKeyword)).setText(filters[i][0]);
            ((EditText) main.findViewById(R.id.etAgeMin)).setText(filters[i][1]);
            ((EditText) main.findViewById(R.id.etAddress)).setText(filters[i][2]);
            main.findViewById(R.id.btnSearch).performClick();
            String title = found[i];
            waitUntil(() -> lv.getAdapter().getCount() == 1 && text(row(lv, 0), R.id.itemTitle).equals(title));
        }
    }

    static PostDetailActivity detail(long id) {
        PostDetailActivity d = open(PostDetailActivity.class, new Intent().putExtra("id", id));
        waitUntil(() -> !text(d, R.id.tvDetailTitle).isEmpty());
        return d;
    }

    @Test public void memberSpendsOneCardOnceToSeeContacts() {
        addMember("ming", "小明", 1, "1990-01-01");
        post("ming", "爬山", true);
        addMember("hong", "小红", 2, "2000-06-01");
        MainActivity main = square();
        ListView lv = main.findViewById(R.id.lvPosts);
        waitUntil(() -> lv.getAdapter().getCount() == 1);
        row(lv, 0).findViewById(R.id.btnItemDetail).performClick();
        long id = shadowOf(main).getNextStartedActivity().getLongExtra("id", 0);
        // hong, the member logged in last, starts with two free cards.
        assertEquals(2, Api.get("/api/pay").optInt("free"));
        for (int i = 0; i < 2; i++) {
            PostDetailActivity d = detail(id);
            assertEquals("真实姓名：张ming", text(d, R.id.tvRealName));
            assertEquals("联系手机：13800000000", text(d, R.id.tvPhone));
            // The name and address come from submitMaterial: 张 plus the username, and the 广州 city
            // that addMember passes.
            assertEquals("地址：中国广东广州天河", text(d, R.id.tvAddress));
            // Both views show the contacts, but the free count drops only once, from 2 to 1: a
            // card is spent per post, not per view.
            assertEquals(1, Api.get("/api/pay").optInt("free"));
        }
    }

    @Test public void contactsStayLockedForNonMembersAndWithoutCards() {
        long[] ids = new long[3];
        for (int i = 0; i < 3; i++) {
            addMember("m" + i, "会员" + i, 1, "1990-01-01");
            ids[i] = post("m" + i, "帖子" + i, true);
        }
        login("m0", "666666");
        PostDetailActivity own = detail(ids[0]);
        // The owner sees their own contacts, with no message button and no card note.
        assertEquals(View.VISIBLE, own.findViewById(R.id.contactArea).getVisibility());
        assertEquals(View.GONE, own.findViewById(R.id.btnSendMsg).getVisibility());
        assertEquals(View.GONE, own.findViewById(R.id.tvCardNote).getVisibility());
        addMember("hong", "小红", 2, "2000-06-01");
        detail(ids[0]);
        detail(ids[1]);
        // The first two posts used both free cards, so the third stays locked.
        PostDetailActivity none = detail(ids[2]);
        assertEquals(View.GONE, none.findViewById(R.id.contactArea).getVisibility());
        assertTrue(text(none, R.id.tvLocked).contains("联络牌已用完"));
        addUser("lei", "小雷", 1, "1995-01-01");
        login("lei", "666666");
        PostDetailActivity locked = detail(ids[0]);
        assertEquals(View.GONE, locked.findViewById(R.id.contactArea).getVisibility());
        // lei is a plain user, so the contacts are locked with the members-only message.
        assertEquals("🔒 真实姓名 / 联系手机 / 地址 / 照片仅会员可见", text(locked, R.id.tvLocked));
    }
}
