package com.google.android.exoplayer2.upstream;

import java.io.IOException;

/** Stand-in for ExoPlayer 2.9's HttpDataSource and its failures. */
public interface HttpDataSource extends DataSource {

    class HttpDataSourceException extends IOException {
        public final DataSpec dataSpec;

        public HttpDataSourceException(String message, IOException cause, DataSpec dataSpec) {
            super(message, cause);
            this.dataSpec = dataSpec;
        }
    }

    /** The server answered with a status other than 2xx. */
    final class InvalidResponseCodeException extends HttpDataSourceException {
        public final int responseCode;

        public InvalidResponseCodeException(int responseCode, DataSpec dataSpec) {
            super("Response code: " + responseCode, null, dataSpec);
            this.responseCode = responseCode;
        }
    }
}
