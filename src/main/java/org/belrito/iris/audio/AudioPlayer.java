/*
 * Plays audio through a single static MediaPlayer that play builds on a background thread. Android
 * resource urls are prepared and started at once, other non-http strings are read as local files
 * and decoded then retried if loading fails, and http urls are prepared asynchronously. The
 * CallListener given to play hears about readiness, missing audio tracks, errors, pauses and
 * completion. Completion calls release, which drops the listener and frees the player; the other
 * methods act on the player only while it exists.
 */
package org.belrito.iris.audio;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;

import org.belrito.iris.adapter.VoicemailAdapter;
import org.belrito.iris.listener.CallListener;
import org.belrito.iris.util.PCMDecoder;
import com.belrito.android.util.AppLog;

public class AudioPlayer {

	private static AudioPlayer instance;
	private static MediaPlayer player;

	private boolean paused = false;
	private CallListener listener = null;

	/**
	 * A fresh instance replaces the cached one whenever no player exists, so the same object comes
	 * back only while a player is set up.
	 */
	public static AudioPlayer getInstance() {
		if (player == null) {
			instance = new AudioPlayer();
		}

		return instance;
	}

	@SuppressWarnings("deprecation")
    public void play(final Context context, final String url, final CallListener listener, final VoicemailAdapter.VoicemailViewHolder holder) {

		if (url == null) {
			AppLog.logDebug("AudioPlayer", "Audio is not played, Url is null");
			return;
		}

		// The previous player is torn down on the calling thread before the new setup thread
		// starts.
		if (player != null) {
			player.stop();
			player.reset();
			player.release();
			player = null;
		}

		this.listener = listener;

		final Thread immediateThread = new Thread(new Runnable() {

			@Override
			public void run() {
				// Setup runs under the class lock, so threads from back-to-back play calls build
				// their players one after another.
				synchronized (AudioPlayer.class) {
				if (player != null) {
					player.release();
				}
				player = new MediaPlayer();
				if (player != null) {
				try {
					player.setOnPreparedListener(new OnPreparedListener() {

						@SuppressLint("NewApi")
						@Override
						public void onPrepared(MediaPlayer mp) {
							if (AudioPlayer.this.listener != null) {
							// A source with no audio track is reported through onMediaError
							// with the url, and onMediaReset and onMediaReady are skipped.
							if (player.getTrackInfo() != null) {
							            MediaPlayer.TrackInfo[] info = player.getTrackInfo();
							            boolean hasAudio = false;
                                            // One track of audio type is enough; null entries are
                                            // skipped.
                                            for (MediaPlayer.TrackInfo track : info) {
                                                if (track != null && track.getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO) {
                                                    hasAudio = true;
                                                }
                                            }

							            if (!hasAudio) {
							            	AppLog.logDebug("AudioPlayer", "audio track not found");
							            	AudioPlayer.this.listener.onMediaError(holder, url);
							            	return;
							            }
							    }

								// Reset is reported before ready, and only when a listener is set.
								AudioPlayer.this.listener.onMediaReset();
								AudioPlayer.this.listener.onMediaReady(holder);
							}
							AppLog.logDebug("AudioPlayer", "MEDIA PREAPRED LISTER");
						}

					});

					// Resource urls are prepared synchronously and started here; a failed prepare
					// reports an error with a null url.
					if (url.startsWith("android.resource:")) {
						player.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
						player.setDataSource(context, Uri.parse(url));
						try {
							player.prepare();
						} catch (Exception e) {
							AppLog.logException("AudioPlayer", e.getMessage(), e);
							AudioPlayer.this.listener.onMediaError(holder, null);
							return;
						}
						player.start();

					} else if (!url.startsWith("http")) {
						try {
							loadFile(url);
						} catch (IOException e1) {

							// The file could not be loaded as is: decode it and retry
							try {
								new PCMDecoder().decode(url, null, null);
								// reset returns the player to its idle state, which MediaPlayer
								// requires before setDataSource can be called again on the retry.
								player.reset();
								loadFile(url);
							} catch (Exception e) {
								AppLog.logException("AudioPlayer", e.getMessage(), e);
								AudioPlayer.this.listener.onMediaError(holder, null);

							}
						} catch (Exception e) {
							AppLog.logException("AudioPlayer", e.getMessage(), e);
							AudioPlayer.this.listener.onMediaError(holder, null);

						}
					} else {						
						// Preparation is asynchronous here, so onPrepared above reports readiness
						// once it finishes.
						player.reset();
						Uri uriData = Uri.parse(url);
						HashMap<String, String> headers = new HashMap<String, String>();
						headers.put("Content-Type", "application/json");
						player.setDataSource(context.getApplicationContext(),
								uriData, headers);
						player.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
						player.prepareAsync();
					}

					player.setOnCompletionListener(new OnCompletionListener() {

						@Override
						public void onCompletion(MediaPlayer mp) {
							AppLog.logDebug("AudioPlayer", "AUDIO PLAYING COMPLETED");
							if (AudioPlayer.this.listener != null) {
								AppLog.logDebug("AudioPlayer", "onCompletion");
								paused = false;
								if (AudioPlayer.this.listener != null) {
									AudioPlayer.this.listener.onMediaComplete(holder);
								}
							}
							// release clears the listener and frees the player, so the next
							// getInstance call creates a new instance.
							release();
						}
					});

					player.setOnErrorListener(new OnErrorListener() {

						@Override
						public boolean onError(MediaPlayer mp, int what,
								int extra) {

							paused = false;
							AudioPlayer.this.listener.onMediaError(holder, null);
							// Returning true marks the error as handled, so MediaPlayer does not
							// also call the completion listener.
							return true;
						}
					});
				} catch (IllegalArgumentException e) {
					// Each setup failure is reported as an error with a null url when a listener
					// is set, then logged.
					if (AudioPlayer.this.listener != null) {
						AudioPlayer.this.listener.onMediaError(holder, null);
					}
					AppLog.logException("AudioPlayer", e.getMessage(), e);
				} catch (SecurityException e) {
					if (AudioPlayer.this.listener != null) {
						AudioPlayer.this.listener.onMediaError(holder, null);
					}
					AppLog.logException("AudioPlayer", e.getMessage(), e);
				} catch (IllegalStateException e) {
					if (AudioPlayer.this.listener != null) {
						AudioPlayer.this.listener.onMediaError(holder, null);
					}
					AppLog.logException("AudioPlayer", e.getMessage(), e);
				} catch (IOException e) {
					if (AudioPlayer.this.listener != null) {
						AppLog.logDebug("AudioPlayer", "4");
						AudioPlayer.this.listener.onMediaError(holder, null);
					}
					AppLog.logException("AudioPlayer", e.getMessage(), e);
				} catch (Exception e) {
					if (AudioPlayer.this.listener != null) {
						AppLog.logDebug("AudioPlayer", "5");
						AudioPlayer.this.listener.onMediaError(holder, null);
					}
					AppLog.logException("AudioPlayer", e.getMessage(), e);
				}
			}
			}
			}
		});

		immediateThread.start();
	}

	/**
	 * Hands the file's descriptor to the player and prepares synchronously; the stream is closed
	 * in finally either way. A missing file throws FileNotFoundException, an IOException, which
	 * sends play to the decode-and-retry path.
	 */
	private void loadFile(String fileName) throws Exception {
		File dataFile = new File(fileName);
		FileInputStream fis = new FileInputStream(dataFile);
		try {
			player.setDataSource(fis.getFD());
			player.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
			AppLog.logDebug("AudioPlayer", "mPlayer calling prepare ");
			player.prepare();
		} finally {
			fis.close();
		}
	}

	public boolean isPlaying() {
		return player != null ? player.isPlaying() : false;
	}

	public boolean isPaused() {
		return paused;
	}

	public int getCurrentPosition() {
		return player != null ? player.getCurrentPosition() : 0;
	}

	/**
	 * Starts the player whether or not it was paused, and clears the paused flag.
	 */
	public void resume() {
		if (player != null) {
			paused = false;

			player.start();
		}
	}

	/**
	 * Acts only while playing, so a repeated pause changes nothing and sends no callback.
	 */
	public void pause(final VoicemailAdapter.VoicemailViewHolder holder) {
		if (player != null && player.isPlaying()) {
			paused = true;

			player.pause();
			if (listener != null) {
				listener.onMediaPaused(holder);
			}
		}
	}

	/**
	 * Keeps the player; MediaPlayer needs another prepare after stop before it can start again.
	 */
	public void stop() {
		if (player != null) {
			paused = false;

			player.stop();
		}
	}

	public int getDuration() {
		return player != null ? player.getDuration() : 0;
	}

	public void seekTo(int time) {
		if (player != null) {
			player.seekTo(time);
		}
	}

	/**
	 * The listener is dropped first, so the null-checked callbacks above report nothing further;
	 * then the player is stopped, reset, released and cleared.
	 */
	public void release() {
		if (listener != null) {
			AppLog.logDebug("AudioPlayer", "releasePlayer");
			listener = null;
		}

		if (player != null) {
			player.stop();
			player.reset();
			player.release();
			player = null;
		}
	}
	
	
}
