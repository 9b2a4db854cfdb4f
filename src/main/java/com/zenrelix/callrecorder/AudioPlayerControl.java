package com.zenrelix.callrecorder;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;

import java.io.IOException;

/**
 * Plays one recording for CallPlayer. The path comes from Uri.getEncodedPath(), so it is decoded
 * before the file is opened. The route follows AppPreferences.isPlaybackSpeaker(): the music
 * stream on the loudspeaker, or the voice-call stream on the earpiece. Preparation is
 * asynchronous; the owner's onPrepared starts playback.
 */
public class AudioPlayerControl {

    private final MediaPlayer mediaPlayer;
    private final AudioManager audioManager;
    private final boolean speaker;

    public AudioPlayerControl(String path, CallPlayer owner) throws IOException {
        speaker = AppPreferences.getInstance().isPlaybackSpeaker();
        audioManager = (AudioManager) owner.getSystemService(Context.AUDIO_SERVICE);

        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(owner);
        mediaPlayer.setOnInfoListener(owner);
        mediaPlayer.setOnErrorListener(owner);
        mediaPlayer.setOnCompletionListener(owner);

        if (speaker) {
            audioManager.setMode(AudioManager.MODE_NORMAL);
            audioManager.setSpeakerphoneOn(true);
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        } else {
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            audioManager.setSpeakerphoneOn(false);
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
        }

        try {
            mediaPlayer.setDataSource(Uri.decode(path));
            mediaPlayer.prepareAsync();
        } catch (IOException | RuntimeException e) {
            release();
            throw e;
        }
    }

    public int getCurrentPosition() {
        return mediaPlayer.getCurrentPosition();
    }

    public boolean isPlaying() {
        return mediaPlayer.isPlaying();
    }

    public void start() {
        mediaPlayer.start();
    }

    public void pause() {
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
    }

    public void seekTo(int ms) {
        mediaPlayer.seekTo(ms);
    }

    /**
     * Frees the player and gives the earpiece route back, so other audio plays normally again.
     */
    public void release() {
        mediaPlayer.release();
        if (!speaker) {
            audioManager.setMode(AudioManager.MODE_NORMAL);
        }
    }
}
