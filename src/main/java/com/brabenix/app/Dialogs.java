/*
 * Static helpers for the two dialog types the screens use, a one-line text prompt and a
 * confirmation; each calls back only from the positive button.
 */
package com.brabenix.app;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.widget.EditText;

/** 轻量对话框工具：单行输入与二次确认。 */
public final class Dialogs {
    /**
     * Private constructor: the class is only used through its static methods.
     */
    private Dialogs() {}

    public interface InputCallback { void onInput(String text); }

    /** 单行输入对话框；确定后回调输入文本（非空才回调）。 */
    public static void input(final AppCompatActivity act, String title, String hint,
                             final InputCallback cb) {
        final EditText et = new EditText(act);
        et.setHint(hint == null ? "" : hint);
        et.setTextSize(13);
        new AlertDialog.Builder(act)
                .setTitle(title)
                .setView(et)
                .setPositiveButton("确定", (DialogInterface dlg, int w) -> {
                    String text = et.getText().toString().trim();
                    // The input is trimmed, and an empty result closes the dialog with no
                    // callback, so callers never get blank text.
                    if (!text.isEmpty()) cb.onInput(text);
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /** 二次确认对话框，确定后执行回调 cb。 */
    public static void confirm(final AppCompatActivity act, String message, final Runnable cb) {
        // Cancel has no listener and only closes the dialog; cb runs on the UI thread from the
        // button click.
        new AlertDialog.Builder(act)
                .setTitle("请确认")
                .setMessage(message)
                .setPositiveButton("确定", (DialogInterface dlg, int w) -> cb.run())
                .setNegativeButton("取消", null)
                .show();
    }
}
