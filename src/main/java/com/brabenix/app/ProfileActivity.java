/*
 * Lets the signed-in user view and edit nickname, birthday and gender, and change the password.
 * onCreate binds the views into fields, wires the two buttons and starts loadProfile. loadProfile,
 * doUpdate and doChangePwd each run their request on a new thread and post the result back with
 * runOnUiThread, because the input fields may only be touched on the UI thread. A successful
 * update calls loadProfile again, so the summary and inputs show what the server returns
 * afterwards.
 */
package com.brabenix.app;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/** 个人资料 / 修改密码 */
public class ProfileActivity extends AppCompatActivity {

    /**
     * These are fields because doUpdate, doChangePwd and the loadProfile callback read or reset
     * them after onCreate returns.
     */
    private EditText etNickname, etBirthday, etOldPwd, etNewPwd, etNewPwd2;
    private RadioGroup rgGender;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        etNickname = findViewById(R.id.etProfNickname);
        etBirthday = findViewById(R.id.etProfBirthday);
        etOldPwd   = findViewById(R.id.etProfOldPwd);
        etNewPwd   = findViewById(R.id.etProfNewPwd);
        etNewPwd2  = findViewById(R.id.etProfNewPwd2);
        rgGender   = findViewById(R.id.rgProfGender);
        Button btnSave    = findViewById(R.id.btnProfSave);
        Button btnChangePwd = findViewById(R.id.btnProfChangePwd);

        btnSave.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { doUpdate(); }
        });
        btnChangePwd.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { doChangePwd(); }
        });

        loadProfile();
    }

    private void loadProfile() {
        new Thread(new Runnable() {
            public void run() {
                final JSONObject r = Api.get("/api/profile");
                runOnUiThread(new Runnable() { public void run() {
                    if (r.optBoolean("ok")) {
                        JSONObject u = r.optJSONObject("user");
                        // A reply with ok but no user object is treated as bad data and leaves the
                        // form unchanged.
                        if (u == null) { Toast.makeText(ProfileActivity.this,
                            "数据异常", Toast.LENGTH_SHORT).show(); return; }
                        StringBuilder sb = new StringBuilder();
                        // Any role other than VIP, SVIP or ADMIN is shown as an ordinary user.
                        String role = "VIP".equals(u.optString("role")) ? "会员" : "SVIP".equals(u.optString("role")) ? "⭐ 高级会员"
                            : "ADMIN".equals(u.optString("role")) ? "管理员" : "普通用户";
                        // The summary shows the username followed by the role label in full-width
                        // parentheses, then the registration time on a second line.
                        sb.append("用户名：").append(u.optString("username"))
                          .append("（").append(role).append("）");
                        sb.append("\n注册时间：").append(u.optString("createTime"));
                        ((TextView) findViewById(R.id.tvProfSummary)).setText(sb);
                        etNickname.setText(u.optString("nickname"));
                        etBirthday.setText(u.optString("birthday"));
                        // Gender 1 checks male and 2 checks female. Anything else, including a
                        // missing key, which optInt reads as 0, clears the selection.
                        int gender = u.optInt("gender");
                        if (gender == 1)      rgGender.check(R.id.rbProfMale);
                        else if (gender == 2) rgGender.check(R.id.rbProfFemale);
                        else                  rgGender.clearCheck();
                    } else {
                        Toast.makeText(ProfileActivity.this,
                            r.optString("msg", "加载失败"), Toast.LENGTH_SHORT).show();
                    }
                }});
            }
        }).start();
    }

    private void doUpdate() {
        final String nickname = etNickname.getText().toString().trim();
        final String birthday = etBirthday.getText().toString().trim();
        if (nickname.isEmpty()) { Toast.makeText(this, "请输入昵称", Toast.LENGTH_SHORT).show(); return; }
        // The checked id is read here on the UI thread, before the worker thread starts.
        final int checkedId = rgGender.getCheckedRadioButtonId();
        new Thread(new Runnable() { public void run() {
            Map<String,String> p = new HashMap<String,String>();
            p.put("nickname", nickname);
            // Gender is sent only when a button is checked, with female as 2 and male as 1; with
            // nothing checked the key is left out. A blank birthday is likewise left out rather
            // than sent as empty.
            if (checkedId == R.id.rbProfMale || checkedId == R.id.rbProfFemale)
                p.put("gender", checkedId == R.id.rbProfFemale ? "2" : "1");
            if (!birthday.isEmpty()) p.put("birthday", birthday);
            final JSONObject r = Api.postForm("/api/profile/update", p);
            runOnUiThread(new Runnable() { public void run() {
                // The toast appears for both outcomes, and its fallback text is used only when the
                // reply has no msg.
                Toast.makeText(ProfileActivity.this, r.optString("msg", "操作失败"), Toast.LENGTH_SHORT).show();
                if (r.optBoolean("ok")) loadProfile();
            }});
        }}).start();
    }

    private void doChangePwd() {
        // Passwords are not trimmed, so leading or trailing spaces stay part of the value sent.
        final String oldPwd  = etOldPwd.getText().toString();
        final String newPwd  = etNewPwd.getText().toString();
        final String newPwd2 = etNewPwd2.getText().toString();
        // Only the old and new passwords are required. The confirmation is sent as confirmPassword
        // even when it is empty or different, because the client never compares it with the new
        // password.
        if (oldPwd.isEmpty() || newPwd.isEmpty()) {
            Toast.makeText(this, "请填写原密码与新密码", Toast.LENGTH_SHORT).show(); return;
        }
        new Thread(new Runnable() { public void run() {
            Map<String,String> p = new HashMap<String,String>();
            p.put("oldPassword", oldPwd);
            p.put("newPassword", newPwd);
            p.put("confirmPassword", newPwd2);
            final JSONObject r = Api.postForm("/api/profile/password", p);
            runOnUiThread(new Runnable() { public void run() {
                Toast.makeText(ProfileActivity.this, r.optString("msg", "操作失败"), Toast.LENGTH_SHORT).show();
                if (r.optBoolean("ok")) {
                    // The password fields are cleared only on success, so a failed attempt keeps
                    // what was typed.
                    etOldPwd.setText(""); etNewPwd.setText(""); etNewPwd2.setText("");
                }
            }});
        }}).start();
    }
}
