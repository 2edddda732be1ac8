package com.brabenix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import java.time.LocalDate;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class AdminUsersTest extends TestSupport {

    /** Opens an admin list screen and waits for its loads (onCreate's and onResume's). */
    static <T extends Activity> T list(Class<T> screen) {
        T a = open(screen);
        settle();
        return a;
    }

    static int rows(Activity a) { return ((ListView) a.findViewById(R.id.lvAdmin)).getAdapter().getCount(); }

    static View row(Activity a, int i) {
        ListView lv = a.findViewById(R.id.lvAdmin);
        return lv.getAdapter().getView(i, null, lv);
    }

    /** Picks a status in the list's spinner and queries. */
    static void query(Activity a, int statusPos) {
        ((Spinner) a.findViewById(R.id.spAdminStatus)).setSelection(statusPos);
        a.findViewById(R.id.btnAdminQuery).performClick();
    }

    static void type(Activity a, int id, String s) { ((EditText) a.findViewById(id)).setText(s); }

    static EditText edit(View v) {
        if (v instanceof EditText) return (EditText) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            EditText e = edit(((ViewGroup) v).getChildAt(i));
            if (e != null) return e;
        }
        return null;
    }

    /** Presses 确定 on the dialog just shown, typing input first (into an input dialog) unless null. */
    static void okDialog(String input) {
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        if (input != null) edit(d.getWindow().getDecorView()).setText(input);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Clicks a row button that opens a screen and opens it. */
    static <T extends Activity> T follow(Activity a, View button, Class<T> screen) {
        button.performClick();
        return open(screen, shadowOf(a).getNextStartedActivity());
    }

    static String loginMsg(String username, String password) {
        return Api.postForm("/api/login", form("username", username, "password", password)).optString("msg");
    }

    @Test public void adminHomeOpensEachScreen() {
        loginAdmin();
        AdminActivity home = open(AdminActivity.class, new Intent().putExtra("nickname", "管理员"));
        int[] buttons = {R.id.btnAdminUsers, R.id.btnAdminMaterials, R.id.btnAdminPosts, R.id.btnAdminPayments,
                R.id.btnAdminFeedbacks, R.id.btnAdminStats, R.id.btnAdminSvip};
        Class<?>[] screens = {AdminUserListActivity.class, AdminMaterialListActivity.class, AdminPostListActivity.class,
                AdminPaymentListActivity.class, AdminFeedbackListActivity.class, AdminStatsActivity.class,
                AdminSvipListActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            Activity s = follow(home, home.findViewById(buttons[i]), screens[i].asSubclass(Activity.class));
            assertEquals(screens[i], s.getClass());
            waitUntil(() -> text(s, R.id.tvAdminPage).startsWith("第 1 / 1 页") || text(s, R.id.tvAdminHint).startsWith("统计日期"));
        }
    }

    @Test public void adminAddsEditsDisablesResetsAndDeletesAUser() {
        loginAdmin();
        AdminUserListActivity l = list(AdminUserListActivity.class);
        AdminUserEditActivity e = follow(l, l.findViewById(R.id.btnAdminAdd), AdminUserEditActivity.class);
        type(e, R.id.etUeUsername, "dan");
        type(e, R.id.etUeBirthday, "1990-02-02");
        e.findViewById(R.id.btnUeSave).performClick();
        waitForToast("请完整填写用户名、昵称与生日");
        type(e, R.id.etUeNickname, "丹");
        ((Spinner) e.findViewById(R.id.spUeGender)).setSelection(1);
        e.findViewById(R.id.btnUeSave).performClick();
        waitForToast("已保存");
        assertTrue(e.isFinishing());

        type(l, R.id.etAdminKeyword, "dan");
        query(l, 0);
        waitUntil(() -> rows(l) == 1 && text(row(l, 0), R.id.tvAuNickname).equals("丹"));
        assertEquals("普通用户", text(row(l, 0), R.id.tvAuRole));
        assertTrue(text(row(l, 0), R.id.tvAuMeta).startsWith("dan · 女 · "));

        AdminUserEditActivity edit = follow(l, row(l, 0).findViewById(R.id.btnAuEdit), AdminUserEditActivity.class);
        assertEquals(1, ((Spinner) edit.findViewById(R.id.spUeGender)).getSelectedItemPosition());
        type(edit, R.id.etUePassword, "secret1");
        edit.findViewById(R.id.btnUeSave).performClick();
        waitUntil(edit::isFinishing);

        row(l, 0).findViewById(R.id.btnAuStatus).performClick();
        okDialog(null);
        waitUntil(() -> text(row(l, 0), R.id.tvAuStatus).equals("禁用"));
        assertEquals("账号已被禁用", loginMsg("dan", "secret1"));
        row(l, 0).findViewById(R.id.btnAuStatus).performClick();
        waitUntil(() -> text(row(l, 0), R.id.tvAuStatus).equals("启用"));
        assertEquals("用户名或密码错误", loginMsg("dan", "666666"));
        row(l, 0).findViewById(R.id.btnAuResetPwd).performClick();
        okDialog(null);
        waitForToast("密码已重置为 666666");
        assertEquals("登录成功", loginMsg("dan", "666666"));

        loginAdmin();
        row(l, 0).findViewById(R.id.btnAuDelete).performClick();
        okDialog(null);
        waitUntil(() -> text(l, R.id.tvAdminPage).endsWith("共 0 人"));
        assertEquals("用户名或密码错误", loginMsg("dan", "666666"));
    }

    @Test public void statsListUsersAddedToday() {
        addUser("jon", "乔恩", 1, "1990-01-01");
        AdminStatsActivity s = open(AdminStatsActivity.class);
        waitUntil(() -> rows(s) == 2);
        assertTrue(text(s, R.id.tvAdminHint).startsWith("统计日期：" + LocalDate.now() + " · 当日新增 2 人（自 "));
        assertEquals("乔恩（jon）· 普通用户", text(row(s, 0), R.id.tvFbUser));
    }

    @Test public void onlyAnAdminMayUseTheAdminScreens() {
        addMember("kay", "凯", 2, "1991-01-01");
        open(AdminUserListActivity.class);
        waitForToast("无管理员权限");
    }

    @Test public void aTakenUsernameIsRefused() {
        loginAdmin();
        AdminUserEditActivity e = open(AdminUserEditActivity.class);
        type(e, R.id.etUeUsername, "admin");
        type(e, R.id.etUeNickname, "重名");
        type(e, R.id.etUeBirthday, "1990-01-01");
        e.findViewById(R.id.btnUeSave).performClick();
        waitForToast("用户名已存在");
        assertFalse(e.isFinishing());
    }

    @Test public void revokeAndRoleFilter() {
        addMember("ned", "奈德", 1, "1990-01-01");
        addUser("sam", "萨姆", 1, "1990-01-01");
        AdminUserListActivity l = list(AdminUserListActivity.class);
        query(l, 2);
        waitUntil(() -> rows(l) == 1);
        row(l, 0).findViewById(R.id.btnAuRevokeVip).performClick();
        okDialog("发布虚假信息");
        waitUntil(() -> rows(l) == 0);
        assertEquals(2, Api.get("/api/admin/users?role=USER").optJSONArray("users").length());
    }
}
