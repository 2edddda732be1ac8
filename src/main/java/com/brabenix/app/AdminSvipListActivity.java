/*
 * Lists senior-membership applications for admins, one server page at a time and filtered by
 * review status, and opens a detail screen for each application. refresh takes a snapshot of the
 * requested page and the spinner position, fetches on a background thread, and on the UI thread
 * either applies the rows, totalPages and page label, or moves pageNum back to shownPage. The
 * paging buttons keep pageNum within 1..totalPages before calling refresh. A new spinner choice
 * takes effect only through the query button, which also resets to page 1. SvipAdapter reads svips
 * live, and each row's button passes a text summary, image labels and paths, and a pending flag to
 * AdminDetailActivity.
 */
package com.brabenix.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** 管理端：高级会员申请审核（1=待审核 / 2=已通过 / 3=已驳回）。
 *  每条申请可查看身份证正反面与单身证明，按要求在一周内审核。 */
public class AdminSvipListActivity extends AppCompatActivity {

    private JSONArray svips = new JSONArray();
    /**
     * The 1-based page last asked for; while a load is in flight it can be ahead of shownPage.
     */
    private int pageNum = 1;
    /** The page whose rows are on screen; a failed load moves pageNum back to it. */
    private int shownPage = 1;
    /**
     * Comes from the server's "pages" and is kept at 1 or more; it bounds the Next, Next10 and
     * Last buttons.
     */
    private int totalPages = 1;
    private ListView listView;
    private TextView tvPage;
    private Spinner spStatus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_admin_list);

        ((TextView) findViewById(R.id.tvAdminTitle)).setText("⭐ 高级会员审核");
        ((TextView) findViewById(R.id.tvAdminHint)).setText("高级会员每日 4 张联络牌；核对身份证图像与材料一致后通过（须一周内完成）");
        findViewById(R.id.etAdminKeyword).setVisibility(View.GONE);
        findViewById(R.id.rowAdminAge).setVisibility(View.GONE);
        findViewById(R.id.btnAdminAdd).setVisibility(View.GONE);

        spStatus = findViewById(R.id.spAdminStatus);
        ArrayAdapter<String> statusAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,
                new String[]{"待审核", "已通过", "已驳回"});
        statusAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spStatus.setAdapter(statusAdapter);

        listView = findViewById(R.id.lvAdmin);
        tvPage = findViewById(R.id.tvAdminPage);
        listView.setAdapter(new SvipAdapter());

        // Query goes back to page 1, and refresh reads the spinner again, so a new status filter
        // never starts on a page beyond its own range.
        findViewById(R.id.btnAdminQuery).setOnClickListener(new View.OnClickListener() { public void onClick(View v) { pageNum = 1; refresh(); } });
        findViewById(R.id.btnAdminPrev).setOnClickListener(new View.OnClickListener() { public void onClick(View v) { if (pageNum > 1) { pageNum--; refresh(); } } });
        findViewById(R.id.btnAdminNext).setOnClickListener(new View.OnClickListener() { public void onClick(View v) { if (pageNum < totalPages) { pageNum++; refresh(); } } });
        findViewById(R.id.btnAdminFirst).setOnClickListener(new View.OnClickListener() { public void onClick(View v) { if (pageNum != 1) { pageNum = 1; refresh(); } } });
        // The jumps are clamped, for example from page 7 Prev10 gives max(1, -3) = 1, and with 12
        // pages Next10 gives min(12, 17) = 12.
        findViewById(R.id.btnAdminPrev10).setOnClickListener(new View.OnClickListener() { public void onClick(View v) { if (pageNum > 1) { pageNum = Math.max(1, pageNum - 10); refresh(); } } });
        findViewById(R.id.btnAdminNext10).setOnClickListener(new View.OnClickListener() { public void onClick(View v) { if (pageNum < totalPages) { pageNum = Math.min(totalPages, pageNum + 10); refresh(); } } });
        // Last uses totalPages from the most recent successful reply.
        findViewById(R.id.btnAdminLast).setOnClickListener(new View.OnClickListener() { public void onClick(View v) { if (pageNum != totalPages) { pageNum = totalPages; refresh(); } } });

        refresh();
    }

    private void refresh() {
        // The spinner is read on the UI thread before the worker starts, so the request uses the
        // filter chosen at click time.
        final int statusPos = spStatus.getSelectedItemPosition(); // 0->1, 1->2, 2->3
        // The page is read here, so a reply that comes back after a later page was asked for
        // is dropped instead of overwriting it.
        final int page = pageNum;
        new Thread(new Runnable() {
            public void run() {
                // For page 3 with the third status selected (position 2) the path ends in
                // pageNum=3&svipStatus=3.
                String path = "/api/admin/svip?pageNum=" + page + "&svipStatus=" + (statusPos + 1);
                final JSONObject r = Api.get(path);
                runOnUiThread(new Runnable() {
                    public void run() {
                        // Pressing Next twice from page 1 asks for pages 2 and 3; if the page-2
                        // reply arrives after that, pageNum is 3 and it is ignored.
                        if (page != pageNum) return;
                        if (!r.optBoolean("ok")) {
                            pageNum = shownPage;
                            Toast.makeText(AdminSvipListActivity.this, r.optString("msg", "加载失败"), Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // Only a successful reply for the current page moves shownPage forward.
                        shownPage = page;
                        JSONArray arr = r.optJSONArray("svips");
                        svips = arr == null ? new JSONArray() : arr;
                        // An empty result reporting 0 pages still gives totalPages 1, so the label
                        // reads "/ 1" and the Next and Last checks stay in range.
                        totalPages = Math.max(1, r.optInt("pages", 1));
                        // The page shown in the label is the one the server reports, falling back
                        // to 1.
                        tvPage.setText("第 " + r.optInt("pageNum", 1) + " / " + totalPages + " 页 · 共 " + r.optLong("total", 0) + " 份");
                        ((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
                    }
                });
            }
        }).start();
    }

    private void mutate(final String path, Map<String, String> form) {
        final Map<String, String> f = form == null ? new HashMap<String, String>() : form;
        new Thread(new Runnable() {
            public void run() {
                final JSONObject r = Api.postForm(path, f);
                runOnUiThread(new Runnable() {
                    public void run() { Toast.makeText(AdminSvipListActivity.this, r.optString("msg", ""), Toast.LENGTH_SHORT).show(); refresh(); }
                });
            }
        }).start();
    }

    private class SvipAdapter extends BaseAdapter {
        public int getCount() { return svips.length(); }
        public Object getItem(int position) { return svips.optJSONObject(position); }
        public long getItemId(int position) { return position; }
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) view = getLayoutInflater().inflate(R.layout.item_admin_feedback, parent, false);
            final JSONObject s = svips.optJSONObject(position);
            if (s == null) return view;
            // The id and status are copied into finals so the click listener keeps this row's
            // values even after the view is recycled for another row.
            final long id = s.optLong("id");
            final int svipStatus = s.optInt("svipStatus"); // 1待审 2通过 3驳回

            TextView user = view.findViewById(R.id.tvFbUser);
            TextView time = view.findViewById(R.id.tvFbTime);
            TextView content = view.findViewById(R.id.tvFbContent);
            TextView reply = view.findViewById(R.id.tvFbReply);
            Button btn = view.findViewById(R.id.btnFbReply);

            user.setText(s.optString("nickname") + "（" + s.optString("username") + "）· " + s.optString("realName"));
            // The server's overWeek flag adds a warning to the time line.
            time.setText("申请：" + s.optString("applyTime") + (s.optBoolean("overWeek") ? " ⚠已超一周" : ""));
            content.setText(s.optString("svipStatusText")
                    + "\n身份证：" + s.optString("idCard") + "\n学历：" + s.optString("education")
                    + "\n爱好：" + s.optString("hobby") + " · " + s.optString("occupation") + " · " + s.optString("monthlyIncome")
                    + " · " + s.optString("houseStatus") + "房/" + s.optString("carStatus") + "车");
            String rk = s.optString("svipRemark");
            // Text and visibility are set on both branches because a recycled view may still show
            // another row's remark.
            reply.setText(rk.isEmpty() ? "" : "意见：" + rk);
            reply.setVisibility(rk.isEmpty() ? View.GONE : View.VISIBLE);

            // 唯一动作：进入详情页查看证件
            btn.setText(svipStatus == 1 ? "查看证件" : "查看证件/详情");
            btn.setVisibility(View.VISIBLE);
            btn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent it = new Intent(AdminSvipListActivity.this, AdminDetailActivity.class);
                    it.putExtra("mode", "svip");
                    it.putExtra("id", id);
                    it.putExtra("title", "⭐ 高级会员申请（" + s.optString("nickname") + "）");
                    it.putExtra("info", "真实姓名：" + s.optString("realName") + "\n身份证号：" + s.optString("idCard")
                            + "\n学历：" + s.optString("education") + "\n爱好：" + s.optString("hobby")
                            + "\n职业：" + s.optString("occupation") + "\n月收入：" + s.optString("monthlyIncome")
                            + "\n房/车：" + s.optString("houseStatus") + "/" + s.optString("carStatus")
                            + "\n申请时间：" + s.optString("applyTime")
                            + (s.optBoolean("overWeek") ? "\n⚠ 该申请已超一周，请尽快审核" : "")
                            + "\n状态：" + s.optString("svipStatusText"));
                    it.putExtra("imgLabels", new String[]{"身份证正面（国徽面）", "身份证反面（人像面）", "单身证明"});
                    // The path order matches imgLabels: front, back, then single-status proof; a
                    // missing key gives an empty string from optString.
                    it.putExtra("imgPaths", new String[]{s.optString("idCardFront"), s.optString("idCardBack"), s.optString("singleProof")});
                    // Pending is true only for status 1, still awaiting review.
                    it.putExtra("pending", svipStatus == 1);
                    startActivity(it);
                }
            });
            return view;
        }
    }
}
