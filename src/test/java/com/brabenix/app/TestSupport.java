package com.brabenix.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.brabenix.stub.Backend;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Shared by the screen tests: the backend replacement on a free port, logins, and waiting for loads. */
@RunWith(RobolectricTestRunner.class)
public abstract class TestSupport {
    protected Backend backend;
    private static Set<Thread> before;

    @Before public void startBackend() throws Exception {
        before = Thread.getAllStackTraces().keySet();
        backend = Backend.start(0);
        System.setProperty("api.base", "http://127.0.0.1:" + backend.port());
    }

    @After public void stopBackend() {
        settle();
        backend.stop();
    }

    /**
     * Waits for the screens' worker threads started in this test and applies their replies, so that
     * none lands later (e.g. in the next test, or over a reply a test waits for).
     */
    protected static void settle() {
        for (int round = 0; round < 20; round++) {
            boolean busy = false;
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                if (t.getName().startsWith("Thread-") && !before.contains(t)) {
                    try { t.join(5000); } catch (InterruptedException e) { throw new RuntimeException(e); }
                    busy = true;
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
            if (!busy) break;
        }
    }

    /** Runs the main looper until the condition holds, as the screens' worker threads post back to it. */
    protected static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
        assertTrue("timed out waiting", condition.getAsBoolean());
    }

    protected static void waitForToast(String text) {
        waitUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    protected static <T extends Activity> T open(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    protected static <T extends Activity> T open(Class<T> screen) {
        return Robolectric.buildActivity(screen).setup().get();
    }

    /** The text of a TextView (or EditText) in a screen or a list row. */
    protected static String text(View v, int id) { return ((TextView) v.findViewById(id)).getText().toString(); }

    protected static String text(Activity a, int id) { return ((TextView) a.findViewById(id)).getText().toString(); }

    protected static Map<String, String> form(String... keyValues) {
        Map<String, String> m = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) m.put(keyValues[i], keyValues[i + 1]);
        return m;
    }

    /** Logs in through the API (the session cookie then goes with every call) and asserts it worked. */
    protected static void login(String username, String password) {
        assertTrue(Api.postForm("/api/login", form("username", username, "password", password)).optBoolean("ok"));
    }

    protected static void loginAdmin() { login(Backend.ADMIN_USERNAME, Backend.ADMIN_PASSWORD); }

    /** An admin adds a user (password 666666); returns the new id. Leaves the admin logged in. */
    protected static long addUser(String username, String nickname, int gender, String birthday) {
        loginAdmin();
        assertTrue(Api.postForm("/api/admin/user/save", form("username", username, "password", "",
                "nickname", nickname, "birthday", birthday, "gender", String.valueOf(gender),
                "role", "USER", "status", "1")).optBoolean("ok"));
        JSONArray users = Api.get("/api/admin/users?keyword=" + username).optJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            if (username.equals(users.optJSONObject(i).optString("username"))) return users.optJSONObject(i).optLong("id");
        }
        throw new AssertionError("user not listed: " + username);
    }

    /** The user submits material, which the admin passes: the user is then a VIP. Leaves the user logged in. */
    protected static void submitMaterial(String username, String city) {
        login(username, "666666");
        assertTrue(Api.postMultipart("/api/material/submit", form("realName", "张" + username,
                "idCard", "110101199001011234", "occupation", "工程师", "addrCountry", "中国",
                "addrProvince", "广东", "addrCity", city, "addrCounty", "天河", "phone", "13800000000",
                "criteria", "真诚善良", "commitment", "on"), new HashMap<>(), new HashMap<>()).optBoolean("ok"));
    }

    protected static long addMember(String username, String nickname, int gender, String birthday) {
        long id = addUser(username, nickname, gender, birthday);
        submitMaterial(username, "广州");
        loginAdmin();
        JSONArray list = Api.get("/api/admin/materials?status=0").optJSONArray("materials");
        for (int i = 0; i < list.length(); i++) {
            JSONObject m = list.optJSONObject(i);
            if (username.equals(m.optString("username"))) {
                assertTrue(Api.postForm("/api/admin/material/pass", form("id", m.optString("id"))).optBoolean("ok"));
            }
        }
        login(username, "666666");
        return id;
    }
}
