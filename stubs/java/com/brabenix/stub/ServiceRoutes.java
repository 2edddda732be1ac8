package com.brabenix.stub;

import static com.brabenix.stub.Backend.*;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/** Routes of the backend stand-in: material + SVIP apply, pay, feedback, messages/chat. */
class ServiceRoutes {

    /** The material's text fields, as sent by MaterialActivity and read back by it. */
    private static final String[] FIELDS = {"realName", "idCard", "occupation", "education", "hobby",
            "monthlyIncome", "houseStatus", "carStatus", "addrCountry", "addrProvince", "addrCity",
            "addrCounty", "phone", "criteria"};
    private static final String[] REQUIRED = {"realName", "idCard", "occupation", "addrCountry",
            "addrProvince", "addrCity", "addrCounty", "criteria"};

    static void register(Backend b) {
        b.register("/api/material", req -> {
            User u = req.requireLogin();
            Material m = b.materialOf(u.id);
            JSONObject mj = null;
            if (m != null) {
                mj = json("statusText", AUDIT_STATUS[m.auditStatus], "remark", m.auditRemark,
                        "svipStatus", m.svipStatus, "svipRemark", m.svipRemark);
                for (String f : FIELDS) mj.put(f, Material.class.getField(f).get(m));
            }
            return json("ok", true, "role", u.role, "isVip", isMember(u), "material", mj);
        });
        b.register("/api/material/submit", req -> {
            User u = req.requireLogin();
            if ("ADMIN".equals(u.role)) return refuse("管理员无需提交材料");
            for (String f : REQUIRED) {
                if (req.param(f).isEmpty()) return refuse("请填写全部材料信息（联系手机可不填）");
            }
            if (!"on".equals(req.param("commitment"))) return refuse("须勾选材料真实性承诺书");
            Material m = b.materialOf(u.id);
            if (m == null) {
                m = b.materials.add(new Material());
                m.userId = u.id;
            }
            for (String f : FIELDS) Material.class.getField(f).set(m, req.param(f));
            byte[] photo = req.file("photo");
            if (photo != null) m.photo = b.saveImage(photo);
            m.commitment = true;
            m.auditStatus = 0;
            m.auditRemark = "";
            return ok("材料已提交，请等待管理员审核");
        });
        b.register("/api/material/svip/apply", req -> {
            User u = req.requireLogin();
            Material m = b.materialOf(u.id);
            if (!"VIP".equals(u.role) || m == null) return refuse("仅会员可申请高级会员");
            if (m.svipStatus == 1) return refuse("高级会员申请审核中，请耐心等待");
            byte[] front = req.file("idCardFront"), back = req.file("idCardBack"), single = req.file("singleProof");
            if ((front == null && m.idCardFront.isEmpty()) || (back == null && m.idCardBack.isEmpty())
                    || (single == null && m.singleProof.isEmpty())) {
                return refuse("请上传身份证正反面及单身证明");
            }
            if (front != null) m.idCardFront = b.saveImage(front);
            if (back != null) m.idCardBack = b.saveImage(back);
            if (single != null) m.singleProof = b.saveImage(single);
            m.svipStatus = 1;
            m.svipRemark = "";
            m.svipApplyTime = now();
            return ok("高级会员申请已提交，请等待管理员审核");
        });

        b.register("/api/pay", req -> {
            User u = req.requireLogin();
            int free = b.freeLeft(u);
            JSONArray arr = new JSONArray();
            for (Payment p : newest(b.payments.values(), p -> p.userId == u.id)) {
                arr.put(json("id", p.id, "method", PAY_METHOD[p.method], "quantityText", p.quantity + " 张",
                        "amount", p.amount, "statusText", PAYMENT_STATUS[p.status], "date", date(p.createTime),
                        "remark", p.remark));
            }
            return json("ok", true, "isVip", isMember(u), "free", free, "bought", u.boughtCards,
                    "total", free + u.boughtCards, "payments", arr);
        });
        b.register("/api/pay/submit", req -> {
            User u = req.requireMember();
            int method = req.intParam("method", 0), quantity = req.intParam("quantity", 0);
            if (method != 1 && method != 2) return refuse("请选择支付方式");
            if (quantity < 1 || quantity > 99) return refuse("购买数量须为 1-99 张");
            byte[] proof = req.requireFile("proof", "请上传付款凭证");
            Payment p = b.payments.add(new Payment());
            p.userId = u.id;
            p.method = method;
            p.quantity = quantity;
            p.amount = CARD_PRICE * quantity;
            p.proof = b.saveImage(proof);
            return ok("已提交，请等待管理员确认");
        });

        b.register("/api/feedback", req -> {
            User u = req.requireLogin();
            JSONArray arr = new JSONArray();
            for (Feedback f : newest(b.feedbacks.values(), f -> f.userId == u.id)) {
                arr.put(json("content", f.content, "reply", f.reply, "date", date(f.createTime)));
            }
            return json("ok", true, "isVip", isMember(u), "feedbacks", arr);
        });
        b.register("/api/feedback/submit", req -> {
            User u = req.requireMember();
            if (req.param("content").length() < 5) return refuse("反馈内容至少5个字符");
            Feedback f = b.feedbacks.add(new Feedback());
            f.userId = u.id;
            f.content = req.param("content");
            return ok("反馈已提交");
        });

        b.register("/api/messages", req -> {
            User u = req.requireLogin();
            if (!isMember(u)) return json("ok", true, "isVip", false, "msg", "私信平台仅对会员开放");
            Map<Long, Message> last = new LinkedHashMap<>();   // peer -> last message, newest first
            Map<Long, Integer> unread = new HashMap<>();
            for (Message m : newest(b.messages.values(), m -> m.fromId == u.id || m.toId == u.id)) {
                long peer = m.fromId == u.id ? m.toId : m.fromId;
                last.putIfAbsent(peer, m);
                unread.merge(peer, m.toId == u.id && !m.read ? 1 : 0, Integer::sum);
            }
            JSONArray arr = new JSONArray();
            for (Map.Entry<Long, Message> e : last.entrySet()) {
                User peer = b.users.get(e.getKey());
                arr.put(json("peerId", e.getKey(), "peerNickname", peer == null ? "" : peer.nickname,
                        "lastContent", e.getValue().content, "lastTime", time(e.getValue().time),
                        "unread", unread.get(e.getKey())));
            }
            return json("ok", true, "isVip", true, "conversations", arr);
        });
        b.registerPrefix("/api/messages/", req -> {
            User u = req.requireMember();
            long peer = req.tailId();
            JSONArray arr = new JSONArray();
            for (Message m : b.messages.values()) {
                if (m.fromId == peer && m.toId == u.id) m.read = true;
                else if (m.fromId != u.id || m.toId != peer) continue;
                arr.put(json("mine", m.fromId == u.id, "content", m.content, "time", time(m.time)));
            }
            return json("ok", true, "messages", arr);
        });
        b.register("/api/message/send", req -> {
            User u = req.requireMember();
            User to = b.users.need(req.longParam("toUserId", 0), "用户不存在");
            if (to.id == u.id) return refuse("不能给自己发私信");
            if (req.param("content").isEmpty()) return refuse("请输入私信内容");
            if (!b.spendCard(u, to.id)) return refuse("联络牌已用完，请购买联络牌后再发私信");
            Message m = b.messages.add(new Message());
            m.fromId = u.id;
            m.toId = to.id;
            m.content = req.param("content");
            return ok("发送成功");
        });
    }
}
