/*
 * Shows the private message thread with one peer and lets the user send messages to them. refresh
 * fetches the whole conversation on a background thread, replaces the messages array and scrolls
 * to the newest entry. send posts one message and, on success, clears the box and calls refresh.
 * MessageAdapter draws each entry, with the user's own messages aligned to the end and the peer's
 * to the start.
 */
package com.brabenix.app;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 私信会话：与某人的双向消息列表 + 发送框。
 */
public class ChatActivity extends AppCompatActivity {

    /**
     * Peer id from the intent; it is 0 if the extra is missing, and both loading and sending use
     * it.
     */
    private long peerId;
    private ListView listView;
    private EditText etContent;
    private JSONArray messages = new JSONArray();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);

        peerId = getIntent().getLongExtra("peerId", 0);
        String peerNickname = getIntent().getStringExtra("peerNickname");
        ((TextView) findViewById(R.id.tvChatTitle)).setText("💌 与 " + peerNickname + " 的私信");

        listView = findViewById(R.id.lvMessages);
        listView.setAdapter(new MessageAdapter());
        etContent = findViewById(R.id.etMsgContent);
        Button btnSend = findViewById(R.id.btnMsgSend);
        btnSend.setOnClickListener(v -> send());

        refresh();
    }

    @Override
    protected void onResume() {
        // Skipped while the list is empty, so the first display doesn't repeat the load from
        // onCreate; an empty thread is also not reloaded on return.
        super.onResume();
        // 返回本页且已有消息时刷新
        if (listView.getAdapter() != null && listView.getAdapter().getCount() > 0) {
            refresh();
        }
    }

    private void refresh() {
        new Thread(() -> {
            JSONObject r = Api.get("/api/messages/" + peerId);
            runOnUiThread(() -> {
                // On failure the earlier messages stay on screen.
                if (!r.optBoolean("ok")) {
                    Toast.makeText(this, r.optString("msg", "加载失败"), Toast.LENGTH_SHORT).show();
                    return;
                }
                JSONArray arr = r.optJSONArray("messages");
                messages = arr == null ? new JSONArray() : arr;
                ((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
                // Scrolls to the last message so the newest is visible after each load; skipped
                // for an empty thread, where the index would be -1.
                if (messages.length() > 0) {
                    listView.setSelection(messages.length() - 1);
                }
            });
        }).start();
    }

    private void send() {
        String content = etContent.getText().toString().trim();
        // The trimmed content must not be empty, so whitespace-only input is rejected before any
        // network call.
        if (content.isEmpty()) {
            Toast.makeText(this, "请输入私信内容", Toast.LENGTH_SHORT).show();
            return;
        }
        new Thread(() -> {
            Map<String, String> form = new HashMap<>();
            form.put("toUserId", String.valueOf(peerId));
            form.put("content", content);
            JSONObject r = Api.postForm("/api/message/send", form);
            runOnUiThread(() -> {
                if (r.optBoolean("ok")) {
                    // The box is cleared only on success, so text that failed can be sent again;
                    // the sent message appears through the reload, not by local insertion.
                    etContent.setText("");
                    refresh();
                } else {
                    Toast.makeText(this, r.optString("msg", "发送失败"), Toast.LENGTH_SHORT).show();
                }
            });
        }).start();
    }

    private class MessageAdapter extends BaseAdapter {
        @Override public int getCount() { return messages.length(); }
        @Override public Object getItem(int position) { return messages.optJSONObject(position); }
        @Override public long getItemId(int position) { return position; }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            JSONObject m = messages.optJSONObject(position);
            // A null entry is drawn as an empty message from the peer.
            boolean mine = m != null && m.optBoolean("mine");
            LinearLayout row = new LinearLayout(ChatActivity.this);
            row.setOrientation(LinearLayout.VERTICAL);
            row.setPadding(24, 20, 24, 20);
            row.setGravity(mine ? Gravity.END : Gravity.START);

            TextView content = new TextView(ChatActivity.this);
            content.setText(m == null ? "" : m.optString("content"));
            content.setTextSize(14);
            content.setTextColor(0xFF4A3B40);
            content.setBackgroundColor(mine ? 0xFFFDE7EF : 0xFFEFEFEF);
            content.setPadding(28, 20, 28, 20);
            row.addView(content);

            TextView time = new TextView(ChatActivity.this);
            time.setText((mine ? "我 " : "对方 ") + (m == null ? "" : m.optString("time")));
            time.setTextSize(10);
            time.setTextColor(0xFF9A7F8C);
            time.setPadding(6, 8, 6, 0);
            row.addView(time);
            return row;
        }
    }
}
