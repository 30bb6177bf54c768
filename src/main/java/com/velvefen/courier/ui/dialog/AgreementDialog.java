/*
 * A consent dialog that back presses or outside taps cannot dismiss, so the user must press a
 * button. Link taps and refusal go to the IAgreementDialog from setIAgreementDialog, which has to
 * be set before those buttons are used. Agreeing only stores the flag and closes.
 */
package com.velvefen.courier.ui.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.velvefen.courier.base.BaseDialogFragment;
import com.velvefen.courier.databinding.AgreementDialogBinding;
import com.velvefen.courier.storage.SharedPreferenceUtil;

/**
 * Asks for consent to the user agreement and privacy policy. Agreeing is remembered in
 * show_login_page_agreement; refusing is left to the listener.
 */
public class AgreementDialog extends BaseDialogFragment<AgreementDialogBinding> {

    private IAgreementDialog listener;

    /**
     * The Bundle is stored as arguments but not read by this class.
     */
    public static AgreementDialog newInstance(Bundle args) {
        AgreementDialog dialog = new AgreementDialog();
        dialog.setArguments(args);
        dialog.setCancelable(false);
        return dialog;
    }

    public void setIAgreementDialog(IAgreementDialog listener) {
        this.listener = listener;
    }

    @Override
    protected AgreementDialogBinding getViewBinding(LayoutInflater inflater, ViewGroup container) {
        return AgreementDialogBinding.inflate(inflater, container, false);
    }

    @Override
    protected void initVariables() {
        binding.tvUserAgreement.setOnClickListener(v -> listener.onClickUserAgreement());
        binding.tvPrivacyPolicy.setOnClickListener(v -> listener.onClickPrivacyPolicy());
        binding.btnAgree.setOnClickListener(v -> {
            // Only true is ever written here, and the listener is not told of agreement.
            SharedPreferenceUtil.putBoolean("show_login_page_agreement", true);
            dismiss();
        });
        binding.btnRefuse.setOnClickListener(v -> {
            // The dialog closes before onRefuse runs, so the listener acts with it already
            // dismissed.
            dismiss();
            listener.onRefuse();
        });
    }

    @Override
    protected void fetchData() {
    }

    public interface IAgreementDialog {
        void onRefuse();

        void onClickUserAgreement();

        void onClickPrivacyPolicy();
    }
}
