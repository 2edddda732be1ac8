/*
 * Shows the member's private-message conversations fetched from /api/messages and opens
 * ChatActivity for a tapped row. refresh runs the request on a worker thread and applies the
 * result on the UI thread. There it replaces the shared conversations array and notifies
 * ConversationAdapter, which reads that same array for its count and rows. Non-members get only
 * the server's hint text and an empty, hidden list.
 */
package com.brabenix.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

/** 消息：私信会话列表，仅对会员开放；点击会话进入对话页。 */
public class MessagesActivity extends AppCompatActivity {

    private ListView listView;
    /**
     * Starts empty so the adapter reports zero rows before the first response. refresh swaps in a
     * new array rather than changing this one, and only on the UI thread.
     */
    private JSONArray conversations = new JSONArray();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_messages);
        listView = findViewById(R.id.lvConversations);
        listView.setAdapter(new ConversationAdapter());
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> p, View v, int pos, long id) {
                // No header views are added, so pos indexes conversations directly. optJSONObject
                // yields null for an out-of-range or non-object entry, and then nothing opens.
                JSONObject c = conversations.optJSONObject(pos);
                if (c != null) {
                    Intent it = new Intent(MessagesActivity.this, ChatActivity.class);
                    it.putExtra("peerId", c.optLong("peerId"));
                    it.putExtra("peerNickname", c.optString("peerNickname"));
                    startActivity(it);
                }
            }
        });
        refresh();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // On first start this runs right after onCreate, before the request returns, so the count
        // is normally 0 and no second load fires. Reloads happen on returning with rows already
        // shown, for example from ChatActivity.
        if (listView.getAdapter() != null && listView.getAdapter().getCount() > 0) refresh();
    }

    private void refresh() {
        new Thread(new Runnable() { public void run() {
            final JSONObject r = Api.get("/api/messages");
            runOnUiThread(new Runnable() { public void run() {
                // A failed response only shows a toast and leaves the current list untouched.
                if (!r.optBoolean("ok")) { Toast.makeText(MessagesActivity.this, r.optString("msg", "加载失败"), Toast.LENGTH_SHORT).show(); return; }
                TextView hint = findViewById(R.id.tvMsgHint);
                if (!r.optBoolean("isVip")) {
                    hint.setText(r.optString("msg", "私信平台仅对会员开放"));
                    listView.setVisibility(View.GONE);
                    // Clearing the array before notifying keeps the adapter from showing rows left
                    // over from an earlier member response.
                    conversations = new JSONArray();
                    ((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
                    return;
                }
                // 会员：显示联络牌说明并加载会话列表
                hint.setText("🎫 每日仅提供 2 张联络牌，查看详情或发私信扣 1 张联络牌，同一人不重复扣，扣完为止\n查看其他会员的征婚信息后，可在详情页给他发私信。");
                JSONArray arr = r.optJSONArray("conversations");
                // A missing conversations key is treated as an empty list.
                conversations = arr == null ? new JSONArray() : arr;
                ((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
            }});
        }}).start();
    }

    private class ConversationAdapter extends BaseAdapter {
        public int getCount() { return conversations.length(); }
        public Object getItem(int pos) { return conversations.optJSONObject(pos); }
        public long getItemId(int pos) { return pos; }
        public View getView(int pos, View v, ViewGroup parent) {
            if (v == null) {
                v = getLayoutInflater().inflate(R.layout.item_conversation, parent, false);
            }
            JSONObject c = conversations.optJSONObject(pos);
            if (c == null) return v;
            ((TextView) v.findViewById(R.id.tvConvPeer)).setText(c.optString("peerNickname"));
            ((TextView) v.findViewById(R.id.tvConvLast)).setText(c.optString("lastContent"));
            ((TextView) v.findViewById(R.id.tvConvTime)).setText(c.optString("lastTime"));
            TextView unread = v.findViewById(R.id.tvConvUnread);
            // optLong gives 0 when unread is absent, so the badge is hidden. Both branches set
            // visibility because a recycled row may still carry the badge state of another
            // conversation.
            if (c.optLong("unread") > 0) {
                unread.setVisibility(View.VISIBLE);
                unread.setText("未读 " + c.optLong("unread"));
            } else {
                unread.setVisibility(View.GONE);
            }
            return v;
        }
    }
}
