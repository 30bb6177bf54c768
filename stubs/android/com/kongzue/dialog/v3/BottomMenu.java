package com.kongzue.dialog.v3;

import android.app.AlertDialog;
import android.content.Context;

import java.util.List;

/**
 * Stand-in for kongzue's BottomMenu (the dialog library isn't served): a plain list dialog of the
 * items that reports the chosen item's text and index.
 */
public class BottomMenu {

    public static AlertDialog show(Context context, List<String> items, OnMenuItemClickListener listener) {
        String[] texts = items.toArray(new String[0]);
        return new AlertDialog.Builder(context)
                .setItems(texts, (dialog, index) -> listener.onClick(texts[index], index))
                .setNegativeButton("取消", null)
                .show();
    }

    public interface OnMenuItemClickListener {
        void onClick(String text, int index);
    }
}
