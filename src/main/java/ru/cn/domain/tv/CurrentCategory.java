/*
 * Holds the selected TV channel category as a stream that starts at all and replays the latest
 * value to new subscribers. Requests enter categoryIn with a delay, pass through a timer, and only
 * changed values reach category.
 */
package ru.cn.domain.tv;

import android.util.Pair;

import io.reactivex.Observable;
import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.PublishSubject;

import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

public class CurrentCategory {

    public enum Type {
        fav,
        collection,
        all,
        billing,
        porno,
        setting,
        hd,
        intersections,
        efir,
        inform,
        razvlek,
        poznav,
        detskie,
        sport,
        filmo,
        music,
        region,
        drugie
    }

    private final BehaviorSubject<Type> category = BehaviorSubject.createDefault(Type.all);
    /**
     * Each request is a category paired with its delay in milliseconds.
     */
    private final PublishSubject<Pair<Type, Long>> categoryIn = PublishSubject.create();

    @Inject
    CurrentCategory() {
        // Each request is delayed by its own timeout; a newer request cancels a pending one
        categoryIn
                .switchMap(pair -> Observable.timer(pair.second, TimeUnit.MILLISECONDS)
                        .map((tick) -> pair.first))
                .distinctUntilChanged()
                .subscribe(category::onNext);
    }

    public Observable<Type> category() {
        return category;
    }

    /**
     * The 400 ms delay makes quick successive selections collapse: selecting sport and then music
     * 100 ms later publishes only music.
     */
    public void selectCategory(Type type) {
        categoryIn.onNext(Pair.create(type, 400L));
    }

    public void setCategory(Type type) {
        categoryIn.onNext(Pair.create(type, 0L));
    }
}
