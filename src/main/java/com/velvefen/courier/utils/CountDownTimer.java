package com.velvefen.courier.utils;

/** Android's countdown: onTick every interval until the time is up, then onFinish. */
public abstract class CountDownTimer extends android.os.CountDownTimer {
    public CountDownTimer(long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
    }
}
