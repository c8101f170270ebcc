package ru.cn.tv.mobile.playeroptions;

import android.support.design.widget.BottomSheetDialogFragment;

/** The player options in a bottom sheet. */
public class BottomSheetMenuDialog extends BottomSheetDialogFragment {

    public enum OptionType {
        QUALITY_TYPE,
        AUDIO_TYPE,
        SUBTITLE_TYPE,
        COMPLAIN_TYPE
    }
}
