package com.google.android.exoplayer2.text;

/** Stand-in for ExoPlayer 2.9's Cue: one subtitle text. */
public class Cue {
    public final CharSequence text;

    public Cue(CharSequence text) {
        this.text = text;
    }
}
