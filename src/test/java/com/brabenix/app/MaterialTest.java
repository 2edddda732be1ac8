package com.brabenix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import java.io.ByteArrayInputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class MaterialTest extends TestSupport {
    private static int picks;

    /** Clicks the pick button and feeds back a PNG through the content resolver, as a user's pick. */
    static void pick(Activity a, int button) {
        a.findViewById(button).performClick();
        Intent request = shadowOf(a).getNextStartedActivityForResult().intent;
        Uri uri = Uri.parse("content://pics/" + (++picks));
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(uri,
                new ByteArrayInputStream(new byte[] {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10}));
        shadowOf(a).receiveResult(request, Activity.RESULT_OK, new Intent().setData(uri));
    }


    private static MaterialActivity openLoaded() {
        MaterialActivity a = open(MaterialActivity.class);
        waitUntil(() -> !text(a, R.id.tvMaterialStatus).isEmpty());
        return a;
    }

    private static void fill(Activity a, String... idValues) {
        int[] ids = {R.id.etRealName, R.id.etIdCard, R.id.etOccupation, R.id.etAddrCountry, R.id.etAddrProvince,
                R.id.etAddrCity, R.id.etAddrCounty, R.id.etCriteria};
        for (int i = 0; i < ids.length; i++) ((EditText) a.findViewById(ids[i])).setText(idValues[i]);
    }

    private static void submit(Activity a, String toast) {
        ShadowToast.reset();
        a.findViewById(R.id.btnSubmitMaterial).performClick();
        waitForToast(toast);
    }

    @Test public void incompleteOrUncommittedMaterialIsRefused() {
        addUser("bob", "鲍勃", 1, "1990-01-01");
        login("bob", "666666");
        MaterialActivity a = openLoaded();
        fill(a, "李鲍勃", "110101199001011234", "", "中国", "广东", "深圳", "南山", "真诚");
        ((CheckBox) a.findViewById(R.id.cbCommitment)).setChecked(true);
        submit(a, "请填写全部材料信息（联系手机可不填）");
        ((EditText) a.findViewById(R.id.etOccupation)).setText("医生");
        ((CheckBox) a.findViewById(R.id.cbCommitment)).setChecked(false);
        submit(a, "须勾选材料真实性承诺书");
        assertEquals(null, Api.get("/api/material").optJSONObject("material"));
    }

    @Test public void submittedMaterialWaitsForReviewRefillsAndKeepsItsPhotoWhenResubmitted() {
        addUser("cat", "凯特", 2, "1993-03-03");
        login("cat", "666666");
        MaterialActivity a = openLoaded();
        fill(a, "赵凯特", "110101199303031234", "护士", "中国", "广东", "广州", "天河", "善良");
        pick(a, R.id.btnPickPhoto);
        ((CheckBox) a.findViewById(R.id.cbCommitment)).setChecked(true);
        submit(a, "材料已提交，请等待管理员审核");
        MaterialActivity refilled = openLoaded();
        waitUntil(() -> text(refilled, R.id.etRealName).equals("赵凯特"));
        assertEquals("材料审核状态：待审核", text(refilled, R.id.tvMaterialStatus));
        assertEquals("天河", text(refilled, R.id.etAddrCounty));
        assertEquals("善良", text(refilled, R.id.etCriteria));
        loginAdmin();
        JSONObject m = Api.get("/api/admin/materials?status=0").optJSONArray("materials").optJSONObject(0);
        Api.postForm("/api/admin/material/pass", form("id", m.optString("id")));
        login("cat", "666666");
        MaterialActivity b = openLoaded();
        waitUntil(() -> text(b, R.id.tvMaterialStatus).equals("材料审核状态：已通过"));
        ((CheckBox) b.findViewById(R.id.cbCommitment)).setChecked(true);
        submit(b, "材料已提交，请等待管理员审核");
        waitUntil(() -> text(b, R.id.tvMaterialStatus).equals("材料审核状态：待审核"));
        loginAdmin();
        JSONObject again = Api.get("/api/admin/materials?status=0").optJSONArray("materials").optJSONObject(0);
        assertTrue(m.optString("photo").startsWith("/files/"));
        assertEquals(m.optString("photo"), again.optString("photo"));
    }

    @Test public void vipAppliesForSvipAgainAfterRejectionAndNonVipCannot() {
        addMember("eve", "伊芙", 2, "1991-01-01");
        MaterialActivity a = openLoaded();
        waitUntil(() -> a.findViewById(R.id.btnApplySvip).getVisibility() == View.VISIBLE);
        pick(a, R.id.btnPickIdFront);
        pick(a, R.id.btnPickIdBack);
        pick(a, R.id.btnPickSingleProof);
        a.findViewById(R.id.btnApplySvip).performClick();
        waitForToast("高级会员申请已提交，请等待管理员审核");
        waitUntil(() -> text(a, R.id.tvSvipStatus).startsWith("⏳ 高级会员申请审核中"));
        assertEquals(View.GONE, a.findViewById(R.id.btnApplySvip).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.btnPickIdFront).getVisibility());
        loginAdmin();
        JSONObject s = Api.get("/api/admin/svip?svipStatus=1").optJSONArray("svips").optJSONObject(0);
        Api.postForm("/api/admin/svip/reject", form("id", s.optString("id"), "remark", "证明不清"));
        login("eve", "666666");
        MaterialActivity b = openLoaded();
        waitUntil(() -> text(b, R.id.tvSvipStatus).equals("❌ 申请被驳回：证明不清——补充完善后可重新申请。"));
        pick(b, R.id.btnPickSingleProof);
        b.findViewById(R.id.btnApplySvip).performClick();
        waitUntil(() -> text(b, R.id.tvSvipStatus).startsWith("⏳ 高级会员申请审核中"));
        loginAdmin();
        JSONObject again = Api.get("/api/admin/svip?svipStatus=1").optJSONArray("svips").optJSONObject(0);
        assertEquals(s.optString("idCardFront"), again.optString("idCardFront"));
        assertEquals(s.optString("idCardBack"), again.optString("idCardBack"));

        addUser("fay", "菲", 2, "1990-01-01");
        submitMaterial("fay", "深圳");
        MaterialActivity c = openLoaded();
        waitUntil(() -> text(c, R.id.tvMaterialStatus).startsWith("材料审核状态"));
        assertEquals(View.GONE, c.findViewById(R.id.btnApplySvip).getVisibility());
        assertEquals(View.GONE, c.findViewById(R.id.tvSvipStatus).getVisibility());
    }
}
