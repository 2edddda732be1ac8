/*
 * Shows an admin the submitted membership materials one page at a time, filtered by audit status,
 * age range and address, and lets the admin pass or reject the ones still pending. refresh() reads
 * the filters and the requested page on the UI thread and queries the server on a background
 * thread. It applies the reply back on the UI thread only if that page is still the one requested.
 * The adapter draws rows straight from the shared materials array. Pass and reject go through
 * mutate(), which posts the form, shows the server message and calls refresh() again so the row's
 * new status appears.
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
 * 管理员 - 材料审核列表
 * 审核通过后该用户即成为会员。
 * 支持多条件查询(状态/年龄/地址)、分页、通过/驳回。
 *
 * 多条件筛选：状态(下拉)、年龄区间、地址。
 * 分页：上一页/下一页、前后 10 页、首页/末页。
 */
public class AdminMaterialListActivity extends AppCompatActivity {

    private Spinner spStatus;
    private ListView listView;
    private TextView tvPage;
    /**
     * Rows of the page on screen. Each successful load replaces the whole array, and the adapter
     * reads it directly. It starts empty, so the list shows nothing until the first reply arrives.
     */
    private JSONArray materials = new JSONArray();
    /**
     * The requested page, counted from 1. The paging buttons change it before calling refresh(),
     * which sends it to the server.
     */
    private int pageNum = 1;
    /** The page whose rows are on screen; a failed load moves pageNum back to it. */
    private int shownPage = 1;
    /**
     * The page count from the last successful reply, never below 1. The next, next-10 and last
     * buttons stop at this value.
     */
    private int totalPages = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_admin_list);

        ((TextView) findViewById(R.id.tvAdminTitle)).setText("📄 材料审批");
        ((TextView) findViewById(R.id.tvAdminHint)).setText("审核通过后，该用户即成为会员，获得征婚信息发布权");

        // 隐藏关键字搜索框
        findViewById(R.id.etAdminKeyword).setVisibility(View.GONE);

        spStatus = findViewById(R.id.spAdminStatus);
        // Spinner position 0 means no status filter. Positions 1 to 3 become status values 0 to 2
        // in refresh().
        ArrayAdapter<String> statusAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item,
                new String[]{"全部状态", "待审核", "已通过", "已驳回"});
        statusAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spStatus.setAdapter(statusAdapter);

        listView = findViewById(R.id.lvAdmin);
        tvPage = findViewById(R.id.tvAdminPage);
        listView.setAdapter(new MaterialAdapter());

        findViewById(R.id.btnAdminQuery).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new query starts again at page 1, because the old page number may be past the
                // end of the new result.
                pageNum = 1;
                refresh();
            }
        });

        // 分页：上一页/下一页、首页/末页、前后 10 页
        findViewById(R.id.btnAdminPrev).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pageNum > 1) {
                    pageNum--;
                    refresh();
                }
            }
        });
        findViewById(R.id.btnAdminNext).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pageNum < totalPages) {
                    pageNum++;
                    refresh();
                }
            }
        });
        findViewById(R.id.btnAdminFirst).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pageNum != 1) {
                    pageNum = 1;
                    refresh();
                }
            }
        });
        findViewById(R.id.btnAdminPrev10).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pageNum > 1) {
                    // Clamped at the first page: from page 7 it goes to max(1, -3) = 1, and from
                    // page 15 it goes to 5.
                    pageNum = Math.max(1, pageNum - 10);
                    refresh();
                }
            }
        });
        findViewById(R.id.btnAdminNext10).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pageNum < totalPages) {
                    // Clamped at the last known page: on page 3 of 8 it goes to min(8, 13) = 8.
                    pageNum = Math.min(totalPages, pageNum + 10);
                    refresh();
                }
            }
        });
        findViewById(R.id.btnAdminLast).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // totalPages comes from the last successful load, so this jumps to the last page
                // as that reply counted it.
                if (pageNum != totalPages) {
                    pageNum = totalPages;
                    refresh();
                }
            }
        });

        refresh();
    }

    private void refresh() {
        // The filters and the page are read here on the UI thread, before the thread starts. The
        // background thread then uses these final copies and never touches the views.
        final int statusPos = spStatus.getSelectedItemPosition();
        final String ageMin = ((EditText) findViewById(R.id.etAdminAgeMin)).getText().toString().trim();
        final String ageMax = ((EditText) findViewById(R.id.etAdminAgeMax)).getText().toString().trim();
        final String address = ((EditText) findViewById(R.id.etAdminAddress)).getText().toString().trim();
        // The page is read here, so a reply that comes back after a later page was asked for
        // is dropped instead of overwriting it.
        final int page = pageNum;
        new Thread(new Runnable() {
            @Override
            public void run() {
                StringBuilder path = new StringBuilder("/api/admin/materials?pageNum=").append(page);
                // The spinner position is shifted down by one. For example, position 2 ("已通过")
                // sends status=1.
                if (statusPos > 0) {
                    path.append("&status=").append(statusPos - 1); // 0待审核 1已通过 2已驳回
                }
                // The age bounds are sent as typed. The address is URL-encoded because it may hold
                // Chinese text, spaces or '&'.
                if (!ageMin.isEmpty()) path.append("&ageMin=").append(ageMin);
                if (!ageMax.isEmpty()) path.append("&ageMax=").append(ageMax);
                if (!address.isEmpty()) path.append("&address=").append(Uri.encode(address));
                // The network call runs on this worker thread. Only the UI update below is posted
                // back to the main thread.
                final JSONObject r = Api.get(path.toString());
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Drops a reply that is out of date. For example, if page 2 is requested
                        // and then page 3, the reply for page 2 arrives while pageNum is 3 and is
                        // ignored.
                        if (page != pageNum) return;
                        // On failure the old rows, page count and page counter stay as they were.
                        if (!r.optBoolean("ok")) {
                            // Puts the counter back on the page still on screen, so paging works
                            // from what the user sees. For example, clicking next on page 4 sets
                            // pageNum to 5, and a failed load sets it back to 4.
                            pageNum = shownPage;
                            Toast.makeText(AdminMaterialListActivity.this, r.optString("msg", "加载失败"), Toast.LENGTH_SHORT).show();
                            return;
                        }
                        shownPage = page;
                        JSONArray arr = r.optJSONArray("materials");
                        materials = (arr == null) ? new JSONArray() : arr;
                        // A reply with 0 pages, such as an empty result, becomes 1. The label then
                        // reads 1 / 1, and the next and last buttons do nothing.
                        totalPages = Math.max(1, r.optInt("pages", 1));
                        // The label shows the page number the server reports, and the total count
                        // as a long.
                        tvPage.setText("第 " + r.optInt("pageNum", 1) + " / " + totalPages + " 页 · 共 " + r.optLong("total", 0) + " 份");
                        ((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
                    }
                });
            }
        }).start();
    }

    /**
     * A null form is sent as an empty one. When the reply arrives, the message is shown and the
     * current page reloads, whether or not the call succeeded, so a passed or rejected row loses
     * its buttons.
     */
    private void mutate(final String path, final Map<String, String> form) {
        final Map<String, String> f = (form != null) ? form : new HashMap<String, String>();
        new Thread(new Runnable() {
            @Override
            public void run() {
                final JSONObject r = Api.postForm(path, f);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(AdminMaterialListActivity.this, r.optString("msg", ""), Toast.LENGTH_SHORT).show();
                        refresh();
                    }
                });
            }
        }).start();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads the list each time the screen comes back to the foreground, for example after
        // the detail screen closes, so it matches the server. The null check skips this if the
        // views are not set up yet.
        if (listView != null) refresh();
    }

    /**
     * Draws rows from the activity's materials field. refresh() calls notifyDataSetChanged() after
     * it replaces that field.
     */
    private class MaterialAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return materials.length();
        }

        @Override
        public Object getItem(int position) {
            return materials.optJSONObject(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are list positions, not record ids.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            // Recycled rows are reused. Every text, button visibility and listener is set again
            // below, so a reused row does not keep the previous row's data.
            if (view == null) {
                view = getLayoutInflater().inflate(R.layout.item_admin_material, parent, false);
            }
            final JSONObject m = materials.optJSONObject(position);
            if (m == null) return view;
            // The id and status are captured as finals for the click listeners. optLong and optInt
            // give 0 when a key is missing.
            final long id = m.optLong("id");
            final int auditStatus = m.optInt("auditStatus"); // 0待审核 1通过 2驳回

            TextView user = view.findViewById(R.id.tvAmUser);
            TextView status = view.findViewById(R.id.tvAmStatus);
            TextView info = view.findViewById(R.id.tvAmInfo);
            TextView remark = view.findViewById(R.id.tvAmRemark);

            user.setText(m.optString("nickname") + "（" + m.optString("username") + "）");
            status.setText(m.optString("auditStatusText"));
            info.setText("姓名：" + m.optString("realName")
                    + "\n身份证：" + m.optString("idCard")
                    + "\n职业：" + m.optString("occupation")
                    + "\n手机：" + m.optString("phone")
                    + "\n地址：" + m.optString("fullAddress")
                    + "\n征婚条件：" + m.optString("criteria"));
            String rk = m.optString("auditRemark");
            // An empty remark clears the line, so a recycled row does not show the previous row's
            // remark.
            remark.setText(rk.isEmpty() ? "" : "意见：" + rk);

            Button btnView = view.findViewById(R.id.btnAmView);
            Button btnPass = view.findViewById(R.id.btnAmPass);
            Button btnReject = view.findViewById(R.id.btnAmReject);

            // 查看完整详情（含 4 张材料图）
            btnView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent it = new Intent(AdminMaterialListActivity.this, AdminDetailActivity.class);
                    // Besides the row's own fields, the detail screen is also given the commitment
                    // text, the status text and the submit time.
                    it.putExtra("mode", "material");
                    it.putExtra("id", id);
                    it.putExtra("title", "📄 材料详情（" + m.optString("nickname") + "）");
                    it.putExtra("info",
                            "姓名：" + m.optString("realName")
                                    + "\n身份证：" + m.optString("idCard")
                                    + "\n职业：" + m.optString("occupation")
                                    + "\n手机：" + m.optString("phone")
                                    + "\n地址：" + m.optString("fullAddress")
                                    + "\n征婚条件：" + m.optString("criteria")
                                    + "\n承诺书：" + m.optString("commitmentText")
                                    + "\n状态：" + m.optString("auditStatusText")
                                    + "\n提交时间：" + m.optString("createTime"));
                    it.putExtra("imgLabels", new String[]{"近期照片", "单身证明", "身份证正面", "身份证反面"});
                    // The four paths are in the same order as the labels, so index i of imgPaths
                    // belongs to label i.
                    it.putExtra("imgPaths", new String[]{
                            m.optString("photo"), m.optString("singleProof"),
                            m.optString("idCardFront"), m.optString("idCardBack")});
                    // Only status 0 (pending) counts as pending, which matches the rule that shows
                    // the pass and reject buttons.
                    it.putExtra("pending", (auditStatus == 0));
                    startActivity(it);
                }
            });

            // 仅待审核(0)可通过/驳回
            btnPass.setVisibility(auditStatus == 0 ? View.VISIBLE : View.GONE);
            btnReject.setVisibility(auditStatus == 0 ? View.VISIBLE : View.GONE);

            btnPass.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The pass request is built inside the dialog's callback and carries only the
                    // record id.
                    Dialogs.confirm(AdminMaterialListActivity.this, "确认通过该材料审核？通过后该用户即成为会员并获得发布权", new Runnable() {
                        @Override
                        public void run() {
                            Map<String, String> f = new HashMap<>();
                            f.put("id", String.valueOf(id));
                            mutate("/api/admin/material/pass", f);
                        }
                    });
                }
            });
            btnReject.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The reject request sends the record id plus the typed reason as remark.
                    Dialogs.input(AdminMaterialListActivity.this, "请输入驳回原因：", "如：照片模糊，请重新提交", new Dialogs.InputCallback() {
                        @Override
                        public void onInput(String text) {
                            Map<String, String> f = new HashMap<>();
                            f.put("id", String.valueOf(id));
                            f.put("remark", text);
                            mutate("/api/admin/material/reject", f);
                        }
                    });
                }
            });
            return view;
        }
    }
}
