package com.brabenix.app;

import static com.brabenix.app.MaterialTest.pick;
import static com.brabenix.app.MaterialTest.text;
import static org.junit.Assert.assertEquals;

import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class PayTest extends TestSupport {

    @Test public void memberSubmitsProofForThreeCards() {
        addMember("gus", "格斯", 1, "1990-01-01");
        PayActivity a = open(PayActivity.class);
        waitUntil(() -> text(a, R.id.tvPayStatus).startsWith("🎫 联络牌余额：今日免费 2 张 · 购买 0 张 · 合计 2 张"));
        a.findViewById(R.id.btnSubmitPay).performClick();
        waitForToast("请先选择支付凭证截图");
        pick(a, R.id.btnPickProof);
        ((EditText) a.findViewById(R.id.etQuantity)).setText("3");
        a.findViewById(R.id.btnSubmitPay).performClick();
        waitForToast("已提交，请等待管理员确认");
        LinearLayout box = a.findViewById(R.id.paymentsBox);
        waitUntil(() -> box.getChildCount() == 1);
        assertEquals("#1 微信 3 张 ¥15 待确认", ((TextView) box.getChildAt(0)).getText().toString().split("\n")[0]);
    }

    @Test public void serverRefusesBadQuantityAndNonMembers() {
        Map<String, byte[]> proof = new HashMap<>();
        proof.put("proof", new byte[] {1});
        addMember("hal", "哈尔", 1, "1990-01-01");
        assertEquals("购买数量须为 1-99 张", Api.postMultipart("/api/pay/submit",
                form("method", "1", "quantity", "100"), proof, form()).optString("msg"));
        assertEquals("请上传付款凭证", Api.postMultipart("/api/pay/submit",
                form("method", "1", "quantity", "1"), new HashMap<>(), form()).optString("msg"));
        addUser("ivy", "艾薇", 2, "1990-01-01");
        login("ivy", "666666");
        assertEquals("该功能仅对会员开放", Api.postMultipart("/api/pay/submit",
                form("method", "1", "quantity", "1"), proof, form()).optString("msg"));
        PayActivity a = open(PayActivity.class);
        waitUntil(() -> text(a, R.id.tvPayStatus).startsWith("联络牌仅会员可购买"));
    }
}
