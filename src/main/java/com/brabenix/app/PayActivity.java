/*
 * Lets a member buy contact cards by paying through a displayed QR code and uploading a screenshot
 * as proof. onCreate wires the quantity field to a live total, loads two QR images and fetches the
 * balance and payment history from /api/pay. Picking an image stores its Uri in proofUri through
 * onActivityResult. submit reads that image, posts it as multipart with the method and quantity,
 * then clears the selection and refreshes. Both the total and submit take the quantity from
 * parseQuantity, so the price shown matches the quantity sent.
 */
package com.brabenix.app;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** 联络牌购买：展示收款二维码，用户选择数量并上传支付凭证提交。 */
public class PayActivity extends AppCompatActivity {

    /**
     * Request code matched in onActivityResult to recognize the proof-image picker result.
     */
    private static final int REQ_PROOF = 2001;
    private TextView tvPayStatus;
    private LinearLayout paymentsBox;
    private EditText etQuantity;
    private TextView tvTotalAmount;
    /**
     * Set only by a successful pick and reset after each submit reply, so a second submission
     * needs a new pick.
     */
    private Uri proofUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay);
        tvPayStatus = findViewById(R.id.tvPayStatus);
        paymentsBox = findViewById(R.id.paymentsBox);
        etQuantity = findViewById(R.id.etQuantity);
        tvTotalAmount = findViewById(R.id.tvTotalAmount);
        etQuantity.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            // Runs on every edit, so the total tracks the field even while it holds an invalid
            // value such as an empty string.
            public void afterTextChanged(Editable s) { refreshTotal(); }
        });

        Button btnPick = findViewById(R.id.btnPickProof);
        btnPick.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent it = new Intent(Intent.ACTION_GET_CONTENT);
                it.setType("image/*");
                startActivityForResult(Intent.createChooser(it, "选择支付凭证截图"), REQ_PROOF);
            }
        });
        Button btnSubmit = findViewById(R.id.btnSubmitPay);
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { submit(); }
        });

        // 展示收款二维码
        loadQr(findViewById(R.id.ivQrWechat), "/demo/pay_wx.png");
        loadQr(findViewById(R.id.ivQrAlipay), "/demo/pay_zfb.png");

        refreshTotal();
        refresh();
    }

    /** 实时计算合计：每张 5 元 */
    private void refreshTotal() {
        int q = parseQuantity();
        // Uses the clamped quantity: typing 150 shows 99 × 5 = 495, and an empty field shows 25.
        tvTotalAmount.setText("合计 " + (q * 5) + " 元");
    }

    /** 解析并规整购买数量（1–99，无法解析时为 5） */
    private int parseQuantity() {
        int q = 5;
        // Empty or non-numeric text throws NumberFormatException and leaves the default of 5.
        // Parsed values such as 0 or -3 are then raised to 1.
        try { q = Integer.parseInt(etQuantity.getText().toString().trim()); } catch (NumberFormatException e) {}
        if (q < 1) q = 1;
        if (q > 99) q = 99;
        return q;
    }

    private void loadQr(final ImageView iv, final String path) {
        new Thread(new Runnable() { public void run() {
            final Bitmap bmp = Api.image(path);
            runOnUiThread(new Runnable() { public void run() {
                // A null bitmap leaves the ImageView unchanged.
                if (bmp != null) iv.setImageBitmap(bmp);
            }});
        }}).start();
    }

    private void refresh() {
        new Thread(new Runnable() { public void run() {
            final JSONObject r = Api.get("/api/pay");
            runOnUiThread(new Runnable() { public void run() {
                if (!r.optBoolean("ok")) { Toast.makeText(PayActivity.this, r.optString("msg", "加载失败"), Toast.LENGTH_SHORT).show(); return; }
                if (r.optBoolean("isVip")) {
                    tvPayStatus.setText("🎫 联络牌余额：今日免费 " + r.optInt("free") + " 张 · 购买 " + r.optInt("bought") + " 张 · 合计 " + r.optInt("total") + " 张。\n每天赠送 2 张免费牌（当日有效，不累积），免费牌用完自动扣购买牌；购买牌 5 元/张，长期有效。");
                } else {
                    tvPayStatus.setText("联络牌仅会员可购买——提交真实材料并通过管理员审核成为会员后即可购买。");
                }
                // Old rows are removed first so repeated refreshes, such as the one after submit,
                // do not stack duplicate entries.
                paymentsBox.removeAllViews();
                JSONArray arr = r.optJSONArray("payments");
                if (arr != null) {
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject p = arr.optJSONObject(i);
                        // Non-object entries are skipped rather than rendered.
                        if (p == null) continue;
                        TextView tv = new TextView(PayActivity.this);
                        tv.setTextSize(13);
                        tv.setPadding(0, 6, 0, 6);
                        // Each entry reads as id, method, quantity text, amount and status, then
                        // the date on a second line. A remark is appended after a dot only when it
                        // is non-empty.
                        tv.setText("#" + p.optInt("id") + " " + p.optString("method") + " "
                                + p.optString("quantityText") + " ¥" + p.optString("amount")
                                + " " + p.optString("statusText")
                                + "\n" + p.optString("date")
                                + (p.optString("remark", "").isEmpty() ? "" : " · " + p.optString("remark")));
                        paymentsBox.addView(tv);
                    }
                }
            }});
        }}).start();
    }

    private void submit() {
        if (proofUri == null) { Toast.makeText(this, "请先选择支付凭证截图", Toast.LENGTH_SHORT).show(); return; }
        final int quantity = parseQuantity();
        // Writing the value back makes the field show what is actually sent, for example 0 becomes
        // 1. It also triggers refreshTotal through the watcher.
        etQuantity.setText(String.valueOf(quantity)); // 规整后的数量回写到输入框
        // The image bytes are read before the worker starts, and a null result stops the
        // submission with a toast.
        final byte[] bytes = Api.readUri(getContentResolver(), proofUri);
        if (bytes == null) { Toast.makeText(this, "凭证读取失败", Toast.LENGTH_SHORT).show(); return; }
        RadioGroup rg = findViewById(R.id.rgPayMethod);
        // Alipay maps to "2"; any other selection, including none, sends "1".
        final String method = rg.getCheckedRadioButtonId() == R.id.rbAlipay ? "2" : "1";
        final String mime = getContentResolver().getType(proofUri);
        // Only a MIME type containing jpeg gives proof.jpg. A null type or any other type, such as
        // image/webp, is named proof.png.
        final String fileName = (mime != null && mime.contains("jpeg")) ? "proof.jpg" : "proof.png";
        new Thread(new Runnable() { public void run() {
            Map<String, String> fields = new HashMap<String, String>();
            fields.put("method", method);
            fields.put("quantity", String.valueOf(quantity));
            Map<String, byte[]> files = new HashMap<String, byte[]>();
            files.put("proof", bytes);
            Map<String, String> names = new HashMap<String, String>();
            names.put("proof", fileName);
            final JSONObject r = Api.postMultipart("/api/pay/submit", fields, files, names);
            runOnUiThread(new Runnable() { public void run() {
                Toast.makeText(PayActivity.this, r.optString("msg", ""), Toast.LENGTH_LONG).show();
                // The selection is cleared whatever the server replied, so a rejected upload must
                // be picked again.
                proofUri = null;
                ((TextView) findViewById(R.id.tvProofName)).setText("未选择凭证");
                refresh();
            }});
        }}).start();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker, or a result without a data Uri, keeps any earlier selection.
        if (requestCode == REQ_PROOF && resultCode == RESULT_OK && data != null && data.getData() != null) {
            proofUri = data.getData();
            ((TextView) findViewById(R.id.tvProofName)).setText("已选择凭证图片");
        }
    }
}
