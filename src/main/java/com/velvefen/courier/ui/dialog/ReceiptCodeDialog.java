/*
 * Asks for the customer's receipt code and passes it, with the order from the arguments, to an
 * IReceiptCodeClick that decides what happens next. Neither confirm nor the voice link closes the
 * dialog, so the listener can dismiss it or show a message through setErrorMessage.
 */
package com.velvefen.courier.ui.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.velvefen.courier.base.BaseDialogFragment;
import com.velvefen.courier.databinding.ReceiptCodeDialogBinding;
import com.velvefen.courier.model.Order;

/** Takes the customer's receipt code for the "order" argument, or asks for it to be sent by voice. */
public class ReceiptCodeDialog extends BaseDialogFragment<ReceiptCodeDialogBinding> {

    private IReceiptCodeClick listener;

    public static ReceiptCodeDialog newInstance(Bundle args) {
        ReceiptCodeDialog dialog = new ReceiptCodeDialog();
        dialog.setArguments(args);
        return dialog;
    }

    public void setIReceiptClick(IReceiptCodeClick listener) {
        this.listener = listener;
    }

    public void setErrorMessage(String message) {
        // Writes straight into binding, so it works only once the view has been inflated.
        binding.tvError.setText(message);
    }

    @Override
    protected ReceiptCodeDialogBinding getViewBinding(LayoutInflater inflater, ViewGroup container) {
        return ReceiptCodeDialogBinding.inflate(inflater, container, false);
    }

    @Override
    protected void initVariables() {
        // Read once here and captured by both click lambdas.
        Order order = (Order) requireArguments().getSerializable("order");
        binding.btnCancel.setOnClickListener(v -> dismiss());
        binding.tvVoice.setOnClickListener(v -> listener.onSendVoice(order));
        binding.btnConfirm.setOnClickListener(v -> {
            // Trimmed first, so a code of only spaces counts as empty and never reaches the
            // listener.
            String code = binding.etCode.getText().toString().trim();
            if (code.isEmpty()) {
                setErrorMessage("请输入收件码");
            } else {
                listener.onConfirm(order, code);
            }
        });
    }

    @Override
    protected void fetchData() {
    }

    public interface IReceiptCodeClick {
        void onConfirm(Order order, String receiptCode);

        void onSendVoice(Order order);
    }
}
