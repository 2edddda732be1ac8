/*
 * Checks the card purchase screen: a member sees the balance, must pick a payment proof before
 * submitting, and gets a pending entry, while a non-member is refused.
 */
package com.brabenix.app;

import static com.brabenix.app.MaterialTest.pick;
import static org.junit.Assert.assertEquals;

import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;

public class PayTest extends TestSupport {

    @Test public void memberSubmitsProofForThreeCards() {
        addMember("gus", "格斯", 1, "1990-01-01");
        PayActivity a = open(PayActivity.class);
        // Before any purchase the balance is 2 free today, 0 bought and 2 in total.
        waitUntil(() -> text(a, R.id.tvPayStatus).startsWith("🎫 联络牌余额：今日免费 2 张 · 购买 0 张 · 合计 2 张"));
        a.findViewById(R.id.btnSubmitPay).performClick();
        waitForToast("请先选择支付凭证截图");
        pick(a, R.id.btnPickProof);
        ((EditText) a.findViewById(R.id.etQuantity)).setText("3");
        a.findViewById(R.id.btnSubmitPay).performClick();
        waitForToast("已提交，请等待管理员确认");
        LinearLayout box = a.findViewById(R.id.paymentsBox);
        waitUntil(() -> box.getChildCount() == 1);
        // The first line of the entry reads payment #1 by 微信, for 3 cards at ¥15, still 待确认.
        assertEquals("#1 微信 3 张 ¥15 待确认", ((TextView) box.getChildAt(0)).getText().toString().split("\n")[0]);
    }

    @Test public void nonMemberCannotBuyCards() {
        addUser("ivy", "艾薇", 2, "1990-01-01");
        login("ivy", "666666");
        PayActivity a = open(PayActivity.class);
        waitUntil(() -> text(a, R.id.tvPayStatus).startsWith("联络牌仅会员可购买"));
        pick(a, R.id.btnPickProof);
        a.findViewById(R.id.btnSubmitPay).performClick();
        // Even with a proof picked, the non-member's submit is refused and no entry appears.
        waitForToast("该功能仅对会员开放");
        assertEquals(0, ((LinearLayout) a.findViewById(R.id.paymentsBox)).getChildCount());
    }
}
