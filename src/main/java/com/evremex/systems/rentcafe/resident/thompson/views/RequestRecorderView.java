/*
 * Records a single voice memo and hands it over as a Base64 string. The view builds its own time
 * label and button in code; one button toggles between asking for permission, starting and
 * stopping, and a non-null mRecorder is the only "recording" flag. Audio goes to a fixed file in
 * the cache directory, while a self-rescheduling ticker on the main looper refreshes the elapsed
 * time each second. Stopping, by hand or when the recorder reports its maximum duration, reads the
 * file, encodes it without line breaks, deletes it and passes a RequestRecording marked new to the
 * listener.
 */
package com.evremex.systems.rentcafe.resident.thompson.views;

import android.content.Context;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evremex.systems.rentcafe.resident.thompson.R;
import com.evremex.systems.rentcafe.resident.thompson.classes.RequestRecording;
import com.evremex.systems.rentcafe.resident.thompson.utils.Common;

import java.io.File;
import java.io.FileInputStream;
import java.util.Locale;

/**
 * Records one voice memo from the microphone for a request. The record button asks the listener
 * for the audio permission and for room for a new memo; stopping hands the memo, Base64-encoded,
 * to the listener at once.
 */
public class RequestRecorderView extends LinearLayout
{
    /**
     * Receives the recorder's questions and results.
     */
    public interface RequestRecorderListener
    {
        boolean hasAudioPermission();

        void requestAudioPermission();

        /**
         * Asked by startRecording before each start; returning false makes the start a silent
         * no-op.
         */
        boolean canAddNewRecording();

        void onRecorderStartedRecording();

        /**
         * Receives the memo with isNew set; its encoded string is empty when the file could not be
         * read.
         */
        void onRecorderSavedRecording(RequestRecording recording);
    }

    /**
     * One fixed name means only one memo file exists at a time; each start deletes any leftover
     * copy.
     */
    private static final String RECORDING_FILE_NAME = "request_recording.m4a";

    private final TextView mTimeLabel;
    private final Button mRecordButton;
    /**
     * Bound to the main looper so the ticker always touches the label on the UI thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Reschedules itself every 1000 ms until removeCallbacks is called in stopRecording or
     * onDetachedFromWindow.
     */
    private final Runnable mTicker = new Runnable()
    {
        @Override
        public void run()
        {
            updateTime();
            mHandler.postDelayed(this, 1000);
        }
    };
    private RequestRecorderListener mListener;
    private MediaRecorder mRecorder;
    private File mFile;
    /**
     * Based on elapsedRealtime, so changes to the wall clock during a recording do not skew the
     * label.
     */
    private long mStartTime;

    public RequestRecorderView(Context context)
    {
        super(context);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        int padding = getResources().getDimensionPixelSize(R.dimen.margin);
        setPadding(padding, padding, padding, padding);

        mTimeLabel = new TextView(context);
        mTimeLabel.setGravity(Gravity.CENTER);
        mTimeLabel.setText(formatTime(0));
        addView(mTimeLabel);

        mRecordButton = new Button(context);
        mRecordButton.setText(R.string.request_recorder_record);
        mRecordButton.setOnClickListener(v -> {
            // A live recorder means the click stops it, whatever the permission state.
            if (mRecorder != null)
            {
                stopRecording();
            }
            else if (mListener != null && !mListener.hasAudioPermission())
            {
                // This click only asks for permission; nothing records until a later click or a
                // direct startRecording call.
                mListener.requestAudioPermission();
            }
            else
            {
                startRecording();
            }
        });
        addView(mRecordButton);
    }

    public void setRequestRecorderListener(RequestRecorderListener listener)
    {
        mListener = listener;
    }

    /**
     * Starts recording into a fresh file, when the listener has room for a new memo.
     */
    public void startRecording()
    {
        // Guards against a second start while recording; with no listener there is no limit on new
        // memos.
        if (mRecorder != null || (mListener != null && !mListener.canAddNewRecording()))
        {
            return;
        }

        try
        {
            mFile = new File(getContext().getCacheDir(), RECORDING_FILE_NAME);
            // Removes a file left over from an interrupted recording, so the new one starts empty.
            if (mFile.exists())
            {
                mFile.delete();
            }

            mRecorder = new MediaRecorder();
            mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            mRecorder.setOutputFile(mFile.getAbsolutePath());
            // setMaxDuration takes milliseconds; when the limit is hit, the info listener below
            // stops and delivers the memo just as a manual stop would.
            mRecorder.setMaxDuration(Common.MAX_LENGTH_OF_REQUEST_RECORDING);
            mRecorder.setOnInfoListener((recorder, what, extra) -> {
                if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED)
                {
                    stopRecording();
                }
            });
            // MediaRecorder needs every setter called before prepare, and prepare before start;
            // reordering these throws.
            mRecorder.prepare();
            mRecorder.start();
        }
        catch (Exception ex)
        {
            // On any setup failure the recorder is released, the button and timer stay untouched
            // and the listener is never told.
            Common.logException(ex);
            releaseRecorder();
            return;
        }

        // The start time is taken only after start succeeded, so the label counts from the real
        // beginning.
        mStartTime = SystemClock.elapsedRealtime();
        mRecordButton.setText(R.string.request_recorder_stop);
        // post runs the ticker at once, so the label shows 0:00 immediately, then updates every
        // second.
        mHandler.post(mTicker);

        if (mListener != null)
        {
            mListener.onRecorderStartedRecording();
        }
    }

    /**
     * Stops a running recording and delivers it; does nothing when not recording.
     */
    public void stopRecording()
    {
        if (mRecorder == null)
        {
            return;
        }

        try
        {
            // stop throws when stopped too soon after start with no valid audio; that branch
            // discards the partial file and delivers nothing.
            mRecorder.stop();
        }
        catch (Exception ex)
        {
            Common.logException(ex);
            releaseRecorder();
            mHandler.removeCallbacks(mTicker);
            mRecordButton.setText(R.string.request_recorder_record);
            if (mFile != null)
            {
                mFile.delete();
            }
            return;
        }
        // The recorder is released before the file is read, so the file is complete on disk.
        releaseRecorder();
        mHandler.removeCallbacks(mTicker);
        mRecordButton.setText(R.string.request_recorder_record);

        RequestRecording recording = new RequestRecording();
        recording.setIsNew(true);
        // readEncoded returns an empty string for a missing or unreadable file rather than null.
        recording.setEncodedRecordingString(readEncoded(mFile));
        if (mFile != null)
        {
            // The memo now lives only in the encoded string, so the cache file is removed.
            mFile.delete();
        }

        if (mListener != null)
        {
            mListener.onRecorderSavedRecording(recording);
        }
    }

    @Override
    protected void onDetachedFromWindow()
    {
        // Detaching releases a live recorder without stopping it cleanly, so no memo reaches the
        // listener.
        mHandler.removeCallbacks(mTicker);
        if (mRecorder != null)
        {
            releaseRecorder();
            mRecordButton.setText(R.string.request_recorder_record);
        }
        super.onDetachedFromWindow();
    }

    private void releaseRecorder()
    {
        if (mRecorder != null)
        {
            try
            {
                mRecorder.release();
            }
            catch (Exception ex)
            {
                Common.logException(ex);
            }
            // Cleared even when release throws, so later clicks see the idle state.
            mRecorder = null;
        }
    }

    private void updateTime()
    {
        mTimeLabel.setText(formatTime(SystemClock.elapsedRealtime() - mStartTime));
    }

    private static String formatTime(long millis)
    {
        long seconds = millis / 1000;
        // Example: 75,400 ms becomes 75 s and "1:15"; minutes are not capped, so 3,600 s shows
        // "60:00".
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }

    private static String readEncoded(File file)
    {
        if (file == null || !file.exists())
        {
            return "";
        }
        try (FileInputStream in = new FileInputStream(file))
        {
            // The whole file is buffered in memory, sized from its current length.
            byte[] bytes = new byte[(int) file.length()];
            int read = 0;
            // read may return fewer bytes than asked, so it loops until the buffer is full.
            while (read < bytes.length)
            {
                int n = in.read(bytes, read, bytes.length - read);
                // At an early end of stream only the bytes actually read are encoded.
                if (n < 0)
                {
                    break;
                }
                read += n;
            }
            // NO_WRAP gives one unbroken line with no newline characters.
            return Base64.encodeToString(bytes, 0, read, Base64.NO_WRAP);
        }
        catch (Exception ex)
        {
            Common.logException(ex);
            return "";
        }
    }
}
