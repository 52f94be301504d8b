/*
 * Presents voicemail playback in a list of rows, with a single AudioPlayer instance shared by all
 * rows. bindRow sets each row's play/pause state, seek bar and action listeners from the shared
 * timeSlot and the one currentMessage. onPlayClicked routes audio, requests focus, and then
 * starts, resumes or pauses the player. The player reports back through onMediaReady,
 * onMediaPaused, onMediaComplete and onMediaError, and most of the work they do is posted to the
 * UI thread. While playback runs, progressUpdater polls the player, writes the position and
 * progress into timeSlot and asks the adapter to redraw, and stopPlayback clears that state and
 * releases the player. setPlaybackController must be called before onPlayClicked reaches its
 * handset or Bluetooth routing, which uses audioRouteManager without a null check.
 */
package org.belrito.iris.audio;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.SeekBar;

import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;

import ca.bell.btcmobile.R;

import com.belrito.android.util.AppLog;
import com.belrito.android.xsilibrary.core.VoicemailMessage;

import java.io.File;

import org.belrito.iris.adapter.VoicemailAdapter;
import org.belrito.iris.calls.AudioRouteManager;
import org.belrito.iris.calls.SystemNotificationManager;
import org.belrito.iris.datamodel.ErrorInfo;
import org.belrito.iris.listener.CallListener;
import org.belrito.iris.listener.MessageChangeListener;
import org.belrito.iris.util.ColorUtils;
import org.belrito.iris.util.FileProviderAuthorities;
import org.belrito.iris.util.TimeSlot;
import org.belrito.iris.util.Utils;

/**
 * Drives playback of voicemail rows in VoicemailAdapter. It receives media events from AudioPlayer
 * through CallListener and keeps one current message whose progress is mirrored in timeSlot and
 * shown by bindRow.
 */
public class VoicemailPlaybackPresenter implements CallListener, Handler.Callback {
    /**
     * Log tag passed to every AppLog call in this class.
     */
    public static final String TAG = "c";
    private FragmentActivity activity;
    private Context context;
    private VoicemailAdapter adapter;
    /**
     * Message chosen for playback. onPlayClicked sets it, stopPlayback sets it back to null, and
     * isCurrentMessage compares other messages to it by id.
     */
    private VoicemailMessage currentMessage;
    private View.OnClickListener clickListener;
    private View.OnLongClickListener longClickListener;
    private MessageChangeListener messageChangeListener;
    /**
     * Row that a permanent focus loss clicks and that highlightPlayback and unhighlightPlayback
     * recolour. It is only set through setCurrentHolder, may be null, and every use checks for
     * null.
     */
    private VoicemailAdapter.VoicemailViewHolder currentHolder;
    /**
     * Set by setPlaybackController. It is null-checked before each proximity wake lock update but
     * not in onPlayClicked's routing branch.
     */
    private AudioRouteManager audioRouteManager;
    /**
     * Shared progress state read by bindRow for the current row. Progress runs on a 0 to 100
     * scale: completion sets 100, and a seek maps the bar's value through duration * progress /
     * 100.
     */
    private TimeSlot timeSlot = null;
    /**
     * Created in the constructor on that thread's looper. It is used only to post and cancel
     * Runnables, because handleMessage handles nothing.
     */
    private Handler handler;
    /**
     * Fetched from the application context in the constructor. releaseAudioFocus fetches it again
     * if it is null.
     */
    private AudioManager audioManager;
    /**
     * Holds the thread started in onMediaReady for the first progress update.
     */
    private Thread progressThread = null;
    /**
     * True while the user drags a seek bar. While it is true, progressUpdater does not reschedule
     * itself.
     */
    protected boolean seeking;

    // Refreshes the playback position and progress every 500 ms while the user is not seeking.
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            int duration;
            // The position is read on every pass. The duration is read only while the player is
            // playing or paused, and is treated as 0 otherwise, so an idle player leaves the
            // duration text unchanged.
            long currentPosition = AudioPlayer.getInstance().getCurrentPosition();
            if (AudioPlayer.getInstance().isPlaying() || AudioPlayer.getInstance().isPaused()) {
                duration = AudioPlayer.getInstance().getDuration();
            } else {
                duration = 0;
            }
            if (duration != 0) {
                VoicemailPlaybackPresenter.this.timeSlot.setDurationText(AudioHelper.formatTime(duration));
            }
            // With no current message, or with a position past the message's stored duration, the
            // bar is pinned at 1 and the text reset. For example, a position of 61 against a
            // stored duration of 60 shows 0:00.
            if (VoicemailPlaybackPresenter.this.currentMessage == null || currentPosition > VoicemailPlaybackPresenter.this.currentMessage.getDuration()) {
                VoicemailPlaybackPresenter.this.timeSlot.setProgress(1);
                VoicemailPlaybackPresenter.this.timeSlot.setPositionText("0:00");
            } else {
                VoicemailPlaybackPresenter.this.timeSlot.setPositionText(AudioHelper.formatTime(currentPosition));
                // Progress comes from AudioHelper.percent(position, duration), on the same scale
                // as the seek bar.
                VoicemailPlaybackPresenter.this.timeSlot.setProgress(AudioHelper.percent(currentPosition, duration));
            }
            // The adapter's shared duration text mirrors the position text, so the row shows
            // elapsed time while playing.
            VoicemailPlaybackPresenter.this.adapter.setDurationText(VoicemailPlaybackPresenter.this.timeSlot.getPositionText());
            // While seeking the loop ends here, and onStopTrackingTouch posts it again. Otherwise
            // it repeats every 500 ms on the handler.
            if (!VoicemailPlaybackPresenter.this.seeking) {
                VoicemailPlaybackPresenter.this.handler.postDelayed(this, 500);
                if (VoicemailPlaybackPresenter.this.activity != null) {
                    // The redraw is posted to the UI thread because this run may execute on
                    // progressThread rather than on the main thread.
                    VoicemailPlaybackPresenter.this.activity.runOnUiThread(new Runnable() {
                        public void run() {
                            VoicemailPlaybackPresenter.this.adapter.notifyDataSetChanged();
                        }
                    });
                }
            }
        }
    };
    // On permanent focus loss, gives up focus and toggles the play/pause button of the current row.
    AudioManager.OnAudioFocusChangeListener audioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
        public void onAudioFocusChange(int focusChange) {
            // Transient loss and gain are ignored. Only a permanent loss gives up
            // focus, restores normal mode and clicks the current row's button. That click toggles
            // through onPlayClicked, so it pauses only if the row is selected.
            if (focusChange != AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                    return;
                }
                if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                    VoicemailPlaybackPresenter.this.audioManager.abandonAudioFocus(VoicemailPlaybackPresenter.this.audioFocusChangeListener);
                    VoicemailPlaybackPresenter.this.audioManager.setMode(AudioManager.MODE_NORMAL);
                    if (VoicemailPlaybackPresenter.this.currentHolder != null) {
                        VoicemailPlaybackPresenter.this.currentHolder.getPlayPauseButton().performClick();
                    }
                }
            }
        }
    };

    /**
     * Returning false lets the Handler fall back to its own handling, so posted Runnables are all
     * it is used for.
     */
    @Override
    public boolean handleMessage(Message message) {
        return false;
    }

    /**
     * Stores the collaborators and creates timeSlot and a Handler tied to the calling thread's
     * looper, so this must be built on a thread that has a looper.
     */
    public VoicemailPlaybackPresenter(Context context, VoicemailAdapter voicemailAdapter, FragmentActivity fragmentActivity, View.OnClickListener onClickListener, View.OnLongClickListener onLongClickListener, MessageChangeListener messageChangeListener, AudioManager audioManager) {
        AppLog.logDebug(TAG, "[VM] new instance created");
        this.activity = fragmentActivity;
        this.context = context;
        this.adapter = voicemailAdapter;
        this.clickListener = onClickListener;
        this.longClickListener = onLongClickListener;
        this.messageChangeListener = messageChangeListener;
        this.timeSlot = new TimeSlot();
        this.handler = new Handler(this);
        this.audioManager = (AudioManager) this.context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * False when either message is null. Ids are compared ignoring case, so "AB12" and "ab12"
     * count as the same message. A non-null message must have a non-null id.
     */
    private boolean isCurrentMessage(VoicemailMessage voicemailMessage) {
        return this.currentMessage != null && voicemailMessage != null && voicemailMessage.getId().equalsIgnoreCase(this.currentMessage.getId());
    }

    /**
     * Binds one row. It sets the button and seek bar from the shared state, sets the mark label,
     * and installs listeners and tags so that the shared clickListener can find this holder from
     * the clicked view.
     */
    public void bindRow(VoicemailAdapter.VoicemailViewHolder voicemailViewHolder, int position) {
        VoicemailMessage message = voicemailViewHolder.getMessage();
        boolean isCurrent = isCurrentMessage(message);
        // The current row's button shows selected only while audio is playing, and its bar takes
        // the last progress written into timeSlot.
        if (isCurrent) {
            if (AudioPlayer.getInstance().isPlaying()) {
                voicemailViewHolder.getPlayPauseButton().setSelected(true);
            } else {
                voicemailViewHolder.getPlayPauseButton().setSelected(false);
            }
            this.adapter.setDurationText(this.timeSlot.getPositionText());
            voicemailViewHolder.getSeekBar().setProgress(this.timeSlot.getProgress());
        } else {
            // Other rows reset their bar. The shared duration text is reset only when the player
            // is neither playing nor paused, so binding an idle row does not overwrite the time of
            // the row that is playing.
            voicemailViewHolder.getSeekBar().setProgress(0);
            boolean isPaused = AudioPlayer.getInstance().isPaused();
            if (!AudioPlayer.getInstance().isPlaying() && !isPaused) {
                this.adapter.setDurationText("0:00");
            }
            voicemailViewHolder.getPlayPauseButton().setSelected(false);
        }
        // This overrides the false set above, so the current row stays selected whenever the
        // player is neither playing nor paused.
        if (isCurrent && !AudioPlayer.getInstance().isPlaying() && !AudioPlayer.getInstance().isPaused()) {
            voicemailViewHolder.getPlayPauseButton().setSelected(true);
        }
        if (message != null) {
            // The label offers the opposite action: a read message offers mark new, and an unread
            // one offers mark read.
            if (message.isRead()) {
                voicemailViewHolder.getMarkNewText().setText(this.context.getString(R.string.voicemail_action_button_mark_new));
            } else {
                voicemailViewHolder.getMarkNewText().setText(this.context.getString(R.string.voicemail_action_button_mark_read));
            }
        }
        voicemailViewHolder.getPlayPauseButton().setOnClickListener(this.clickListener);
        Utils.tintDrawable(voicemailViewHolder.getSeekBar().getProgressDrawable(), R.color.PrimaryButton);
        // Each bind installs a new listener, replacing any that an earlier bind put on this
        // holder's seek bar.
        voicemailViewHolder.getSeekBar().setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int i, boolean z) {
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
                // Polling stops during the drag so that progressUpdater does not move the thumb
                // under the user's finger.
                VoicemailPlaybackPresenter.this.seeking = true;
                VoicemailPlaybackPresenter.this.handler.removeCallbacks(VoicemailPlaybackPresenter.this.progressUpdater);
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
                VoicemailPlaybackPresenter.this.seeking = false;
                VoicemailPlaybackPresenter.this.handler.post(VoicemailPlaybackPresenter.this.progressUpdater);
                // When the player is idle, releasing the thumb stops playback and resets the state
                // instead of seeking.
                if (!AudioPlayer.getInstance().isPlaying() && !AudioPlayer.getInstance().isPaused()) {
                    VoicemailPlaybackPresenter.this.stopPlayback();
                } else {
                    VoicemailPlaybackPresenter.this.timeSlot.setProgress(seekBar.getProgress());
                    if (AudioPlayer.getInstance().getDuration() != 0) {
                        // The bar value is a percentage of the duration. For example, a duration
                        // of 120000 and a progress of 25 seek to 120000 * 25 / 100 = 30000.
                        // Integer division drops any fraction, and playback resumes even if it was
                        // paused before the drag.
                        AudioPlayer.getInstance().seekTo((AudioPlayer.getInstance().getDuration() * seekBar.getProgress()) / 100);
                        AudioPlayer.getInstance().resume();
                    }
                }
            }
        });
        // Callback is enabled when the adapter finds a contact or reports the message callable.
        // Otherwise its listeners are removed and it is dimmed to 0.2 alpha.
        if (this.adapter.lookupContact(message) != null || this.adapter.isCallable(message)) {
            voicemailViewHolder.getCallbackLayout().setOnClickListener(this.clickListener);
            voicemailViewHolder.getCallbackLayout().setOnLongClickListener(this.longClickListener);
            voicemailViewHolder.getCallbackLayout().setAlpha(1.0f);
        } else {
            voicemailViewHolder.getCallbackLayout().setOnClickListener(null);
            voicemailViewHolder.getCallbackLayout().setOnLongClickListener(null);
            voicemailViewHolder.getCallbackLayout().setAlpha(0.2f);
        }
        // Every action view carries its holder as a tag, and onPlayClicked reads it back through
        // view.getTag().
        voicemailViewHolder.getCallbackLayout().setTag(voicemailViewHolder);
        voicemailViewHolder.getDeleteLayout().setTag(voicemailViewHolder);
        voicemailViewHolder.getDeleteLayout().setOnClickListener(this.clickListener);
        voicemailViewHolder.getMarkNewLayout().setOnClickListener(this.clickListener);
        voicemailViewHolder.getMarkNewLayout().setTag(voicemailViewHolder);
        voicemailViewHolder.getPlayPauseButton().setTag(voicemailViewHolder);
        voicemailViewHolder.getSpeakerLayout().setOnClickListener(this.clickListener);
        voicemailViewHolder.getSpeakerLayout().setTag(voicemailViewHolder);
    }

    /**
     * Does nothing without an activity. Otherwise, on the UI thread, it starts the first progress
     * pass, resumes the player and updates the proximity wake lock.
     */
    @Override
    public void onMediaReady(final VoicemailAdapter.VoicemailViewHolder voicemailViewHolder) {
        AppLog.logDebug(TAG, "[VM] Media Ready");
        if (this.activity != null) {
            Runnable readyTask = new Runnable() {
                public void run() {
                    AppLog.logVerbose(VoicemailPlaybackPresenter.TAG, "[VM] onMediaReadyListner");
                    // A new thread runs the first pass of progressUpdater, and later passes are
                    // posted to the handler.
                    VoicemailPlaybackPresenter.this.progressThread = new Thread(VoicemailPlaybackPresenter.this.progressUpdater);
                    VoicemailPlaybackPresenter.this.progressThread.start();
                    AudioPlayer.getInstance().resume();
                    if (VoicemailPlaybackPresenter.this.messageChangeListener != null) {
                        VoicemailMessage message = voicemailViewHolder.getMessage();
                        // The listener is told only about unread messages, so replaying a read
                        // message does not notify it again.
                        if (message != null && !message.isRead()) {
                            VoicemailPlaybackPresenter.this.messageChangeListener.onMessageChanged(message);
                        }
                    }
                    if (VoicemailPlaybackPresenter.this.audioRouteManager != null) {
                        VoicemailPlaybackPresenter.this.audioRouteManager.updateProximityWakeLock();
                    }
                }
            };
            this.activity.runOnUiThread(readyTask);
        }
    }

    @Override
    public void onMediaComplete(VoicemailAdapter.VoicemailViewHolder voicemailViewHolder) {
        AppLog.logDebug(TAG, "[VM] Media Complete");
        if (this.activity != null) {
            this.activity.runOnUiThread(new Runnable() {
                public void run() {
                    VoicemailPlaybackPresenter.this.timeSlot.setProgress(100);
                    VoicemailPlaybackPresenter.this.adapter.notifyDataSetChanged();
                    VoicemailPlaybackPresenter.this.onSpeakerStateChanged(AudioHelper.isSpeakerOn());
                    // The message is captured now and compared by reference one second later. If
                    // another message was chosen in between, stopPlayback is skipped so the new
                    // playback is not cut off.
                    final VoicemailMessage completedMessage = VoicemailPlaybackPresenter.this.currentMessage;
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            if (VoicemailPlaybackPresenter.this.currentMessage == completedMessage) {
                                VoicemailPlaybackPresenter.this.stopPlayback();
                            }
                        }
                    }, 1000);
                    VoicemailPlaybackPresenter.this.releaseAudioFocus();
                    // The keep-screen-on window flag set in onPlayClicked is cleared here once
                    // playback completes.
                    VoicemailPlaybackPresenter.this.activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    if (VoicemailPlaybackPresenter.this.audioRouteManager != null) {
                        VoicemailPlaybackPresenter.this.audioRouteManager.updateProximityWakeLock();
                    }
                }
            });
        }
    }

    @Override
    public void onMediaError(VoicemailAdapter.VoicemailViewHolder voicemailViewHolder, final String url) {
        AppLog.logDebug(TAG, "[VM] Media Error");
        if (this.activity != null) {
            this.activity.runOnUiThread(new Runnable() {
                public void run() {
                    VoicemailPlaybackPresenter.this.onSpeakerStateChanged(AudioHelper.isSpeakerOn());
                    VoicemailPlaybackPresenter.this.stopPlayback();
                    VoicemailPlaybackPresenter.this.releaseAudioFocus();
                    if (!TextUtils.isEmpty(url)) {
                        // A non-empty url is a recording path or URI. It is offered to another app
                        // only when the positive button is pressed. An empty url becomes a
                        // system notification instead.
                        Utils.showDialog(VoicemailPlaybackPresenter.this.activity, VoicemailPlaybackPresenter.this.context.getString(R.string.unable_to_play_voicemail), VoicemailPlaybackPresenter.this.context.getString(R.string.play_voicemail_other_app), VoicemailPlaybackPresenter.this.context.getString(R.string.ok), VoicemailPlaybackPresenter.this.context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogInterface, int which) {
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    VoicemailPlaybackPresenter.this.openWithExternalApp(url);
                                }
                            }
                        });
                    } else {
                        // The same ErrorInfo code and text are used when no app can open the
                        // recording in openWithExternalApp.
                        ErrorInfo errorInfo = new ErrorInfo(1013, VoicemailPlaybackPresenter.this.context.getString(R.string.unable_to_play_voicemail), System.currentTimeMillis());
                        SystemNotificationManager.getInstance().addNotification(errorInfo);
                    }
                    VoicemailPlaybackPresenter.this.activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    if (VoicemailPlaybackPresenter.this.audioRouteManager != null) {
                        VoicemailPlaybackPresenter.this.audioRouteManager.updateProximityWakeLock();
                    }
                }
            });
        }
    }

    /**
     * A no-op without an activity. Otherwise, on the UI thread, it clears currentMessage and
     * timeSlot, cancels pending progress updates, releases the player and removes the highlight.
     * currentHolder is left as it is.
     */
    public void stopPlayback() {
        if (this.activity != null) {
            this.activity.runOnUiThread(new Runnable() {
                public void run() {
                    VoicemailPlaybackPresenter.this.currentMessage = null;
                    VoicemailPlaybackPresenter.this.timeSlot.setProgress(0);
                    VoicemailPlaybackPresenter.this.timeSlot.setPositionText("0:00");
                    VoicemailPlaybackPresenter.this.timeSlot.setDurationText(null);
                    VoicemailPlaybackPresenter.this.adapter.notifyDataSetChanged();
                    VoicemailPlaybackPresenter.this.handler.removeCallbacks(VoicemailPlaybackPresenter.this.progressUpdater);
                    AudioPlayer.getInstance().release();
                    VoicemailPlaybackPresenter.this.unhighlightPlayback();
                }
            });
        }
    }

    public void setControlsEnabled(final boolean enabled) {
        // activity is used without a null check, so this must only be called while an activity is
        // attached. The same holds for onMediaPaused.
        this.activity.runOnUiThread(new Runnable() {
            public void run() {
                if (VoicemailPlaybackPresenter.this.currentHolder != null) {
                    VoicemailPlaybackPresenter.this.currentHolder.getSpeakerIcon().setEnabled(enabled);
                    // A disabled speaker icon is drawn at half opacity, and an enabled one at full
                    // opacity.
                    VoicemailPlaybackPresenter.this.currentHolder.getSpeakerIcon().setAlpha(enabled ? 1.0f : 0.5f);
                }
                VoicemailPlaybackPresenter.this.adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onMediaPaused(final VoicemailAdapter.VoicemailViewHolder voicemailViewHolder) {
        AppLog.logDebug(TAG, "[VM] Media Paused");
        this.activity.runOnUiThread(new Runnable() {
            public void run() {
                if (voicemailViewHolder == null) {
                    VoicemailPlaybackPresenter.this.onPlaybackStateChanged(AudioHelper.isSpeakerOn());
                } else {
                    VoicemailPlaybackPresenter.this.onSpeakerStateChanged(AudioHelper.isSpeakerOn());
                }
                VoicemailPlaybackPresenter.this.releaseAudioFocus();
                VoicemailPlaybackPresenter.this.handler.removeCallbacks(VoicemailPlaybackPresenter.this.progressUpdater);
                if (voicemailViewHolder != null) {
                    voicemailViewHolder.getPlayPauseButton().setSelected(false);
                }
                if (VoicemailPlaybackPresenter.this.audioRouteManager != null) {
                    VoicemailPlaybackPresenter.this.audioRouteManager.updateProximityWakeLock();
                }
            }
        });
    }

    /**
     * Always forwards false to onSpeakerStateChanged, whatever speakerOn holds.
     */
    public void onPlaybackStateChanged(boolean speakerOn) {
        onSpeakerStateChanged(false);
    }

    /**
     * Redraws every row through the adapter.
     */
    public void onDataChanged(boolean speakerOn) {
        this.adapter.notifyDataSetChanged();
    }

    /**
     * Abandons focus for audioFocusChangeListener and returns the audio mode to normal. If the
     * field is null, the AudioManager is fetched from the given context first.
     */
    protected void releaseAudioFocus() {
        if (this.audioManager == null) {
            this.audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
        }
        if (this.audioManager != null) {
            this.audioManager.abandonAudioFocus(this.audioFocusChangeListener);
            this.audioManager.setMode(AudioManager.MODE_NORMAL);
        }
        if (((TelephonyManager) this.context.getSystemService(Context.TELEPHONY_SERVICE)).getCallState() == TelephonyManager.CALL_STATE_IDLE && this.audioManager == null) {
            this.audioManager = (AudioManager) this.context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        }
    }

    /**
     * False when no AudioManager is available.
     */
    private boolean isWiredHeadsetOn() {
        if (this.audioManager != null) {
            return this.audioManager.isWiredHeadsetOn();
        }
        return false;
    }

    @Override
    public void onMediaReset() {
        AppLog.logDebug(TAG, "[VM] Media Reset");
        this.handler.postDelayed(new Runnable() {
            public void run() {
                if (VoicemailPlaybackPresenter.this.isWiredHeadsetOn()) {
                    VoicemailPlaybackPresenter.this.onSpeakerStateChanged(AudioHelper.isSpeakerOn());
                    return;
                }
                VoicemailPlaybackPresenter.this.onSpeakerStateChanged(AudioHelper.isSpeakerOn());
                if (!AudioHelper.isSpeakerOn()) {
                    VoicemailPlaybackPresenter.this.onSpeakerStateChanged(false);
                }
            }
        }, 100);
    }

    /**
     * Reads the system speakerphone state, which can differ from the flag that
     * AudioHelper.isSpeakerOn reports.
     */
    public boolean isSpeakerOn() {
        if (this.audioManager != null) {
            return this.audioManager.isSpeakerphoneOn();
        }
        return false;
    }

    /**
     * The clicked view's tag must hold a VoicemailViewHolder, as bindRow sets it. currentMessage
     * is replaced first, and the previous one is kept so a paused player can be resumed only for
     * the same message.
     */
    public void onPlayClicked(View view) {
        VoicemailAdapter.VoicemailViewHolder voicemailViewHolder = (VoicemailAdapter.VoicemailViewHolder) view.getTag();
        VoicemailMessage previousMessage = this.currentMessage;
        this.currentMessage = voicemailViewHolder.getMessage();
        // With a wired headset the route is left alone. Otherwise, when the speaker is off, audio
        // goes to Bluetooth if it is connected and to the handset if not.
        if (isWiredHeadsetOn()) {
            onSpeakerStateChanged(AudioHelper.isSpeakerOn());
        } else {
            onSpeakerStateChanged(AudioHelper.isSpeakerOn());
            if (!AudioHelper.isSpeakerOn()) {
                onSpeakerStateChanged(false);
                if (this.audioRouteManager.isBluetoothConnected()) {
                    AudioHelper.routeToBluetooth(this.audioManager, this.audioRouteManager);
                } else {
                    AudioHelper.routeToHandset(this.audioManager, this.audioRouteManager);
                }
            }
        }
        // An unselected button means start or resume, and a selected one means pause. The selected
        // state is flipped here before the player is called.
        if (!view.isSelected()) {
            if (this.activity != null) {
                this.activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
            view.setSelected(true);
            // Transient focus is requested on the music stream. The mode is then set to normal
            // and then to in-communication, so the switch into communication mode is
            // always applied fresh.
            this.audioManager.requestAudioFocus(this.audioFocusChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
            this.audioManager.setSpeakerphoneOn(AudioHelper.isSpeakerOn());
            this.audioManager.setMode(AudioManager.MODE_NORMAL);
            this.audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            // A paused player holding this message is resumed in place and the progress loop is
            // restarted. Otherwise a new playback starts from the stored recording, and an empty
            // path starts nothing.
            if (AudioPlayer.getInstance().isPaused() && isCurrentMessage(previousMessage)) {
                AudioPlayer.getInstance().resume();
                this.handler.post(this.progressUpdater);
                if (this.audioRouteManager != null) {
                    this.audioRouteManager.updateProximityWakeLock();
                }
            } else {
                String recordingPath = Utils.getRecordingPath(this.context, this.currentMessage.getId(), this.currentMessage.getMediaType());
                if (!TextUtils.isEmpty(recordingPath)) {
                    AudioPlayer.getInstance().play(this.context, recordingPath, this, voicemailViewHolder);
                }
                AppLog.logDebug(TAG, "[VM] voicemailPlaying:" + this.currentMessage.getId());
            }
            // Highlights currentHolder, which is not necessarily the holder of the clicked view.
            highlightPlayback();
        } else {
            // The pause branch clears keep-screen-on, pauses the player and restores normal mode,
            // but does not abandon focus here.
            if (this.activity != null) {
                this.activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
            view.setSelected(false);
            AudioPlayer.getInstance().pause(voicemailViewHolder);
            if (this.audioManager != null) {
                this.audioManager.setMode(AudioManager.MODE_NORMAL);
            }
            unhighlightPlayback();
        }
    }

    /**
     * Tints the current row's button and start time with the primary colour. It does nothing when
     * currentHolder is null.
     */
    public void highlightPlayback() {
        if (getCurrentHolder() != null) {
            Utils.tintImage(getCurrentHolder().getPlayPauseButton(), R.color.PrimaryButton);
            getCurrentHolder().getStartDurationText().setTextColor(ColorUtils.getColor(this.context, R.color.PrimaryButton));
        }
    }

    public void unhighlightPlayback() {
        if (getCurrentHolder() != null) {
            Utils.tintImage(getCurrentHolder().getPlayPauseButton(), R.color.SecondaryContentText);
            getCurrentHolder().getStartDurationText().setTextColor(ColorUtils.getColor(this.context, R.color.SecondaryContentText));
        }
    }

    /**
     * Turns the speaker off, then schedules stopPlayback one second later with no check on which
     * message is current. Focus is abandoned but the audio mode is left unchanged.
     */
    public void resetPlayback() {
        if (this.activity != null) {
            this.activity.runOnUiThread(new Runnable() {
                public void run() {
                    VoicemailPlaybackPresenter.this.adapter.notifyDataSetChanged();
                    AudioHelper.setSpeakerOn(false);
                    VoicemailPlaybackPresenter.this.onSpeakerStateChanged(AudioHelper.isSpeakerOn());
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            VoicemailPlaybackPresenter.this.stopPlayback();
                        }
                    }, 1000);
                    if (VoicemailPlaybackPresenter.this.audioManager != null) {
                        VoicemailPlaybackPresenter.this.audioManager.abandonAudioFocus(VoicemailPlaybackPresenter.this.audioFocusChangeListener);
                    }
                    if (((TelephonyManager) VoicemailPlaybackPresenter.this.context.getSystemService(Context.TELEPHONY_SERVICE)).getCallState() == TelephonyManager.CALL_STATE_IDLE && VoicemailPlaybackPresenter.this.audioManager == null) {
                        VoicemailPlaybackPresenter.this.audioManager = (AudioManager) VoicemailPlaybackPresenter.this.context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
                    }
                    VoicemailPlaybackPresenter.this.unhighlightPlayback();
                }
            });
        }
    }

    public VoicemailAdapter.VoicemailViewHolder getCurrentHolder() {
        return this.currentHolder;
    }

    /**
     * Sets the row that focus loss clicks and that the highlight methods recolour.
     */
    public void setCurrentHolder(VoicemailAdapter.VoicemailViewHolder voicemailViewHolder) {
        this.currentHolder = voicemailViewHolder;
    }

    /**
     * Stores the route manager used for Bluetooth checks, routing and proximity wake lock updates.
     */
    public void setPlaybackController(AudioRouteManager audioRouteManager) {
        this.audioRouteManager = audioRouteManager;
    }

    // Hands the recording to another app that can play it.
    private void openWithExternalApp(String url) {
        // A content URI keeps its scheme and takes its MIME type from the content resolver. Any
        // other url is treated as a file path, wrapped in a FileProvider URI, and typed from its
        // lowercased extension. For example, "msg.WAV" is looked up as "wav", and a name with no
        // extension leaves the type null.
        Uri uri = Uri.parse(url);
        String mimeType = null;
        if ("content".equals(uri.getScheme())) {
            mimeType = this.context.getContentResolver().getType(uri);
        } else {
            File file = new File(url);
            uri = FileProvider.getUriForFile(this.context, FileProviderAuthorities.getAuthority(this.context), file);
            String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString());
            if (!TextUtils.isEmpty(extension)) {
                mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
            }
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.setDataAndType(uri, mimeType);
        // The receiving app is granted read access to the URI. A new task is needed
        // because startActivity is called on a Context that need not be an Activity.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // When no app handles the intent, the failure is logged and posted as a system
        // notification rather than thrown.
        try {
            this.context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            AppLog.logDebug(TAG, "[VM] no app to open voicemail");
            ErrorInfo errorInfo = new ErrorInfo(1013, this.context.getString(R.string.unable_to_play_voicemail), System.currentTimeMillis());
            SystemNotificationManager.getInstance().addNotification(errorInfo);
        }
    }

    /**
     * Has an empty body here. Every speaker-state notification in this class ends in this method,
     * so an override in a subclass receives them all.
     */
    public void onSpeakerStateChanged(boolean speakerOn) {
    }
}
