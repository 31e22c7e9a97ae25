// Stand-in for the repackaged recorder library's RecorderConfig (recorderlib.recorder.RecorderConfig):
// what and where RecordHelper records.
package com.syvonix.mop.plugins.externallibs.recorderlib.recorder;

import android.media.AudioFormat;
import android.media.MediaRecorder;

public class RecorderConfig {

    /** The file formats, by extension. The stand-in encodes only PCM and WAV; MP3 and AAC files hold WAV data. */
    public enum Format {
        MP3(".mp3"), WAV(".wav"), PCM(".pcm"), AAC(".aac");

        private final String extension;

        Format(String extension) {
            this.extension = extension;
        }

        public String getExtension() {
            return extension;
        }
    }

    private int sampleRate = 16000;
    private int audioSource = MediaRecorder.AudioSource.DEFAULT;
    private int channelConfig = AudioFormat.CHANNEL_IN_MONO;
    private String recordDir;
    private Format format = Format.WAV;
    private long duration;

    public int getSampleRate() { return sampleRate; }

    public void setSampleRate(int sampleRate) { this.sampleRate = sampleRate; }

    public int getAudioSource() { return audioSource; }

    public void setAudioSource(int audioSource) { this.audioSource = audioSource; }

    public int getChannelConfig() { return channelConfig; }

    public void setChannelConfig(int channelConfig) { this.channelConfig = channelConfig; }

    public int getChannelCount() { return channelConfig == AudioFormat.CHANNEL_IN_MONO ? 1 : 2; }

    public String getRecordDir() { return recordDir; }

    public void setRecordDir(String recordDir) { this.recordDir = recordDir; }

    public Format getFormat() { return format; }

    public void setFormat(Format format) { this.format = format; }

    /** The longest recording, in milliseconds; 0 for no limit. */
    public long getDuration() { return duration; }

    public void setDuration(long duration) { this.duration = duration; }
}
