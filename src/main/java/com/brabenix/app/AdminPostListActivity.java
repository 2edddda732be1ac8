/*
 * Shows a paged list of member posts for an administrator. It filters by status, age range and
 * address, and lets pending posts be approved or rejected and published ones be taken down.
 * refresh() builds the query from the filter inputs and pageNum, fetches it on a worker thread,
 * and on the UI thread replaces the posts array that PostAdapter reads. The paging buttons only
 * change pageNum and call refresh(). Every action goes through mutate(), which posts a form and
 * then calls refresh(). Paging and row state are touched only on the UI thread.
 */
package com.brabenix.app;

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

/** 管理端：征婚信息审批 + 管理列表 */
public class AdminPostListActivity extends AppCompatActivity {

    /**
     * Rows of the page on screen. Each good load replaces the whole array, and the adapter reads
     * it directly.
     */
    private JSONArray posts = new JSONArray();
    /**
     * pageNum is the page asked for, which can be ahead of the page shown while a load is running.
     * totalPages comes from the last good reply and bounds Next, Next10 and Last.
     */
    private int pageNum = 1, totalPages = 1;
    /** The page whose rows are on screen; a failed load moves pageNum back to it. */
    private int shownPage = 1;
    private Spinner spStatus;
    private ListView listView;
    private TextView tvPage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_admin_list);

        ((TextView) findViewById(R.id.tvAdminTitle)).setText("📝 征婚审批");
        ((TextView) findViewById(R.id.tvAdminHint))
                .setText("通过后信息上架展示；下架针对已发布信息");
        // Only the keyword box is hidden. The age row and address field stay visible and feed the
        // query in refresh().
        findViewById(R.id.etAdminKeyword).setVisibility(View.GONE);

        spStatus = findViewById(R.id.spAdminStatus);
        // The spinner position minus one is the status code sent, and position 0 sends none. For
        // example, "已下架" at position 5 becomes status=4. The order here must match the server's
        // codes.
        ArrayAdapter<String> statusAdapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item,
                new String[]{"全部状态", "待审核", "已发布", "已驳回", "已撤销", "已下架"});
        statusAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spStatus.setAdapter(statusAdapter);

        listView = findViewById(R.id.lvAdmin);
        tvPage = findViewById(R.id.tvAdminPage);
        listView.setAdapter(new PostAdapter());

        // Query resets to page 1, because new filters can produce fewer pages than the current
        // page number.
        findViewById(R.id.btnAdminQuery).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { pageNum = 1; refresh(); }
        });
        // Prev and Next do nothing at the first or last page, so no request is sent there.
        View.OnClickListener prev = new View.OnClickListener() {
            public void onClick(View v) { if (pageNum > 1) { pageNum--; refresh(); } }
        };
        View.OnClickListener next = new View.OnClickListener() {
            public void onClick(View v) { if (pageNum < totalPages) { pageNum++; refresh(); } }
        };
        findViewById(R.id.btnAdminPrev).setOnClickListener(prev);
        findViewById(R.id.btnAdminNext).setOnClickListener(next);
        findViewById(R.id.btnAdminFirst).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (pageNum != 1) { pageNum = 1; refresh(); }
            }
        });
        // Moves back ten pages, stopping at 1. For example, from page 4, max(1, -6) gives page 1.
        findViewById(R.id.btnAdminPrev10).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (pageNum > 1) { pageNum = Math.max(1, pageNum - 10); refresh(); }
            }
        });
        // Moves forward ten pages, stopping at the last page. For example, with 8 pages, page 3
        // goes to min(8, 13) = 8.
        findViewById(R.id.btnAdminNext10).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (pageNum < totalPages) {
                    pageNum = Math.min(totalPages, pageNum + 10);
                    refresh();
                }
            }
        });
        findViewById(R.id.btnAdminLast).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (pageNum != totalPages) { pageNum = totalPages; refresh(); }
            }
        });

        // First load. onResume calls refresh() again right after, so page 1 is requested twice on
        // start.
        refresh();
    }

    /**
     * Loads page pageNum with whatever filters are in the inputs at call time. Paging clicks
     * therefore also apply edited filters without pressing Query. Several loads may be in flight
     * at once.
     */
    private void refresh() {
        final int statusPos = spStatus.getSelectedItemPosition();
        // Inputs are trimmed, and a field left blank or only spaces adds no parameter.
        final String ageMin = ((EditText) findViewById(R.id.etAdminAgeMin)).getText().toString().trim();
        final String ageMax = ((EditText) findViewById(R.id.etAdminAgeMax)).getText().toString().trim();
        final String address = ((EditText) findViewById(R.id.etAdminAddress)).getText().toString().trim();
        // The page is read here, so a reply that comes back after a later page was asked for
        // is dropped instead of overwriting it.
        final int page = pageNum;
        new Thread(new Runnable() {
            public void run() {
                StringBuilder path = new StringBuilder("/api/admin/posts?pageNum=").append(page);
                if (statusPos > 0) path.append("&status=").append(statusPos - 1);
                // Values are encoded with Uri.encode, so spaces, "&" or Chinese text in the
                // address stay inside one query value. For example, ageMin "25" and address "上海"
                // give &ageMin=25&address= followed by the encoded text.
                if (!ageMin.isEmpty()) path.append("&ageMin=").append(Uri.encode(ageMin));
                if (!ageMax.isEmpty()) path.append("&ageMax=").append(Uri.encode(ageMax));
                if (!address.isEmpty()) path.append("&address=").append(Uri.encode(address));
                final JSONObject r = Api.get(path.toString());
                runOnUiThread(new Runnable() {
                    public void run() {
                        // For example, if Next10 is clicked while page 2 is loading, pageNum
                        // becomes 12. The late reply for page 2 is then dropped.
                        if (page != pageNum) return;
                        // On failure only a toast appears; the rows and page count from the last
                        // good load stay as they were, and so does the page counter.
                        if (!r.optBoolean("ok")) {
                            // For example, with page 6 shown, a failed load of page 7 puts pageNum
                            // back to 6, so Next asks for page 7 again.
                            pageNum = shownPage;
                            Toast.makeText(AdminPostListActivity.this,
                                    r.optString("msg", "加载失败"), Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // Only a good reply advances shownPage, keeping it equal to the page whose
                        // rows are in posts.
                        shownPage = page;
                        JSONArray arr = r.optJSONArray("posts");
                        // A missing "posts" array clears the list instead of leaving the previous
                        // rows.
                        posts = (arr == null) ? new JSONArray() : arr;
                        // Clamped to at least 1, so "pages" 0 for an empty result never lets Last
                        // or Next10 set pageNum to 0.
                        totalPages = Math.max(1, r.optInt("pages", 1));
                        tvPage.setText("第 " + r.optInt("pageNum", 1) + " / " + totalPages
                                + " 页 · 共 " + r.optLong("total", 0) + " 条");
                        ((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
                    }
                });
            }
        }).start();
    }

    /**
     * Sends one admin action form on a worker thread, then shows the server's message and reloads
     * the current page whether the action succeeded or not.
     */
    private void mutate(final String path, Map<String, String> form) {
        // A null form is sent as an empty one.
        final Map<String, String> f = (form == null) ? new HashMap<String, String>() : form;
        new Thread(new Runnable() {
            public void run() {
                final JSONObject r = Api.postForm(path, f);
                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(AdminPostListActivity.this, r.optString("msg", ""),
                                Toast.LENGTH_SHORT).show();
                        refresh();
                    }
                });
            }
        }).start();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads each time the screen becomes visible again, so changes made elsewhere show up.
        if (listView != null) refresh();
    }

    /**
     * Binds posts rows to item views, reusing recycled views. Each bind resets all text, button
     * visibility and listeners for the row it now shows.
     */
    private class PostAdapter extends BaseAdapter {
        public int getCount() { return posts.length(); }
        public Object getItem(int position) { return posts.optJSONObject(position); }
        /**
         * The row position is used as the id. The post's own id is read from the row in getView.
         */
        public long getItemId(int position) { return position; }

        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                view = getLayoutInflater().inflate(R.layout.item_admin_post, parent, false);
            }
            final JSONObject p = posts.optJSONObject(position);
            // A position without a JSON object returns the view untouched.
            if (p == null) return view;
            final long id = p.optLong("id");
            final int status = p.optInt("status");

            TextView title = view.findViewById(R.id.tvApTitle);
            TextView statusText = view.findViewById(R.id.tvApStatus);
            TextView meta = view.findViewById(R.id.tvApMeta);
            TextView intro = view.findViewById(R.id.tvApIntro);
            TextView remark = view.findViewById(R.id.tvApRemark);
            title.setText(p.optString("title"));
            statusText.setText(p.optString("statusText"));
            meta.setText(p.optString("nickname") + "（" + p.optString("username") + "）· "
                    + p.optString("gender") + " · " + p.optInt("age") + "岁 · 发布 "
                    + p.optString("publishTime"));
            intro.setText(p.optString("selfIntro"));
            String rk = p.optString("remark");
            // An empty remark sets blank text, which clears a recycled view's old review note.
            remark.setText(rk.isEmpty() ? "" : "审核意见：" + rk);

            Button btnApprove = view.findViewById(R.id.btnApApprove);
            Button btnReject = view.findViewById(R.id.btnApReject);
            Button btnTakedown = view.findViewById(R.id.btnApTakedown);

            // Status 0 (pending) shows Approve and Reject, and status 1 (published) shows only
            // Take down. Every other status shows no action buttons.
            btnApprove.setVisibility(status == 0 ? View.VISIBLE : View.GONE);
            btnReject.setVisibility(status == 0 ? View.VISIBLE : View.GONE);
            btnTakedown.setVisibility(status == 1 ? View.VISIBLE : View.GONE);

            // Approve posts at once with no confirmation dialog, unlike reject and take down,
            // which first ask for a reason.
            btnApprove.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Map<String, String> form = new HashMap<>();
                    form.put("id", String.valueOf(id));
                    mutate("/api/admin/post/approve", form);
                }
            });
            // The reason typed in the dialog is sent as the remark with the post id.
            btnReject.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Dialogs.input(AdminPostListActivity.this, "请输入驳回原因：", "如：内容不符合规范",
                            new Dialogs.InputCallback() {
                                public void onInput(String text) {
                                    Map<String, String> form = new HashMap<>();
                                    form.put("id", String.valueOf(id));
                                    form.put("remark", text);
                                    mutate("/api/admin/post/reject", form);
                                }
                            });
                }
            });
            // Take down also requires a reason, sent as the remark. The reloaded list then shows
            // the server's new status for the post.
            btnTakedown.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Dialogs.input(AdminPostListActivity.this, "请输入下架原因：", "如：接到投诉，核实后下架",
                            new Dialogs.InputCallback() {
                                public void onInput(String text) {
                                    Map<String, String> form = new HashMap<>();
                                    form.put("id", String.valueOf(id));
                                    form.put("remark", text);
                                    mutate("/api/admin/post/takedown", form);
                                }
                            });
                }
            });
            return view;
        }
    }
}
