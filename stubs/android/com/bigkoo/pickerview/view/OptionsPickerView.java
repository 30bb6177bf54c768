// Stands in for Android-PickerView (com.bigkoo.pickerview, not served).
package com.bigkoo.pickerview.view;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import com.bigkoo.pickerview.listener.CustomListener;
import com.bigkoo.pickerview.listener.OnOptionsSelectListener;

import java.util.ArrayList;
import java.util.List;

/** The custom layout above two wheels (tags "options1", "options2") in a dialog. */
public class OptionsPickerView<T> {
    private final Dialog dialog;
    private final OnOptionsSelectListener listener;
    private final NumberPicker wheel1, wheel2;
    private List<List<T>> options2;

    public OptionsPickerView(Context context, OnOptionsSelectListener listener, int layoutRes, CustomListener customListener) {
        this.listener = listener;
        LinearLayout root = new LinearLayout(context), wheels = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        View custom = LayoutInflater.from(context).inflate(layoutRes, root, false);
        customListener.customLayout(custom);
        root.addView(custom);
        root.addView(wheels);
        wheel1 = wheel(wheels, "options1");
        wheel2 = wheel(wheels, "options2");
        wheel1.setOnValueChangedListener((p, old, now) -> fill(wheel2, options2.get(now)));
        dialog = new Dialog(context);
        dialog.setContentView(root);
    }

    private static NumberPicker wheel(LinearLayout parent, String tag) {
        NumberPicker wheel = new NumberPicker(parent.getContext());
        wheel.setTag(tag);
        parent.addView(wheel, new LinearLayout.LayoutParams(0, -2, 1));
        return wheel;
    }

    private static void fill(NumberPicker wheel, List<?> items) {
        String[] texts = new String[Math.max(1, items.size())];
        texts[0] = "";
        for (int i = 0; i < items.size(); i++) {
            // Items are shown by String.valueOf here, whereas the library shows IPickerViewData
            // items by their getPickerViewText.
            texts[i] = String.valueOf(items.get(i));
        }
        wheel.setDisplayedValues(null);
        wheel.setMaxValue(texts.length - 1);
        wheel.setDisplayedValues(texts);
        wheel.setValue(0);
    }

    public void setPicker(List<T> options1Items, List<List<T>> options2Items) {
        options2 = options2Items;
        fill(wheel1, options1Items);
        fill(wheel2, options2Items.isEmpty() ? new ArrayList<>() : options2Items.get(0));
    }

    public void show() {
        dialog.show();
    }

    public void dismiss() {
        dialog.dismiss();
    }

    public void returnData() {
        listener.onOptionsSelect(wheel1.getValue(), wheel2.getValue(), 0, null);
    }
}
