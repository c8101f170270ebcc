/*
 * Plays a stream on a Cast receiver through the session's RemoteMediaClient and maps the
 * receiver's media status onto the base player's states and listener callbacks. The constructor
 * stops any media already on the receiver and subscribes to its updates, and destroy undoes both.
 * A start position, or a seek made before media is loaded, is stored in lastPosition with
 * pendingSeek set. The load then starts at that position, or onStatusUpdated retries the seek once
 * the receiver reports playing or paused. The cached mediaStatus marks that media has been loaded,
 * and play, seekTo and stop check it.
 */
package ru.dorvolio.player.chromecast;

import android.content.Context;
import android.net.Uri;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

import java.io.IOException;

import ru.dorvolio.player.base.ChangeQualityListener;
import ru.dorvolio.player.base.MediaPlayer;

import timber.log.Timber;

public class ChromecastPlayer extends MediaPlayer implements RemoteMediaClient.Listener {
	private CastSession castSession;
	private RemoteMediaClient remoteMediaPlayer;
	private Uri contentUri;
	private MediaStatus mediaStatus;
	/**
	 * Milliseconds. While pendingSeek is true, getCurrentPosition reports this target instead of
	 * the receiver's position.
	 */
	private int lastPosition;
	private boolean pendingSeek;

	public ChromecastPlayer(Context context, CastSession castSession) {
		super(context, false);
		
		this.castSession = castSession;
		
		remoteMediaPlayer = this.castSession.getRemoteMediaClient();
		if (remoteMediaPlayer.getMediaStatus() != null) {
			// Clears media left on the receiver before this player takes control of it.
			remoteMediaPlayer.stop();
		}
		remoteMediaPlayer.addListener(this);
		try {
			// Routes the media namespace's messages to the client so that status updates arrive. A
			// failure is only logged.
			this.castSession.setMessageReceivedCallbacks(remoteMediaPlayer.getNamespace(), remoteMediaPlayer);
		} catch (IOException e) {
			Timber.e(e, "Exception while creating media channel");
		}
	}
	
	private void prepareToPlay() {
		if (!castSession.isConnected()) {
			if (listener != null) { 
				// Error code 1 means no connection, 0 means a local exception or a receiver error,
				// and other codes come from the load result.
				listener.onError(new CastPlaybackError(1));
			}
			setState(PlayerState.STOPPED);
			return;
		}

		final MediaMetadata mediaMetadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_TV_SHOW);
		mediaMetadata.putString(MediaMetadata.KEY_TITLE, "Peers.TV");

		// Loaded as a buffered HLS playlist under a fixed title.
		MediaInfo.Builder builder = new MediaInfo.Builder(contentUri.toString());
		builder.setContentType("application/x-mpegurl");
		builder.setStreamType(MediaInfo.STREAM_TYPE_BUFFERED);
		builder.setMetadata(mediaMetadata);
		final MediaInfo mediaInfo = builder.build();

		final ResultCallback<RemoteMediaClient.MediaChannelResult> resultCallback = new ResultCallback<RemoteMediaClient.MediaChannelResult>() {
			@Override
			public void onResult(RemoteMediaClient.MediaChannelResult result) {
				final Status status = result.getStatus();
				if (status.isSuccess()) {
					Timber.d("Media loaded successfully");
					// LOADED only reports that the load request succeeded. PLAYING or PAUSED
					// arrive later through onStatusUpdated.
					setState(PlayerState.LOADED);
				} else {
					Timber.d("Failed to load media: %s", status.getStatusMessage());
					if (listener != null) { 
						listener.onError(new CastPlaybackError(status.getStatusCode()));
					}
					stop();
				}
			}
		};

		try {
			// For example, play(uri, 30000) sets lastPosition to 30000, so the load starts at 30
			// s. The flag is cleared once the request is sent, without waiting for its result.
			long pos = pendingSeek ? lastPosition : 0;
			
			remoteMediaPlayer
					.load(mediaInfo, true, pos)
					.setResultCallback(resultCallback);
			
			pendingSeek = false;
		} catch (IllegalStateException e) {
			Timber.e(e, "Problem occurred with media during loading");
			if (listener != null) {
				listener.onError(new CastPlaybackError(0));
			}
			setState(PlayerState.STOPPED);
		} catch (Exception e) {
			Timber.e(e, "Problem opening media during loading");
			if (listener != null) {
				listener.onError(new CastPlaybackError(0));
			}
			setState(PlayerState.STOPPED);
		}
	}

	@Override
	public void destroy() {
		stop();
		try {
			castSession.removeMessageReceivedCallbacks(remoteMediaPlayer.getNamespace());
		} catch (IOException e) {
			Timber.d(e.toString());
		}
		remoteMediaPlayer.removeListener(this);
		remoteMediaPlayer = null;
	}

	@Override
	public int getCurrentPosition() {
		if (pendingSeek) {
			return lastPosition;
		}

		return remoteMediaPlayer != null ? (int) remoteMediaPlayer.getApproximateStreamPosition() : 0;
	}

	@Override
	public int getDuration() {
		// Returns -1 after destroy, when there is no client.
		return remoteMediaPlayer != null ? (int) remoteMediaPlayer.getStreamDuration() : -1;
	}

	@Override
	public void onAdBreakStatusUpdated() {
		
	}

	@Override
	public void onAudioBecomingNoisy() {
		
	}

	@Override
	public void onMetadataUpdated() {
		
	}

	@Override
	public void onPreloadStatusUpdated() {
		
	}

	@Override
	public void onQueueStatusUpdated() {
		
	}

	@Override
	public void onSendingRemoteMediaRequest() {
		
	}
	
	@Override
	public void onStatusUpdated() {
		if (remoteMediaPlayer == null) return;
		
		final MediaStatus mediaStatus = remoteMediaPlayer.getMediaStatus();
		if (mediaStatus == null || mediaStatus.getMediaInfo() == null) return;

		// cache the media status
		if (this.mediaStatus == null) {
			// Only the first status is kept. play, stop and an interrupted idle clear it, and the
			// next update then caches it again.
			this.mediaStatus = mediaStatus;
		}

		int mediaStatusPlayerState;
		mediaStatusPlayerState = mediaStatus.getPlayerState();
		
		switch (mediaStatusPlayerState) {
			case MediaStatus.PLAYER_STATE_PLAYING:
				setState(PlayerState.PLAYING);
				if (pendingSeek) {
					// Retries an unconfirmed seek. seekTo keeps pendingSeek true until the
					// receiver reports success, so the retry repeats on each update until then.
					seekTo(lastPosition);
				}
				break;
			case MediaStatus.PLAYER_STATE_PAUSED:
				setState(PlayerState.PAUSED);
				if (pendingSeek) {
					seekTo(lastPosition);
				}
				break;
			case MediaStatus.PLAYER_STATE_IDLE:
				int idleReason = mediaStatus.getIdleReason();
				Timber.i("Idle state: %s", String.valueOf(idleReason));
				
				switch (idleReason) {
					case MediaStatus.IDLE_REASON_FINISHED:
						if (listener != null) { 
							listener.onComplete(); 
						}
						setState(PlayerState.STOPPED);
						break;

					case MediaStatus.IDLE_REASON_CANCELED:
						// A cancelled item changes no state here.
						break;

					case MediaStatus.IDLE_REASON_INTERRUPTED:
						// drop the cached status so stop() does not stop the remote media
						this.mediaStatus = null;
						stop();
						break;

					case MediaStatus.IDLE_REASON_ERROR:
						if (listener != null) { 
							listener.onError(new CastPlaybackError(0));
						}
						setState(PlayerState.STOPPED);
						break;

					case MediaStatus.IDLE_REASON_NONE:
						break;

					default:
						break;
				}
				break;
		}
	}
	
	@Override
	public void pause() {
		// Does nothing while disconnected. The state changes only when the receiver confirms the
		// pause.
		if (!castSession.isConnected()) return;

		remoteMediaPlayer
				.pause()
				.setResultCallback(result -> {
					if (result.getStatus().isSuccess()) {
						setState(PlayerState.PAUSED);
					}
				});		
	}

	@Override
	public void play(Uri uri, long startPosition) {
		// Asking again for the loaded URI is ignored, including a new start position.
		if (uri.equals(contentUri) && mediaStatus != null) {
			return;
		}
		
		contentUri = uri;
		lastPosition = 0;
		mediaStatus = null;
		
		if (startPosition > 0) {
			lastPosition = (int)startPosition;
			pendingSeek = true;
		}
		
		setState(PlayerState.LOADING);
		
		prepareToPlay();
	}
	
	@Override
	public void resume() {
		if (!castSession.isConnected()) return;

		remoteMediaPlayer
				.play()
				.setResultCallback(result -> {
					if (result.getStatus().isSuccess()) {
						Timber.d("play");
						setState(PlayerState.PLAYING);
					}
				});
	}

	@Override
	public void seekTo(int timeInMillis) {
		// Recorded before the check below, so a seek made before media loads is applied by the
		// load or by a later status update.
		lastPosition = timeInMillis;
		pendingSeek = true;
		
		if (mediaStatus == null || remoteMediaPlayer == null) return;
		
		// Keeps the current playing or paused state across the seek.
		int resumeState = getState() == PlayerState.PLAYING ? RemoteMediaClient.RESUME_STATE_PLAY : RemoteMediaClient.RESUME_STATE_PAUSE;

		final ResultCallback<RemoteMediaClient.MediaChannelResult> resultCallback = result -> {
			final Status status = result.getStatus();
			if (status.isSuccess()) {
				pendingSeek = false;
			}
		};

		remoteMediaPlayer
				.seek(timeInMillis, resumeState)
				.setResultCallback(resultCallback);
	}

	@Override
	public void setChangeQualityListener(ChangeQualityListener changeQualityListener) {
		// nothing to do
	}
	
	@Override
	public void setVolume(float volume) {
		// nothing to do
	}

	@Override
	public void stop() {
		// While disconnected the receiver is not contacted and the cache is kept, but the local
		// state still becomes STOPPED.
		if (castSession.isConnected()) {
			if (remoteMediaPlayer != null) {
				if (mediaStatus != null) {
					remoteMediaPlayer.stop();
				}
			}
			mediaStatus = null;
		}

		setState(PlayerState.STOPPED);
	}

}
