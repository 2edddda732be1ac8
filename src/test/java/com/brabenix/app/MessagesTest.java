/*
 * Drives the chat and conversation screens against the test backend, using API logins to switch
 * users so that each screen opened next shows that user's view. One test follows a message from
 * sender to receiver, through an unread conversation row that clears once the chat is read. The
 * other checks that first messages to new people use up contact cards and that non-members are
 * shut out.
 */
package com.brabenix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

public class MessagesTest extends TestSupport {

    private static ChatActivity chat(long peerId) {
        return open(ChatActivity.class, new Intent().putExtra("peerId", peerId).putExtra("peerNickname", "对方"));
    }

    private static void send(ChatActivity c, String content) {
        ((EditText) c.findViewById(R.id.etMsgContent)).setText(content);
        c.findViewById(R.id.btnMsgSend).performClick();
    }

    @Test public void sentMessageShowsUnreadUntilOpened() {
        long a = addMember("leo", "里奥", 1, "1990-01-01");
        long b = addMember("mia", "米娅", 2, "1992-01-01");
        login("leo", "666666");
        ChatActivity c = chat(b);
        send(c, "你好，想认识你");
        ListView lv = c.findViewById(R.id.lvMessages);
        // Waiting for the sender's own list to hold the message makes sure it was stored before
        // the session moves to mia.
        waitUntil(() -> lv.getAdapter().getCount() == 1);
        login("mia", "666666");
        MessagesActivity m = open(MessagesActivity.class);
        ListView convs = m.findViewById(R.id.lvConversations);
        waitUntil(() -> convs.getAdapter().getCount() == 1);
        View row = convs.getAdapter().getView(0, null, convs);
        assertEquals("里奥", text(row, R.id.tvConvPeer));
        assertEquals("你好，想认识你", text(row, R.id.tvConvLast));
        assertEquals("未读 1", text(row, R.id.tvConvUnread));
        // The started intent carries the sender's id, a, since from mia's side leo is the peer.
        convs.performItemClick(row, 0, 0);
        Intent it = shadowOf(m).getNextStartedActivity();
        assertEquals(a, it.getLongExtra("peerId", 0));
        ChatActivity mine = open(ChatActivity.class, it);
        ListView msgs = mine.findViewById(R.id.lvMessages);
        waitUntil(() -> msgs.getAdapter().getCount() == 1);
        ViewGroup first = (ViewGroup) msgs.getAdapter().getView(0, null, msgs);
        assertEquals("你好，想认识你", ((TextView) first.getChildAt(0)).getText().toString());
        // Child 0 of a message row holds the text, and child 1 holds a label that starts with 对方
        // for a message from the other party.
        assertTrue(((TextView) first.getChildAt(1)).getText().toString().startsWith("对方 "));
        MessagesActivity again = open(MessagesActivity.class);
        ListView convs2 = again.findViewById(R.id.lvConversations);
        waitUntil(() -> convs2.getAdapter().getCount() == 1);
        assertEquals(View.GONE, convs2.getAdapter().getView(0, null, convs2).findViewById(R.id.tvConvUnread).getVisibility());
    }

    @Test public void firstMessageToEachPersonCostsACard() {
        long b = addUser("nia", "妮娅", 2, "1990-01-01");
        long c = addUser("ola", "奥拉", 2, "1990-01-01");
        long d = addUser("pam", "帕姆", 2, "1990-01-01");
        addMember("quin", "奎因", 1, "1990-01-01");
        for (long to : new long[] {b, c, b}) {
            assertTrue(Api.postForm("/api/message/send", form("toUserId", "" + to, "content", "你好")).optBoolean("ok"));
        }
        // The two first messages, to b and c, leave no cards, so the repeat send to b used none.
        assertEquals(0, Api.get("/api/pay").optInt("total"));
        ChatActivity chat = chat(d);
        send(chat, "你好");
        // d is a new recipient and no card is left, so the send is refused with a toast asking to
        // buy cards.
        waitForToast("联络牌已用完，请购买联络牌后再发私信");
        login("nia", "666666");
        MessagesActivity m = open(MessagesActivity.class);
        waitUntil(() -> text(m, R.id.tvMsgHint).equals("私信平台仅对会员开放"));
    }
}
