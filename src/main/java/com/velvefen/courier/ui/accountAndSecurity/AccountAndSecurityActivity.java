/*
 * Provides just the header title; everything else is inherited from HeadActivity.
 */
package com.velvefen.courier.ui.accountAndSecurity;

import com.velvefen.courier.base.HeadActivity;

public class AccountAndSecurityActivity extends HeadActivity {
    @Override
    protected String getHeadTitle() {
        return "账号与安全";
    }
}
