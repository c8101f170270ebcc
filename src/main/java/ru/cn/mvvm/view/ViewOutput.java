package ru.cn.mvvm.view;

import android.arch.lifecycle.LifecycleOwner;
import android.arch.lifecycle.Observer;

/** The latest value a view model offers its view, observed while the view is alive. */
public interface ViewOutput<T> {
    void observe(LifecycleOwner owner, Observer<T> observer);
}
