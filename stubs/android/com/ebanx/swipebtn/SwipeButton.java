package com.ebanx.swipebtn;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * Stand-in for ebanx's swipe button (the library isn't served): a bar with a label that fires
 * its listener when the finger slides across at least four fifths of it while it is enabled.
 */
public class SwipeButton extends AppCompatTextView {

    private OnActiveListener listener;
    private float downX;

    public SwipeButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
    }

    public void setOnActiveListener(OnActiveListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
        } else if (event.getAction() == MotionEvent.ACTION_UP && event.getX() - downX >= getWidth() * 0.8f && listener != null) {
            listener.onActive();
        }
        return true;
    }

    public interface OnActiveListener {
        void onActive();
    }
}
