// Stands in for Android-PickerView (com.bigkoo.pickerview, not served).
package com.bigkoo.pickerview.listener;

import android.view.View;

/** Hears the inflated custom layout, to wire its buttons. */
public interface CustomListener {
    void customLayout(View v);
}
