package com.brabenix.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/** 登录页（启动页）：账号密码登录，或以游客身份浏览征婚广场。 */
public class LoginActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        final EditText etUsername = findViewById(R.id.etUsername);
        final EditText etPassword = findViewById(R.id.etPassword);

        findViewById(R.id.btnLogin).setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            final String username = etUsername.getText().toString().trim();
            final String password = etPassword.getText().toString();
            if (username.isEmpty() || password.isEmpty()) {
                Toast.makeText(LoginActivity.this, "请输入用户名和密码", Toast.LENGTH_SHORT).show();
                return;
            }
            new Thread(new Runnable() { public void run() {
                Map<String, String> p = new HashMap<String, String>();
                p.put("username", username);
                p.put("password", password);
                final JSONObject r = Api.postForm("/api/login", p);
                runOnUiThread(new Runnable() { public void run() {
                    if (!r.optBoolean("ok")) {
                        Toast.makeText(LoginActivity.this, r.optString("msg", "登录失败"), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    Intent it = new Intent(LoginActivity.this, MainActivity.class);
                    it.putExtra("nickname", r.optString("nickname"));
                    it.putExtra("role", r.optString("role"));
                    startActivity(it);
                }});
            }}).start();
        }});

        // 游客入口先结束之前可能留下的会员会话，再进入首页。
        findViewById(R.id.btnGuest).setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            new Thread(new Runnable() { public void run() {
                Api.postForm("/api/logout", new HashMap<String, String>());
                runOnUiThread(new Runnable() { public void run() {
                    Intent it = new Intent(LoginActivity.this, MainActivity.class);
                    it.putExtra("guest", true);
                    startActivity(it);
                }});
            }}).start();
        }});
    }
}
