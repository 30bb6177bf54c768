/*
 * Offers two transfer choices and a cancel button, leaving the work to an ITransferClick set
 * through setITransferClick before the buttons are used. Only cancel dismisses the dialog here;
 * after either transfer choice, the listener decides whether to close it.
 */
package com.velvefen.courier.ui.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.velvefen.courier.base.BaseDialogFragment;
import com.velvefen.courier.databinding.TransferOrderDialogBinding;

/** Transfer an order to one courier or to every courier of the team. */
public class TransferOrderDialog extends BaseDialogFragment<TransferOrderDialogBinding> {

    private ITransferClick listener;

    /**
     * The Bundle is kept as arguments but this class does not read it.
     */
    public static TransferOrderDialog newInstance(Bundle args) {
        TransferOrderDialog dialog = new TransferOrderDialog();
        dialog.setArguments(args);
        return dialog;
    }

    public void setITransferClick(ITransferClick listener) {
        this.listener = listener;
    }

    @Override
    protected TransferOrderDialogBinding getViewBinding(LayoutInflater inflater, ViewGroup container) {
        return TransferOrderDialogBinding.inflate(inflater, container, false);
    }

    @Override
    protected void initVariables() {
        // Called with no arguments, so the listener must already know which order is meant.
        binding.btnTransferCourier.setOnClickListener(v -> listener.transferCourier());
        binding.btnTransferAll.setOnClickListener(v -> listener.transferAll());
        binding.btnCancel.setOnClickListener(v -> dismiss());
    }

    @Override
    protected void fetchData() {
    }

    public interface ITransferClick {
        void transferCourier();

        void transferAll();
    }
}
