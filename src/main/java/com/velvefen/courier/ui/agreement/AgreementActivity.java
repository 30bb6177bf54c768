/*
 * Displays one Agreement passed as a serializable intent extra. Its title goes in the header
 * instead of a fixed string and its content in the body, and the back button finishes.
 */
package com.velvefen.courier.ui.agreement;

import com.velvefen.courier.base.BaseActivity;
import com.velvefen.courier.databinding.AgreementActivityBinding;
import com.velvefen.courier.model.Agreement;

/** Shows the title and content of the "agreement" extra. */
public class AgreementActivity extends BaseActivity<AgreementActivityBinding> {

    @Override
    protected AgreementActivityBinding getViewBinding() {
        return AgreementActivityBinding.inflate(getLayoutInflater());
    }

    @Override
    protected void initView() {
        binding.rlHead.btnBack.setOnClickListener(v -> finish());
    }

    @Override
    protected void initVariables() {
        Agreement agreement = (Agreement) getIntent().getSerializableExtra("agreement");
        // Without the extra, the header title and body keep whatever the layout inflated.
        if (agreement != null) {
            binding.rlHead.tvTitle.setText(agreement.getTitle());
            binding.tvContent.setText(agreement.getContent());
        }
    }

    @Override
    protected void fetchData() {
    }
}
