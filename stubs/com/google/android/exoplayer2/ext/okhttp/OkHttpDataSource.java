package com.google.android.exoplayer2.ext.okhttp;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.HttpDataSource;

import java.io.IOException;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

/** Stand-in for ExoPlayer 2.9's OkHttpDataSource: a GET through the given OkHttp call factory. */
public class OkHttpDataSource implements HttpDataSource {
    private final Call.Factory callFactory;
    private final String userAgent;
    private DataSpec dataSpec;
    private Response response;
    private InputStream stream;

    public OkHttpDataSource(Call.Factory callFactory, String userAgent) {
        this.callFactory = callFactory;
        this.userAgent = userAgent;
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        this.dataSpec = dataSpec;
        // The DataSpec's position and length are never read, so the whole resource is fetched; the
        // library sends a Range header for them and returns only the bytes left to read.
        Request request = new Request.Builder()
                .url(dataSpec.uri.toString())
                .header("User-Agent", userAgent)
                .build();
        try {
            response = callFactory.newCall(request).execute();
        } catch (IOException e) {
            throw new HttpDataSourceException("Unable to connect to " + dataSpec.uri, e, dataSpec);
        }
        if (!response.isSuccessful()) {
            int code = response.code();
            close();
            throw new InvalidResponseCodeException(code, dataSpec);
        }
        stream = response.body().byteStream();
        return response.body().contentLength();
    }

    @Override
    public int read(byte[] buffer, int offset, int readLength) throws IOException {
        try {
            int read = stream.read(buffer, offset, readLength);
            return read < 0 ? C.RESULT_END_OF_INPUT : read;
        } catch (IOException e) {
            throw new HttpDataSourceException("Unable to read", e, dataSpec);
        }
    }

    @Override
    public void close() {
        if (response != null) {
            response.close();
            response = null;
        }
        stream = null;
    }
}
