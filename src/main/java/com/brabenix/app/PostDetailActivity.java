/*
 * Shows one post fetched by the id passed in the launching intent. onCreate requests it on a
 * background thread and hands the JSON reply to render on the UI thread. render fills the fields
 * that are always shown, then uses the reply's top-level full flag to choose between the contact
 * area (message button, card note, occupation, hobby, sensitive block and photo) and a locked
 * notice. When there is a photo, render starts a second background thread to fetch it, and that
 * thread returns to the UI thread before it touches the ImageView.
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

import org.json.JSONObject;

/**
 * 帖子详情 —— 会员可解锁敏感信息与照片，非会员仅可见其余资料
 */
public class PostDetailActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail);
        // A missing extra yields id 0, which is still requested as /api/posts/0, and the reply's
        // ok flag then decides whether the screen stays open.
        final long id = getIntent().getLongExtra("id", 0);

        // The request runs on a plain thread so the network call stays off the main thread, and
        // only the view update is posted back through runOnUiThread.
        new Thread(new Runnable() {
            public void run() {
                final JSONObject r = Api.get("/api/posts/" + id);
                runOnUiThread(new Runnable() { public void run() { render(r); }});
            }
        }).start();
    }

    private void render(JSONObject r) {
        // A failed reply shows the server's msg, or a generic load-failure text, and closes the
        // screen. A reply with ok but no post object closes it without a message.
        if (!r.optBoolean("ok")) {
            Toast.makeText(this, r.optString("msg", "加载失败"), Toast.LENGTH_SHORT).show();
            finish(); return;
        }
        JSONObject p = r.optJSONObject("post");
        if (p == null) { finish(); return; }

        // 帖子作者信息（用于聊天）
        final long authorId = p.optLong("userId");
        // These are final so the message button's listener can capture them. mine is used only in
        // the full branch, where it hides that button on the viewer's own post.
        final boolean mine = p.optBoolean("mine");
        final String authorNickname = p.optString("nickname");

        TextView tvTitle    = findViewById(R.id.tvDetailTitle);
        TextView tvMeta     = findViewById(R.id.tvDetailMeta);
        TextView tvIntro    = findViewById(R.id.tvDetailIntro);
        TextView tvCriteria = findViewById(R.id.tvDetailCriteria);

        tvTitle.setText(p.optString("title"));
        tvMeta.setText(p.optString("nickname") + " · " + p.optString("gender")
            + " · " + p.optInt("age") + "岁 · " + p.optString("date"));
        tvIntro.setText(p.optString("selfIntro"));
        // The placeholder is used only when criteria is absent or JSON null; an empty string is
        // shown as is.
        tvCriteria.setText(p.optString("criteria", "（对方未填写）"));

        // ===== 公开资料 =====
        String education = p.optString("education").isEmpty() ? "未填写" : p.optString("education");
        // Education and income fall back to the not-filled text when they are empty or missing,
        // unlike criteria above.
        String income = p.optString("monthlyIncome").isEmpty() ? "未填写" : p.optString("monthlyIncome");
        String house = p.optString("houseStatus");
        String car  = p.optString("carStatus");

        StringBuilder pub = new StringBuilder();
        pub.append("学历：").append(education)
           .append(" · 月收入：").append(income);
        // House and car each add a segment only for the two recognised values. Any other value,
        // including empty, adds nothing, so a post with a house and no car status ends with just
        // the house segment.
        if ("有".equals(house))      pub.append(" · 有房");
        else if ("无".equals(house)) pub.append(" · 无房");
        if ("有".equals(car))        pub.append(" · 有车");
        else if ("无".equals(car))   pub.append(" · 无车");

        ((TextView) findViewById(R.id.tvPubInfo)).setText(pub.toString());

        TextView locked = findViewById(R.id.tvLocked);
        TextView cardNote = findViewById(R.id.tvCardNote);
        LinearLayout contact = findViewById(R.id.contactArea);
        Button btnMsg = findViewById(R.id.btnSendMsg);

        // Access is decided by the reply, not by the client. If full is true, the contact area is
        // shown and the lock is hidden; otherwise the reverse.
        if (r.optBoolean("full")) {
            locked.setVisibility(View.GONE);
            contact.setVisibility(View.VISIBLE);

            // 留言按钮 —— 自己的帖子隐藏
            if (!mine) {
                btnMsg.setVisibility(View.VISIBLE);
                // The chat screen receives the author's id and nickname as peerId and
                // peerNickname.
                btnMsg.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        Intent it = new Intent(PostDetailActivity.this, ChatActivity.class);
                        it.putExtra("peerId", authorId);
                        it.putExtra("peerNickname", authorNickname);
                        startActivity(it);
                    }
                });
            } else {
                btnMsg.setVisibility(View.GONE);
            }

            // A non-empty cardMsg is shown with a ticket prefix; an empty or missing one hides the
            // note.
            String cardMsg = r.optString("cardMsg", "");
            if (!cardMsg.isEmpty()) { cardNote.setVisibility(View.VISIBLE); cardNote.setText("🎫 " + cardMsg); }
            else cardNote.setVisibility(View.GONE);

            ((TextView) findViewById(R.id.tvOccupation)).setText("职业：" + p.optString("occupation"));
            String hobby = p.optString("hobby");
            TextView tvHobby = findViewById(R.id.tvHobby);
            // An empty hobby hides the line instead of showing a bare label.
            if (hobby.isEmpty()) tvHobby.setVisibility(View.GONE);
            else tvHobby.setText("爱好：" + hobby);

            JSONObject sensitive = r.optJSONObject("sensitive");
            // Without a sensitive object, the name, phone, address and photo views keep whatever
            // the layout gives them.
            if (sensitive != null) {
                ((TextView) findViewById(R.id.tvRealName)).setText("真实姓名：" + sensitive.optString("realName"));
                String phone = sensitive.optString("phone");
                ((TextView) findViewById(R.id.tvPhone)).setText("联系手机：" + (phone.isEmpty() ? "未填写" : phone));
                ((TextView) findViewById(R.id.tvAddress)).setText("地址：" + sensitive.optString("address"));

                final String photo = sensitive.optString("photo");
                if (!photo.isEmpty()) {
                    // The photo loads asynchronously after the rest of the page is shown. A null
                    // bitmap hides the ImageView instead of leaving it empty.
                    new Thread(new Runnable() {
                        public void run() {
                            final Bitmap bmp = Api.image(photo);
                            runOnUiThread(new Runnable() { public void run() {
                                ImageView iv = findViewById(R.id.ivPhoto);
                                if (bmp != null) iv.setImageBitmap(bmp);
                                else iv.setVisibility(View.GONE);
                            }});
                        }
                    }).start();
                } else {
                    findViewById(R.id.ivPhoto).setVisibility(View.GONE);
                }
            }
        } else {
            locked.setVisibility(View.VISIBLE);
            // The lock text comes from the reply's msg when present, otherwise from a fixed notice
            // listing the members-only fields.
            locked.setText(r.optString("msg", "🔒 真实姓名 / 联系手机 / 地址 / 照片仅会员可见"));
            cardNote.setVisibility(View.GONE);
            contact.setVisibility(View.GONE);
        }
    }
}
