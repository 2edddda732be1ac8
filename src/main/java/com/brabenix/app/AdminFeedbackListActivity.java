/*
 * Admin screen that lists member feedback one page at a time, filtered by reply status, age range
 * and address, and lets the admin answer any row. Paging buttons only move pageNum and call
 * refresh. Refresh queries on a worker thread and applies the result on the UI thread, updating
 * feedbacks, totalPages and shownPage, which the buttons and adapter read. Swapping the array and
 * calling notifyDataSetChanged redraws the list.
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

/** 反馈列表：管理员查看会员反馈并回复 */
public class AdminFeedbackListActivity extends AppCompatActivity {

    private Spinner spStatus;
    private ListView listView;
    private TextView tvPage;
    /**
     * Starts empty, so the adapter reports zero rows until the first load returns.
     */
    private JSONArray feedbacks = new JSONArray();
    /**
     * The page being asked for; buttons change it before calling refresh, so it can run ahead of
     * the rows on screen.
     */
    private int pageNum = 1;
    /** The page whose rows are on screen; a failed load moves pageNum back to it. */
    private int shownPage = 1;
    /**
     * Taken from the last successful load and kept at least 1; it bounds Next, Next 10 and Last.
     */
    private int totalPages = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_admin_list);
        ((TextView) findViewById(R.id.tvAdminTitle)).setText("💬 反馈管理");
        ((TextView) findViewById(R.id.tvAdminHint)).setText("查看会员反馈并回复，收集意见改进工作");
        // 反馈无关键词筛选，隐藏关键词输入框
        findViewById(R.id.etAdminKeyword).setVisibility(View.GONE);
        // Position 0 sends no status filter, 1 asks for unreplied feedback and 2 for replied
        // feedback, as mapped in refresh.
        spStatus = findViewById(R.id.spAdminStatus);
        ArrayAdapter<String> statusAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, new String[]{"全部", "未回复", "已回复"});
        statusAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spStatus.setAdapter(statusAdapter);
        listView = findViewById(R.id.lvAdmin);
        tvPage = findViewById(R.id.tvAdminPage);
        listView.setAdapter(new FeedbackAdapter());

        findViewById(R.id.btnAdminQuery).setOnClickListener(new View.OnClickListener() {
            // A new query starts at page 1, since the new filters may yield fewer pages than the
            // current number.
            @Override public void onClick(View v) { pageNum = 1; refresh(); }
        });
        findViewById(R.id.btnAdminPrev).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { if (pageNum > 1) { pageNum--; refresh(); } }
        });
        findViewById(R.id.btnAdminNext).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { if (pageNum < totalPages) { pageNum++; refresh(); } }
        });
        findViewById(R.id.btnAdminFirst).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { if (pageNum != 1) { pageNum = 1; refresh(); } }
        });
        findViewById(R.id.btnAdminPrev10).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (pageNum <= 1) return;
                // Jumps back ten pages without going below 1: from page 15 to 5, and from page 7
                // to 1.
                pageNum = Math.max(1, pageNum - 10);
                refresh();
            }
        });
        findViewById(R.id.btnAdminNext10).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (pageNum >= totalPages) return;
                // Jumps ahead ten pages without passing the last: on page 3 of 8 it goes to 8.
                pageNum = Math.min(totalPages, pageNum + 10);
                refresh();
            }
        });
        findViewById(R.id.btnAdminLast).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { if (pageNum != totalPages) { pageNum = totalPages; refresh(); } }
        });
        // onResume runs right after onCreate with listView already set, so the first display loads
        // page 1 twice; both replies match pageNum and apply.
        refresh();
    }

    private void refresh() {
        // Filter inputs are read here on the UI thread, before the worker starts, since views
        // should only be touched from that thread.
        final int statusPos = spStatus.getSelectedItemPosition();
        final String ageMin = ((EditText) findViewById(R.id.etAdminAgeMin)).getText().toString().trim();
        final String ageMax = ((EditText) findViewById(R.id.etAdminAgeMax)).getText().toString().trim();
        final String address = ((EditText) findViewById(R.id.etAdminAddress)).getText().toString().trim();
        // The page is read here, so a reply that comes back after a later page was asked for
        // is dropped instead of overwriting it.
        final int page = pageNum;
        new Thread(new Runnable() {
            @Override public void run() {
                StringBuilder path = new StringBuilder("/api/admin/feedbacks?pageNum=").append(page);
                if (statusPos == 1) path.append("&replied=0");
                else if (statusPos == 2) path.append("&replied=1");
                // Age bounds go in as typed, while the address is percent-encoded because it can
                // hold spaces or non-ASCII text.
                if (!ageMin.isEmpty()) path.append("&ageMin=").append(ageMin);
                if (!ageMax.isEmpty()) path.append("&ageMax=").append(ageMax);
                if (!address.isEmpty()) path.append("&address=").append(Uri.encode(address));
                final JSONObject r = Api.get(path.toString());
                runOnUiThread(new Runnable() {
                    @Override public void run() {
                        // Example: Next is tapped twice, asking for pages 2 and 3; when page 2's
                        // answer arrives, pageNum is already 3, so that answer is ignored.
                        if (page != pageNum) return;
                        // On failure, the current rows, page count and page counter stay as they
                        // were.
                        if (!r.optBoolean("ok")) {
                            // Example: while page 2 is shown, Next sets pageNum to 3; if that load
                            // fails, pageNum returns to 2, so the next Next asks for 3 again
                            // rather than 4.
                            pageNum = shownPage;
                            Toast.makeText(AdminFeedbackListActivity.this, r.optString("msg", "加载失败"), Toast.LENGTH_SHORT).show();
                            return;
                        }
                        shownPage = page;
                        JSONArray arr = r.optJSONArray("feedbacks");
                        feedbacks = arr == null ? new JSONArray() : arr;
                        // A reported 0 pages becomes 1, so Last and Next never aim at page 0.
                        totalPages = Math.max(1, r.optInt("pages", 1));
                        tvPage.setText("第 " + r.optInt("pageNum", 1) + " / " + totalPages + " 页 · 共 " + r.optLong("total", 0) + " 条");
                        ((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
                    }
                });
            }
        }).start();
    }

    /**
     * Asks for reply text, posts it with the feedback id on a worker thread, shows the reply's msg
     * and reloads the current page. The new reply then appears, or the row leaves an
     * unreplied-only view.
     */
    private void reply(final long id) {
        Dialogs.input(this, "回复该会员的反馈：", "请输入回复内容", new Dialogs.InputCallback() {
            @Override public void onInput(final String text) {
                new Thread(new Runnable() {
                    @Override public void run() {
                        Map<String, String> form = new HashMap<String, String>();
                        form.put("id", String.valueOf(id));
                        form.put("reply", text);
                        final JSONObject r = Api.postForm("/api/admin/feedback/reply", form);
                        runOnUiThread(new Runnable() {
                            @Override public void run() {
                                Toast.makeText(AdminFeedbackListActivity.this, r.optString("msg", ""), Toast.LENGTH_SHORT).show();
                                refresh();
                            }
                        });
                    }
                }).start();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (listView != null) refresh();
    }

    /**
     * Reads the outer feedbacks array on every call, so it reflects the latest successful load;
     * positions double as item ids.
     */
    private class FeedbackAdapter extends BaseAdapter {
        @Override public int getCount() { return feedbacks.length(); }
        @Override public Object getItem(int position) { return feedbacks.optJSONObject(position); }
        @Override public long getItemId(int position) { return position; }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                view = getLayoutInflater().inflate(R.layout.item_admin_feedback, parent, false);
            }
            final JSONObject f = feedbacks.optJSONObject(position);
            if (f == null) return view;
            final long id = f.optLong("id");
            TextView user = view.findViewById(R.id.tvFbUser);
            TextView time = view.findViewById(R.id.tvFbTime);
            TextView content = view.findViewById(R.id.tvFbContent);
            TextView reply = view.findViewById(R.id.tvFbReply);
            user.setText(f.optString("nickname") + "（" + f.optString("username") + "）");
            time.setText(f.optString("createTime"));
            content.setText(f.optString("content"));
            String rp = f.optString("reply");
            reply.setText(rp.isEmpty() ? "" : "管理员回复：" + rp);
            // With no reply text, the reply line is hidden rather than left blank.
            reply.setVisibility(rp.isEmpty() ? View.GONE : View.VISIBLE);
            Button btnReply = view.findViewById(R.id.btnFbReply);
            // The listener is set on every bind because a recycled row may have shown another
            // item; id is captured for this one.
            btnReply.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { reply(id); }
            });
            return view;
        }
    }
}
