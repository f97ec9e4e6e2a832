/*
 * Process-wide bridge between incoming remote commands and the app's player. Each playback method
 * forwards to the IAppAdapter that Belsario reports at call time. The controller also keeps the
 * playback session and a record of videos started remotely. init stores the context, builds the
 * SyncController, wires app foreground and background events to it, then starts it. A status
 * request reads the adapter's status into the session and sends it back through the sync
 * controller, and the volume commands act on the device's music stream rather than on the player.
 */
package tv.belsario.screen.controller;

import android.content.Context;
import android.media.AudioManager;

import tv.belsario.screen.api.Belsario;
import tv.belsario.screen.api.adapter.IAppAdapter;
import tv.belsario.screen.api.messages.CustomEvent;
import tv.belsario.screen.api.messages.VideoInfo;
import tv.belsario.screen.sync.SyncController;
import tv.belsario.utils.BelsarioError;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.appstatemonitor.AppStateListener;
import tv.belsario.utils.appstatemonitor.AppStateMonitor;

/**
 * Carries out the remote commands on the app's player and keeps the playback session.
 */
public class ScreenController {

    private static final String TAG = "VZBSDK_ScreenController";

    private static ScreenController instance;

    /**
     * Set by init, and also assigned directly by BelsarioInitDelegate.prepare; the volume methods
     * and PowerAndScreenSaverController.wakeUp read it.
     */
    public Context context;
    public final VideoSessionManager playbackSession = new VideoSessionManager();
    public final VideoTracker videoTracker = new VideoTracker();
    public SyncController syncController;

    public static synchronized ScreenController getInstance() {
        if (instance == null) {
            instance = new ScreenController();
        }
        return instance;
    }

    public void init(Context context) {
        this.context = context;
        syncController = new SyncController(false);
        // The listener reads the syncController field when it fires, so it reaches whichever
        // controller is current at that moment.
        AppStateMonitor.getInstance().addListener(new AppStateListener() {
            @Override
            public void onForeground() {
                syncController.onAppInForeground();
            }

            @Override
            public void onBackground() {
                syncController.onAppInBackground();
            }
        });
        syncController.init();
    }

    /**
     * Looked up on every call rather than cached, so commands reach whatever adapter the init
     * chain holds at that moment.
     */
    private IAppAdapter appAdapter() {
        return Belsario.getInstance().getAppAdapter();
    }

    public void startVideo(VideoInfo videoInfo, int position) {
        // The video is recorded as remotely started and becomes the session's video before the
        // player is told to start it.
        videoTracker.onVideoLaunchedFromPhone(videoInfo.getGUID());
        playbackSession.setVideoInfo(videoInfo);
        appAdapter().start(videoInfo, position);
    }

    public void stopVideo(int statusCode) {
        // The player stops first, and only then is the session's current video reset.
        appAdapter().stop(statusCode);
        playbackSession.resetCurrentVideoInfo();
    }

    public void play() {
        appAdapter().play();
    }

    public void pause() {
        appAdapter().pause();
    }

    public void seekTo(int position) {
        appAdapter().seek(position);
    }

    public void onCustomEvent(CustomEvent event) {
        appAdapter().onEvent(event);
    }

    public void requestStatus() {
        // With no current video, for example before any start_video, this logs a warning and sends
        // nothing.
        if (playbackSession.getVideoInfo() == null) {
            Logger.w(TAG, "No video to report the status of");
            return;
        }
        // The adapter's fresh status replaces the session's status. That session copy is sent
        // together with the session's video and ad status, and the outcome of the send is only
        // logged.
        playbackSession.setVideoStatus(appAdapter().getVideoStatus());
        syncController.sendStatus(playbackSession.getVideoInfo(), playbackSession.getVideoStatus(),
                playbackSession.adStatus, new ICommandCallback<Boolean>() {
                    @Override
                    public void onSuccess(Boolean sent) {
                        Logger.v(TAG, "Status sent");
                    }

                    @Override
                    public void onFailure(BelsarioError error) {
                        Logger.w(TAG, "Status not sent: " + error.getError());
                    }
                });
    }

    private void adjustVolume(int direction) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // FLAG_SHOW_UI makes the system show its volume panel; each call moves the music stream
        // one step in the given direction.
        audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, direction, AudioManager.FLAG_SHOW_UI);
    }

    public void volumeUp() {
        adjustVolume(AudioManager.ADJUST_RAISE);
    }

    public void volumeDown() {
        adjustVolume(AudioManager.ADJUST_LOWER);
    }

    public void mute() {
        adjustVolume(AudioManager.ADJUST_MUTE);
    }

    /**
     * Connection changes are only logged here.
     */
    public void onSyncConnected() {
        Logger.i(TAG, "Sync connected");
    }

    public void onSyncDisconnected() {
        Logger.i(TAG, "Sync disconnected");
    }
}
