/*
 * Builds the list of VOD tabs. load takes the rubricator's catalogue, walks its rubric tree on an
 * io thread and keeps each leaf rubric whose movies or series query returns rows. The list keeps
 * tree order and is published on the main thread. Each leaf costs one blocking ContentResolver
 * query, which is why the walk runs off the main thread, and load calls unbindAll before binding
 * its new subscription.
 */
package ru.cn.tv.mobile.vod;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import ru.cn.api.catalogue.replies.Rubric;
import ru.cn.api.provider.TvContentProviderContract;
import ru.cn.data.RubricatorRepository;
import ru.cn.mvvm.view.RxViewModel;

/**
 * The catalogue's rubrics that hold movies or series: each innermost rubric of the tree whose list
 * of that kind is not empty. Null when the catalogue could not be loaded.
 */
class VodRubricsViewModel extends RxViewModel {
    private final RubricatorRepository rubricator;
    private final ContentResolver resolver;
    private final MutableLiveData<List<VodRubric>> rubrics = new MutableLiveData<>();

    VodRubricsViewModel(RubricatorRepository rubricator, Context context) {
        this.rubricator = rubricator;
        this.resolver = context.getContentResolver();
    }

    LiveData<List<VodRubric>> rubrics() {
        return rubrics;
    }

    void load(VodType type) {
        unbindAll();
        bind(rubricator.data()
                .observeOn(Schedulers.io())
                .map(catalogue -> {
                    List<VodRubric> found = new ArrayList<>();
                    collect(catalogue.rubrics, type, found);
                    return found;
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(rubrics::setValue, error -> rubrics.setValue(null)));
    }

    private void collect(List<Rubric> tree, VodType type, List<VodRubric> found) {
        for (Rubric rubric : tree) {
            // A rubric with children is never a tab itself; only rubrics whose subitems are null
            // or empty are queried.
            if (rubric.subitems != null && !rubric.subitems.isEmpty()) {
                collect(rubric.subitems, type, found);
                continue;
            }
            Cursor items = resolver.query(type == VodType.MOVIES ? TvContentProviderContract.moviesUri(rubric.id)
                    : TvContentProviderContract.seriesUri(rubric.id), null, null, null, null);
            // Example: for the tree A{B, C}, D, where B has 3 movies, C has none and D has 1, the
            // list is [B, D] for MOVIES.
            if (items.getCount() > 0) {
                found.add(new VodRubric(rubric.id, rubric.title));
            }
            // The cursor is needed only for its count and is closed right after, before the next
            // leaf is queried.
            items.close();
        }
    }
}
