/*
 * Shows a paged list of member payment requests for an administrator, filtered by status, and lets
 * pending ones be confirmed or rejected. refresh() builds the query from the spinner and pageNum,
 * fetches it on a worker thread, and on the UI thread swaps in the new rows, which PaymentAdapter
 * reads straight from the payments field. The paging buttons only change pageNum and call
 * refresh(). Confirm and reject go through mutate(), which posts a form and then calls refresh().
 * pageNum, shownPage, totalPages and payments are read and written only on the UI thread.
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

/** 管理端：购牌审批列表 */
public class AdminPaymentListActivity extends AppCompatActivity {

    /**
     * Rows of the page on screen. Each good load replaces the whole array, and the adapter reads
     * it directly, so its length is the list's row count.
     */
    private JSONArray payments = new JSONArray();
    /**
     * pageNum is the page asked for, which may run ahead of the one shown while a load is in
     * flight. totalPages comes from the last good reply and bounds Next, Next10 and Last.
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

        ((TextView) findViewById(R.id.tvAdminTitle)).setText("🎫 购牌审批");
        ((TextView) findViewById(R.id.tvAdminHint))
                .setText("确认到账后，按 5 元/张为该会员发放联络牌（长期有效）");
        // The list layout also has keyword and age inputs. This screen filters by status only, so
        // they are hidden.
        findViewById(R.id.etAdminKeyword).setVisibility(View.GONE);
        findViewById(R.id.rowAdminAge).setVisibility(View.GONE);

        spStatus = findViewById(R.id.spAdminStatus);
        // The spinner position minus one is the status code sent to the server, and position 0
        // sends no status at all. For example, position 2 ("已确认") becomes status=1. Adding or
        // reordering entries here changes which codes are sent.
        ArrayAdapter<String> statusAdapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item,
                new String[]{"全部状态", "待确认", "已确认", "已驳回"});
        statusAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spStatus.setAdapter(statusAdapter);

        listView = findViewById(R.id.lvAdmin);
        tvPage = findViewById(R.id.tvAdminPage);
        listView.setAdapter(new PaymentAdapter());

        // Query always goes back to page 1, because a new filter can have fewer pages than the
        // current page number.
        findViewById(R.id.btnAdminQuery).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { pageNum = 1; refresh(); }
        });
        // Each paging button checks its bound before changing pageNum, so a click at the first or
        // last page sends no request.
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
        // Steps back ten pages but stops at page 1. For example, from page 7, max(1, -3) gives
        // page 1.
        findViewById(R.id.btnAdminPrev10).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (pageNum > 1) { pageNum = Math.max(1, pageNum - 10); refresh(); }
            }
        });
        // Steps forward ten pages but stops at the last page. For example, with 12 pages, page 5
        // goes to min(12, 15) = 12.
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

        // First load. onResume also calls refresh() right after this, so the first page is
        // requested twice on start.
        refresh();
    }

    /**
     * Loads page pageNum with the current status filter and shows it. The request runs on its own
     * thread and the result is applied on the UI thread. Any number of loads may be in flight at
     * once.
     */
    private void refresh() {
        // The spinner is read on every refresh, not only on Query. A paging click after the filter
        // changed uses the new filter at the current page number.
        final int statusPos = spStatus.getSelectedItemPosition();
        // The page is read here, so a reply that comes back after a later page was asked for
        // is dropped instead of overwriting it.
        final int page = pageNum;
        new Thread(new Runnable() {
            public void run() {
                StringBuilder path = new StringBuilder("/api/admin/payments?pageNum=").append(page);
                // For example, page 3 with the spinner on "已驳回" (position 3) gives
                // /api/admin/payments?pageNum=3&status=2.
                if (statusPos > 0) path.append("&status=").append(statusPos - 1);
                final JSONObject r = Api.get(path.toString());
                runOnUiThread(new Runnable() {
                    public void run() {
                        // For example, two quick Next clicks from page 1 start loads for pages 2
                        // and 3. When page 2's reply arrives, pageNum is already 3, so that reply
                        // is ignored.
                        if (page != pageNum) return;
                        // On failure only a toast appears; the rows and page count from the last
                        // good load stay as they were, and so does the page counter.
                        if (!r.optBoolean("ok")) {
                            // For example, with page 4 shown, Next sets pageNum to 5. If that load
                            // fails, pageNum goes back to 4, so the next click asks for page 5
                            // again rather than 6.
                            pageNum = shownPage;
                            Toast.makeText(AdminPaymentListActivity.this,
                                    r.optString("msg", "加载失败"), Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // Only a good reply moves shownPage, so it always names the page whose
                        // rows are in payments.
                        shownPage = page;
                        JSONArray arr = r.optJSONArray("payments");
                        // A reply without a "payments" array shows an empty list instead of
                        // keeping the old rows.
                        payments = (arr == null) ? new JSONArray() : arr;
                        // Clamped to at least 1, so an empty result with "pages" 0 still gives
                        // Last and Next10 a valid target of page 1, never page 0.
                        totalPages = Math.max(1, r.optInt("pages", 1));
                        // The label shows the page number and total count the server reports, not
                        // the local page value.
                        tvPage.setText("第 " + r.optInt("pageNum", 1) + " / " + totalPages
                                + " 页 · 共 " + r.optLong("total", 0) + " 笔");
                        ((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
                    }
                });
            }
        }).start();
    }

    /**
     * Posts a form to an admin action endpoint on a worker thread. It then shows the server's
     * message and reloads the current page whether or not the action succeeded, so the row's new
     * status and buttons come from the server.
     */
    private void mutate(final String path, Map<String, String> form) {
        // A null form is sent as an empty one.
        final Map<String, String> f = (form == null) ? new HashMap<String, String>() : form;
        new Thread(new Runnable() {
            public void run() {
                final JSONObject r = Api.postForm(path, f);
                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(AdminPaymentListActivity.this, r.optString("msg", ""),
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
        // Reloads each time the screen comes back, for example after the detail screen, so
        // statuses changed there show up here.
        if (listView != null) refresh();
    }

    /**
     * Binds payments rows to item views. The whole list view is rebuilt from the array on each
     * notifyDataSetChanged.
     */
    private class PaymentAdapter extends BaseAdapter {
        public int getCount() { return payments.length(); }
        public Object getItem(int position) { return payments.optJSONObject(position); }
        /**
         * The row position serves as the id, so ids are not stable across reloads. The payment's
         * own id is read from the row in getView.
         */
        public long getItemId(int position) { return position; }

        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            // A recycled view is reused as is. Every field, visibility and listener below is set
            // again on each bind so that nothing from the previous row carries over.
            if (view == null) {
                view = getLayoutInflater().inflate(R.layout.item_admin_payment, parent, false);
            }
            final JSONObject p = payments.optJSONObject(position);
            // A position that does not hold a JSON object returns the view unchanged, still
            // showing whatever row it last held.
            if (p == null) return view;
            final long id = p.optLong("id");
            final int status = p.optInt("status");

            TextView user = view.findViewById(R.id.tvPayUser);
            TextView statusText = view.findViewById(R.id.tvPayStatus);
            TextView info = view.findViewById(R.id.tvPayInfo);
            TextView remark = view.findViewById(R.id.tvPayRemark);
            user.setText(p.optString("nickname") + "（" + p.optString("username") + "）");
            statusText.setText(p.optString("statusText"));
            info.setText(p.optString("method") + " · " + p.optString("quantityText")
                    + " · " + p.optString("amount") + " 元 · 申请 " + p.optString("createTime"));
            String rk = p.optString("remark");
            // An empty remark sets blank text rather than leaving the text alone, which would keep
            // a recycled row's old remark.
            remark.setText(rk.isEmpty() ? "" : "备注：" + rk);

            Button btnView = view.findViewById(R.id.btnPayView);
            Button btnConfirm = view.findViewById(R.id.btnPayConfirm);
            Button btnReject = view.findViewById(R.id.btnPayReject);

            // The listeners capture this row's id and JSON object. Because they are replaced on
            // every bind, a recycled view never acts on the payment it showed before.
            btnView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent it = new Intent(AdminPaymentListActivity.this, AdminDetailActivity.class);
                    it.putExtra("mode", "payment");
                    it.putExtra("id", id);
                    it.putExtra("title", "🎫 购牌凭证（" + p.optString("nickname") + "）");
                    it.putExtra("info", "会员：" + p.optString("nickname") + "（" + p.optString("username")
                            + "）\n支付方式：" + p.optString("method")
                            + "\n购买张数：" + p.optString("quantityText")
                            + "\n金额：" + p.optString("amount") + " 元"
                            + "\n状态：" + p.optString("statusText")
                            + "\n申请时间：" + p.optString("createTime"));
                    it.putExtra("imgLabels", new String[]{"支付凭证"});
                    it.putExtra("imgPaths", new String[]{p.optString("proof")});
                    // Tells the detail screen whether this payment is still awaiting a decision
                    // (status 0).
                    it.putExtra("pending", status == 0);
                    startActivity(it);
                }
            });

            // Confirm and reject are shown only for status 0 (pending). For other statuses they
            // are GONE, so they take no space in the row.
            btnConfirm.setVisibility(status == 0 ? View.VISIBLE : View.GONE);
            btnReject.setVisibility(status == 0 ? View.VISIBLE : View.GONE);
            btnConfirm.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Confirmation is asked before posting. The prompt repeats the row's quantity
                    // text so the amount granted can be checked against the proof.
                    Dialogs.confirm(AdminPaymentListActivity.this,
                            "确认已收到该笔款项？确认后将为其发放 " + p.optString("quantityText") + " 联络牌（5元/张）",
                            new Runnable() {
                                public void run() {
                                    Map<String, String> form = new HashMap<>();
                                    form.put("id", String.valueOf(id));
                                    mutate("/api/admin/payment/confirm", form);
                                }
                            });
                }
            });
            btnReject.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The text the administrator enters is sent as the rejection remark. What
                    // Dialogs.input does with empty text is not handled here.
                    Dialogs.input(AdminPaymentListActivity.this, "请输入驳回原因：", "如：凭证与金额不符",
                            new Dialogs.InputCallback() {
                                public void onInput(String text) {
                                    Map<String, String> form = new HashMap<>();
                                    form.put("id", String.valueOf(id));
                                    form.put("remark", text);
                                    mutate("/api/admin/payment/reject", form);
                                }
                            });
                }
            });
            return view;
        }
    }
}
