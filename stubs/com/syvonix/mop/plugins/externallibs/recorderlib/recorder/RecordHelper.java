// Stand-in for the repackaged recorder library's RecordHelper (recorderlib.recorder.RecordHelper,
// which encodes MP3 natively): one shared recorder over AudioRecord that writes 16-bit PCM to a
// real file (with a WAV header unless the format is PCM), hands each read buffer to the frame
// listener, and tells the state and result listeners on the main thread.
package com.syvonix.mop.plugins.externallibs.recorderlib.recorder;

import android.annotation.SuppressLint;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.os.Handler;
import android.os.Looper;

import com.syvonix.mop.plugins.externallibs.recorderlib.recorder.listener.RecordStateListener;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class RecordHelper {

    public enum State { IDLE, RECORDING, PAUSE, FINISH }

    public interface FrameListener {
        void onFrame(byte[] frame);
    }

    public interface ResultListener {
        void onResult(File file, long duration);
    }

    private static final RecordHelper INSTANCE = new RecordHelper();

    public static RecordHelper getInstance() {
        return INSTANCE;
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private volatile State state = State.IDLE;
    private volatile boolean stopping;
    private FrameListener frameListener;
    private RecordStateListener stateListener;
    private ResultListener resultListener;

    public State state() {
        return state;
    }

    public void setFrameListener(FrameListener listener) { frameListener = listener; }

    public void setStateListener(RecordStateListener listener) { stateListener = listener; }

    public void setResultListener(ResultListener listener) { resultListener = listener; }

    @SuppressLint("MissingPermission")
    public void start(String path, RecorderConfig config) {
        if (state != State.IDLE) return;
        if (path == null) {
            error("record path is null");
            return;
        }
        int channel = config.getChannelCount() == 1 ? AudioFormat.CHANNEL_IN_MONO : AudioFormat.CHANNEL_IN_STEREO;
        int size = Math.max(AudioRecord.getMinBufferSize(config.getSampleRate(), channel, AudioFormat.ENCODING_PCM_16BIT), 1024);
        AudioRecord record = new AudioRecord(config.getAudioSource(), config.getSampleRate(), channel, AudioFormat.ENCODING_PCM_16BIT, size);
        stopping = false;
        setState(State.RECORDING);
        new Thread(() -> run(record, new File(path), config, size), "RecordHelper").start();
    }

    public void pause() {
        if (state == State.RECORDING) setState(State.PAUSE);
    }

    public void resume() {
        if (state == State.PAUSE) setState(State.RECORDING);
    }

    public void stop() {
        stopping = true;
    }

    private void run(AudioRecord record, File file, RecorderConfig config, int size) {
        boolean wav = config.getFormat() != RecorderConfig.Format.PCM;
        int bytesPerSecond = config.getSampleRate() * config.getChannelCount() * 2;
        long written = 0;
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            out.setLength(0);
            if (wav) out.write(new byte[44]);
            record.startRecording();
            byte[] buffer = new byte[size];
            while (!stopping && (config.getDuration() <= 0 || written * 1000 / bytesPerSecond < config.getDuration())) {
                if (state == State.PAUSE) {
                    Thread.sleep(10);
                    continue;
                }
                int n = record.read(buffer, 0, buffer.length);
                if (n <= 0) continue;
                out.write(buffer, 0, n);
                written += n;
                byte[] frame = java.util.Arrays.copyOf(buffer, n);
                main.post(() -> { if (frameListener != null) frameListener.onFrame(frame); });
            }
            record.stop();
            if (wav) {
                out.seek(0);
                out.write(wavHeader(written, config.getSampleRate(), config.getChannelCount()));
            }
        } catch (IOException | InterruptedException | IllegalStateException e) {
            record.release();
            main.post(() -> error(String.valueOf(e.getMessage())));
            return;
        }
        record.release();
        long duration = written * 1000 / bytesPerSecond;
        main.post(() -> {
            setState(State.FINISH);
            if (resultListener != null) resultListener.onResult(file, duration);
            setState(State.IDLE);
        });
    }

    private void error(String message) {
        state = State.IDLE;
        if (stateListener != null) stateListener.onError(message);
    }

    private void setState(State newState) {
        state = newState;
        if (stateListener != null) stateListener.onStateChanged(newState);
    }

    private static byte[] wavHeader(long dataSize, int sampleRate, int channels) {
        java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(44).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt((int) (36 + dataSize)).put("WAVE".getBytes()).put("fmt ".getBytes())
                .putInt(16).putShort((short) 1).putShort((short) channels).putInt(sampleRate)
                .putInt(sampleRate * channels * 2).putShort((short) (channels * 2)).putShort((short) 16)
                .put("data".getBytes()).putInt((int) dataSize);
        return b.array();
    }
}
