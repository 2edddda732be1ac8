/*
 * Creates or edits a post's title and self-introduction. An id extra above 0 switches the heading,
 * adds the id to the form and sends it to /api/post/update; otherwise the form goes to
 * /api/post/save. Title and intro extras prefill the inputs when present. The save button checks
 * the trimmed text locally, submits it on a background thread, shows the server's msg and closes
 * the screen only when ok is true.
 */
package com.brabenix.app;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/** 发布 / 编辑征婚信息（≥2个字符标题，≥10个字符自我介绍） */
public class PostEditActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_post_edit);
        final long id = getIntent().getLongExtra("id", 0);

        TextView tvTitle = findViewById(R.id.tvEditTitle);
        final EditText etTitle = findViewById(R.id.etEditTitle);
        EditText etIntro       = findViewById(R.id.etEditIntro);
        Button btnSave = findViewById(R.id.btnSavePost);

        tvTitle.setText(id > 0 ? "✏️ 编辑征婚信息" : "➕ 发布征婚信息");
        String title = getIntent().getStringExtra("title");
        String selfIntro = getIntent().getStringExtra("selfIntro");
        if (title != null) etTitle.setText(title);
        if (selfIntro != null) etIntro.setText(selfIntro);

        btnSave.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            final String t = etTitle.getText().toString().trim();
            final String intro = ((EditText) findViewById(R.id.etEditIntro)).getText().toString().trim();
            // Lengths are counted after trimming, so a title of one letter padded with spaces
            // still fails the 2-character minimum, and the intro needs at least 10 characters.
            if (t.length() < 2)      { Toast.makeText(PostEditActivity.this, "标题至少2个字符", Toast.LENGTH_SHORT).show(); return; }
            if (intro.length() < 10) { Toast.makeText(PostEditActivity.this, "自我介绍至少10个字符", Toast.LENGTH_SHORT).show(); return; }
            new Thread(new Runnable() { public void run() {
                Map<String,String> p = new HashMap<String,String>();
                p.put("title", t); p.put("selfIntro", intro);
                // A new post sends only title and selfIntro.
                if (id > 0) p.put("id", String.valueOf(id));
                final JSONObject r = Api.postForm(id > 0 ? "/api/post/update" : "/api/post/save", p);
                runOnUiThread(new Runnable() { public void run() {
                    Toast.makeText(PostEditActivity.this, r.optString("msg", ""), Toast.LENGTH_SHORT).show();
                    if (r.optBoolean("ok")) finish();
                }});
            }}).start();
        }});
    }
}
