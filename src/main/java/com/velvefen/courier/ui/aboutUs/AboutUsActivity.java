/*
 * Only supplies HeadActivity with the title text through getHeadTitle.
 */
package com.velvefen.courier.ui.aboutUs;

import com.velvefen.courier.base.HeadActivity;

public class AboutUsActivity extends HeadActivity {
    @Override
    protected String getHeadTitle() {
        return "关于我们";
    }
}
