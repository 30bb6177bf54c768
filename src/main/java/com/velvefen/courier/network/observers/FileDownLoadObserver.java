package com.velvefen.courier.network.observers;

import io.reactivex.observers.DisposableObserver;

/** Hears one download: progress, then success with the saved file or failure, on the main thread. */
public abstract class FileDownLoadObserver<T> extends DisposableObserver<T> {

    public abstract void onDownLoadSuccess(T t);

    public abstract void onDownLoadFail(Throwable e);

    /** progress in percent of total bytes (total is -1 when the server does not say). */
    public abstract void onProgress(int progress, long total);

    @Override
    public void onNext(T t) {
        onDownLoadSuccess(t);
    }

    @Override
    public void onError(Throwable e) {
        onDownLoadFail(e);
    }

    @Override
    public void onComplete() {
    }
}
