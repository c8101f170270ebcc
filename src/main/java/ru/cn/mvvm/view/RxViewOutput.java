package ru.cn.mvvm.view;

import android.arch.lifecycle.MutableLiveData;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;

import ru.cn.utils.Logger;

/**
 * Keeps the latest value of an Rx stream for the view. Each source replaces the one before; the
 * subscription is bound to the owning view model.
 */
public class RxViewOutput<T> {
    private final RxViewModel owner;
    private final MutableLiveData<T> value = new MutableLiveData<>();
    private Disposable subscription;

    public RxViewOutput(RxViewModel owner) {
        this.owner = owner;
    }

    public void source(Observable<T> source) {
        if (subscription != null) {
            subscription.dispose();
        }
        subscription = source.subscribe(value::postValue, Logger::logException);
        owner.bind(subscription);
    }

    public ViewOutput<T> asOutput() {
        return value::observe;
    }
}
