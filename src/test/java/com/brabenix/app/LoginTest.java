package com.brabenix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends TestSupport {

    private static Intent loginOnScreen(String username, String password) {
        LoginActivity login = open(LoginActivity.class);
        ((EditText) login.findViewById(R.id.etUsername)).setText(username);
        ((EditText) login.findViewById(R.id.etPassword)).setText(password);
        login.findViewById(R.id.btnLogin).performClick();
        waitUntil(() -> ShadowToast.getLatestToast() != null || shadowOf(login).peekNextStartedActivity() != null);
        return shadowOf(login).getNextStartedActivity();
    }

    @Test public void loginOpensMainWithNicknameAndRole() {
        Intent it = loginOnScreen("admin", "admin123");
        assertEquals(MainActivity.class.getName(), it.getComponent().getClassName());
        assertEquals("管理员", it.getStringExtra("nickname"));
        assertEquals("ADMIN", it.getStringExtra("role"));
        MainActivity main = open(MainActivity.class, it);
        assertEquals("管理员（管理员）", ((TextView) main.findViewById(R.id.tvUser)).getText().toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.btnNavAdmin).getVisibility());
    }

    @Test public void refusedLoginsStayOnTheLoginScreen() {
        assertNull(loginOnScreen("admin", "wrong"));
        assertEquals("用户名或密码错误", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        assertNull(loginOnScreen("admin", ""));
        assertEquals("请输入用户名和密码", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        System.setProperty("api.base", "http://127.0.0.1:1");   // no server there: Api answers ok:false
        assertNull(loginOnScreen("admin", "admin123"));
        assertEquals("网络错误，请稍后重试", ShadowToast.getTextOfLatestToast());
    }

    /** A member logs in first; the guest entry then ends that session, so contacts stay locked. */
    @Test public void guestBrowsesWithoutMemberNavigation() {
        addMember("ming", "小明", 1, "1990-01-01");
        SquareTest.post("ming", "爬山", true);
        addMember("hong", "小红", 2, "2000-06-01");
        assertEquals(MainActivity.class.getName(), loginOnScreen("hong", "666666").getComponent().getClassName());
        LoginActivity login = open(LoginActivity.class);
        login.findViewById(R.id.btnGuest).performClick();
        waitUntil(() -> shadowOf(login).peekNextStartedActivity() != null);
        Intent it = shadowOf(login).getNextStartedActivity();
        assertTrue(it.getBooleanExtra("guest", false));
        MainActivity main = open(MainActivity.class, it);
        assertEquals(View.GONE, main.findViewById(R.id.btnNavPay).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.btnNavAdmin).getVisibility());
        ListView lv = main.findViewById(R.id.lvPosts);
        waitUntil(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == 1);
        SquareTest.row(lv, 0).findViewById(R.id.btnItemDetail).performClick();
        PostDetailActivity d = SquareTest.detail(shadowOf(main).getNextStartedActivity().getLongExtra("id", 0));
        assertEquals("🔒 真实姓名 / 联系手机 / 地址 / 照片仅会员可见", text(d, R.id.tvLocked));
        assertEquals(View.GONE, d.findViewById(R.id.contactArea).getVisibility());
        main.findViewById(R.id.btnNavProfile).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test public void logoutEndsTheSession() {
        addMember("lina", "丽娜", 2, "1995-05-05");
        assertTrue(Api.get("/api/pay").optBoolean("ok"));
        Intent it = new Intent().putExtra("nickname", "丽娜").putExtra("role", "VIP");
        MainActivity main = open(MainActivity.class, it);
        main.findViewById(R.id.btnLogout).performClick();
        assertTrue(main.isFinishing());
        waitUntil(() -> !Api.get("/api/pay").optBoolean("ok"));
        assertFalse(Api.get("/api/feedback").optBoolean("ok"));
    }
}
