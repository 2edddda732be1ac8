/*
 * A form for creating or editing a user account, in edit mode when the intent carries an id
 * greater than 0. onCreate prefills username, nickname and birthday only when editing, and sets
 * the gender, role and status spinners from extras, with defaults when they are missing. save
 * reads the views again, maps spinner positions to the numeric and text codes sent to the backend,
 * requires username, nickname and birthday, posts the form on a background thread, and closes the
 * screen on success. ROLES and ROLE_LABELS are parallel arrays, so a spinner position indexes
 * both.
 */
package com.brabenix.app;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/** 管理端：账号管理——新增 / 编辑用户。编辑时从列表传入原值预填；
 *  角色文本（普通用户/会员/高级会员/管理员）与后端角色代码 USER/VIP/SVIP/ADMIN 对应。 */
public class AdminUserEditActivity extends AppCompatActivity {

    /** 角色代码（提交给后端的 role） */
    public static final String[] ROLES = {"USER", "VIP", "SVIP", "ADMIN"};
    /** 角色显示文本 */
    public static final String[] ROLE_LABELS = {"普通用户", "💎 会员", "⭐ 高级会员", "管理员"};

    private long id; // >0 为编辑，0 为新增

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_admin_user_edit);

        // A missing extra gives 0, which opens the form as a new user.
        id = getIntent().getLongExtra("id", 0);
        boolean isEdit = id > 0;
        TextView title = findViewById(R.id.tvUserEditTitle);
        title.setText(isEdit ? "✏️ 编辑用户（ID " + id + "）" : "➕ 新增用户");

        final EditText etUsername = findViewById(R.id.etUeUsername);
        final EditText etNickname = findViewById(R.id.etUeNickname);
        final EditText etBirthday = findViewById(R.id.etUeBirthday);
        final Spinner spGender = findViewById(R.id.spUeGender);
        final Spinner spRole = findViewById(R.id.spUeRole);
        final Spinner spStatus = findViewById(R.id.spUeStatus);

        // 编辑：预填原值
        if (isEdit) {
            etUsername.setText(getIntent().getStringExtra("username"));
            etNickname.setText(getIntent().getStringExtra("nickname"));
            etBirthday.setText(getIntent().getStringExtra("birthday"));
        }

        // 性别下拉：男 / 女
        ArrayAdapter<String> genderAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,
                new String[]{"男", "女"});
        genderAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spGender.setAdapter(genderAdapter);
        // Any gender other than exactly "女", including a missing extra, selects the first entry.
        int genderIdx = "女".equals(getIntent().getStringExtra("gender")) ? 1 : 0;
        spGender.setSelection(genderIdx);

        // 角色下拉；编辑时根据 roleText 定位
        ArrayAdapter<String> roleAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, ROLE_LABELS);
        roleAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spRole.setAdapter(roleAdapter);
        String curText = getIntent().getStringExtra("roleText");
        int roleIdx = 0;
        // The match is on the exact display label, emoji included; for example "⭐ 高级会员" gives
        // index 2, saved as SVIP, while an unmatched or missing roleText falls back to index 0,
        // USER.
        for (int i = 0; i < ROLE_LABELS.length; i++) {
            if (ROLE_LABELS[i].equals(curText)) { roleIdx = i; break; }
        }
        spRole.setSelection(roleIdx);

        // 状态下拉：启用 / 禁用
        ArrayAdapter<String> statusAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,
                new String[]{"启用", "禁用"});
        statusAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spStatus.setAdapter(statusAdapter);
        // A missing extra means enabled, so a new user defaults to the first status entry.
        boolean enabled = getIntent().getBooleanExtra("enabled", true);
        spStatus.setSelection(enabled ? 0 : 1);

        Button btnSave = findViewById(R.id.btnUeSave);
        btnSave.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { save(); }
        });
    }

    private void save() {
        String username = ((EditText) findViewById(R.id.etUeUsername)).getText().toString().trim();
        // The password is not trimmed and not among the required fields; it is sent as typed, even
        // when empty.
        String password = ((EditText) findViewById(R.id.etUePassword)).getText().toString();
        String nickname = ((EditText) findViewById(R.id.etUeNickname)).getText().toString().trim();
        String birthday = ((EditText) findViewById(R.id.etUeBirthday)).getText().toString().trim();
        int genderPos = ((Spinner) findViewById(R.id.spUeGender)).getSelectedItemPosition(); // 0男 1女
        // Position 0 is sent as 1 and position 1 as 2.
        int gender = genderPos == 1 ? 2 : 1;
        // This depends on ROLES and ROLE_LABELS having the same order and length, since the
        // spinner was built from the labels.
        String role = ROLES[((Spinner) findViewById(R.id.spUeRole)).getSelectedItemPosition()];
        int statusPos = ((Spinner) findViewById(R.id.spUeStatus)).getSelectedItemPosition(); // 0启用 1禁用
        // The mapping is inverted: position 0 (enabled) is sent as 1 and position 1 (disabled) as
        // 0.
        int status = statusPos == 1 ? 0 : 1;

        if (username.isEmpty() || nickname.isEmpty() || birthday.isEmpty()) {
            Toast.makeText(this, "请完整填写用户名、昵称与生日", Toast.LENGTH_SHORT).show();
            return;
        }
        final Map<String, String> form = new HashMap<String, String>();
        // Only an edit sends an id, so a form for a new user has no id key at all.
        if (id > 0) form.put("id", String.valueOf(id));
        form.put("username", username);
        form.put("password", password);
        form.put("nickname", nickname);
        form.put("birthday", birthday);
        form.put("gender", String.valueOf(gender));
        form.put("role", role);
        form.put("status", String.valueOf(status));
        new Thread(new Runnable() {
            public void run() {
                final JSONObject r = Api.postForm("/api/admin/user/save", form);
                runOnUiThread(new Runnable() {
                    public void run() {
                        // Success closes the screen; on failure the form stays open with the
                        // server message or a fallback, so it can be fixed and saved again.
                        if (r.optBoolean("ok")) {
                            Toast.makeText(AdminUserEditActivity.this, r.optString("msg", "已保存"), Toast.LENGTH_SHORT).show();
                            finish();
                        } else {
                            Toast.makeText(AdminUserEditActivity.this, r.optString("msg", "保存失败"), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        }).start();
    }
}
