/*
 * Shows an admin list of users, page by page, filtered by a keyword and a role, with actions on
 * each row. The paging buttons and the query button only change pageNum and call refresh. refresh
 * reads the filters and page on the UI thread, fetches that page on a background thread and
 * applies the reply back on the UI thread. The users array, pageNum, shownPage and totalPages are
 * shared by the buttons, refresh and the row adapter. Each row action goes through mutate, which
 * posts the change and then reloads the current page.
 */
package com.brabenix.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 【管理端】用户管理：按用户名/昵称查询、按角色筛选、分页；每条支持
 * 编辑资料、禁用/启用、重置密码、取消会员资格、删除用户。
 * 复用 activity_admin_list 布局。
 */
public class AdminUserListActivity extends AppCompatActivity {

    /**
     * Rows of the page on screen; a successful load replaces the whole array, and UserAdapter
     * reads it by position.
     */
    private JSONArray users = new JSONArray();
    /**
     * The page asked for most recently; it starts at 1, and the paging buttons never set it below
     * 1.
     */
    private int pageNum = 1;
    /** The page whose rows are on screen; a failed load moves pageNum back to it. */
    private int shownPage = 1;
    /**
     * Page count from the last good reply, kept at 1 or more so Next and Last never move to page
     * 0; e.g. a reply with pages 0 for an empty result gives 1.
     */
    private int totalPages = 1;
    private EditText etKeyword;
    private Spinner spRole;
    private ListView listView;
    private TextView tvPage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_admin_list);

        ((TextView) findViewById(R.id.tvAdminTitle)).setText("👥 用户管理");
        ((TextView) findViewById(R.id.tvAdminHint))
                .setText("禁用后无法登录；重置密码将该用户密码恢复为 666666；删除会连带其材料/征婚信息/反馈");
        // 隐藏年龄行，状态下拉改作角色筛选
        findViewById(R.id.rowAdminAge).setVisibility(View.GONE);
        etKeyword = findViewById(R.id.etAdminKeyword);
        etKeyword.setHint("用户名 / 昵称");
        // The layout's status spinner is reused as the role filter; refresh maps its positions 0
        // to 3 to role parameters.
        spRole = findViewById(R.id.spAdminStatus);
        ArrayAdapter<String> roleAdapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item,
                new String[]{"全部角色", "普通用户", "会员", "管理员"});
        roleAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spRole.setAdapter(roleAdapter);
        // 新增用户入口
        findViewById(R.id.btnAdminAdd).setVisibility(View.VISIBLE);
        listView = findViewById(R.id.lvAdmin);
        tvPage = findViewById(R.id.tvAdminPage);
        listView.setAdapter(new UserAdapter());

        // A new query always starts again from page 1 of the new filter, even if a later page was
        // being viewed.
        findViewById(R.id.btnAdminQuery).setOnClickListener(v -> { pageNum = 1; refresh(); });
        findViewById(R.id.btnAdminAdd).setOnClickListener(v ->
                startActivity(new Intent(this, AdminUserEditActivity.class)));
        findViewById(R.id.btnAdminPrev).setOnClickListener(v -> {
            if (pageNum > 1) { pageNum--; refresh(); }
        });
        findViewById(R.id.btnAdminNext).setOnClickListener(v -> {
            if (pageNum < totalPages) { pageNum++; refresh(); }
        });
        findViewById(R.id.btnAdminFirst).setOnClickListener(v -> {
            if (pageNum != 1) { pageNum = 1; refresh(); }
        });
        findViewById(R.id.btnAdminPrev10).setOnClickListener(v -> {
            // Goes back ten pages but stops at 1; e.g. from page 7 it lands on page 1, and from
            // page 15 on page 5.
            if (pageNum > 1) { pageNum = Math.max(1, pageNum - 10); refresh(); }
        });
        findViewById(R.id.btnAdminNext10).setOnClickListener(v -> {
            // Goes forward ten pages but stops at totalPages; e.g. page 7 of 12 goes to 12, and
            // page 1 of 30 goes to 11.
            if (pageNum < totalPages) { pageNum = Math.min(totalPages, pageNum + 10); refresh(); }
        });
        findViewById(R.id.btnAdminLast).setOnClickListener(v -> {
            if (pageNum != totalPages) { pageNum = totalPages; refresh(); }
        });
        // First load; onResume runs after onCreate and also calls refresh, so the opening page is
        // requested twice and both replies pass the page check.
        refresh();
    }

    /**
     * Loads page pageNum with the current keyword and role filter, then redraws the list and page
     * label from the reply.
     */
    private void refresh() {
        final String keyword = etKeyword.getText().toString().trim();
        final int rolePos = spRole.getSelectedItemPosition();
        // The page is read here, so a reply that comes back after a later page was asked for
        // is dropped instead of overwriting it.
        final int page = pageNum;
        // Only the captured locals are used off the UI thread; every field is read or written
        // inside runOnUiThread.
        new Thread(() -> {
            StringBuilder path = new StringBuilder("/api/admin/users?pageNum=").append(page);
            // The keyword is URI-encoded so spaces, ampersands and non-ASCII names keep the query
            // string intact; an empty keyword adds no filter.
            if (!keyword.isEmpty()) path.append("&keyword=").append(Uri.encode(keyword));
            // Position 0 (all roles) adds no role parameter; positions 1, 2 and 3 map to USER, VIP
            // and ADMIN, in the spinner's order.
            if (rolePos == 1) path.append("&role=USER");
            else if (rolePos == 2) path.append("&role=VIP");
            else if (rolePos == 3) path.append("&role=ADMIN");
            final JSONObject r = Api.get(path.toString());
            runOnUiThread(() -> {
                // Example: on page 1, two quick Next taps ask for pages 2 and 3; page 2's reply
                // arrives when pageNum is already 3, so it is dropped.
                if (page != pageNum) return;
                // On failure the toast is shown and the previous list, page label and page
                // counter stay unchanged.
                if (!r.optBoolean("ok")) {
                    // Moves pageNum back to the page on screen so the next paging tap counts from
                    // what the user sees; e.g. page 4 is shown, page 5 fails, pageNum returns to
                    // 4.
                    pageNum = shownPage;
                    Toast.makeText(this, r.optString("msg", "加载失败"), Toast.LENGTH_SHORT).show();
                    return;
                }
                shownPage = page;
                JSONArray arr = r.optJSONArray("users");
                users = arr == null ? new JSONArray() : arr;
                totalPages = Math.max(1, r.optInt("pages", 1));
                // The label shows the page number the server sends back (1 if absent), not the
                // local page.
                tvPage.setText("第 " + r.optInt("pageNum", 1) + " / " + totalPages
                        + " 页 · 共 " + r.optLong("total", 0) + " 人");
                ((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
            });
        }).start();
    }

    /** 后台写操作后刷新本页。 */
    private void mutate(String path, final Map<String, String> form) {
        // Callers with no fields may pass null; an empty map is posted instead.
        final Map<String, String> f = form == null ? new HashMap<>() : form;
        new Thread(() -> {
            final JSONObject r = Api.postForm(path, f);
            runOnUiThread(() -> {
                // The server's message is shown and the page is reloaded whether the call worked
                // or not, so rows show the server's current state.
                Toast.makeText(this, r.optString("msg", ""), Toast.LENGTH_SHORT).show();
                refresh();
            });
        }).start();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 返回本页时刷新列表
        if (listView != null) refresh();
    }

    /**
     * Binds each user object on the current page to an item_admin_user row; the count, items and
     * ids all come from users by position.
     */
    private class UserAdapter extends BaseAdapter {
        @Override public int getCount() { return users.length(); }
        @Override public Object getItem(int position) { return users.optJSONObject(position); }
        /**
         * The id is just the position, so it does not stay the same across reloads.
         */
        @Override public long getItemId(int position) { return position; }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are reused, so each text, visibility and click listener below is set on every
            // bind; leaving one out would keep the previous user's value or id.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.item_admin_user, parent, false);
            }
            JSONObject u = users.optJSONObject(position);
            // A non-object entry returns the row unchanged.
            if (u == null) return convertView;
            // 供各按钮回调使用
            final long id = u.optLong("id");
            // Status 1 means enabled; the toggle and the edit extras treat every other value as
            // disabled.
            final int status = u.optInt("status");
            final String role = u.optString("role");

            TextView nickname = convertView.findViewById(R.id.tvAuNickname);
            TextView roleV = convertView.findViewById(R.id.tvAuRole);
            TextView statusV = convertView.findViewById(R.id.tvAuStatus);
            TextView meta = convertView.findViewById(R.id.tvAuMeta);
            nickname.setText(u.optString("nickname"));
            roleV.setText(u.optString("roleText"));
            statusV.setText(u.optString("statusText"));
            meta.setText(u.optString("username")
                    + " · " + u.optString("gender") + " · " + u.optInt("age") + "岁"
                    + " · 注册 " + u.optString("createTime")
                    + "（ID " + id + "）");

            Button btnEdit = convertView.findViewById(R.id.btnAuEdit);
            Button btnStatus = convertView.findViewById(R.id.btnAuStatus);
            Button btnReset = convertView.findViewById(R.id.btnAuResetPwd);
            Button btnRevoke = convertView.findViewById(R.id.btnAuRevokeVip);
            Button btnDelete = convertView.findViewById(R.id.btnAuDelete);

            btnEdit.setOnClickListener(v -> {
                Intent it = new Intent(
                        AdminUserListActivity.this, AdminUserEditActivity.class);
                it.putExtra("id", id);
                it.putExtra("username", u.optString("username"));
                it.putExtra("nickname", u.optString("nickname"));
                it.putExtra("birthday", u.optString("birthday"));
                it.putExtra("gender", u.optString("gender"));
                it.putExtra("roleText", u.optString("roleText"));
                // The edit screen gets the row's fields as extras, with enabled taken from status
                // 1; the add button opens the same screen with no extras.
                it.putExtra("enabled", status == 1);
                startActivity(it);
            });

            // 禁用/启用 切换
            btnStatus.setText(status == 1 ? "禁用" : "启用");
            btnStatus.setOnClickListener(v -> {
                // Flips between 1 and 0: an enabled user (1) is disabled (0) only after
                // confirmation, and any other status is enabled at once.
                final int to = status == 1 ? 0 : 1;
                Runnable act = () -> {
                    Map<String, String> f = new HashMap<>();
                    f.put("id", String.valueOf(id));
                    f.put("to", String.valueOf(to));
                    mutate("/api/admin/user/status", f);
                };
                if (to == 0) {
                    Dialogs.confirm(AdminUserListActivity.this,
                            "确认禁用该用户？禁用后该用户无法登录", act);
                } else {
                    act.run();
                }
            });

            // The reset runs only after confirmation and posts only the user id.
            btnReset.setOnClickListener(v -> Dialogs.confirm(AdminUserListActivity.this,
                    "确认将该用户密码重置为原始密码 666666？（请通知用户登录后尽快修改）",
                    () -> {
                        Map<String, String> f = new HashMap<>();
                        f.put("id", String.valueOf(id));
                        mutate("/api/admin/user/reset-password", f);
                    }));

            // Revoke is shown only for roles VIP and SVIP; visibility is set on every bind because
            // a reused row may come from a member.
            boolean vip = "VIP".equals(role) || "SVIP".equals(role);
            btnRevoke.setVisibility(vip ? View.VISIBLE : View.GONE);
            // Dialogs.input calls back only with non-empty trimmed text, so a posted reason is
            // never blank.
            btnRevoke.setOnClickListener(v -> Dialogs.input(AdminUserListActivity.this,
                    "取消会员资格原因（虚假信息等）：", "如：发布虚假信息",
                    reason -> {
                        Map<String, String> f = new HashMap<>();
                        f.put("id", String.valueOf(id));
                        f.put("reason", reason);
                        mutate("/api/admin/user/revoke-vip", f);
                    }));

            // Delete asks for confirmation first, posts only the id, and the list reloads through
            // mutate.
            btnDelete.setOnClickListener(v -> Dialogs.confirm(AdminUserListActivity.this,
                    "确认删除该用户？其材料、征婚信息、反馈与未确认购牌记录将一并删除",
                    () -> {
                        Map<String, String> f = new HashMap<>();
                        f.put("id", String.valueOf(id));
                        mutate("/api/admin/user/delete", f);
                    }));
            return convertView;
        }
    }
}
