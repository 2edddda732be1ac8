/*
 * Lists the user's own matchmaking posts from /api/my/posts and lets them view, edit, revoke or
 * delete each one. refresh runs the request on a worker thread, then on the UI thread stores the
 * isVip and materialPassed flags, replaces the posts array read by MyAdapter and rewrites the
 * hint. mutate posts an id to a revoke or delete endpoint and calls refresh when the reply
 * arrives, so the list is reloaded after each change. The new-post button relies on the flags from
 * the most recent successful refresh.
 */
package com.brabenix.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** 我的征婚信息：列出我发布的信息，可查看、编辑、撤回与删除。 */
public class MyPostsActivity extends AppCompatActivity {

    private ListView listView;
    private TextView tvHint;
    private JSONArray posts = new JSONArray();
    /**
     * Both default to false, so until the first successful refresh the new-post button treats the
     * user as a non-member.
     */
    private boolean isVip, materialPassed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_posts);
        listView = findViewById(R.id.lvMyPosts);
        tvHint = findViewById(R.id.tvMyHint);
        listView.setAdapter(new MyAdapter());
        Button btnNew = findViewById(R.id.btnNewPost);
        btnNew.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Members without approved material get a different message from non-members.
                // PostEditActivity opens only when both flags are true, and with no id extra, as a
                // new post.
                if (!isVip || !materialPassed) {
                    if (!isVip) Toast.makeText(MyPostsActivity.this, "仅会员可发布征婚信息——请先在【材料】页提交真实材料，审核通过后即成为会员", Toast.LENGTH_LONG).show();
                    else Toast.makeText(MyPostsActivity.this, "需先在【材料】页提交真实材料并经管理员审核通过，方可发布", Toast.LENGTH_LONG).show();
                    return;
                }
                startActivity(new Intent(MyPostsActivity.this, PostEditActivity.class));
            }
        });
        refresh();
    }

    private void refresh() {
        new Thread(new Runnable() { public void run() {
            final JSONObject r = Api.get("/api/my/posts");
            runOnUiThread(new Runnable() { public void run() {
                // On failure the flags, posts and hint keep their previous values.
                if (!r.optBoolean("ok")) { Toast.makeText(MyPostsActivity.this, r.optString("msg", "加载失败"), Toast.LENGTH_SHORT).show(); return; }
                isVip = r.optBoolean("isVip");
                materialPassed = r.optBoolean("materialPassed");
                posts = r.optJSONArray("posts");
                // A missing posts key becomes an empty list, so getCount never dereferences null.
                if (posts == null) posts = new JSONArray();
                StringBuilder hint = new StringBuilder();
                if (!isVip) {
                    hint.append("当前为普通用户：仅会员可发布征婚信息。提交材料并通过管理员审核后即成为会员。");
                } else {
                    hint.append("会员。");
                    if (!materialPassed) hint.append("材料未过审，暂不能发布。");
                }
                tvHint.setText(hint.toString());
                ((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
            }});
        }}).start();
    }

    private void mutate(final String path, final long id) {
        new Thread(new Runnable() { public void run() {
            Map<String, String> f = new HashMap<String, String>();
            f.put("id", String.valueOf(id));
            final JSONObject r = Api.postForm(path, f);
            runOnUiThread(new Runnable() { public void run() {
                // The server message is shown whatever the outcome, and the list is reloaded
                // either way. An absent msg gives an empty toast.
                Toast.makeText(MyPostsActivity.this, r.optString("msg", ""), Toast.LENGTH_SHORT).show();
                refresh();
            }});
        }}).start();
    }

    /**
     * This also runs after onCreate, so a first start sends two list requests. Returning from the
     * detail or edit screen reloads the list.
     */
    @Override
    protected void onResume() { super.onResume(); refresh(); }

    private class MyAdapter extends BaseAdapter {
        public int getCount() { return posts.length(); }
        public Object getItem(int p) { return posts.optJSONObject(p); }
        public long getItemId(int p) { return p; }
        public View getView(int pos, View v, ViewGroup parent) {
            if (v == null) v = getLayoutInflater().inflate(R.layout.item_my_post, parent, false);
            // Final so the click listeners below can read the row's fields. The listeners are
            // reassigned on every bind because views are recycled across positions.
            final JSONObject p = posts.optJSONObject(pos);
            if (p == null) return v;
            TextView tvTitle = v.findViewById(R.id.itemMyTitle);
            TextView tvStatus = v.findViewById(R.id.itemMyStatus);
            TextView tvRemark = v.findViewById(R.id.itemMyRemark);
            tvTitle.setText(p.optString("title"));
            tvStatus.setText(p.optString("statusText"));
            String rk = p.optString("remark", "");
            // An empty or missing remark clears the text, so a recycled row does not keep another
            // post's review note.
            tvRemark.setText(rk.isEmpty() ? "" : "审核意见：" + rk);
            final long id = p.optLong("id");
            final int status = p.optInt("status");

            Button btnView = v.findViewById(R.id.btnItemView);
            Button btnEdit = v.findViewById(R.id.btnItemEdit);
            Button btnRevoke = v.findViewById(R.id.btnItemRevoke);
            Button btnDelete = v.findViewById(R.id.btnItemDelete);
            btnView.setOnClickListener(new View.OnClickListener() { public void onClick(View x) {
                Intent it = new Intent(MyPostsActivity.this, PostDetailActivity.class); it.putExtra("id", id); startActivity(it); } });
            btnEdit.setOnClickListener(new View.OnClickListener() { public void onClick(View x) {
                Intent it = new Intent(MyPostsActivity.this, PostEditActivity.class);
                it.putExtra("id", id);
                it.putExtra("title", p.optString("title"));
                it.putExtra("selfIntro", p.optString("selfIntro"));
                // The edit screen receives the id plus the row's current title and selfIntro,
                // unlike the new-post path, which passes nothing.
                startActivity(it); } });

            // 按状态显示操作：状态为 1 时可撤回，其余状态可删除
            if (status == 1) { btnRevoke.setVisibility(View.VISIBLE); btnDelete.setVisibility(View.GONE); }
            else { btnRevoke.setVisibility(View.GONE); btnDelete.setVisibility(View.VISIBLE); }
            // Both listeners are set on every row even though one button is hidden. For example,
            // status 1 shows only revoke, while status 0 or 2 shows only delete.
            btnRevoke.setOnClickListener(new View.OnClickListener() { public void onClick(View x) {
                mutate("/api/post/revoke", id); } });
            btnDelete.setOnClickListener(new View.OnClickListener() { public void onClick(View x) {
                mutate("/api/post/delete", id); } });
            return v;
        }
    }
}
