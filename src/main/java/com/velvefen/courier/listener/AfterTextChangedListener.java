/*
 * Narrows TextWatcher to its after-change callback, so a caller implements one method instead of
 * three.
 */
package com.velvefen.courier.listener;

import android.text.Editable;
import android.text.TextWatcher;

public abstract class AfterTextChangedListener implements TextWatcher {

    public abstract void onAfterTextChanged(Editable s);

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Passes the edited text on unchanged; the other two callbacks do nothing.
        onAfterTextChanged(s);
    }
}
