/*
 * Only sets the header title; everything else comes from HeadActivity.
 */
package com.velvefen.courier.ui.retrievePassword;

import com.velvefen.courier.base.HeadActivity;

public class RetrievePasswordActivity extends HeadActivity {
    @Override
    protected String getHeadTitle() {
        return "找回密码";
    }
}
