/*
 * Tests the profile screen through profile(), which opens it and waits until the nickname field
 * shows the expected value, so a reopened screen is known to hold reloaded data. Details are
 * checked after a save and a reopen. Password changes are checked first by their toasts and then
 * by logging in.
 */
package com.brabenix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.RadioGroup;

import org.junit.Test;

/** The profile screen: details and password. */
public class ProfileTest extends TestSupport {

    private static ProfileActivity profile(String nickname) {
        ProfileActivity p = open(ProfileActivity.class);
        waitUntil(() -> text(p, R.id.etProfNickname).equals(nickname));
        return p;
    }

    private static void set(ProfileActivity p, int id, String value) { ((EditText) p.findViewById(id)).setText(value); }

    @Test public void editedProfileIsReloaded() {
        loginAdmin();
        // The admin creates kate as SVIP with an empty password, and the test then logs in with
        // 666666.
        assertTrue(Api.postForm("/api/admin/user/save", form("username", "kate", "password", "", "nickname", "凯特",
                "birthday", "1992-03-04", "gender", "1", "role", "SVIP", "status", "1")).optBoolean("ok"));
        login("kate", "666666");
        ProfileActivity p = profile("凯特");
        assertTrue(text(p, R.id.tvProfSummary).startsWith("用户名：kate（⭐ 高级会员）"));
        set(p, R.id.etProfNickname, "凯蒂");
        ((RadioGroup) p.findViewById(R.id.rgProfGender)).check(R.id.rbProfFemale);
        p.findViewById(R.id.btnProfSave).performClick();
        waitForToast("资料已更新");
        ProfileActivity again = profile("凯蒂");
        assertEquals(R.id.rbProfFemale, ((RadioGroup) again.findViewById(R.id.rgProfGender)).getCheckedRadioButtonId());
        // The birthday was not edited and keeps its stored value after the save.
        assertEquals("1992-03-04", text(again, R.id.etProfBirthday));
    }

    @Test public void passwordChangesOnlyWithTheOldOneAndAMatchingConfirmation() {
        addUser("kate", "凯特", 2, "1992-03-04");
        login("kate", "666666");
        ProfileActivity p = profile("凯特");
        // Each row holds the old password, the new one, the confirmation and the expected toast: a
        // wrong old password, then a mismatch, then a valid change.
        String[][] tries = {{"654321", "abc123", "abc123", "原密码错误"},
                {"666666", "abc123", "abc124", "两次输入的新密码不一致"}, {"666666", "abc123", "abc123", "密码已修改"}};
        for (String[] t : tries) {
            set(p, R.id.etProfOldPwd, t[0]);
            set(p, R.id.etProfNewPwd, t[1]);
            set(p, R.id.etProfNewPwd2, t[2]);
            p.findViewById(R.id.btnProfChangePwd).performClick();
            waitForToast(t[3]);
        }
        // The old password no longer logs in, and the new one does.
        assertFalse(Api.postForm("/api/login", form("username", "kate", "password", "666666")).optBoolean("ok"));
        login("kate", "abc123");
    }
}
