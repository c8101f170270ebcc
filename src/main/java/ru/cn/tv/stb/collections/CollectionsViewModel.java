package ru.cn.tv.stb.collections;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;
import android.database.Cursor;
import android.net.Uri;

import java.util.List;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;

import ru.cn.api.catalogue.replies.Rubric;
import ru.cn.api.provider.TvContentProviderContract;
import ru.cn.data.RubricatorRepository;
import ru.cn.mvvm.RxLoader;
import ru.cn.mvvm.view.RxViewModel;
import timber.log.Timber;

/**
 * The collections: the catalogue's top rubrics that hold telecasts, each with its first page of
 * items. A failed load gives an empty list.
 */
class CollectionsViewModel extends RxViewModel {

    private final RxLoader loader;
    private final RubricatorRepository rubricator;
    private final MutableLiveData<List<CollectionInfo>> collections = new MutableLiveData<>();
    private boolean loading;

    CollectionsViewModel(RxLoader loader, RubricatorRepository rubricator) {
        this.loader = loader;
        this.rubricator = rubricator;
    }

    LiveData<List<CollectionInfo>> collections() {
        return collections;
    }

    /** Loads the collections unless they are loaded or loading; an empty list is loaded again. */
    void load() {
        List<CollectionInfo> loaded = collections.getValue();
        if (loading || (loaded != null && !loaded.isEmpty())) {
            return;
        }

        loading = true;
        bind(rubricator.data()
                .flatMapIterable(tree -> tree.rubrics)
                .concatMap(rubric -> items(rubric, null)
                        .filter(items -> items.getCount() > 0)
                        .map(items -> new CollectionInfo(rubric, items)))
                .toList()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::setCollections, error -> {
                    Timber.w(error, "Collections");
                    setCollections(null);
                }));
    }

    /** Loads the collection's next page; the grown list goes to its update callback. */
    void loadCollection(CollectionInfo collection) {
        bind(items(collection.getRubric(), "more")
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(collection::update, error -> {
                    Timber.w(error, "Collection page");
                    collection.update(collection.getElements());
                }));
    }

    private void setCollections(List<CollectionInfo> list) {
        loading = false;
        collections.setValue(list);
    }

    private Observable<Cursor> items(Rubric rubric, String selection) {
        Uri uri = TvContentProviderContract.rubricItemsUri(rubric.id, rubric.defaultFilter());
        return loader.query(uri, selection).take(1);
    }
}
