package com.brabenix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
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

    @Test public void guestBrowsesWithoutMemberNavigation() {
        LoginActivity login = open(LoginActivity.class);
        login.findViewById(R.id.btnGuest).performClick();
        Intent it = shadowOf(login).getNextStartedActivity();
        assertTrue(it.getBooleanExtra("guest", false));
        MainActivity main = open(MainActivity.class, it);
        assertEquals(View.GONE, main.findViewById(R.id.btnNavPay).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.btnNavAdmin).getVisibility());
        waitUntil(() -> ((TextView) main.findViewById(R.id.tvPage)).getText().toString().startsWith("第 1 / 1 页"));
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
