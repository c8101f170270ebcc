package com.google.android.exoplayer2.text;

import java.util.List;

/** Stand-in for ExoPlayer 2.9's TextOutput: receives the subtitles to show now. */
public interface TextOutput {
    void onCues(List<Cue> cues);
}
