/*
 * Records the microphone into a numbered file that is chosen when the object is built. It takes
 * one of two paths by settings.recordingFormat: values 1 and 4 read 16-bit samples from
 * AudioRecord on a writer thread and copy them into a WAV file or pass them through a LAME
 * encoder, and any other value leaves the whole job to MediaRecorder. Calls go constructor,
 * prepare, start, stop, then release; start acts only on what prepare managed to set up, and stop
 * finishes the file. The writer thread shares running, level and bytesWritten with the calling
 * thread.
 */
package com.dralafen.recorder;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.dralafen.pth.AppSettings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Locale;

import de.sciss.jump3r.lowlevel.LameEncoder;

/**
 * Records the microphone to a new file in the recordings folder. WAV and MP3 are written from
 * AudioRecord samples on a thread of their own; M4A and 3GP are written by MediaRecorder.
 */
public class Recorder2 {

    VoxApp app;
    AppSettings settings;
    public String filePath;

    /**
     * prepare sets at most one of mediaRecorder and audioRecord, and mp3Encoder only for MP3;
     * every other method branches on which of them is null.
     */
    MediaRecorder mediaRecorder = null;
    AudioRecord audioRecord = null;
    LameEncoder mp3Encoder = null;
    OutputStream output = null;
    Thread writerThread = null;
    /**
     * running is the writer loop's stop flag; level and bytesWritten are written by the writer
     * thread and read from other threads through getLevel and getRecordingSize.
     */
    volatile boolean running = false;
    boolean started = false;
    volatile int level = 0;
    volatile long bytesWritten = 0;

    /**
     * Takes the next recording number, skipping names that exist already, and stores it.
     */
    public Recorder2(VoxApp app) {
        this.app = app;
        this.settings = app.settings;
        File file;
        // Counts up from the last stored number until a name is free: with the last number 7 and
        // Recording_008 present, 8 is skipped and Recording_009 is used. %03d pads to three
        // digits, but larger numbers just grow, as 1000 gives Recording_1000. No file is created
        // here.
        do {
            settings.lastRecordingNumber++;
            file = new File(settings.recordingsFolder, String.format(Locale.US, "Recording_%03d.%s",
                    settings.lastRecordingNumber, settings.getRecordingFileExtension()));
        } while (file.exists());
        // The number is saved at once, so it is used up even if the recording never starts.
        settings.putIntSetting("LastRecordingNumber", settings.lastRecordingNumber);
        filePath = file.getPath();
    }

    boolean usesAudioRecord() {
        // Only these two values go through AudioRecord; prepare chooses between WAV and MP3 among
        // them with isWavFormat.
        return settings.recordingFormat == 1 || settings.recordingFormat == 4;
    }

    public void prepare() {
        try {
            if (usesAudioRecord()) {
                int sampleRate = settings.getSampleRateValue();
                // The buffer holds at least sampleRate / 5 bytes, which is 100 ms of 16-bit mono
                // audio, e.g. 8820 bytes at 44100 Hz, the same span writeSamples takes per read.
                int bufferSize = Math.max(AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO,
                        AudioFormat.ENCODING_PCM_16BIT), sampleRate / 5);
                audioRecord = new AudioRecord(settings.getAudioSourceId(), sampleRate, AudioFormat.CHANNEL_IN_MONO,
                        AudioFormat.ENCODING_PCM_16BIT, bufferSize);
                output = new FileOutputStream(filePath);
                if (settings.isWavFormat()) {
                    // The sizes are written again by stop(), once they are known.
                    output.write(wavHeader(0));
                    // The 44 header bytes count toward bytesWritten, so getRecordingSize reports
                    // the whole file.
                    bytesWritten = 44;
                } else {
                    // The encoder takes signed little-endian PCM, the byte order writeSamples
                    // packs in; the bitrate setting is in bits per second and LAME takes kilobits,
                    // so 128000 becomes 128.
                    mp3Encoder = new LameEncoder(new javax.sound.sampled.AudioFormat(sampleRate, settings.getBitDepth(),
                            settings.getChannelCount(), true, false), settings.getEncoderBitrateValue() / 1000,
                            LameEncoder.CHANNEL_MODE_MONO, LameEncoder.QUALITY_MIDDLE, false);
                }
            } else {
                mediaRecorder = new MediaRecorder();
                // MediaRecorder needs this order: source, then output format, then encoder and its
                // options, then output file and prepare; calls out of order throw
                // IllegalStateException.
                mediaRecorder.setAudioSource(settings.getAudioSourceId());
                // Format 2 gives AAC in MPEG-4 at the set rate and bitrate; any other value gives
                // AMR-NB in 3GPP.
                if (settings.recordingFormat == 2) {
                    mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                    mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                    mediaRecorder.setAudioSamplingRate(settings.getSampleRateValue());
                    mediaRecorder.setAudioEncodingBitRate(settings.getEncoderBitrateValue());
                } else {
                    mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
                    mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
                }
                mediaRecorder.setAudioChannels(settings.getChannelCount());
                mediaRecorder.setOutputFile(filePath);
                mediaRecorder.prepare();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void start() {
        try {
            // The AudioRecord path needs both the recorder and the open file, so a prepare that
            // failed part way leaves started false.
            if (mediaRecorder != null) {
                mediaRecorder.start();
                started = true;
            } else if (audioRecord != null && output != null) {
                audioRecord.startRecording();
                // Another app holding the microphone leaves the recorder stopped.
                started = audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING;
                if (started) {
                    running = true;
                    writerThread = new Thread() {
                        @Override
                        public void run() {
                            writeSamples();
                        }
                    };
                    writerThread.start();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            started = false;
        }
        // Whatever way the start fails, the stream is closed so its handle is not held; the file
        // stays on disk.
        if (!started)
            closeOutput();
    }

    public boolean isStarted() {
        return started;
    }

    void writeSamples() {
        // One read takes a tenth of a second, e.g. 4410 shorts and 8820 bytes at 44100 Hz.
        short[] samples = new short[settings.getSampleRateValue() / 10];
        byte[] pcm = new byte[samples.length * 2];
        byte[] mp3 = mp3Encoder != null ? new byte[mp3Encoder.getMP3BufferSize()] : null;
        try {
            while (running) {
                // A read that fails returns a negative code with no samples, so the loop just
                // tries again until running is cleared.
                int count = audioRecord.read(samples, 0, samples.length);
                if (count <= 0)
                    continue;
                int peak = 0;
                for (int i = 0; i < count; i++) {
                    // The short is widened to int before Math.abs, so -32768 gives 32768 and the
                    // peak runs from 0 to 32768.
                    peak = Math.max(peak, Math.abs(samples[i]));
                    // Low byte first: 1000, which is 0x03E8, is stored as 0xE8 then 0x03.
                    pcm[2 * i] = (byte) samples[i];
                    pcm[2 * i + 1] = (byte) (samples[i] >> 8);
                }
                level = peak;
                // While paused the samples only feed the level meter.
                if (app.playState != 4)
                    write(pcm, count * 2, mp3);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void write(byte[] pcm, int length, byte[] mp3) throws Exception {
        if (mp3Encoder == null) {
            output.write(pcm, 0, length);
            bytesWritten += length;
            return;
        }
        int chunk = mp3Encoder.getPCMBufferSize();
        // The bytes are encoded in chunks no larger than the encoder's PCM buffer; encodeBuffer
        // returns how many MP3 bytes it put in mp3, and bytesWritten counts those bytes, not
        // samples.
        for (int offset = 0; offset < length; offset += chunk) {
            int encoded = mp3Encoder.encodeBuffer(pcm, offset, Math.min(chunk, length - offset), mp3);
            output.write(mp3, 0, encoded);
            bytesWritten += encoded;
        }
    }

    public void stop() {
        try {
            if (mediaRecorder != null) {
                mediaRecorder.stop();
            } else if (audioRecord != null) {
                // Clearing running ends the loop after its current read, and join waits for that,
                // so no write runs after the stream is closed below.
                running = false;
                if (writerThread != null)
                    writerThread.join();
                audioRecord.stop();
                if (mp3Encoder != null) {
                    byte[] mp3 = new byte[mp3Encoder.getMP3BufferSize()];
                    // encodeFinish flushes the frames the encoder still holds, so the end of the
                    // recording reaches the file.
                    output.write(mp3, 0, mp3Encoder.encodeFinish(mp3));
                    mp3Encoder.close();
                }
                // The stream is closed first so the file is complete and no longer being written
                // when its length is read.
                closeOutput();
                if (settings.isWavFormat()) {
                    RandomAccessFile file = new RandomAccessFile(filePath, "rw");
                    // The file opens at offset 0, so this overwrites the first 44 bytes with the
                    // real sizes: one second at 44100 Hz mono gives a file of 88244 bytes and a
                    // data size of 88200.
                    file.write(wavHeader(file.length() - 44));
                    file.close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void release() {
        try {
            if (mediaRecorder != null)
                mediaRecorder.release();
            if (audioRecord != null)
                audioRecord.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void closeOutput() {
        try {
            if (output != null)
                output.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public long getRecordingSize() {
        // MediaRecorder writes the file itself, so its size is read from disk; the AudioRecord
        // path counts its own bytes.
        if (mediaRecorder != null)
            return new File(filePath).length();
        return bytesWritten;
    }

    public int getLevel() {
        if (mediaRecorder != null) {
            try {
                // getMaxAmplitude gives the highest amplitude since its previous call; any
                // exception reads as silence.
                return mediaRecorder.getMaxAmplitude();
            } catch (Exception e) {
                return 0;
            }
        }
        return level;
    }

    /**
     * The 44-byte RIFF/WAVE header of 16-bit PCM with dataSize bytes of samples.
     */
    byte[] wavHeader(long dataSize) {
        int channels = settings.getChannelCount();
        int sampleRate = settings.getSampleRateValue();
        // Bytes per sample frame: one channel of 16 bits gives 2, and so a byte rate of 88200 at
        // 44100 Hz.
        int blockAlign = channels * settings.getBitDepth() / 8;
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size counts everything after its own 8 bytes, 36 header bytes plus the data, so
        // 88200 data bytes give 88236.
        header.put("RIFF".getBytes()).putInt((int) (36 + dataSize)).put("WAVE".getBytes());
        // A 16-byte fmt chunk with format code 1, uncompressed PCM.
        header.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) channels);
        header.putInt(sampleRate).putInt(sampleRate * blockAlign).putShort((short) blockAlign)
                .putShort((short) settings.getBitDepth());
        header.put("data".getBytes()).putInt((int) dataSize);
        return header.array();
    }
}
