package ru.cn.mvvm.view;

import android.arch.lifecycle.ViewModel;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

/** A view model whose Rx subscriptions end with it. */
public abstract class RxViewModel extends ViewModel {
    private final CompositeDisposable disposables = new CompositeDisposable();

    protected void bind(Disposable disposable) {
        disposables.add(disposable);
    }

    /** Ends every bound subscription; the model can bind new ones afterwards. */
    protected void unbindAll() {
        disposables.clear();
    }

    @Override
    protected void onCleared() {
        disposables.clear();
    }
}
