/*
 * Builds a review or detail screen entirely from Intent extras: a fixed title and info text,
 * labelled images fetched on background threads, and approve and reject buttons that are wired
 * only when the record is pending. The mode string picks which endpoint pair the buttons post to.
 * Both actions go through mutate, which reports the server's message and closes the screen. Reject
 * first collects a reason through an input dialog and sends it as remark beside the id.
 */
package com.brabenix.app;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 通用审核/详情页。
 * 通过 Intent 传入模式与内容：
 *   mode: payment | svip | 其它（按材料审核处理）
 *   pending: 是否显示审核操作按钮
 *   title/info: 展示文本
 *   id: 关联记录 ID
 *   imgLabels/imgPaths: 图片标签与路径数组（String[]）
 */
public class AdminDetailActivity extends AppCompatActivity {

    private String mode;
    private long id;
    private LinearLayout llImages;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_admin_detail);

        mode = getIntent().getStringExtra("mode");
        // Without an id extra this is 0, and that 0 is what the forms below send.
        id = getIntent().getLongExtra("id", 0);
        boolean pending = getIntent().getBooleanExtra("pending", false);
        ((TextView) findViewById(R.id.tvDetailTitle)).setText(getIntent().getStringExtra("title"));
        ((TextView) findViewById(R.id.tvDetailInfo)).setText(getIntent().getStringExtra("info"));

        llImages = findViewById(R.id.llDetailImages);
        String[] labels = getIntent().getStringArrayExtra("imgLabels");
        String[] paths = getIntent().getStringArrayExtra("imgPaths");
        // Images are shown only when both arrays are present, and each label is paired with the
        // path at the same index.
        if (labels != null && paths != null) {
            for (int i = 0; i < labels.length; i++) {
                addImageSlot(labels[i], paths[i]);
            }
        }

        Button btnOk = findViewById(R.id.btnDetailOk);
        Button btnReject = findViewById(R.id.btnDetailReject);

        // For records that are no longer pending, the action row is hidden and the method returns
        // before any listener is attached.
        if (!pending) {
            findViewById(R.id.rowDetailActions).setVisibility(View.GONE);
            return;
        }

        // A null or unknown mode makes both flags false, so it falls through to the material
        // endpoints.
        final boolean isPayment = "payment".equals(mode);
        final boolean isSvip = "svip".equals(mode);
        btnOk.setText(isPayment ? "✅ 确认到账" : "✅ 通过");
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                String path;
                if (isPayment) path = "/api/admin/payment/confirm";
                else if (isSvip) path = "/api/admin/svip/pass";
                else path = "/api/admin/material/pass";
                Map<String, String> form = new HashMap<String, String>();
                form.put("id", String.valueOf(id));
                mutate(path, form);
            }
        });
        btnReject.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // The reject request is posted only from onInput, with the typed text as remark;
                // the svip hint differs from the hint shared by payment and material.
                Dialogs.input(AdminDetailActivity.this, "请输入驳回原因：",
                        isSvip ? "如：身份证信息与材料不一致" : "如：材料不清晰 / 凭证与金额不符",
                        new Dialogs.InputCallback() {
                            @Override public void onInput(String text) {
                                String path;
                                if (isPayment) path = "/api/admin/payment/reject";
                                else if (isSvip) path = "/api/admin/svip/reject";
                                else path = "/api/admin/material/reject";
                                Map<String, String> form = new HashMap<String, String>();
                                form.put("id", String.valueOf(id));
                                form.put("remark", text);
                                mutate(path, form);
                            }
                        });
            }
        });
    }

    /** 添加一个带标签的图片位；无路径或图片加载失败时隐藏该图片位 */
    private void addImageSlot(final String label, final String path) {
        // The slot joins llImages before any loading starts, so slots keep the order of the arrays
        // even when downloads finish out of order; an empty path hides the slot at once.
        final LinearLayout slot = new LinearLayout(this);
        slot.setOrientation(LinearLayout.VERTICAL);
        slot.setPadding(0, 8, 0, 8);

        TextView tvLabel = new TextView(this);
        tvLabel.setText(label);
        tvLabel.setTextColor(0xFF8A6B78);
        tvLabel.setTextSize(12);
        tvLabel.setPadding(0, 0, 0, 4);
        slot.addView(tvLabel);

        final ImageView iv = new ImageView(this);
        iv.setAdjustViewBounds(true);
        iv.setMaxHeight(600);
        iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
        iv.setBackgroundColor(0xFFF7D9E4);
        iv.setMinimumHeight(60);
        slot.addView(iv);
        llImages.addView(slot);

        if (path == null || path.isEmpty()) {
            slot.setVisibility(View.GONE);
            return;
        }
        // The bitmap is fetched off the main thread, and the result is applied through
        // runOnUiThread because views may only be changed on the UI thread.
        new Thread(new Runnable() {
            @Override public void run() {
                final Bitmap bmp = Api.image(path);
                runOnUiThread(new Runnable() {
                    @Override public void run() {
                        // A null bitmap hides the whole slot, label included.
                        if (bmp != null) iv.setImageBitmap(bmp);
                        else slot.setVisibility(View.GONE);
                    }
                });
            }
        }).start();
    }

    /**
     * Posts form to path on a worker thread, then on the UI thread shows the reply's msg (or
     * nothing if it has none) and closes the screen whatever the outcome.
     */
    private void mutate(final String path, final Map<String, String> form) {
        final Map<String, String> f = form == null ? new HashMap<String, String>() : form;
        new Thread(new Runnable() {
            @Override public void run() {
                final JSONObject r = Api.postForm(path, f);
                runOnUiThread(new Runnable() {
                    @Override public void run() {
                        Toast.makeText(AdminDetailActivity.this, r.optString("msg", ""), Toast.LENGTH_SHORT).show();
                        finish();
                    }
                });
            }
        }).start();
    }
}
