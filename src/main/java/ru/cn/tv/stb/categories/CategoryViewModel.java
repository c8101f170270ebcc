/*
 * Builds, for the category screen, one CategoriesInfo that joins the contractor record with three
 * flags telling whether the age-filtered channel list has intersections, HD and porno entries.
 * Each contractor cursor from the loader is switched into a fresh combineLatest of the three flag
 * queries, so a newer contractor result replaces the older combination. Results are posted to a
 * LiveData on the main thread, and a failed load posts null. Category selection calls go straight
 * to the shared CurrentCategory.
 */
package ru.cn.tv.stb.categories;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;

import ru.cn.api.provider.TvContentProviderContract;
import ru.cn.domain.KidsObject;
import ru.cn.domain.tv.CurrentCategory;
import ru.cn.mvvm.RxLoader;
import ru.cn.mvvm.view.RxViewModel;

class CategoryViewModel extends RxViewModel {

    private final RxLoader loader;
    private final CurrentCategory currentCategory;
    private final String ageFilter;
    private final MutableLiveData<CategoriesInfo> categories;

    CategoryViewModel(Context context, RxLoader loader, CurrentCategory currentCategory) {
        this.loader = loader;
        this.currentCategory = currentCategory;

        // Read once at construction, so all three flag queries use the same age filter for the
        // life of this view model.
        ageFilter = KidsObject.getAgeFilterIsNeed(context);
        categories = new MutableLiveData<>();

        // An error ends the Rx stream, so the null posted on failure is the last value this
        // subscription delivers.
        bind(categoriesInfo()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(categories::setValue,
                        error -> {
                            Log.i("Categories", "Unable to load categories ", error);
                            categories.setValue(null);
                        }));
    }

    LiveData<CategoriesInfo> categories() {
        return categories;
    }

    void selectCategory(CurrentCategory.Type category) {
        currentCategory.selectCategory(category);
    }

    void setCategory(CurrentCategory.Type category) {
        currentCategory.setCategory(category);
    }

    private Observable<CategoriesInfo> categoriesInfo() {
        Observable<Cursor> contractorObservable = contractor();
        // combineLatest emits only after each flag stream has emitted once, then calls mapValues
        // again with the captured cursor whenever any flag changes.
        return contractorObservable
                .switchMap(cursor -> Observable.combineLatest(intersections(), hdChannels(), pornoChannels(),
                        (intersection, hd, porno) -> mapValues(intersection, hd, porno, cursor)
                ));
    }

    private CategoriesInfo mapValues(boolean hasCameras, boolean hasHDChannels, boolean hasPorno,
                                     Cursor contractor) {
        CategoriesInfo categoriesInfo = new CategoriesInfo();
        categoriesInfo.hasCameras = hasCameras;
        categoriesInfo.hasHDChannels = hasHDChannels;
        categoriesInfo.hasPorno = hasPorno;

        // With an empty contractor cursor, contractorId and hasPrivateOffice are not set here;
        // hasPrivateOffice becomes true only when the private_office_uri column holds a non-null
        // string.
        if (contractor.getCount() > 0) {
            contractor.moveToFirst();
            categoriesInfo.contractorId = contractor.getLong(contractor.getColumnIndex("_id"));
            categoriesInfo.hasPrivateOffice = contractor.getString(contractor.getColumnIndex("private_office_uri")) != null;
        }

        return categoriesInfo;
    }

    private Observable<Cursor> contractor() {
        Uri uri = TvContentProviderContract.contractor();
        return loader.query(uri);
    }

    /**
     * Each flag query asks the same age-filtered channels URI with a different selection name, so
     * a non-empty cursor means true. A failing query yields false, which lets combineLatest keep
     * going.
     */
    private Observable<Boolean> intersections() {
        Uri uri = TvContentProviderContract.channels(ageFilter);
        return loader.query(uri, "intersections")
                .map(intersections -> intersections.getCount() > 0)
                .onErrorReturn(error -> false);
    }

    private Observable<Boolean> pornoChannels() {
        Uri uri = TvContentProviderContract.channels(ageFilter);
        return loader.query(uri, "porno")
                .map(porno -> porno.getCount() > 0)
                .onErrorReturn(error -> false);
    }

    private Observable<Boolean> hdChannels() {
        Uri uri = TvContentProviderContract.channels(ageFilter);
        return loader.query(uri, "hd")
                .map(hd -> hd.getCount() > 0)
                .onErrorReturn(error -> false);
    }
}
