/*
 * Admin home screen: it greets the admin by the nickname passed in the launching Intent and turns
 * seven buttons into shortcuts, each of which opens one admin screen through bind.
 */
package com.brabenix.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class AdminActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_admin);

        // A missing nickname extra gives null, which string concatenation prints as the text
        // "null".
        String nickname = getIntent().getStringExtra("nickname");
        ((TextView) findViewById(R.id.tvAdminWelcome)).setText("欢迎，" + nickname + "（管理员）");

        bind(R.id.btnAdminUsers, AdminUserListActivity.class);
        bind(R.id.btnAdminMaterials, AdminMaterialListActivity.class);
        bind(R.id.btnAdminPosts, AdminPostListActivity.class);
        bind(R.id.btnAdminPayments, AdminPaymentListActivity.class);
        bind(R.id.btnAdminFeedbacks, AdminFeedbackListActivity.class);
        bind(R.id.btnAdminStats, AdminStatsActivity.class);
        bind(R.id.btnAdminSvip, AdminSvipListActivity.class);
    }

    /**
     * Attaches a listener that starts target from this activity; target is final so that the
     * anonymous listener can capture it.
     */
    private void bind(int buttonId, final Class<?> target) {
        ((Button) findViewById(buttonId)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(AdminActivity.this, target));
            }
        });
    }
}
