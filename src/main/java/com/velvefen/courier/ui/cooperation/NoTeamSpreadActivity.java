/*
 * A HeadActivity screen whose only own code is the title it returns.
 */
package com.velvefen.courier.ui.cooperation;

import com.velvefen.courier.base.HeadActivity;

public class NoTeamSpreadActivity extends HeadActivity {
    @Override
    protected String getHeadTitle() {
        return "团队推广";
    }
}
