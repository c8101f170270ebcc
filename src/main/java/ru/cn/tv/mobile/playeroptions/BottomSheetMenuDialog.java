package ru.cn.tv.mobile.playeroptions;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import ru.cn.domain.statistics.AnalyticsManager;
import ru.cn.tv.R;

/**
 * The player options in a bottom sheet: either the option types (each with its icon) or a list of
 * choices with the current one checked. A tap reports the row's position to the listener.
 */
public class BottomSheetMenuDialog extends BottomSheetDialogFragment {

    public enum OptionType {
        QUALITY_TYPE,
        AUDIO_TYPE,
        SUBTITLE_TYPE,
        COMPLAIN_TYPE
    }

    private static final String KEY_TEXTS = "texts";
    private static final String KEY_ICONS = "icons";
    private static final String KEY_TYPES = "types";
    private static final String KEY_CHECKED = "checked";

    private BottomSheetAdapter.OnItemClickListener listener;

    public static BottomSheetMenuDialog newInstance(Context context, OptionType[] types) {
        ArrayList<String> texts = new ArrayList<>();
        int[] icons = new int[types.length];
        for (int i = 0; i < types.length; i++) {
            switch (types[i]) {
                case QUALITY_TYPE:
                    texts.add(context.getString(R.string.player_options_quality));
                    icons[i] = R.drawable.ic_player_option_quality;
                    break;
                case AUDIO_TYPE:
                    texts.add(context.getString(R.string.player_options_audio));
                    icons[i] = R.drawable.ic_player_option_audio;
                    break;
                case SUBTITLE_TYPE:
                    texts.add(context.getString(R.string.player_options_subtitles));
                    icons[i] = R.drawable.ic_player_option_subtitles;
                    break;
                case COMPLAIN_TYPE:
                    texts.add(context.getString(R.string.player_options_complain));
                    icons[i] = R.drawable.ic_player_option_complain;
                    break;
            }
        }
        Bundle args = new Bundle();
        args.putStringArrayList(KEY_TEXTS, texts);
        args.putIntArray(KEY_ICONS, icons);
        args.putSerializable(KEY_TYPES, types);
        return create(args);
    }

    public static BottomSheetMenuDialog newInstance(int checkedIndex, List<String> items) {
        Bundle args = new Bundle();
        args.putStringArrayList(KEY_TEXTS, new ArrayList<>(items));
        args.putInt(KEY_CHECKED, checkedIndex);
        return create(args);
    }

    private static BottomSheetMenuDialog create(Bundle args) {
        BottomSheetMenuDialog dialog = new BottomSheetMenuDialog();
        dialog.setArguments(args);
        return dialog;
    }

    public void setOnItemSelectedListener(BottomSheetAdapter.OnItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        List<String> texts = args.getStringArrayList(KEY_TEXTS);
        int[] icons = args.getIntArray(KEY_ICONS);
        OptionType[] types = (OptionType[]) args.getSerializable(KEY_TYPES);

        List<BottomSheetItem> items = new ArrayList<>();
        for (int i = 0; i < texts.size(); i++) {
            items.add(new BottomSheetItem(icons != null ? icons[i] : 0, texts.get(i)));
        }

        BottomSheetAdapter adapter = new BottomSheetAdapter(items, position -> {
            if (types != null)
                AnalyticsManager.player_option(types[position]);
            if (listener != null)
                listener.onItemClick(position);
        });
        if (args.containsKey(KEY_CHECKED))
            adapter.setSelection(args.getInt(KEY_CHECKED));

        RecyclerView list = new RecyclerView(inflater.getContext());
        list.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
        list.setAdapter(adapter);
        return list;
    }
}
