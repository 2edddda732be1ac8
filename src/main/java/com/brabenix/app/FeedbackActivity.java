/*
 * Lists the user's feedback with any platform replies and lets members submit new feedback.
 * refresh fetches the list on a background thread. On the UI thread it then shows either the form
 * or the member-only hint and rebuilds the list. submit posts the text and then calls refresh.
 */
package com.brabenix.app;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** 反馈与建议：仅会员可提交；下方为反馈列表（含平台回复）。 */
public class FeedbackActivity extends AppCompatActivity {

    /**
     * Container the feedback rows are inflated into; emptied and refilled on each successful
     * refresh.
     */
    private LinearLayout listBox;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        listBox = findViewById(R.id.feedbackBox);
        Button btn = findViewById(R.id.btnSubmitFeedback);
        btn.setOnClickListener(v -> submit());
        refresh();
    }

    private void refresh() {
        new Thread(() -> {
            JSONObject r = Api.get("/api/feedback");
            runOnUiThread(() -> {
                // A failed load returns without a message, leaving the form visibility and the old
                // list as they were.
                if (!r.optBoolean("ok")) return;
                TextView tvHint = findViewById(R.id.tvFeedbackHint);
                // The server's isVip flag alone decides whether the form or the hint is shown.
                if (!r.optBoolean("isVip")) {
                    tvHint.setVisibility(View.VISIBLE);
                    findViewById(R.id.feedbackForm).setVisibility(View.GONE);
                } else {
                    tvHint.setVisibility(View.GONE);
                    findViewById(R.id.feedbackForm).setVisibility(View.VISIBLE);
                }
                // Cleared before adding so repeated refreshes don't duplicate rows.
                listBox.removeAllViews();
                JSONArray arr = r.optJSONArray("feedbacks");
                if (arr != null) {
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject f = arr.optJSONObject(i);
                        // Non-object entries are skipped.
                        if (f == null) continue;
                        View item = getLayoutInflater().inflate(R.layout.item_feedback, listBox, false);
                        ((TextView) item.findViewById(R.id.itemFbContent)).setText(f.optString("content"));
                        // An empty or missing reply shows the pending label instead.
                        String reply = f.optString("reply", "");
                        ((TextView) item.findViewById(R.id.itemFbReply)).setText(
                                reply.isEmpty() ? "⏳ 待回复" : "平台回复：" + reply);
                        ((TextView) item.findViewById(R.id.itemFbDate)).setText(f.optString("date"));
                        listBox.addView(item);
                    }
                }
            });
        }).start();
    }

    private void submit() {
        String content = ((EditText) findViewById(R.id.etFeedback)).getText().toString().trim();
        // Length is counted in Java chars after trimming; e.g. four Chinese characters with spaces
        // around them are rejected, while five pass.
        if (content.length() < 5) {
            Toast.makeText(this, "反馈内容至少5个字符", Toast.LENGTH_SHORT).show();
            return;
        }
        new Thread(() -> {
            Map<String, String> form = new HashMap<>();
            form.put("content", content);
            JSONObject r = Api.postForm("/api/feedback/submit", form);
            runOnUiThread(() -> {
                Toast.makeText(this, r.optString("msg", ""), Toast.LENGTH_LONG).show();
                if (r.optBoolean("ok")) {
                    ((EditText) findViewById(R.id.etFeedback)).setText("");
                }
                // Reloads whether or not the post worked; the text box is cleared only on success.
                refresh();
            });
        }).start();
    }
}
