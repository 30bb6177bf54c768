/*
 * A HeadActivity screen whose only own code is the title it returns.
 */
package com.velvefen.courier.ui.cooperation;

import com.velvefen.courier.base.HeadActivity;

public class CooperationTeamActivity extends HeadActivity {
    @Override
    protected String getHeadTitle() {
        return "合作团队";
    }
}
