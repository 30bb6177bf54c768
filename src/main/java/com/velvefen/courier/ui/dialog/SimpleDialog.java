/*
 * Shows an alert configured entirely through its Builder. Builder.show creates the dialog and
 * stores the Builder itself in it, as a reference, with nothing put in an arguments Bundle. It
 * then makes the dialog non-cancelable and shows it under the tag SimpleDialog on the activity's
 * or fragment's manager. initVariables copies each Builder field into the views.
 */
package com.velvefen.courier.ui.dialog;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.velvefen.courier.base.BaseDialogFragment;
import com.velvefen.courier.databinding.SimpleDialogBinding;

/**
 * A title, a message and up to two buttons; a button's listener gets the dialog and decides
 * itself whether to dismiss it. Parts that are not set are not shown.
 */
public class SimpleDialog extends BaseDialogFragment<SimpleDialogBinding> {

    private Builder builder;

    @Override
    protected SimpleDialogBinding getViewBinding(LayoutInflater inflater, ViewGroup container) {
        return SimpleDialogBinding.inflate(inflater, container, false);
    }

    @Override
    protected void initVariables() {
        setText(binding.tvTitle, builder.title);
        setText(binding.tvMessage, builder.message);
        setButton(binding.btnPositive, builder.positiveText, builder.positiveListener);
        setButton(binding.btnNegative, builder.negativeText, builder.negativeListener);
    }

    private static void setText(android.widget.TextView view, String text) {
        view.setText(text);
        // TextUtils.isEmpty treats null and the empty string alike, so an unset title, message or
        // button text hides that view with GONE, freeing its space.
        view.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
    }

    private void setButton(Button button, String text, OnClickListener listener) {
        setText(button, text);
        // The click handler is attached even to a hidden button, since only visibility depends on
        // the text.
        button.setOnClickListener(v -> listener.onClick(this));
    }

    @Override
    protected void fetchData() {
    }

    public interface OnClickListener {
        void onClick(DialogFragment dialog);
    }

    /**
     * Each setter returns this for chaining and replaces any earlier value; a button's text and
     * listener are always set together.
     */
    public static class Builder {
        private String title, message, positiveText, negativeText;
        private OnClickListener positiveListener, negativeListener;

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setPositiveButton(String text, OnClickListener listener) {
            positiveText = text;
            positiveListener = listener;
            return this;
        }

        public Builder setNegativeButton(String text, OnClickListener listener) {
            negativeText = text;
            negativeListener = listener;
            return this;
        }

        /**
         * Private, so a dialog comes only from show, which fills the builder field before the
         * dialog is shown.
         */
        private SimpleDialog build() {
            SimpleDialog dialog = new SimpleDialog();
            dialog.builder = this;
            dialog.setCancelable(false);
            return dialog;
        }

        public SimpleDialog show(FragmentActivity activity) {
            SimpleDialog dialog = build();
            dialog.show(activity.getSupportFragmentManager(), "SimpleDialog");
            return dialog;
        }

        /**
         * For a dialog owned by a fragment, the child manager ties it to that fragment rather than
         * to the activity.
         */
        public SimpleDialog show(Fragment fragment) {
            SimpleDialog dialog = build();
            dialog.show(fragment.getChildFragmentManager(), "SimpleDialog");
            return dialog;
        }
    }
}
