package com.google.android.exoplayer2.upstream;

import java.io.IOException;

/** Stand-in for ExoPlayer 2.9's DataSource: reads the bytes of one resource. */
public interface DataSource {
    interface Factory {
        DataSource createDataSource();
    }

    /** Returns the length, or -1 when unknown. */
    long open(DataSpec dataSpec) throws IOException;

    /** Returns the count read, or C.RESULT_END_OF_INPUT at the end. */
    int read(byte[] buffer, int offset, int readLength) throws IOException;

    void close() throws IOException;
}
