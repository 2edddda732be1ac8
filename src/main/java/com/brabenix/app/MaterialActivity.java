/*
 * Collects a member's authenticity material and an optional photo and posts them as a multipart
 * form, and for VIP members it also collects three images for the senior-member application.
 * onCreate wires pickers and buttons, then refresh loads saved material from the server on a
 * background thread and, back on the UI thread, fills blank inputs, the status text and the
 * senior-member section. Picked image Uris come back through onActivityResult and wait in fields
 * until submit or applySvip reads them, sends them and clears them. After each submission, refresh
 * runs again, so the shown state always follows the server's latest response.
 */
package com.brabenix.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * 真实性材料填写 + 提交（含照片）。
 * <p>
 * 普通会员：填写并提交真实性材料（照片选填）→ 等待管理员审核，通过即成为会员。
 * VIP 会员：额外有"高级会员申请"区块——上传身份证正反面 + 单身证明图片提交申请，
 *          待管理员审核，通过后每日 4 张免费联络牌，驳回后可补充完善重新申请。
 */
public class MaterialActivity extends AppCompatActivity {

    /**
     * Request codes let onActivityResult tell which picker returned; each pick button passes its
     * own code to pick.
     */
    private static final int REQ_PHOTO = 3001;
    private static final int REQ_ID_FRONT = 3002;
    private static final int REQ_ID_BACK = 3003;
    private static final int REQ_SINGLE_PROOF = 3004;

    /**
     * Picked images are held only as Uris; their bytes are read on the UI thread when the user
     * submits, and the fields are reset to null after each server response.
     */
    private Uri photoUri;
    private Uri idFrontUri, idBackUri, singleProofUri;
    /**
     * Shared by the hobby dialog, refresh and submit; the set removes duplicates, while display
     * and upload order come from HOBBY_OPTIONS.
     */
    private final Set<String> hobbySet = new LinkedHashSet<>();
    /**
     * Filled by refresh from the server response and read by renderSvipSection; it stays empty
     * until a response with ok true arrives.
     */
    private String role = "";

    // 可选项：下拉选"未填写"即不提交该项
    private static final String[] INCOME_OPTIONS = {
            "未填写", "3000元以下", "3000~5000元", "5000~10000元",
            "10000~20000元", "20000元以上"
    };
    /**
     * Shared by the house and car spinners.
     */
    private static final String[] YES_NO_OPTIONS = {"未填写", "有", "无"};
    private static final String[] EDUCATION_OPTIONS = {
            "未填写", "博士", "硕士", "本科", "大专", "高中", "中专", "初中及以下"
    };
    /** 爱好多选预设项。 */
    private static final String[] HOBBY_OPTIONS = {
            "读书", "跑步", "音乐", "旅行", "烹饪", "摄影", "钓鱼", "舞蹈",
            "书法", "种花养草", "看电影", "下棋"
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_material);

        // Each spinner starts on index 0, "未填写", which submit treats as leaving that field out.
        bindSpinner(R.id.spIncome, INCOME_OPTIONS);
        bindSpinner(R.id.spHouse, YES_NO_OPTIONS);
        bindSpinner(R.id.spCar, YES_NO_OPTIONS);
        bindSpinner(R.id.spEducation, EDUCATION_OPTIONS);

        findViewById(R.id.btnPickHobby).setOnClickListener(v -> showHobbyDialog());

        findViewById(R.id.btnPickPhoto).setOnClickListener(v -> pick(REQ_PHOTO));
        findViewById(R.id.btnSubmitMaterial).setOnClickListener(v -> submit());

        findViewById(R.id.btnPickIdFront).setOnClickListener(v -> pick(REQ_ID_FRONT));
        findViewById(R.id.btnPickIdBack).setOnClickListener(v -> pick(REQ_ID_BACK));
        findViewById(R.id.btnPickSingleProof).setOnClickListener(v -> pick(REQ_SINGLE_PROOF));
        findViewById(R.id.btnApplySvip).setOnClickListener(v -> applySvip());

        // Runs asynchronously, so the form is first shown blank and filled in when the response
        // arrives.
        refresh();
    }

    /** 弹出爱好多选框；已选项预先勾选，确定后显示已选结果。 */
    private void showHobbyDialog() {
        // Pre-ticks the boxes for hobbies already in hobbySet, so reopening the dialog shows the
        // earlier picks.
        boolean[] checked = new boolean[HOBBY_OPTIONS.length];
        for (int i = 0; i < HOBBY_OPTIONS.length; i++) {
            checked[i] = hobbySet.contains(HOBBY_OPTIONS[i]);
        }
        new AlertDialog.Builder(this)
                .setTitle("选择爱好（可多选）")
                .setMultiChoiceItems(HOBBY_OPTIONS, checked, (dialog, which, isChecked) -> {
                    // hobbySet is updated on each toggle; the confirm button only re-renders the
                    // label.
                    if (isChecked) hobbySet.add(HOBBY_OPTIONS[which]);
                    else hobbySet.remove(HOBBY_OPTIONS[which]);
                })
                .setPositiveButton("确定", (dialog, which) -> renderHobby())
                .setNegativeButton("取消", null)
                .show();
    }

    /** 按预设顺序展示当前已选爱好。 */
    private void renderHobby() {
        TextView tv = findViewById(R.id.tvHobbySelected);
        // An empty set shows a hint that hobbies are optional.
        if (hobbySet.isEmpty()) {
            tv.setText("未选择（可不选）");
        } else {
            StringBuilder sb = new StringBuilder();
            // Walking HOBBY_OPTIONS rather than hobbySet fixes the order: picking 音乐 and then 读书
            // shows "已选：读书,音乐".
            for (String h : HOBBY_OPTIONS) {
                if (hobbySet.contains(h)) {
                    if (sb.length() > 0) sb.append(',');
                    sb.append(h);
                }
            }
            tv.setText("已选：" + sb);
        }
    }

    /**
     * Binds a string array to a spinner with the platform's standard item and drop-down layouts.
     */
    private void bindSpinner(int spinnerId, String[] options) {
        Spinner sp = findViewById(spinnerId);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, options);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sp.setAdapter(adapter);
    }

    private void pick(int code) {
        // Any image provider may answer; the chooser result arrives in onActivityResult tagged
        // with the given code.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        startActivityForResult(Intent.createChooser(intent, "选择图片"), code);
    }

    private void refresh() {
        // The request runs off the main thread, and every view change is posted back with
        // runOnUiThread.
        new Thread(() -> {
            JSONObject resp = Api.get("/api/material");
            runOnUiThread(() -> {
                // On a failed response nothing changes, including role, so the previous screen
                // state stays.
                if (!resp.optBoolean("ok")) return;
                role = resp.optString("role");
                TextView tvStatus = findViewById(R.id.tvMaterialStatus);
                // For non-VIP users this intro is shown, but it is overwritten below whenever
                // saved material exists.
                if (!resp.optBoolean("isVip")) {
                    tvStatus.setText("提交真实材料，经管理员审核通过后即成为会员（无需缴费）。");
                }
                // Without saved material no fields are pre-filled and renderSvipSection is not
                // called, so the senior-member views keep their current visibility.
                JSONObject m = resp.optJSONObject("material");
                if (m != null) {
                    // 顶部仅显示审核状态
                    tvStatus.setText("材料审核状态：" + m.optString("statusText") +
                            (m.optString("remark", "").isEmpty() ? "" :
                                    "\n审核意见：" + m.optString("remark")));
                    // 已保存的材料回填到空输入框
                    setIfEmpty(R.id.etRealName, m.optString("realName"));
                    setIfEmpty(R.id.etIdCard, m.optString("idCard"));
                    setIfEmpty(R.id.etOccupation, m.optString("occupation"));
                    setSpinnerIfEmpty(R.id.spEducation, EDUCATION_OPTIONS,
                            m.optString("education"));
                    String hobby = m.optString("hobby");
                    if (!hobby.isEmpty()) {
                        // Saved hobbies are comma-separated; each trimmed, non-blank part is
                        // added, so "读书, 音乐" adds 读书 and 音乐.
                        for (String h : hobby.split(",")) {
                            if (!h.trim().isEmpty()) hobbySet.add(h.trim());
                        }
                        renderHobby();
                    }
                    setSpinnerIfEmpty(R.id.spIncome, INCOME_OPTIONS,
                            m.optString("monthlyIncome"));
                    setSpinnerIfEmpty(R.id.spHouse, YES_NO_OPTIONS,
                            m.optString("houseStatus"));
                    setSpinnerIfEmpty(R.id.spCar, YES_NO_OPTIONS,
                            m.optString("carStatus"));
                    setIfEmpty(R.id.etAddrCountry, m.optString("addrCountry"));
                    setIfEmpty(R.id.etAddrProvince, m.optString("addrProvince"));
                    setIfEmpty(R.id.etAddrCity, m.optString("addrCity"));
                    setIfEmpty(R.id.etAddrCounty, m.optString("addrCounty"));
                    setIfEmpty(R.id.etPhone, m.optString("phone"));
                    setIfEmpty(R.id.etCriteria, m.optString("criteria"));
                    renderSvipSection(m);
                }
            });
        }).start();
    }

    private void renderSvipSection(JSONObject m) {
        // Status codes used below: 1 pending, 2 approved, 3 rejected; a missing value reads as 0.
        int svipStatus = m == null ? 0 : m.optInt("svipStatus");
        boolean isVipOrSvip = "VIP".equals(role) || "SVIP".equals(role);
        // The apply controls appear only for role VIP with no pending or approved application,
        // e.g. status 0 or 3; an SVIP never sees them.
        boolean showApply = "VIP".equals(role)
                && svipStatus != 1 && svipStatus != 2;
        TextView tvSvip = findViewById(R.id.tvSvipStatus);
        findViewById(R.id.tvSvipHeader).setVisibility(
                isVipOrSvip || "SVIP".equals(role) ? View.VISIBLE : View.GONE);
        if (isVipOrSvip) {
            // Default text for status 0 or any code other than 1, 2 or 3.
            String svipText = "高级会员每日 4 张免费联络牌（普通会员每日 2 张）。";
            if (svipStatus == 1) svipText = "⏳ 高级会员申请审核中，管理员将在一周内完成审核，请耐心等待。";
            else if (svipStatus == 2) svipText = "⭐ 您已是高级会员：每日 4 张免费联络牌。";
            else if (svipStatus == 3) svipText = "❌ 申请被驳回：" + m.optString("svipRemark", "")
                    + "——补充完善后可重新申请。";
            tvSvip.setVisibility(View.VISIBLE);
            tvSvip.setText(svipText);
        } else {
            tvSvip.setVisibility(View.GONE);
        }
        // A single visibility value keeps all seven apply controls shown or hidden together.
        int show = showApply ? View.VISIBLE : View.GONE;
        findViewById(R.id.btnPickIdFront).setVisibility(show);
        findViewById(R.id.tvIdFrontName).setVisibility(show);
        findViewById(R.id.btnPickIdBack).setVisibility(show);
        findViewById(R.id.tvIdBackName).setVisibility(show);
        findViewById(R.id.btnPickSingleProof).setVisibility(show);
        findViewById(R.id.tvSingleProofName).setVisibility(show);
        findViewById(R.id.btnApplySvip).setVisibility(show);
    }

    private void setIfEmpty(int resId, String v) {
        EditText et = findViewById(resId);
        // Fills a field only when it is blank after trimming and a value was supplied.
        if (et.getText().toString().trim().isEmpty() && v != null) et.setText(v);
    }

    /** 按已保存值定位 Spinner 选中项；"未填写"或不存在时保持默认。 */
    private void setSpinnerIfEmpty(int spinnerId, String[] options, String saved) {
        // Unset values leave the spinner where it is; a saved value that matches no option also
        // leaves it unchanged.
        if (saved == null || saved.isEmpty() || "未填写".equals(saved)) return;
        Spinner sp = findViewById(spinnerId);
        for (int i = 0; i < options.length; i++) {
            if (options[i].equals(saved)) {
                sp.setSelection(i);
                break;
            }
        }
    }

    private void submit() {
        // Values are read and trimmed on the UI thread and captured as finals for the background
        // thread.
        final String realName = ((EditText) findViewById(R.id.etRealName)).getText().toString().trim();
        final String idCard = ((EditText) findViewById(R.id.etIdCard)).getText().toString().trim();
        final String occupation = ((EditText) findViewById(R.id.etOccupation)).getText().toString().trim();
        // 可选项：选"未填写"时不提交该字段
        final String education = selectedOption(R.id.spEducation);
        final String income = selectedOption(R.id.spIncome);
        final String house = selectedOption(R.id.spHouse);
        final String car = selectedOption(R.id.spCar);
        final String addrCountry = ((EditText) findViewById(R.id.etAddrCountry)).getText().toString().trim();
        final String addrProvince = ((EditText) findViewById(R.id.etAddrProvince)).getText().toString().trim();
        final String addrCity = ((EditText) findViewById(R.id.etAddrCity)).getText().toString().trim();
        final String addrCounty = ((EditText) findViewById(R.id.etAddrCounty)).getText().toString().trim();
        final String phone = ((EditText) findViewById(R.id.etPhone)).getText().toString().trim();
        final String criteria = ((EditText) findViewById(R.id.etCriteria)).getText().toString().trim();
        final boolean commitCb = ((CheckBox) findViewById(R.id.cbCommitment)).isChecked();
        // 必填：真实姓名、证件号码、职业、4 级地址、条件（criteria）；
        // 联系手机 / 爱好 / 收入 / 房产 / 车产 / 学历可留空。
        if (realName.isEmpty() || idCard.isEmpty() || occupation.isEmpty()
                || addrCountry.isEmpty() || addrProvince.isEmpty()
                || addrCity.isEmpty() || addrCounty.isEmpty() || criteria.isEmpty()) {
            Toast.makeText(this, "请填写全部材料信息（联系手机可不填）",
                    Toast.LENGTH_SHORT).show();
            return;
        }
        // 必须勾选「材料真实性承诺书」
        if (!commitCb) {
            Toast.makeText(this, "须勾选材料真实性承诺书", Toast.LENGTH_LONG).show();
            return;
        }
        // The photo is optional; a Uri that was picked but yields no bytes aborts the whole
        // submit.
        final byte[] photo = photoUri == null ? null : Api.readUri(getContentResolver(), photoUri);
        if (photoUri != null && photo == null) {
            Toast.makeText(this, "图片读取失败", Toast.LENGTH_SHORT).show();
            return;
        }
        new Thread(() -> {
            // Only non-empty optional fields are added, so the request carries no keys for fields
            // the user left unset.
            Map<String, String> fields = new HashMap<>();
            fields.put("realName", realName);
            fields.put("idCard", idCard);
            fields.put("occupation", occupation);
            if (!"未填写".equals(education)) fields.put("education", education);
            // Built in HOBBY_OPTIONS order, matching the label from renderHobby.
            if (!hobbySet.isEmpty()) {
                StringBuilder hb = new StringBuilder();
                for (String h : HOBBY_OPTIONS) {
                    if (hobbySet.contains(h)) {
                        if (hb.length() > 0) hb.append(',');
                        hb.append(h);
                    }
                }
                fields.put("hobby", hb.toString());
            }
            if (!"未填写".equals(income)) fields.put("monthlyIncome", income);
            if (!"未填写".equals(house)) fields.put("houseStatus", house);
            if (!"未填写".equals(car)) fields.put("carStatus", car);
            fields.put("addrCountry", addrCountry);
            fields.put("addrProvince", addrProvince);
            fields.put("addrCity", addrCity);
            fields.put("addrCounty", addrCounty);
            if (!phone.isEmpty()) fields.put("phone", phone);
            fields.put("criteria", criteria);
            // Always "on" here, since an unticked box already returned above.
            fields.put("commitment", "on");
            Map<String, byte[]> files = new HashMap<>();
            Map<String, String> names = new HashMap<>();
            if (photo != null) {
                files.put("photo", photo);
                // The upload file name is derived from the MIME type through extName.
                names.put("photo", extName(photoUri));
            }
            JSONObject resp = Api.postMultipart("/api/material/submit", fields, files, names);
            runOnUiThread(() -> {
                // The server's msg is shown whatever the outcome, and an absent msg shows an empty
                // toast.
                Toast.makeText(this, resp.optString("msg", ""), Toast.LENGTH_LONG).show();
                // 提交后清空待选照片并还原提示
                photoUri = null;
                ((TextView) findViewById(R.id.tvPhotoName)).setText(
                        "未选择照片（可不选，重新提交时沿用原照片）");
                // Reloads status and the senior-member section from the server.
                refresh();
            });
        }).start();
    }

    private void applySvip() {
        // Each of the three images is optional here; this request sends no text fields, only the
        // images that were picked.
        final byte[] front = idFrontUri == null ? null : Api.readUri(getContentResolver(), idFrontUri);
        final byte[] back = idBackUri == null ? null : Api.readUri(getContentResolver(), idBackUri);
        final byte[] proof = singleProofUri == null ? null : Api.readUri(getContentResolver(), singleProofUri);
        // A picked image whose bytes cannot be read stops the request, so no partial set is sent.
        if ((idFrontUri != null && front == null) || (idBackUri != null && back == null)
                || (singleProofUri != null && proof == null)) {
            Toast.makeText(this, "图片读取失败", Toast.LENGTH_SHORT).show();
            return;
        }
        new Thread(() -> {
            Map<String, String> fields = new HashMap<>();
            Map<String, byte[]> files = new HashMap<>();
            Map<String, String> names = new HashMap<>();
            // File names are fixed with a .jpg extension whatever the image's real type.
            if (front != null) { files.put("idCardFront", front); names.put("idCardFront", "id_front.jpg"); }
            if (back != null) { files.put("idCardBack", back); names.put("idCardBack", "id_back.jpg"); }
            if (proof != null) { files.put("singleProof", proof); names.put("singleProof", "single_proof.jpg"); }
            JSONObject resp = Api.postMultipart("/api/material/svip/apply", fields, files, names);
            runOnUiThread(() -> {
                Toast.makeText(this, resp.optString("msg", ""), Toast.LENGTH_LONG).show();
                // The picks and their labels are cleared after every response, including failures,
                // so a retry needs new picks.
                idFrontUri = null;
                idBackUri = null;
                singleProofUri = null;
                ((TextView) findViewById(R.id.tvIdFrontName)).setText("未选择身份证正面照");
                ((TextView) findViewById(R.id.tvIdBackName)).setText("未选择身份证反面照");
                ((TextView) findViewById(R.id.tvSingleProofName)).setText("未选择单身证明图片");
                refresh();
            });
        }).start();
    }

    /** 取下拉框当前选中项；未加载时回退为"未填写"。 */
    private String selectedOption(int spinnerId) {
        // getSelectedItem returns null when the spinner has no adapter data; the fallback counts
        // that as unset.
        Object sel = ((Spinner) findViewById(spinnerId)).getSelectedItem();
        return sel == null ? "未填写" : sel.toString();
    }

    private String extName(Uri uri) {
        String mime = getContentResolver().getType(uri);
        // Any MIME type containing "jpeg", such as image/jpeg, gives photo.jpg; every other or
        // unknown type gives photo.png.
        return mime != null && mime.contains("jpeg") ? "photo.jpg" : "photo.png";
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or a result without a Uri is ignored, and the earlier pick for that
        // slot stays.
        if (resultCode == RESULT_OK && data != null && data.getData() != null) {
            if (requestCode == REQ_PHOTO) {
                // Only the Uri is kept here; its bytes are read later, at submit time.
                photoUri = data.getData();
                ((TextView) findViewById(R.id.tvPhotoName)).setText("已选择照片");
            } else if (requestCode == REQ_ID_FRONT) {
                idFrontUri = data.getData();
                ((TextView) findViewById(R.id.tvIdFrontName)).setText("已选择身份证正面照");
            } else if (requestCode == REQ_ID_BACK) {
                idBackUri = data.getData();
                ((TextView) findViewById(R.id.tvIdBackName)).setText("已选择身份证反面照");
            } else if (requestCode == REQ_SINGLE_PROOF) {
                singleProofUri = data.getData();
                ((TextView) findViewById(R.id.tvSingleProofName)).setText("已选择单身证明图片");
            }
        }
    }
}
