/*
 * A HeadActivity screen that supplies nothing but its header title.
 */
package com.velvefen.courier.ui.msgRingSetting;

import com.velvefen.courier.base.HeadActivity;

public class MsgRingSettingActivity extends HeadActivity {
    @Override
    protected String getHeadTitle() {
        return "消息铃声设置";
    }
}
