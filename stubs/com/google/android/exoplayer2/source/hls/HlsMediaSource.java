package com.google.android.exoplayer2.source.hls;

import android.net.Uri;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.hls.playlist.HlsMediaPlaylist;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for ExoPlayer 2.9's HlsMediaSource. It reads the playlist: a master playlist's
 * variants (EXT-X-STREAM-INF) become the video tracks and its EXT-X-MEDIA renditions the audio
 * and subtitle tracks; the first variant's media playlist gives the tags, the program date and,
 * with EXT-X-ENDLIST, the duration. No segment is loaded.
 */
public final class HlsMediaSource implements MediaSource {
    private static final Pattern BANDWIDTH = Pattern.compile("BANDWIDTH=(\\d+)");
    private static final Pattern RESOLUTION = Pattern.compile("RESOLUTION=(\\d+)x(\\d+)");
    private static final Pattern TYPE = Pattern.compile("TYPE=(\\w+)");
    private static final Pattern NAME = Pattern.compile("NAME=\"([^\"]*)\"");
    private static final Pattern LANGUAGE = Pattern.compile("LANGUAGE=\"([^\"]*)\"");

    private final DataSource.Factory dataSourceFactory;
    private final Uri uri;

    private HlsMediaSource(DataSource.Factory dataSourceFactory, Uri uri) {
        this.dataSourceFactory = dataSourceFactory;
        this.uri = uri;
    }

    @Override
    public Content load() throws IOException {
        List<Format> video = new ArrayList<>();
        List<Format> audio = new ArrayList<>();
        List<Format> text = new ArrayList<>();
        String mediaPlaylistUri = null;

        String[] lines = read(uri).split("\r?\n");
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            if (line.startsWith("#EXT-X-STREAM-INF:") && i + 1 < lines.length) {
                String variant = lines[i + 1].trim();
                Matcher size = RESOLUTION.matcher(line);
                boolean hasSize = size.find();
                // Every variant gets video/avc whatever its CODECS attribute says; the library
                // derives the MIME type from CODECS.
                video.add(new Format(variant, "video/avc", intAttribute(BANDWIDTH, line),
                        hasSize ? Integer.parseInt(size.group(1)) : Format.NO_VALUE,
                        hasSize ? Integer.parseInt(size.group(2)) : Format.NO_VALUE, null));
                if (mediaPlaylistUri == null) mediaPlaylistUri = variant;
            } else if (line.startsWith("#EXT-X-MEDIA:")) {
                String type = attribute(TYPE, line);
                if ("AUDIO".equals(type)) {
                    // Each audio rendition is given audio/mp4a-latm regardless of codecs, unlike
                    // the library, which takes it from the variants' CODECS.
                    audio.add(new Format(attribute(NAME, line), "audio/mp4a-latm", Format.NO_VALUE,
                            Format.NO_VALUE, Format.NO_VALUE, attribute(LANGUAGE, line)));
                } else if ("SUBTITLES".equals(type)) {
                    text.add(new Format(attribute(NAME, line), "text/vtt", Format.NO_VALUE,
                            Format.NO_VALUE, Format.NO_VALUE, attribute(LANGUAGE, line)));
                }
            }
        }
        // A media playlist alone, or a variant without separate audio, carries muxed audio and video.
        if (video.isEmpty()) {
            video.add(new Format("0", "video/avc", Format.NO_VALUE, Format.NO_VALUE, Format.NO_VALUE, null));
        }
        if (audio.isEmpty()) {
            audio.add(new Format("0", "audio/mp4a-latm", Format.NO_VALUE, Format.NO_VALUE, Format.NO_VALUE, null));
        }
        List<TrackGroup> groups = new ArrayList<>();
        groups.add(new TrackGroup(video.toArray(new Format[0])));
        groups.add(new TrackGroup(audio.toArray(new Format[0])));
        if (!text.isEmpty()) groups.add(new TrackGroup(text.toArray(new Format[0])));

        if (mediaPlaylistUri != null) {
            lines = read(Uri.parse(URI.create(uri.toString()).resolve(mediaPlaylistUri).toString())).split("\r?\n");
        }
        return mediaPlaylist(new TrackGroupArray(groups.toArray(new TrackGroup[0])), lines);
    }

    private static Content mediaPlaylist(TrackGroupArray groups, String[] lines) {
        List<String> tags = new ArrayList<>();
        double durationS = 0;
        boolean ended = false;
        long startTimeUs = 0;
        boolean hasProgramDateTime = false;
        for (String line : lines) {
            if (!line.startsWith("#")) continue;
            tags.add(line);
            if (line.startsWith("#EXTINF:")) {
                durationS += Double.parseDouble(line.substring(8).split(",")[0]);
            } else if (line.startsWith("#EXT-X-ENDLIST")) {
                ended = true;
            } else if (line.startsWith("#EXT-X-PROGRAM-DATE-TIME:") && !hasProgramDateTime) {
                try {
                    // Only dates with milliseconds and an offset parse here; the library accepts
                    // the other xs:dateTime forms. The first date becomes the start even when
                    // segments come before it, where the library subtracts their duration.
                    startTimeUs = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.US)
                            .parse(line.substring(25)).getTime() * 1000;
                    hasProgramDateTime = true;
                } catch (ParseException ignored) {
                    // a date in another form is left out
                }
            }
        }
        long durationUs = ended ? (long) (durationS * 1_000_000) : C.TIME_UNSET;
        return new Content(groups, durationUs,
                new HlsManifest(new HlsMediaPlaylist(tags, startTimeUs, hasProgramDateTime)));
    }

    private String read(Uri uri) throws IOException {
        DataSource dataSource = dataSourceFactory.createDataSource();
        try {
            dataSource.open(new DataSpec(uri));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = dataSource.read(buffer, 0, buffer.length)) != C.RESULT_END_OF_INPUT) {
                out.write(buffer, 0, read);
            }
            return out.toString("UTF-8");
        } finally {
            dataSource.close();
        }
    }

    private static String attribute(Pattern pattern, String line) {
        Matcher m = pattern.matcher(line);
        return m.find() ? m.group(1) : null;
    }

    private static int intAttribute(Pattern pattern, String line) {
        String value = attribute(pattern, line);
        return value != null ? Integer.parseInt(value) : Format.NO_VALUE;
    }

    public static final class Factory {
        private final DataSource.Factory dataSourceFactory;

        public Factory(DataSource.Factory dataSourceFactory) {
            this.dataSourceFactory = dataSourceFactory;
        }

        public HlsMediaSource createMediaSource(Uri uri) {
            return new HlsMediaSource(dataSourceFactory, uri);
        }
    }
}
