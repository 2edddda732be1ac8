package com.brabenix.app;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.junit.Test;

public class FeedbackTest extends TestSupport {

    @Test public void memberFeedbackIsListedAsPending() {
        addMember("jon", "乔恩", 1, "1990-01-01");
        FeedbackActivity a = open(FeedbackActivity.class);
        waitUntil(() -> a.findViewById(R.id.feedbackForm).getVisibility() == View.VISIBLE);
        ((EditText) a.findViewById(R.id.etFeedback)).setText("太短了");
        a.findViewById(R.id.btnSubmitFeedback).performClick();
        waitForToast("反馈内容至少5个字符");
        ((EditText) a.findViewById(R.id.etFeedback)).setText("希望增加筛选条件");
        a.findViewById(R.id.btnSubmitFeedback).performClick();
        waitForToast("反馈已提交");
        LinearLayout box = a.findViewById(R.id.feedbackBox);
        waitUntil(() -> box.getChildCount() == 1);
        assertEquals("希望增加筛选条件", text(box.getChildAt(0), R.id.itemFbContent));
        assertEquals("⏳ 待回复", text(box.getChildAt(0), R.id.itemFbReply));
    }

    @Test public void nonMemberSeesHintAndNoForm() {
        addUser("kim", "金", 2, "1990-01-01");
        login("kim", "666666");
        FeedbackActivity a = open(FeedbackActivity.class);
        waitUntil(() -> a.findViewById(R.id.feedbackForm).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, a.findViewById(R.id.tvFeedbackHint).getVisibility());
    }
}
