package ru.cn.data;

import javax.inject.Inject;

import io.reactivex.Observable;
import io.reactivex.Single;

import ru.cn.api.ServiceLocator;
import ru.cn.api.catalogue.replies.Rubricator;

/** The catalogue's rubric tree, loaded once and shared until invalidated. */
public class RubricatorRepository {
    private Observable<Rubricator> data;

    @Inject
    public RubricatorRepository() {
    }

    /** A failed load is not kept, so the next subscriber asks again. */
    public synchronized Observable<Rubricator> data() {
        if (data == null) {
            data = Single.defer(() -> ServiceLocator.catalogue().rubricator())
                    .doOnError(error -> invalidate())
                    .toObservable()
                    .cache();
        }
        return data;
    }

    public synchronized void invalidate() {
        data = null;
    }
}
