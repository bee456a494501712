/*
 * Keeps the voice recorder's user choices as small integer codes, loads them from a private
 * SharedPreferences file through the base class's get and put helpers, and turns each code into a
 * string resource for display or into the concrete value used for recording: sample rate in Hz,
 * bitrate in bits per second, file extension or MediaRecorder audio source. The constructor loads
 * and then saves at once, so defaults filled in while loading, such as the recordings folder, are
 * written back straight away. Codes outside a mapping's range yield 0, or "bin" for the extension,
 * instead of throwing.
 */
package com.dralafen.pth;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.MediaRecorder;
import android.os.Environment;

import com.dralafen.recorder.VoxApp;

import java.io.File;

public class AppSettings extends com.cyvania.core.AppSettings {
    /**
     * Needed by getDefaultRecordingsFolder to fall back to the app's internal files directory.
     */
    Context context;

    /**
     * Each code starts at the same default that loadSettings passes for a missing key; for
     * example, sampleRate 4 maps to 16000 Hz and encoderBitrate 4 maps to 128000 bits/s.
     */
    public int audioSource = 1;
    public int recordingFormat = 2;
    public int sampleRate = 4;
    public int encoderBitrate = 4;
    public String recordingsFolder = "";
    public int language = 0;
    public boolean statusBarEnabled = false;
    public int recordingChannels = 2;
    public int sortOrder = 0;
    public int sortDir = 1;
    public int lastRecordingNumber = 0;
    public long minFreeSpace = 100000;

    public AppSettings(VoxApp voxApp){
        super(voxApp);
        // Must be assigned before loadSettings, because loading evaluates
        // getDefaultRecordingsFolder, which reads context when external storage is not mounted.
        context = voxApp.getApplicationContext();
        loadSettings(voxApp);
        // Writes the loaded values, defaults included, back at once, so a first run leaves every
        // saved key present.
        saveSettings();

        // Remember the first launch time once
        if(firstLaunchMillis == 0) {
            // firstLaunchMillis comes back from loadSettings as 0 only when its key is absent, so
            // this branch runs once per install.
            firstLaunchMillis = System.currentTimeMillis();
            putLongSetting("FirstRegisteredLaunchMillis", firstLaunchMillis);
        }
    }

    /**
     * Returns false both when storage is not mounted and when the state query throws.
     */
    public static boolean isExternalStorageMounted() {
        try{
            return Environment.MEDIA_MOUNTED.equals(
                    Environment.getExternalStorageState());
        }catch(Exception e){
            e.printStackTrace();
            return false;
        }
    }

    public void loadSettings(VoxApp voxApp){
        // Opens the app-private preferences file that every key below is read from.
        prefs = voxApp.getSharedPreferences("SaAppSettings", Context.MODE_PRIVATE);

        audioSource = getIntSetting("AudioSource", 1);
        recordingFormat = getIntSetting("RecordingFormat", 2);
        sampleRate = getIntSetting("SampleRate", 4);
        // loadSettings and saveSettings both use this exact key string; changing it in only one
        // place would drop the stored bitrate.
        encoderBitrate = getIntSetting("EncoderBitate", 4);
        // Java evaluates the default argument on every load, so the default folder is computed,
        // and possibly created, even when a folder is already stored.
        recordingsFolder = getStringSetting("RecordingsFolder", getDefaultRecordingsFolder());
        statusBarEnabled = getBooleanSetting("StatusBarEnabled", false);
        language = getIntSetting("Language", 0);

        // The stored key strings, not the field names, decide what existing installs get back.
        firstLaunchMillis = getLongSetting("FirstRegisteredLaunchMillis", 0);
        // These fields are read here but saveSettings never writes them; their stored values are
        // written elsewhere.
        rateConditionMet = getBooleanSetting("RatingConditionAppSpecific", false);
        lastAskForRateMillis = getLongSetting("LastAskForRateMillis", 0);
        lastInterstitialShownMillis = getLongSetting("LastInterstitialShowMillis", 0);
        launchCount = getIntSetting("MonetizerAdsMode", 0);
        removeAdsLastCheckMillis = getLongSetting("MonetizerRemoveAdsLastCheckMillis", 0);
        removeAdsLastRequestMillis = getLongSetting("MonetizerRemoveAdsLastRequestMillis", 0);
        removeAdsRequestStage = getIntSetting("MonetizerRemoveAdsLastRequestStage", 0);
        lastRecordingNumber = getIntSetting("LastRecordingNumber", 0);
        sortOrder = getIntSetting("SortOrder", 0);
        sortDir = getIntSetting("SortDir", 1);
    }

    // Maps the stored sort order to a sort type; unknown values fall back to 0
    public int getSortType(){
        if(sortOrder == 1) return 1;
        else if(sortOrder == 2) return 2;
        else if(sortOrder == 3) return 3;
        else return 0;
    }

    @SuppressLint("SdCardPath")
    public String getDefaultRecordingsFolder(){
        String result = "";
        try {
            if (isExternalStorageMounted()) {
                // The mkdirs result is ignored, so the path is returned even if the directory
                // could not be created.
                result = Environment.getExternalStorageDirectory().getAbsolutePath() + "/VoiceRecorder";
                new File(result).mkdirs();
            } else {
                result = context.getFilesDir().getPath();
            }
        }catch (Exception e){
            e.printStackTrace();
            // Used only if the storage checks or path lookups throw; a fixed path is tried
            // instead.
            result =  "/mnt/sdcard/VoiceRecorder";
            new File(result).mkdirs();
        }
        return result;
    }

    /**
     * Writes only the user-facing choices and sort state; lastRecordingNumber and the timing
     * fields loaded above are not saved here.
     */
    public void saveSettings(){
        putIntSetting("AudioSource", audioSource);
        putIntSetting("RecordingFormat", recordingFormat);
        putIntSetting("SampleRate", sampleRate);
        putIntSetting("EncoderBitate", encoderBitrate);
        putStringSetting("RecordingsFolder", recordingsFolder);
        putBooleanSetting("StatusBarEnabled", statusBarEnabled);
        putIntSetting("SortOrder", sortOrder);
        putIntSetting("SortDir", sortDir);
        putIntSetting("Language", language);
    }

    public int getEncoderBitrateLabelRes(){
        int result = 0;
        try{
            // Codes run from 1 (320 kbps) down to 7 (32 kbps); any other code leaves 0, meaning no
            // label.
            switch (encoderBitrate){
                case 1: result = R.string.encoder_bitrate_320; break;
                case 2: result = R.string.encoder_bitrate_256; break;
                case 3: result = R.string.encoder_bitrate_192; break;
                case 4: result = R.string.encoder_bitrate_128; break;
                case 5: result = R.string.encoder_bitrate_96; break;
                case 6: result = R.string.encoder_bitrate_64; break;
                case 7: result = R.string.encoder_bitrate_32; break;
            }
        }catch (Exception e){e.printStackTrace();}

        return result;
    }

    public int getEncoderBitrateValue(){
        int result = 0;
        try{
            switch (encoderBitrate){
                // For example, code 3 gives 192000; this stays in step with
                // getEncoderBitrateLabelRes by sharing the same code numbering.
                case 1: result = 320000; break;
                case 2: result = 256000; break;
                case 3: result = 192000; break;
                case 4: result = 128000; break;
                case 5: result = 96000; break;
                case 6: result = 64000; break;
                case 7: result = 32000; break;
            }
        }catch (Exception e){e.printStackTrace();}

        return result;
    }

    public int getSampleRateLabelRes(){
        int result = 0;
        try{
            // Codes 1 to 6 go from the highest rate down to the lowest, matching
            // getSampleRateValue.
            switch (sampleRate){
                case 1: result = R.string.sample_rate_44; break;
                case 2: result = R.string.sample_rate_32; break;
                case 3: result = R.string.sample_rate_22; break;
                case 4: result = R.string.sample_rate_16; break;
                case 5: result = R.string.sample_rate_11; break;
                case 6: result = R.string.sample_rate_8; break;
            }
        }catch (Exception e){e.printStackTrace();}

        return result;
    }

    public int getSampleRateValue(){
        int result = 0;
        try{
            switch (sampleRate){
                // For example, the default code 4 gives 16000; an unknown code gives 0.
                case 1: result = 44100; break;
                case 2: result = 32000; break;
                case 3: result = 22050; break;
                case 4: result = 16000; break;
                case 5: result = 11025; break;
                case 6: result = 8000; break;
            }
        }catch (Exception e){e.printStackTrace();}

        return result;
    }

    public int getBitDepth(){
        // Fixed at 16 bits regardless of the chosen format.
        return 16;
    }

    public int getChannelCount(){
        return 1;
    }

    public int getRecordingFormatLabelRes(){
        int result = 0;
        try{
            // The codes are shared with isWavFormat and getRecordingFileExtension, so these three
            // mappings must agree.
            switch (recordingFormat){
                case 1: result = R.string.rec_fmt_wav; break;
                case 2: result = R.string.rec_fmt_m4a; break;
                case 3: result = R.string.rec_fmt_amr; break;
                case 4: result = R.string.rec_fmt_mp3; break;
            }
        }catch (Exception e){e.printStackTrace();}

        return result;
    }

    public boolean isWavFormat(){
        boolean result = false;
        try{
            // Code 1 is the only one treated as WAV.
            result = (recordingFormat == 1);
        }catch (Exception e){e.printStackTrace();}

        return result;
    }

    public String getRecordingFileExtension(){
        // Returned as is when recordingFormat is outside 1 to 4.
        String result = "bin";
        try{
            switch (recordingFormat){
                case 1: result = "wav"; break;
                case 2: result = "m4a"; break;
                // Code 3 is labelled AMR, yet its file extension is "3gp".
                case 3: result = "3gp"; break;
                case 4: result = "mp3"; break;
            }
        }catch (Exception e){e.printStackTrace();}

        return result;
    }

    public int getAudioSourceLabelRes(){
        int result = 0;
        try{
            switch (audioSource){
                case 1: result = R.string.aud_src_default; break;
                case 2: result = R.string.aud_src_main_mic; break;
                case 3: result = R.string.aud_src_camera_mic; break;
                case 4: result = R.string.aud_src_phone_call; break;
            }
        }catch (Exception e){e.printStackTrace();}

        return result;
    }

    public int getAudioSourceId(){
        // Code 1 (the default choice) and unknown codes fall through to 0, which is
        // MediaRecorder.AudioSource.DEFAULT.
        int result = 0;
        try{
            switch (audioSource){
                case 2: result = MediaRecorder.AudioSource.MIC; break;
                case 3: result = MediaRecorder.AudioSource.CAMCORDER; break;
                case 4: result = MediaRecorder.AudioSource.VOICE_CALL; break;
            }
        }catch (Exception e){e.printStackTrace();}

        return result;
    }
}
