package com.velvefen.courier.network.observers;

import com.velvefen.courier.network.exception.NetErrorException;
import com.velvefen.courier.utils.ToastUtils;

import io.reactivex.observers.DisposableObserver;

/**
 * Hands a reply's data to onSuccess and any failure, as a NetErrorException, to onFail, whose
 * default shows the message. onFinish runs after either.
 */
public abstract class ApiSubscriber<T> extends DisposableObserver<T> {

    protected abstract void onSuccess(T t);

    protected void onFail(NetErrorException e) {
        ToastUtils.INSTANCE.toast(e.getMessage());
    }

    protected void onFinish() {
    }

    @Override
    public void onNext(T t) {
        onSuccess(t);
    }

    @Override
    public void onError(Throwable e) {
        onFail(e instanceof NetErrorException ? (NetErrorException) e : new NetErrorException(-1, "网络连接失败", ""));
        onFinish();
    }

    @Override
    public void onComplete() {
        onFinish();
    }
}
