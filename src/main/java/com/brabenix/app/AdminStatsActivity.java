/*
 * Loads today's new-user statistics from the server once, on a background thread, and shows them
 * in the shared admin list layout with the keyword, age, add, status, query, previous and next
 * controls hidden. refresh fetches the data, then on the UI thread either shows an error toast or
 * replaces rows, fills the hint line with the date, count and start date, and notifies the
 * adapter. StatsAdapter reads rows live, so a new list shows up only when rows is reassigned and
 * the adapter is then notified.
 */
package com.brabenix.app;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdminStatsActivity extends AppCompatActivity {

    /**
     * Starts empty so the list reports zero rows until the first successful reply, and it is only
     * reassigned on the UI thread.
     */
    private JSONArray rows = new JSONArray();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_admin_list);
        ((TextView) findViewById(R.id.tvAdminTitle)).setText("📊 当日新增人员统计");
        // The layout is shared with other admin lists, so the controls this read-only screen does
        // not use are hidden one by one.
        findViewById(R.id.etAdminKeyword).setVisibility(View.GONE);
        findViewById(R.id.rowAdminAge).setVisibility(View.GONE);
        findViewById(R.id.btnAdminAdd).setVisibility(View.GONE);
        findViewById(R.id.spAdminStatus).setVisibility(View.GONE);
        findViewById(R.id.btnAdminQuery).setVisibility(View.GONE);
        ListView listView = findViewById(R.id.lvAdmin);
        listView.setAdapter(new StatsAdapter());
        findViewById(R.id.btnAdminPrev).setVisibility(View.GONE);
        findViewById(R.id.btnAdminNext).setVisibility(View.GONE);
        refresh();
    }

    private void refresh() {
        new Thread(new Runnable() {
            public void run() {
                // The request runs off the main thread because Android does not allow network
                // access there; only the UI work is posted back.
                final JSONObject r = Api.get("/api/admin/stats/today");
                runOnUiThread(new Runnable() {
                    public void run() {
                        // On failure the server message, or a fallback text, is shown, and the
                        // earlier rows and hint stay as they were.
                        if (!r.optBoolean("ok")) {
                            Toast.makeText(AdminStatsActivity.this, r.optString("msg", "加载失败"), Toast.LENGTH_SHORT).show();
                            return;
                        }
                        JSONArray arr = r.optJSONArray("rows");
                        // A reply with no rows array is shown as an empty list rather than keeping
                        // old rows.
                        rows = arr == null ? new JSONArray() : arr;
                        ((TextView) findViewById(R.id.tvAdminHint)).setText(
                                "统计日期：" + r.optString("date") + " · 当日新增 " + r.optLong("count") + " 人（自 " + r.optString("statsSince") + " 起统计）");
                        ((BaseAdapter) ((ListView) findViewById(R.id.lvAdmin)).getAdapter()).notifyDataSetChanged();
                    }
                });
            }
        }).start();
    }

    private class StatsAdapter extends BaseAdapter {
        /**
         * The count is read from rows on each call, so reassigning rows and notifying the adapter
         * is enough to refresh the list.
         */
        public int getCount() { return rows.length(); }
        public Object getItem(int position) { return rows.optJSONObject(position); }
        public long getItemId(int position) { return position; }
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) view = getLayoutInflater().inflate(R.layout.item_admin_feedback, parent, false);
            final JSONObject u = rows.optJSONObject(position);
            // A non-object entry leaves the view unfilled.
            if (u == null) return view;
            TextView user = view.findViewById(R.id.tvFbUser);
            TextView time = view.findViewById(R.id.tvFbTime);
            TextView content = view.findViewById(R.id.tvFbContent);
            TextView reply = view.findViewById(R.id.tvFbReply);
            Button btn = view.findViewById(R.id.btnFbReply);
            // The feedback item layout is reused for a person row, so its reply button and reply
            // text are hidden on every bind.
            btn.setVisibility(View.GONE);
            user.setText(u.optString("nickname") + "（" + u.optString("username") + "）· " + u.optString("roleText"));
            time.setText(u.optString("createTime"));
            content.setText(u.optString("gender") + " · " + u.optInt("age") + "岁 · 职业：" + u.optString("occupation"));
            reply.setVisibility(View.GONE);
            return view;
        }
    }
}
