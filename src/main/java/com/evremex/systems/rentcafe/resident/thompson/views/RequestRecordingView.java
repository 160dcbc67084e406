/*
 * Plays back one RequestRecording held as a Base64 string. On the first play the string is decoded
 * into a uniquely named temp file in the cache and a MediaPlayer is prepared on it. Pausing keeps
 * that player so the next play resumes. A runnable polls the position every 200 ms into a seek bar
 * whose range is the duration in milliseconds, and user drags seek the player. stopPlaying is the
 * one teardown path for completion, errors, delete, setRecording and detach; it frees the player,
 * deletes the temp file and resets the controls.
 */
package com.evremex.systems.rentcafe.resident.thompson.views;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.evremex.systems.rentcafe.resident.thompson.R;
import com.evremex.systems.rentcafe.resident.thompson.classes.RequestRecording;
import com.evremex.systems.rentcafe.resident.thompson.utils.Common;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Plays one voice memo of a request: play/pause with a progress bar, and, for a memo not yet
 * sent, a delete button that tells the listener.
 */
public class RequestRecordingView extends LinearLayout
{
    /**
     * Told when the user deletes the memo shown.
     */
    public interface PlayerStateChangedListener
    {
        /**
         * Receives the index given to setRecording, or -1 if it was never called.
         */
        void onPlayerDeletedRecording(int index);
    }

    private final Button mPlayButton;
    private final Button mDeleteButton;
    private final SeekBar mProgressBar;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Stops rescheduling itself once stopPlaying has cleared mPlayer.
     */
    private final Runnable mProgressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (mPlayer != null)
            {
                mProgressBar.setProgress(mPlayer.getCurrentPosition());
                mHandler.postDelayed(this, 200);
            }
        }
    };
    private PlayerStateChangedListener mListener;
    private RequestRecording mRecording;
    private int mIndex = -1;
    private MediaPlayer mPlayer;
    private File mFile;

    public RequestRecordingView(Context context)
    {
        super(context);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        int padding = getResources().getDimensionPixelSize(R.dimen.margin);
        setPadding(padding, padding, padding, padding);

        mProgressBar = new SeekBar(context);
        mProgressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                // Only drags seek; the updater's own setProgress calls arrive with fromUser false,
                // so they never seek back.
                if (fromUser && mPlayer != null)
                {
                    mPlayer.seekTo(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
            }
        });
        addView(mProgressBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        mPlayButton = new Button(context);
        mPlayButton.setText(R.string.request_recorder_play);
        mPlayButton.setOnClickListener(v -> {
            // Any state other than playing goes to play, which resumes a paused player or builds a
            // new one.
            if (mPlayer != null && mPlayer.isPlaying())
            {
                pause();
            }
            else
            {
                play();
            }
        });
        addView(mPlayButton);

        mDeleteButton = new Button(context);
        mDeleteButton.setText(R.string.delete);
        mDeleteButton.setVisibility(View.GONE);
        mDeleteButton.setOnClickListener(v -> {
            // Playback and the temp file are freed first; removing the memo is left to the
            // listener.
            stopPlaying();
            if (mListener != null)
            {
                mListener.onPlayerDeletedRecording(mIndex);
            }
        });
        addView(mDeleteButton);
    }

    public void setPlayerListener(PlayerStateChangedListener listener)
    {
        mListener = listener;
    }

    /**
     * @param recording the memo to play
     * @param index     its index in the request's list, handed back on delete
     */
    public void setRecording(RequestRecording recording, int index)
    {
        // Tears down the previous memo's player and file so they do not play against the new memo.
        stopPlaying();
        mRecording = recording;
        mIndex = index;
        // Only memos marked new, such as those built by the recorder view, can be deleted here.
        mDeleteButton.setVisibility(recording != null && recording.isNew() ? View.VISIBLE : View.GONE);
    }

    /**
     * Stops playback and frees the player; safe when nothing plays.
     */
    public void stopPlaying()
    {
        mHandler.removeCallbacks(mProgressUpdater);
        if (mPlayer != null)
        {
            try
            {
                // stop is called only while playing; release also works from the paused or
                // prepared state.
                if (mPlayer.isPlaying())
                {
                    mPlayer.stop();
                }
                mPlayer.release();
            }
            catch (Exception ex)
            {
                Common.logException(ex);
            }
            // Cleared even if release threw, so the next play builds a fresh player.
            mPlayer = null;
        }
        if (mFile != null)
        {
            mFile.delete();
            mFile = null;
        }
        // Resets the bar and label, so the next play starts from the beginning.
        mProgressBar.setProgress(0);
        mPlayButton.setText(R.string.request_recorder_play);
    }

    @Override
    protected void onDetachedFromWindow()
    {
        stopPlaying();
        super.onDetachedFromWindow();
    }

    private void play()
    {
        try
        {
            if (mPlayer == null)
            {
                // An empty encoded string means there is nothing to play, so no file or player is
                // created.
                if (mRecording == null || mRecording.getEncodedRecordingString().isEmpty())
                {
                    return;
                }
                // createTempFile picks a unique name, so it never collides with the recorder's
                // fixed file.
                mFile = File.createTempFile("request_recording", ".m4a", getContext().getCacheDir());
                try (FileOutputStream out = new FileOutputStream(mFile))
                {
                    // DEFAULT decoding also accepts the single-line NO_WRAP output of the
                    // recorder.
                    out.write(Base64.decode(mRecording.getEncodedRecordingString(), Base64.DEFAULT));
                }
                mPlayer = new MediaPlayer();
                mPlayer.setDataSource(mFile.getAbsolutePath());
                // At the end of the memo the player and file are freed and the controls reset.
                mPlayer.setOnCompletionListener(mp -> stopPlaying());
                mPlayer.prepare();
                // The bar range equals the duration in milliseconds, so progress values map
                // directly to seek positions.
                mProgressBar.setMax(mPlayer.getDuration());
            }
            // When a paused player exists, start resumes from where it stopped.
            mPlayer.start();
            mPlayButton.setText(R.string.request_recorder_pause);
            mHandler.post(mProgressUpdater);
        }
        catch (Exception ex)
        {
            Common.logException(ex);
            // Any failure, in decoding, writing or preparing, tears everything down again.
            stopPlaying();
        }
    }

    private void pause()
    {
        // Relies on mPlayer being set; the click handler calls this only while playing.
        mPlayer.pause();
        mHandler.removeCallbacks(mProgressUpdater);
        mPlayButton.setText(R.string.request_recorder_play);
    }
}
