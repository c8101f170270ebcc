package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.widget.TextView;

import com.google.android.exoplayer2.text.Cue;
import com.google.android.exoplayer2.text.TextOutput;

import java.util.List;

/** Stand-in for ExoPlayer 2.9's SubtitleView: shows the current cues' text at the bottom. */
public final class SubtitleView extends TextView implements TextOutput {
    public SubtitleView(Context context) {
        super(context);
        setGravity(android.view.Gravity.BOTTOM | android.view.Gravity.CENTER_HORIZONTAL);
    }

    @Override
    public void onCues(List<Cue> cues) {
        // Drops cue position and style, which ExoPlayer's view draws; it shows only the texts, one
        // per line.
        StringBuilder text = new StringBuilder();
        for (Cue cue : cues) {
            if (text.length() > 0) text.append('\n');
            text.append(cue.text);
        }
        setText(text);
    }
}
