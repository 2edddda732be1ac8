package com.brabenix.stub;

import static com.brabenix.stub.Backend.*;

import com.brabenix.stub.Backend.*;

import org.json.JSONArray;

import java.util.List;

/** Routes of the backend stand-in: every /api/admin/... endpoint (ADMIN only). */
class AdminRoutes {

    static final String INITIAL_PASSWORD = "666666";

    /** The filter sent as an int, or null when absent (the list's "全部"). */
    static Integer code(Request req, String name) {
        return req.param(name).isEmpty() ? null : req.intParam(name, -1);
    }

    static void register(Backend b) {
        // ---------------------------------------------------------------- users
        b.register("/api/admin/users", req -> {
            req.requireAdmin();
            String keyword = req.param("keyword"), role = req.param("role");
            List<User> list = newest(b.users.values(), u ->
                    (u.username.contains(keyword) || u.nickname.contains(keyword))
                    && (role.isEmpty() || role.equals(u.role) || role.equals("VIP") && isMember(u)));
            return page(json("ok", true), "users", list, req.intParam("pageNum", 1), u -> json(
                    "id", u.id, "username", u.username, "nickname", u.nickname, "role", u.role,
                    "roleText", roleText(u.role), "status", u.status, "statusText", USER_STATUS[u.status],
                    "gender", genderText(u.gender), "age", age(u.birthday), "birthday", u.birthday,
                    "createTime", time(u.createTime)));
        });
        b.register("/api/admin/user/save", req -> {
            req.requireAdmin();
            long id = req.longParam("id", 0);
            User u = id > 0 ? b.users.need(id, "用户不存在") : new User();
            String username = req.param("username"), password = req.param("password");
            User same = b.userByName(username);
            if (same != null && same != u) return refuse("用户名已存在");
            u.username = username;
            if (!password.isEmpty() || id == 0) u.password = password.isEmpty() ? INITIAL_PASSWORD : password;
            u.nickname = req.param("nickname");
            u.birthday = req.param("birthday");
            u.gender = req.intParam("gender", 0);
            u.role = req.param("role");
            u.status = req.intParam("status", 1) == 0 ? 0 : 1;
            if (id == 0) b.users.add(u);
            return ok("已保存");
        });

        // ---------------------------------------------------------------- materials
        b.register("/api/admin/materials", req -> {
            req.requireAdmin();
            Integer status = code(req, "status");
            List<Material> list = newest(b.materials.values(), m -> (status == null || m.auditStatus == status)
                    && b.matchesAgeAddress(req, b.users.get(m.userId)));
            return page(json("ok", true), "materials", list, req.intParam("pageNum", 1), m -> {
                User u = b.users.get(m.userId);
                return json("id", m.id, "nickname", u.nickname, "username", u.username,
                        "auditStatus", m.auditStatus, "auditStatusText", AUDIT_STATUS[m.auditStatus],
                        "auditRemark", m.auditRemark, "realName", m.realName, "idCard", m.idCard,
                        "occupation", m.occupation, "phone", m.phone, "fullAddress", fullAddress(m),
                        "criteria", m.criteria, "commitmentText", m.commitment ? "已承诺" : "未承诺",
                        "createTime", time(m.createTime), "photo", m.photo, "singleProof", m.singleProof,
                        "idCardFront", m.idCardFront, "idCardBack", m.idCardBack);
            });
        });
        b.register("/api/admin/material/pass", req -> {
            req.requireAdmin();
            Material m = b.materials.need(req.longParam("id", 0), "材料不存在");
            m.auditStatus = 1;
            m.auditRemark = "";
            User u = b.users.get(m.userId);
            if ("USER".equals(u.role)) u.role = "VIP";
            return ok("已通过，该用户已成为会员");
        });
        b.register("/api/admin/material/reject", req -> {
            req.requireAdmin();
            Material m = b.materials.need(req.longParam("id", 0), "材料不存在");
            m.auditStatus = 2;
            m.auditRemark = req.param("remark");
            return ok("已驳回");
        });
        b.register("/api/admin/user/status", req -> {
            req.requireAdmin();
            User u = b.users.need(req.longParam("id", 0), "用户不存在");
            u.status = req.intParam("to", 1) == 0 ? 0 : 1;
            return ok(u.status == 0 ? "已禁用" : "已启用");
        });
        b.register("/api/admin/user/reset-password", req -> {
            req.requireAdmin();
            b.users.need(req.longParam("id", 0), "用户不存在").password = INITIAL_PASSWORD;
            return ok("密码已重置为 " + INITIAL_PASSWORD);
        });
        b.register("/api/admin/user/revoke-vip", req -> {
            req.requireAdmin();
            User u = b.users.need(req.longParam("id", 0), "用户不存在");
            if (!isMember(u)) return refuse("该用户不是会员");
            u.role = "USER";
            u.revokeReason = req.param("reason");
            Material m = b.materialOf(u.id);
            if (m != null) m.svipStatus = 0;   // a former SVIP may apply again once a member
            return ok("已取消会员资格");
        });
        b.register("/api/admin/user/delete", req -> {
            req.requireAdmin();
            long id = b.users.need(req.longParam("id", 0), "用户不存在").id;
            b.users.remove(id);
            b.materials.values().removeIf(m -> m.userId == id);
            b.posts.values().removeIf(p -> p.userId == id);
            b.feedbacks.values().removeIf(f -> f.userId == id);
            b.payments.values().removeIf(p -> p.userId == id && p.status != 1);
            return ok("已删除");
        });

        // ---------------------------------------------------------------- posts
        b.register("/api/admin/posts", req -> {
            req.requireAdmin();
            Integer status = code(req, "status");
            List<Post> list = newest(b.posts.values(), p -> (status == null || p.status == status)
                    && b.matchesAgeAddress(req, b.users.get(p.userId)));
            return page(json("ok", true), "posts", list, req.intParam("pageNum", 1), p -> {
                User u = b.users.get(p.userId);
                return json("id", p.id, "title", p.title, "status", p.status, "statusText", POST_STATUS[p.status],
                        "nickname", u.nickname, "username", u.username, "gender", genderText(u.gender),
                        "age", age(u.birthday), "publishTime", time(p.publishTime), "selfIntro", p.selfIntro,
                        "remark", p.remark);
            });
        });
        b.register("/api/admin/post/approve", req -> {
            Post p = post(b, req, 0, "只能审核待审核的信息");
            p.status = 1;
            p.publishTime = now();
            p.remark = "";
            return ok("已通过，信息已发布");
        });
        b.register("/api/admin/post/reject", req -> {
            Post p = post(b, req, 0, "只能审核待审核的信息");
            p.status = 2;
            p.remark = req.param("remark");
            return ok("已驳回");
        });
        b.register("/api/admin/post/takedown", req -> {
            Post p = post(b, req, 1, "只能下架已发布的信息");
            p.status = 4;
            p.remark = req.param("remark");
            return ok("已下架");
        });

        // ---------------------------------------------------------------- payments
        b.register("/api/admin/payments", req -> {
            req.requireAdmin();
            Integer status = code(req, "status");
            List<Payment> list = newest(b.payments.values(), p -> status == null || p.status == status);
            return page(json("ok", true), "payments", list, req.intParam("pageNum", 1), p -> {
                User u = b.users.getOrDefault(p.userId, new User());   // a deleted user's confirmed payment stays
                return json("id", p.id, "status", p.status, "statusText", PAYMENT_STATUS[p.status],
                        "nickname", u.nickname, "username", u.username, "method", PAY_METHOD[p.method],
                        "quantityText", p.quantity + " 张", "amount", p.amount, "createTime", time(p.createTime),
                        "remark", p.remark, "proof", p.proof);
            });
        });
        b.register("/api/admin/payment/confirm", req -> {
            Payment p = payment(b, req);
            p.status = 1;
            b.users.get(p.userId).boughtCards += p.quantity;
            return ok("已确认，已发放 " + p.quantity + " 张联络牌");
        });
        b.register("/api/admin/payment/reject", req -> {
            Payment p = payment(b, req);
            p.status = 2;
            p.remark = req.param("remark");
            return ok("已驳回");
        });

        // ---------------------------------------------------------------- feedback
        b.register("/api/admin/feedbacks", req -> {
            req.requireAdmin();
            Integer replied = code(req, "replied");
            List<Feedback> list = newest(b.feedbacks.values(), f -> (replied == null || f.reply.isEmpty() == (replied == 0))
                    && b.matchesAgeAddress(req, b.users.get(f.userId)));
            return page(json("ok", true), "feedbacks", list, req.intParam("pageNum", 1), f -> {
                User u = b.users.get(f.userId);
                return json("id", f.id, "nickname", u.nickname, "username", u.username,
                        "createTime", time(f.createTime), "content", f.content, "reply", f.reply);
            });
        });
        b.register("/api/admin/feedback/reply", req -> {
            req.requireAdmin();
            b.feedbacks.need(req.longParam("id", 0), "反馈不存在").reply = req.param("reply");
            return ok("已回复");
        });

        // ---------------------------------------------------------------- stats
        b.register("/api/admin/stats/today", req -> {
            req.requireAdmin();
            List<User> list = newest(b.users.values(), u -> u.createTime.toLocalDate().equals(today()));
            JSONArray rows = new JSONArray();
            for (User u : list) {
                Material m = b.materialOf(u.id);
                rows.put(json("nickname", u.nickname, "username", u.username, "roleText", roleText(u.role),
                        "createTime", time(u.createTime), "gender", genderText(u.gender), "age", age(u.birthday),
                        "occupation", m == null ? "" : m.occupation));
            }
            return json("ok", true, "date", today().toString(), "count", list.size(),
                    "statsSince", time(b.statsSince), "rows", rows);
        });

        // ---------------------------------------------------------------- SVIP
        b.register("/api/admin/svip", req -> {
            req.requireAdmin();
            Integer status = code(req, "svipStatus");
            List<Material> list = newest(b.materials.values(), m -> m.svipStatus > 0 && (status == null || m.svipStatus == status));
            return page(json("ok", true), "svips", list, req.intParam("pageNum", 1), m -> {
                User u = b.users.get(m.userId);
                return json("id", m.id, "nickname", u.nickname, "username", u.username, "realName", m.realName,
                        "idCard", m.idCard, "education", m.education, "hobby", m.hobby, "occupation", m.occupation,
                        "monthlyIncome", m.monthlyIncome, "houseStatus", m.houseStatus, "carStatus", m.carStatus,
                        "applyTime", time(m.svipApplyTime),
                        "overWeek", m.svipStatus == 1 && m.svipApplyTime.isBefore(now().minusWeeks(1)),
                        "svipStatus", m.svipStatus, "svipStatusText", SVIP_STATUS[m.svipStatus],
                        "svipRemark", m.svipRemark, "idCardFront", m.idCardFront, "idCardBack", m.idCardBack,
                        "singleProof", m.singleProof);
            });
        });
        b.register("/api/admin/svip/pass", req -> {
            Material m = svip(b, req);
            m.svipStatus = 2;
            m.svipRemark = "";
            b.users.get(m.userId).role = "SVIP";
            return ok("已通过，该用户已成为高级会员");
        });
        b.register("/api/admin/svip/reject", req -> {
            Material m = svip(b, req);
            m.svipStatus = 3;
            m.svipRemark = req.param("remark");
            return ok("已驳回");
        });
    }

    /** The post of the request's id, if it has the status an action needs. */
    static Post post(Backend b, Request req, int status, String msg) {
        req.requireAdmin();
        Post p = b.posts.need(req.longParam("id", 0), "信息不存在");
        if (p.status != status) throw new Refused(msg);
        return p;
    }

    /** The request's SVIP application, if it is still 待审核. */
    static Material svip(Backend b, Request req) {
        req.requireAdmin();
        Material m = b.materials.need(req.longParam("id", 0), "申请不存在");
        if (m.svipStatus != 1) throw new Refused("该记录已处理");
        return m;
    }

    /** The request's payment, if it is still 待确认. */
    static Payment payment(Backend b, Request req) {
        req.requireAdmin();
        Payment p = b.payments.need(req.longParam("id", 0), "记录不存在");
        if (p.status != 0) throw new Refused("该记录已处理");
        return p;
    }
}
