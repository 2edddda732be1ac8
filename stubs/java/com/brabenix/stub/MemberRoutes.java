package com.brabenix.stub;

import static com.brabenix.stub.Backend.*;

import com.brabenix.stub.Backend.*;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Routes of the backend stand-in: posts/square, post detail with contact cards, my posts, publish, profile. */
class MemberRoutes {

    static void register(Backend b) {
        // The square: published posts, newest first, narrowed by every filter MainActivity sends.
        b.register("/api/posts", req -> {
            String keyword = req.param("keyword");
            int gender = req.intParam("gender", 0);
            List<Post> list = new ArrayList<>();
            for (Post p : b.posts.values()) {
                User a = b.users.get(p.userId);
                if (p.status == 1 && (p.title.contains(keyword) || p.selfIntro.contains(keyword))
                        && (gender == 0 || a.gender == gender) && b.matchesAgeAddress(req, a)) list.add(p);
            }
            list.sort(Comparator.comparing((Post p) -> p.publishTime).thenComparing(p -> p.id).reversed());
            return page(json("ok", true), "posts", list, req.intParam("pageNum", 1), p -> {
                User a = b.users.get(p.userId);
                return json("id", p.id, "title", p.title, "nickname", a.nickname, "gender", genderText(a.gender),
                        "age", age(a.birthday), "date", date(p.publishTime),
                        "excerpt", p.selfIntro.length() > 50 ? p.selfIntro.substring(0, 50) + "…" : p.selfIntro);
            });
        });

        // A post's details; the contact details cost the viewer one card per author, once.
        b.registerPrefix("/api/posts/", req -> {
            Post p = b.posts.need(req.tailId(), "帖子不存在");
            User viewer = req.user, a = b.users.get(p.userId);
            boolean mine = viewer != null && viewer.id == a.id;
            if (p.status != 1 && !mine) return refuse("帖子不存在");
            Material m = b.materialOf(a.id);
            JSONObject reply = json("ok", true, "post", json("userId", a.id, "mine", mine, "nickname", a.nickname,
                    "title", p.title, "gender", genderText(a.gender), "age", age(a.birthday),
                    "date", date(p.publishTime), "selfIntro", p.selfIntro,
                    "criteria", m.criteria, "education", m.education, "monthlyIncome", m.monthlyIncome,
                    "houseStatus", m.houseStatus, "carStatus", m.carStatus, "occupation", m.occupation,
                    "hobby", m.hobby));
            if (!mine) {
                if (!isMember(viewer)) return reply.put("full", false).put("msg", "🔒 真实姓名 / 联系手机 / 地址 / 照片仅会员可见");
                int free = b.freeLeft(viewer);
                boolean seen = viewer.unlocked.contains(a.id);
                if (!b.spendCard(viewer, a.id)) {
                    return reply.put("full", false).put("msg", "🔒 联络牌已用完（今日免费牌与购买牌均为 0），购买联络牌后可查看联系方式");
                }
                String spent = seen ? "已查看过该会员，本次不扣联络牌"
                        : free > b.freeLeft(viewer) ? "本次扣除 1 张今日免费联络牌" : "本次扣除 1 张购买联络牌";
                reply.put("cardMsg", spent + "，剩余：今日免费 " + b.freeLeft(viewer) + " 张 · 购买 " + viewer.boughtCards + " 张");
            }
            return reply.put("full", true).put("sensitive", json("realName", m.realName, "phone", m.phone,
                    "address", fullAddress(m), "photo", m.photo));
        });

        b.register("/api/my/posts", req -> {
            User u = req.requireLogin();
            JSONArray arr = new JSONArray();
            for (Post p : newest(b.posts.values(), p -> p.userId == u.id)) {
                arr.put(json("id", p.id, "title", p.title, "selfIntro", p.selfIntro, "status", p.status,
                        "statusText", POST_STATUS[p.status], "remark", p.remark));
            }
            return json("ok", true, "isVip", isMember(u), "materialPassed", passed(b, u), "posts", arr);
        });
        b.register("/api/post/save", req -> {
            Post p = new Post();
            p.userId = publisher(b, req).id;
            write(p, req);
            b.posts.add(p);
            return ok("已提交，等待管理员审核");
        });
        b.register("/api/post/update", req -> {
            publisher(b, req);
            write(own(b, req), req);
            return ok("已修改，等待管理员重新审核");
        });
        b.register("/api/post/revoke", req -> {
            Post p = own(b, req);
            if (p.status != 1) return refuse("仅已发布的信息可撤回");
            p.status = 3;
            return ok("已撤回");
        });
        b.register("/api/post/delete", req -> {
            Post p = own(b, req);
            if (p.status == 1) return refuse("已发布的信息请先撤回再删除");
            b.posts.remove(p.id);
            return ok("已删除");
        });

        b.register("/api/profile", req -> {
            User u = req.requireLogin();
            return json("ok", true, "user", json("username", u.username, "role", u.role, "createTime", time(u.createTime),
                    "nickname", u.nickname, "birthday", u.birthday, "gender", u.gender));
        });
        b.register("/api/profile/update", req -> {
            User u = req.requireLogin();
            u.nickname = req.param("nickname");
            u.gender = req.intParam("gender", u.gender);
            if (!req.param("birthday").isEmpty()) u.birthday = req.param("birthday");
            return ok("资料已更新");
        });
        b.register("/api/profile/password", req -> {
            User u = req.requireLogin();
            if (!u.password.equals(req.param("oldPassword"))) return refuse("原密码错误");
            if (!req.param("newPassword").equals(req.param("confirmPassword"))) return refuse("两次输入的新密码不一致");
            u.password = req.param("newPassword");
            return ok("密码已修改");
        });
    }

    private static boolean passed(Backend b, User u) {
        Material m = b.materialOf(u.id);
        return m != null && m.auditStatus == 1;
    }

    /** The session's user when a member whose material has passed (who alone may publish). */
    private static User publisher(Backend b, Request req) {
        User u = req.requireMember();
        if (!passed(b, u)) throw new Refused("需先在【材料】页提交真实材料并经管理员审核通过，方可发布");
        return u;
    }

    /** The session user's own post named by the id sent. */
    private static Post own(Backend b, Request req) {
        User u = req.requireLogin();
        Post p = b.posts.need(req.longParam("id", 0), "帖子不存在");
        if (p.userId != u.id) throw new Refused("帖子不存在");
        return p;
    }

    /** A new or edited post takes the title and intro sent and waits for approval again. */
    private static void write(Post p, Request req) {
        p.title = req.param("title");
        p.selfIntro = req.param("selfIntro");
        p.status = 0;
        p.remark = "";
    }
}
