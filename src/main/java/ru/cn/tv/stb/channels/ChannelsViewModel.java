/*
 * Loads the channel cursor for the STB channel list through ChannelsUseCase and exposes it as
 * LiveData, where null signals a failed load. Each setMode call unbinds earlier subscriptions and
 * binds one query for the given age filter and mode name. A TimeMeasure started in the constructor
 * is ended only on the first cursor delivered.
 */
package ru.cn.tv.stb.channels;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;
import android.database.Cursor;

import io.reactivex.android.schedulers.AndroidSchedulers;

import ru.cn.domain.channels.stb.ChannelsUseCase;
import ru.cn.domain.statistics.dorvolio.TimeMeasure;
import ru.cn.domain.statistics.dorvolio.TypeOfMeasure;
import ru.cn.mvvm.view.RxViewModel;

class ChannelsViewModel extends RxViewModel {

    private final ChannelsUseCase useCase;
    private final MutableLiveData<Cursor> channelsOut;
    private TimeMeasure timeMeasure;

    ChannelsViewModel(ChannelsUseCase useCase) {
        this.useCase = useCase;
        channelsOut = new MutableLiveData<>();
        timeMeasure = new TimeMeasure();
        timeMeasure.measureStart("channels");
    }

    public LiveData<Cursor> channels() {
        return channelsOut;
    }

    /**
     * Both the fragment's retry button and its setViewMode land here with a fresh age filter.
     */
    public void setMode(String accessControl, int viewMode) {
        unbindAll();
        load(accessControl, viewMode);
    }

    private void load(String accessControl, int viewMode) {
        bind(useCase.channels(accessControl, modeSelection(viewMode))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(cursor -> {
                            channelsOut.setValue(cursor);

                            // timeMeasure is set to null after the first successful result, so the
                            // measurement covers only the span from construction to the first
                            // displayed list.
                            if (timeMeasure != null) {
                                timeMeasure.measureEnd();
                                TypeOfMeasure typeOfMeasure = TypeOfMeasure.CHANNELS_LIST_LOAD_AND_DISPLAYING;
                                timeMeasure = null;
                            }

                        },
                        error -> channelsOut.setValue(null)));
    }

    /**
     * Maps fragment view modes to selection names; 0 or any unknown mode gives null, which goes to
     * the use case as the selection name.
     */
    private String modeSelection(int viewMode) {
        switch (viewMode) {
            case 1:
                return "favourite";
            case 2:
                return "porno";
            case 3:
                return "hd";
            case 4:
                return "intersections";
            default:
                return null;
        }
    }
}
