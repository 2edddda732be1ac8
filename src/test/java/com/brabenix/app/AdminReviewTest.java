package com.brabenix.app;

import static com.brabenix.app.AdminUsersTest.follow;
import static com.brabenix.app.AdminUsersTest.list;
import static com.brabenix.app.AdminUsersTest.okDialog;
import static com.brabenix.app.AdminUsersTest.query;
import static com.brabenix.app.AdminUsersTest.row;
import static com.brabenix.app.AdminUsersTest.rows;
import static com.brabenix.app.AdminUsersTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class AdminReviewTest extends TestSupport {
    /** A real 1x1 PNG for each named file part, so AdminDetailActivity can show it. */
    private static Map<String, byte[]> files(String... names) throws IOException {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB), "png", png);
        Map<String, byte[]> m = new HashMap<>();
        for (String n : names) m.put(n, png.toByteArray());
        return m;
    }

    private static String role(String username) {
        return Api.postForm("/api/login", form("username", username, "password", "666666")).optString("role");
    }

    private static void applySvip(String username) throws IOException {
        addMember(username, username, 1, "1990-01-01");
        assertTrue(Api.postMultipart("/api/material/svip/apply", form(),
                files("idCardFront", "idCardBack", "singleProof"), form()).optBoolean("ok"));
    }

    private static void pay(int quantity) throws IOException {
        assertTrue(Api.postMultipart("/api/pay/submit", form("method", "1", "quantity", "" + quantity),
                files("proof"), form()).optBoolean("ok"));
    }

    private static int squareSize() {
        MainActivity main = open(MainActivity.class, new Intent().putExtra("guest", true));
        waitUntil(() -> text(main, R.id.tvPage).startsWith("第"));
        return ((ListView) main.findViewById(R.id.lvPosts)).getAdapter().getCount();
    }

    /** Waits until the detail screen shows n uploaded images, fetched from the paths the list gave. */
    private static void imagesShown(AdminDetailActivity d, int n) {
        ViewGroup images = d.findViewById(R.id.llDetailImages);
        for (int i = 0; i < n; i++) {
            ImageView iv = (ImageView) ((ViewGroup) images.getChildAt(i)).getChildAt(1);
            waitUntil(() -> iv.getDrawable() != null);
        }
    }

    @Test public void adminPassesOneMaterialAndRejectsAnotherFromItsDetail() {
        addUser("eve", "伊芙", 2, "1992-02-02");
        submitMaterial("eve", "广州");
        addUser("fay", "菲", 2, "1993-03-03");
        submitMaterial("fay", "深圳");
        loginAdmin();
        AdminMaterialListActivity l = list(AdminMaterialListActivity.class);
        query(l, 1);
        waitUntil(() -> text(l, R.id.tvAdminPage).endsWith("共 2 份"));
        assertEquals("伊芙（eve）", text(row(l, 1), R.id.tvAmUser));
        assertEquals("待审核", text(row(l, 1), R.id.tvAmStatus));
        row(l, 1).findViewById(R.id.btnAmPass).performClick();
        okDialog(null);
        waitUntil(() -> rows(l) == 1);

        AdminDetailActivity d = follow(l, row(l, 0).findViewById(R.id.btnAmView), AdminDetailActivity.class);
        assertTrue(text(d, R.id.tvDetailInfo).contains("地址：中国广东深圳天河"));
        d.findViewById(R.id.btnDetailReject).performClick();
        okDialog("照片模糊");
        waitForToast("已驳回");
        assertTrue(d.isFinishing());
        assertEquals("VIP", role("eve"));
        assertEquals("USER", role("fay"));
        MaterialActivity m = open(MaterialActivity.class);
        waitUntil(() -> text(m, R.id.tvMaterialStatus).equals("材料审核状态：已驳回\n审核意见：照片模糊"));
    }

    @Test public void adminApprovesAPostThenTakesItDown() {
        addMember("gil", "吉尔", 1, "1990-01-01");
        assertTrue(Api.postForm("/api/post/save", form("title", "寻找有缘人", "selfIntro", "爱好旅行")).optBoolean("ok"));
        loginAdmin();
        AdminPostListActivity l = list(AdminPostListActivity.class);
        assertEquals("待审核", text(row(l, 0), R.id.tvApStatus));
        assertEquals(0, squareSize());
        row(l, 0).findViewById(R.id.btnApApprove).performClick();
        waitUntil(() -> text(row(l, 0), R.id.tvApStatus).equals("已发布"));
        assertEquals(1, squareSize());
        row(l, 0).findViewById(R.id.btnApTakedown).performClick();
        okDialog("接到投诉");
        waitUntil(() -> text(row(l, 0), R.id.tvApStatus).equals("已下架"));
        assertTrue(text(row(l, 0), R.id.tvApRemark).contains("接到投诉"));
        assertEquals(0, squareSize());
        login("gil", "666666");
        Api.postForm("/api/post/save", form("title", "再来一次", "selfIntro", "爱好读书"));
        loginAdmin();
        query(l, 1);
        waitUntil(() -> text(row(l, 0), R.id.tvApStatus).equals("待审核"));
        row(l, 0).findViewById(R.id.btnApReject).performClick();
        okDialog("内容不符合规范");
        waitUntil(() -> rows(l) == 0);
        assertEquals("已驳回", Api.get("/api/admin/posts?status=2").optJSONArray("posts").optJSONObject(0).optString("statusText"));
    }

    @Test public void confirmedPaymentAddsCardsOnceAndRejectedShowsItsRemark() throws IOException {
        addMember("hank", "汉克", 1, "1990-01-01");
        pay(3);
        pay(2);
        loginAdmin();
        AdminPaymentListActivity l = list(AdminPaymentListActivity.class);
        assertEquals("微信 · 3 张 · 15 元", text(row(l, 1), R.id.tvPayInfo).split(" · 申请")[0]);
        row(l, 1).findViewById(R.id.btnPayConfirm).performClick();
        okDialog(null);
        waitUntil(() -> text(row(l, 1), R.id.tvPayStatus).equals("已确认"));
        AdminDetailActivity d = follow(l, row(l, 0).findViewById(R.id.btnPayView), AdminDetailActivity.class);
        imagesShown(d, 1);
        d.findViewById(R.id.btnDetailReject).performClick();
        okDialog("凭证与金额不符");
        waitForToast("已驳回");
        login("hank", "666666");
        PayActivity p = open(PayActivity.class);
        waitUntil(() -> text(p, R.id.tvPayStatus).startsWith("🎫 联络牌余额：今日免费 2 张 · 购买 3 张"));
        LinearLayout box = p.findViewById(R.id.paymentsBox);
        waitUntil(() -> box.getChildCount() == 2);
        assertTrue(((TextView) box.getChildAt(0)).getText().toString().endsWith(" · 凭证与金额不符"));
    }

    @Test public void repliedFeedbackReachesTheMemberAndLeavesTheUnrepliedFilter() {
        addMember("ivy", "艾薇", 2, "1990-01-01");
        assertTrue(Api.postForm("/api/feedback/submit", form("content", "希望多办线下活动")).optBoolean("ok"));
        loginAdmin();
        AdminFeedbackListActivity l = list(AdminFeedbackListActivity.class);
        query(l, 1);
        waitUntil(() -> rows(l) == 1);
        row(l, 0).findViewById(R.id.btnFbReply).performClick();
        okDialog("已安排，谢谢");
        waitForToast("已回复");
        waitUntil(() -> rows(l) == 0);
        query(l, 2);
        waitUntil(() -> rows(l) == 1);
        assertEquals("管理员回复：已安排，谢谢", text(row(l, 0), R.id.tvFbReply));
        login("ivy", "666666");
        FeedbackActivity f = open(FeedbackActivity.class);
        waitUntil(() -> f.findViewById(R.id.feedbackBox) != null && ((ViewGroup) f.findViewById(R.id.feedbackBox)).getChildCount() == 1);
        assertEquals("平台回复：已安排，谢谢", text(((ViewGroup) f.findViewById(R.id.feedbackBox)).getChildAt(0), R.id.itemFbReply));
    }

    @Test public void svipPassedFromDetailAndRejectedWithRemark() throws IOException {
        applySvip("kim");
        applySvip("lee");
        loginAdmin();
        AdminSvipListActivity l = list(AdminSvipListActivity.class);
        assertEquals(2, rows(l));
        AdminDetailActivity d = follow(l, row(l, 1).findViewById(R.id.btnFbReply), AdminDetailActivity.class);
        imagesShown(d, 3);
        d.findViewById(R.id.btnDetailOk).performClick();
        waitForToast("已通过，该用户已成为高级会员");
        query(l, 0);
        waitUntil(() -> rows(l) == 1);
        d = follow(l, row(l, 0).findViewById(R.id.btnFbReply), AdminDetailActivity.class);
        d.findViewById(R.id.btnDetailReject).performClick();
        okDialog("证件不清晰");
        waitForToast("已驳回");
        loginAdmin();
        JSONArray decided = Api.get("/api/admin/svip").optJSONArray("svips");
        for (int i = 0; i < decided.length(); i++) {
            for (String action : new String[] {"pass", "reject"}) {
                JSONObject r = Api.postForm("/api/admin/svip/" + action, form("id", decided.optJSONObject(i).optString("id"), "remark", "再审"));
                assertEquals("该记录已处理", r.optString("msg"));
            }
        }
        JSONArray after = Api.get("/api/admin/svip").optJSONArray("svips");
        assertEquals("lee 3 kim 2", after.optJSONObject(0).optString("username") + " " + after.optJSONObject(0).optInt("svipStatus")
                + " " + after.optJSONObject(1).optString("username") + " " + after.optJSONObject(1).optInt("svipStatus"));
        assertEquals("SVIP", role("kim"));
        assertEquals("VIP", role("lee"));
        MaterialActivity m = open(MaterialActivity.class);
        waitUntil(() -> text(m, R.id.tvSvipStatus).startsWith("❌ 申请被驳回：证件不清晰"));
        assertEquals(View.VISIBLE, m.findViewById(R.id.btnApplySvip).getVisibility());
    }

    @Test public void listsFilterByAgeAndAddress() {
        addMember("pam", "帕姆", 2, "1980-01-01");
        addUser("quinn", "奎因", 2, "2000-01-01");
        submitMaterial("quinn", "深圳");
        loginAdmin();
        AdminMaterialListActivity l = list(AdminMaterialListActivity.class);
        type(l, R.id.etAdminAddress, "深圳");
        query(l, 0);
        waitUntil(() -> rows(l) == 1);
        assertEquals("奎因（quinn）", text(row(l, 0), R.id.tvAmUser));
        type(l, R.id.etAdminAddress, "");
        type(l, R.id.etAdminAgeMin, "40");
        query(l, 2);
        waitUntil(() -> text(l, R.id.tvAdminPage).endsWith("共 1 份") && text(row(l, 0), R.id.tvAmUser).startsWith("帕姆"));
    }
}
