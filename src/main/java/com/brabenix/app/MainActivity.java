/*
 * Shows a paged, filterable list of posts loaded from the server, with a header and navigation
 * that depend on whether the user is a guest, an ordinary member or an admin. onCreate reads the
 * login extras from the launching Intent, wires the filter fields, pager buttons and nav buttons,
 * then calls refresh. refresh builds a query URL from the filters and pageNum on a background
 * thread and applies the reply on the UI thread. The click handlers, refresh and PostAdapter all
 * share posts, pageNum, shownPage and totalPages, and PostAdapter reads posts directly for every
 * row.
 */
package com.brabenix.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {
    /**
     * Both come from the launching Intent; role is compared with "ADMIN", "VIP" and "SVIP", and
     * any other value, null included, is shown as an ordinary user.
     */
    private String nickname, role;
    private boolean guest;
    /**
     * Replaced as a whole on each successful load and never changed in place; PostAdapter and the
     * item click read it directly, so it is kept non-null.
     */
    private JSONArray posts = new JSONArray();
    /**
     * The page to request next; pager buttons change it before calling refresh, and search and the
     * square button reset it to 1.
     */
    private int pageNum = 1;
    /** The page whose rows are on screen; a failed load moves pageNum back to it. */
    private int shownPage = 1;
    /**
     * Taken from the last successful reply and never below 1; it bounds the next, next-10 and last
     * buttons.
     */
    private int totalPages = 1;
    private ListView listView;
    private TextView tvPage;

    // 查询条件控件
    private EditText etKeyword, etAgeMin, etAgeMax, etAddress;
    private Spinner spGender;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        nickname = getIntent().getStringExtra("nickname");
        role = getIntent().getStringExtra("role");
        // A missing flag defaults to false, so a launch without it is treated as a logged-in user.
        guest = getIntent().getBooleanExtra("guest", false);

        TextView tvUser = findViewById(R.id.tvUser);
        Button btnLogout = findViewById(R.id.btnLogout);

        // 顶部"返回首页"按钮 —— 点击回到登录页
        findViewById(R.id.btnHome).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, LoginActivity.class));
            }
        });

        // Guests get a login button that also closes this screen, and six feature buttons are
        // hidden; the admin button is made visible only further down, for role ADMIN.
        if (guest) {
            tvUser.setText("游客（未登录）");
            tvUser.setTextColor(0xFFFFE08A);
            btnLogout.setText("去登录");
            btnLogout.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    startActivity(new Intent(MainActivity.this, LoginActivity.class));
                    finish();
                }
            });
            int[] hideNav = {R.id.btnNavPay, R.id.btnNavMaterial, R.id.btnNavMyPosts,
                             R.id.btnNavFeedback, R.id.btnNavProfile, R.id.btnNavMessages};
            for (int id : hideNav) findViewById(id).setVisibility(View.GONE);
        } else {
            String roleText = "ADMIN".equals(role) ? "管理员" : ("VIP".equals(role) ? "会员" : ("SVIP".equals(role) ? "⭐ 高级会员" : "普通用户"));
            tvUser.setText(nickname + "（" + roleText + "）");
        }

        // 查询条件控件
        etKeyword = findViewById(R.id.etKeyword);
        spGender = findViewById(R.id.spGender);
        etAgeMin = findViewById(R.id.etAgeMin);
        etAgeMax = findViewById(R.id.etAgeMax);
        etAddress = findViewById(R.id.etAddress);
        // Item order matters: refresh sends gender=1 for position 1, gender=2 for position 2, and
        // no gender filter for position 0.
        ArrayAdapter<String> genderAdapter = new ArrayAdapter<String>(this,
            android.R.layout.simple_spinner_item,
            new String[]{"全部", "男", "女"});
        genderAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spGender.setAdapter(genderAdapter);

        listView = findViewById(R.id.lvPosts);
        tvPage = findViewById(R.id.tvPage);
        listView.setAdapter(new PostAdapter());

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override public void onItemClick(AdapterView<?> p, View v, int pos, long id) {
                // pos indexes posts directly; optJSONObject gives null for an out-of-range
                // position, and the click is then ignored.
                JSONObject pt = posts.optJSONObject(pos);
                if (pt != null) {
                    Intent it = new Intent(MainActivity.this, PostDetailActivity.class);
                    it.putExtra("id", pt.optLong("id"));
                    startActivity(it);
                }
            }
        });

        // 搜索按钮 -> 重置第1页重新查
        findViewById(R.id.btnSearch).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { pageNum = 1; refresh(); }
        });
        // Each pager button calls refresh only when pageNum really changes. With totalPages 25:
        // next-10 from 3 gives 13, from 20 gives min(25, 30) = 25; prev-10 from 4 gives max(1, -6)
        // = 1.
        findViewById(R.id.btnPrev).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { if (pageNum > 1) { pageNum--; refresh(); } }
        });
        findViewById(R.id.btnNext).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { if (pageNum < totalPages) { pageNum++; refresh(); } }
        });
        findViewById(R.id.btnFirst).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { if (pageNum != 1) { pageNum = 1; refresh(); } }
        });
        findViewById(R.id.btnPrev10).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { if (pageNum > 1) { pageNum = Math.max(1, pageNum - 10); refresh(); } }
        });
        findViewById(R.id.btnNext10).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { if (pageNum < totalPages) { pageNum = Math.min(totalPages, pageNum + 10); refresh(); } }
        });
        findViewById(R.id.btnLast).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { if (pageNum != totalPages) { pageNum = totalPages; refresh(); } }
        });

        if (!guest) {
            btnLogout.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // The logout request runs off the UI thread because it goes over the network;
                    // the screen closes at once without waiting for its reply.
                    new Thread(new Runnable() {
                        @Override public void run() { Api.postForm("/api/logout", new HashMap<String, String>()); }
                    }).start();
                    finish();
                }
            });
        }

        findViewById(R.id.btnNavPay).setOnClickListener(nav(PayActivity.class));
        findViewById(R.id.btnNavMaterial).setOnClickListener(nav(MaterialActivity.class));
        findViewById(R.id.btnNavMyPosts).setOnClickListener(nav(MyPostsActivity.class));
        findViewById(R.id.btnNavFeedback).setOnClickListener(nav(FeedbackActivity.class));
        findViewById(R.id.btnNavProfile).setOnClickListener(nav(ProfileActivity.class));
        findViewById(R.id.btnNavMessages).setOnClickListener(nav(MessagesActivity.class));
        Button btnAdmin = findViewById(R.id.btnNavAdmin);
        // Shown only for role ADMIN, and the nickname is passed on to the admin screen.
        if ("ADMIN".equals(role)) {
            btnAdmin.setVisibility(View.VISIBLE);
            btnAdmin.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    Intent it = new Intent(MainActivity.this, AdminActivity.class);
                    it.putExtra("nickname", nickname);
                    startActivity(it);
                }
            });
        }
        // “婚恋广场”= 当前主页面，点击即清空关键词并刷新到第1页
        findViewById(R.id.btnNavSquare).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Only the keyword is cleared; gender, age and address filters keep their current
                // values.
                pageNum = 1;
                etKeyword.setText("");
                refresh();
            }
        });
        // First load, for page 1 with whatever the filter fields hold.
        refresh();
    }

    /**
     * Builds a listener that opens cls, checking guest at click time so a guest is sent to the
     * login screen with a toast instead.
     */
    private View.OnClickListener nav(final Class<?> cls) {
        return new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (guest) {
                    Toast.makeText(MainActivity.this, "游客模式仅可浏览征婚广场——请先登录后使用该功能", Toast.LENGTH_SHORT).show();
                    startActivity(new Intent(MainActivity.this, LoginActivity.class));
                    return;
                }
                startActivity(new Intent(MainActivity.this, cls));
            }
        };
    }

    private void refresh() {
        // 读取查询条件
        final String keyword = etKeyword.getText().toString().trim();
        final int genderPos = spGender.getSelectedItemPosition();
        final String ageMin = etAgeMin.getText().toString().trim();
        final String ageMax = etAgeMax.getText().toString().trim();
        final String address = etAddress.getText().toString().trim();
        // The page is read here, so a reply that comes back after a later page was asked for
        // is dropped instead of overwriting it.
        final int page = pageNum;

        new Thread(new Runnable() {
            @Override public void run() {
                // 拼接查询 URL（query 查询方式）
                StringBuilder url = new StringBuilder("/api/posts?pageNum=").append(page);
                if (!keyword.isEmpty()) {
                    url.append("&keyword=").append(Uri.encode(keyword));
                }
                if (genderPos == 1) { url.append("&gender=1"); }
                else if (genderPos == 2) { url.append("&gender=2"); }
                if (!ageMin.isEmpty()) { url.append("&ageMin=").append(ageMin); }
                if (!ageMax.isEmpty()) { url.append("&ageMax=").append(ageMax); }
                if (!address.isEmpty()) { url.append("&address=").append(Uri.encode(address)); }

                final JSONObject r = Api.get(url.toString());
                // The reply is applied on the UI thread because it updates the views and the
                // fields the adapter reads.
                runOnUiThread(new Runnable() {
                    @Override public void run() {
                        if (page != pageNum) return;
                        // On failure, the previous posts, totalPages and page counter stay as they
                        // were, and only a toast shows. "加载失败" is used when the reply has no msg.
                        if (r.optBoolean("ok")) {
                            shownPage = page;
                            posts = r.optJSONArray("posts");
                            // A reply marked ok but without a "posts" array shows an empty list
                            // instead of leaving posts null for the adapter.
                            if (posts == null) posts = new JSONArray();
                            // A missing "pages" counts as 1, and 0 or less is raised to 1, so the
                            // last-page button never sets pageNum to 0.
                            totalPages = Math.max(1, r.optInt("pages", 1));
                            // Example: page 3 of 12 with total 118 reads "第 3 / 12 页 · 共 118 条"; a
                            // missing total shows 0.
                            tvPage.setText("第 " + page + " / " + totalPages + " 页 · 共 " + r.optLong("total", 0) + " 条");
                            ((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
                        } else {
                            // The pager then steps from the page still on screen: showing page 3,
                            // pressing next asks for 4; if that fails, pageNum returns to 3.
                            pageNum = shownPage;
                            Toast.makeText(MainActivity.this, r.optString("msg", "加载失败"), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        }).start();
    }

    @Override protected void onResume() {
        super.onResume();
        // 列表已有数据时重新加载
        if (listView.getAdapter() != null && listView.getAdapter().getCount() > 0) {
            refresh();
        }
    }

    /**
     * Each row is one element of posts; getItemId returns the position, not the post id.
     */
    private class PostAdapter extends BaseAdapter {
        @Override public int getCount() { return posts.length(); }
        @Override public Object getItem(int i) { return posts.optJSONObject(i); }
        @Override public long getItemId(int i) { return i; }
        @Override public View getView(int i, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // A recycled row is reused as is, and every field and the detail listener are set
                // again below so it shows this position's post.
                convertView = getLayoutInflater().inflate(R.layout.item_post, parent, false);
            }
            JSONObject p = posts.optJSONObject(i);
            // For a position with no object, the view is returned without rebinding.
            if (p == null) return convertView;
            TextView title = convertView.findViewById(R.id.itemTitle);
            TextView meta = convertView.findViewById(R.id.itemMeta);
            TextView excerpt = convertView.findViewById(R.id.itemExcerpt);
            title.setText(p.optString("title"));
            // Example: a post with age 28 gives "nickname · gender · 28岁 · date"; a missing age
            // shows 0.
            meta.setText(p.optString("nickname") + " · " + p.optString("gender")
                + " · " + p.optInt("age") + "岁 · " + p.optString("date"));
            excerpt.setText(p.optString("excerpt"));
            final long pid = p.optLong("id");
            // The listener is set again on each bind so a recycled row opens the post now shown,
            // not the one it held before.
            convertView.findViewById(R.id.btnItemDetail).setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    Intent it = new Intent(MainActivity.this, PostDetailActivity.class);
                    it.putExtra("id", pid);
                    startActivity(it);
                }
            });
            return convertView;
        }
    }
}
