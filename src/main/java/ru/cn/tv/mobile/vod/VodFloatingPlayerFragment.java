/*
 * Hosts a draggable floating player for a movie or a series: a VodPlayerFragment on top and a
 * movie or series info fragment below it. The static entry points put a new instance into the
 * container and prime the activity's view models with an id or info object. For movies, playback
 * is requested right away; for series, SeriesInfoFragment starts an episode once its first page
 * arrives. In onViewCreated the fragment reads its type from the arguments and observes the
 * playback model's vodInfo, handing each non-null value to the player. stopPlayer stops the player
 * and resets the model on close and on destroy.
 */
package ru.cn.tv.mobile.vod;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import ru.cn.draggableview.DraggableView;
import ru.cn.mvvm.view.ViewModels;
import ru.cn.tv.FullScreenActivity;
import ru.cn.tv.player.FloatingPlayerFragmentBase;

public class VodFloatingPlayerFragment extends FloatingPlayerFragmentBase {

    /**
     * Read from the arguments in onViewCreated and null before that; it picks the info fragment
     * and the provider-name context.
     */
    VodType vodType;

    private VodPlayerFragment playerFragment = new VodPlayerFragment();

    /**
     * The type travels in the arguments so it is available after the fragment is created.
     * FragmentTransaction.commit only schedules the replacement, so the view models primed by the
     * callers are set before this fragment's view exists.
     */
    private static VodFloatingPlayerFragment create(VodType type, FragmentManager fm, int containerId){
        VodFloatingPlayerFragment f = new VodFloatingPlayerFragment();
        Bundle args = new Bundle();
        args.putSerializable("vod_type", type);
        f.setArguments(args);

        FragmentTransaction transaction = fm.beginTransaction();
        transaction.replace(containerId, f);
        transaction.commit();
        return f;
    }

    /**
     * Null values are ignored. Otherwise, the provider name is shown for this type and the content
     * goes to the player.
     */
    private void loadVideo(VodContentInfo vodInfo) {
        if(vodInfo == null)
            return;

        setContentProviderName(vodType, vodInfo.getContentProvider());
        playerFragment.play(vodInfo);
    }

    /**
     * Playback of the movie id starts at once, and the movie model is given only the id.
     */
    public static FloatingPlayerFragmentBase playMovie(Long movieId, FragmentManager fm, FragmentActivity act, int containerId) {
        VodFloatingPlayerFragment f = create(VodType.MOVIES, fm, containerId);

        long id = movieId;
        VodContentProvider.RENRITEC.getValue();

        VodPlaybackModel playbackModel = ViewModels.get(act, VodPlaybackModel.class);
        playbackModel.load(movieId);

        MovieInfoViewModel movieModel = ViewModels.get(act, MovieInfoViewModel.class);
        movieModel.setMovieId(movieId);

        return f;
    }

    /**
     * The info object is already available, so it goes to the movie model as it is; only its
     * movieId is used for playback.
     */
    public static FloatingPlayerFragmentBase playMovie(MovieInfo movie, FragmentManager fm, FragmentActivity act, int containerId) {
        VodFloatingPlayerFragment f = create(VodType.MOVIES, fm, containerId);

        long id = movie.movieId;
        VodContentProvider.RENRITEC.getValue();

        VodPlaybackModel playbackModel = ViewModels.get(act, VodPlaybackModel.class);
        playbackModel.load(movie.movieId);

        MovieInfoViewModel movieModel = ViewModels.get(act, MovieInfoViewModel.class);
        movieModel.setInfo(movie);

        return f;
    }

    /**
     * No playback request is made here; SeriesInfoFragment starts the first episode once the
     * season's first page loads.
     */
    public static FloatingPlayerFragmentBase playSeries(long seriesId, FragmentManager fm, FragmentActivity act, int containerId) {
        VodFloatingPlayerFragment f = create(VodType.SERIES, fm, containerId);
        SeriesInfoViewModel seriesModel = ViewModels.get(act, SeriesInfoViewModel.class);
        seriesModel.setSeriesId(seriesId);

        return f;
    }

    public static FloatingPlayerFragmentBase playSeries(SeriesInfo info, FragmentManager fm, FragmentActivity act, int containerId) {
        VodFloatingPlayerFragment f = create(VodType.SERIES, fm, containerId);
        SeriesInfoViewModel seriesModel = ViewModels.get(act, SeriesInfoViewModel.class);
        seriesModel.setInfo(info);

        return f;
    }

    @Override
    protected boolean canPlayerMinimize() {
        return true;
    }

    @Override
    public void fullScreen(boolean fullScreen) {
        playerFragment.setFullscreen(fullScreen);
        ((FullScreenActivity)getActivity()).enableImmersive(fullScreen);

        super.fullScreen(fullScreen);
    }

    @Override
    public void onDestroy() {
        stopPlayer();
        super.onDestroy();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        addFirstFragment(playerFragment, Color.BLACK);
        // Has to be read before the info fragment is chosen below.
        vodType = (VodType)getArguments().getSerializable("vod_type");

        setDraggableListener(new DraggableView.DraggableViewListener() {
            @Override
            public void offsetChanged(float fromCenterHorizontally, float fromCenterVertically) {
                // The player view may not exist yet. It is hidden while dragged sideways away from
                // the centre and shown again at the centre, and it is only touched when its
                // visibility actually changes.
                if(playerFragment.getView() == null)
                    return;

                int newVisibility = fromCenterHorizontally != 0f ? View.GONE : View.VISIBLE;

                if(newVisibility != playerFragment.getView().getVisibility())
                    playerFragment.getView().setVisibility(newVisibility);
            }

            @Override
            public void minimized() {

            }

            @Override
            public void maximized() {
                // Maximizing in a horizontal orientation also switches the activity to full screen
                // if it is not already; the up button is enabled either way.
                if(isHorizontal()) {
                    FullScreenActivity act = ((FullScreenActivity)VodFloatingPlayerFragment.this.getActivity());
                    if(!act.isFullScreen())
                        act.fullScreen(true);
                }

                AppCompatActivity act = (AppCompatActivity)getActivity();
                act.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }

            @Override
            public void closed() {
                // Dragged off sideways or closed: the player stops and the playback model resets.
                // A drag that snaps back to the centre keeps it playing.
                stopPlayer();
            }

            @Override
            public boolean dragViewClicked() {
                // A click on the minimized view maximizes it, and the click is always reported as
                // handled.
                if(isMinimized())
                    maximize(true);
                return true;
            }

            @Override
            public boolean dragViewDoubleClicked() {
                return false;
            }
        });

        // Any type other than MOVIES, including null, gets the series info fragment.
        Fragment secFragment = vodType == VodType.MOVIES ? new MovieInfoFragment() : new SeriesInfoFragment();
        setSecondFragment(secFragment);

        VodPlaybackModel playbackModel = ViewModels.get(getActivity(), VodPlaybackModel.class);
        playbackModel.vodInfo().observe(getViewLifecycleOwner(), this::loadVideo);
        // The player's listener forwards its single callback to the playback model's no-ads
        // purchase.
        playerFragment.setListener(() -> playbackModel.purchaseNoAds());

        // The player always opens maximized.
        maximize(true);
    }

    @Override
    public void stopPlayer() {
        // The player is stopped first, then the shared playback model is reset.
        playerFragment.stop();
        VodPlaybackModel viewModel = ViewModels.get(getActivity(), VodPlaybackModel.class);
        viewModel.resetVod();
    }
}
