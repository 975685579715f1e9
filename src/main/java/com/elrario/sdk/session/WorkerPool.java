package com.elrario.sdk.session;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import com.elrario.sdk.DiscoveryCallback;
import com.elrario.sdk.FailureType;
import com.elrario.sdk.FrequencyMeasurer;
import com.elrario.sdk.SessionType;
import com.elrario.sdk.config.MatchItem;
import com.elrario.sdk.core.CoreSDK;
import com.elrario.sdk.discovery.SdkHelper;
import com.elrario.sdk.discovery.SessionNotifier;

import java.util.ArrayList;

/**
 * Runs the recognition sessions, one at a time: connects to the recognition server, then runs
 * the session's workers (the reader of the server's answers and the audio capture) until a match,
 * the end of the listening time, or a stop.
 */
public final class WorkerPool {

    /** A part of a session that runs on its own thread. */
    public interface Worker {
        void begin();

        /** Stops the worker at the end of its session. */
        void halt();

        /** Stops the worker because its session was cancelled. */
        void cancel();

        /** @return True once the worker has nothing more to do. */
        boolean isIdle();
    }

    private static final String TAG = "WorkerPool";
    /** Longest a session listens, in milliseconds. */
    private static final long LISTEN_MILLIS = 20000;

    private SessionType mSessionType = null;
    private CompletionFlag mDoneFlag = null;
    private ArrayList<Worker> mWorkers = null;
    private boolean mCancelled = false;

    /** @return The type of the running session, or null. */
    public synchronized SessionType getSessionType() {
        return mSessionType;
    }

    /**
     * Runs one session on the calling thread; a session still running is stopped first.
     * A session that fails is reported to the callback, and then ends.
     */
    public void runSession(SessionType type, MatchItem target, FrequencyMeasurer measurer,
            DiscoveryCallback callback) {
        SessionCounters counters = new SessionCounters();
        CompletionFlag doneFlag = new CompletionFlag();
        ArrayList<Worker> workers = new ArrayList<Worker>();
        synchronized (this) {
            stopSession(false);
            mSessionType = type;
            mDoneFlag = doneFlag;
            mWorkers = workers;
            mCancelled = false;
        }
        try {
            SessionNotifier.instance.notifySessionStarted(type);
            ServerConnection connection = new ServerConnection(target, type, counters, doneFlag);
            connection.start();
            connection.join();
            if (!connection.isFailed() && !doneFlag.isDone()) {
                SessionReader reader = new SessionReader(connection, type, counters);
                AudioWorker capture = new AudioWorker(connection, measurer, counters);
                synchronized (this) {
                    workers.add(reader);
                    workers.add(capture);
                }
                reader.begin();
                capture.begin();
                long end = System.currentTimeMillis() + LISTEN_MILLIS;
                while (!doneFlag.isDone() && !reader.isIdle() && !capture.isIdle() && !connection.isFailed()
                        && System.currentTimeMillis() < end) {
                    SdkHelper.sleepMillis(100);
                }
                stopSession(false);
            }
            connection.shutdown();
            Log.d(TAG, type + " session: " + counters.getStarted() + " matches, " + counters.getEnded() + " ended");
            if (counters.getFailure() != null) {
                SessionNotifier.instance.notifyFailure(type, counters.getFailure());
            }
            SessionNotifier.instance.notifySessionEnded(type);
        } catch (Throwable e) {
            Log.w(TAG, type + " session failed", e);
            stopSession(false);
            if (callback != null) {
                callback.onFailure(type, counters.getFailure() != null ? counters.getFailure() : FailureType.SERVER_ERROR);
                callback.onSessionEnded(type);
            }
        } finally {
            synchronized (this) {
                if (mDoneFlag == doneFlag) {
                    mSessionType = null;
                    mDoneFlag = null;
                    mWorkers = null;
                }
            }
        }
    }

    /**
     * Stops the running session, if any.
     * @param cancel True when the user cancelled it.
     */
    public synchronized void stopSession(boolean cancel) {
        if (mDoneFlag == null) {
            return;
        }
        mDoneFlag.setDone(true);
        mCancelled = mCancelled || cancel;
        for (Worker worker : mWorkers) {
            if (mCancelled) {
                worker.cancel();
            } else {
                worker.halt();
            }
        }
    }

    /**
     * Records the microphone during a session, hands each buffer to the frequency measurer and
     * sends its fingerprint to the recognition server.
     */
    private static final class AudioWorker extends Thread implements Worker {
        private static final int SAMPLING_RATE = 44100;
        /** The fingerprint is taken from audio at a quarter of the sampling rate. */
        private static final int DOWNSAMPLING_RATIO = 4;

        private final ServerConnection mConnection;
        private final FrequencyMeasurer mMeasurer;
        private final SessionCounters mCounters;
        private volatile boolean mRunning = false;
        private volatile boolean mIdle = false;

        AudioWorker(ServerConnection connection, FrequencyMeasurer measurer, SessionCounters counters) {
            super("ElrarioAudio");
            mConnection = connection;
            mMeasurer = measurer;
            mCounters = counters;
        }

        @Override
        public void begin() {
            mRunning = true;
            start();
        }

        @Override
        public void run() {
            int bufferSize = AudioRecord.getMinBufferSize(SAMPLING_RATE, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT);
            AudioRecord recorder = null;
            try {
                recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLING_RATE, AudioFormat.CHANNEL_IN_MONO,
                        AudioFormat.ENCODING_PCM_16BIT, bufferSize);
                byte[] buffer = new byte[bufferSize];
                double[] contexts = new double[2];
                recorder.startRecording();
                while (mRunning) {
                    int read = recorder.read(buffer, 0, bufferSize);
                    if (read <= 0) {
                        break;
                    }
                    if (mMeasurer != null) {
                        mMeasurer.dataAudio(buffer, read, SAMPLING_RATE, bufferSize);
                    }
                    CoreSDK.instance.audioConvert(new byte[][] { buffer }, read, DOWNSAMPLING_RATIO, contexts);
                    byte[] fingerprint = CoreSDK.instance.getLiveFP(contexts);
                    if (fingerprint != null && mRunning) {
                        mConnection.send(fingerprint);
                    }
                }
            } catch (Throwable e) {
                Log.w(TAG, "audio capture failed", e);
                mCounters.recordFailure(FailureType.SERVER_ERROR);
            } finally {
                if (recorder != null) {
                    recorder.release();
                }
                mIdle = true;
            }
        }

        @Override
        public void halt() {
            mRunning = false;
        }

        @Override
        public void cancel() {
            mRunning = false;
        }

        @Override
        public boolean isIdle() {
            return mIdle;
        }
    }
}
