/*
 * Wraps a native speech segment detector: audio samples go in through detect(), and segmented
 * speech comes back to an OnSbmDetectListener in fixed-size blocks, followed by an end-point event
 * carrying the byte count delivered. Calls follow the order constructor, open() (creates the
 * native handle and loads the mode file), optional loadParameterFile(), repeated detect(), then
 * close(). Every wrapper method passes the shared nativeId to its native counterpart. status gates
 * detect(), while ResetSBM() and EndSBM() update it under the object lock. After each end point
 * the Java side resets, so the same handle goes on to detect the next utterance.
 */
package sbm;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.LinkedList;

/**
 * SbmのWrapperクラス
 */
public class Sbm {
    /**
     * Keys are "section:name" strings handed to native setters and getters. loadParameter sends
     * the ones starting with "SBM:" through SetSBMVariavle and the rest through the typed setters
     * chosen by ParameterKey.
     */
    public static final String PARAM_VAD_PROBN2S = "VAD:ProbN2S";
    public static final String PARAM_VAD_PROBS2N = "VAD:ProbS2N";
    public static final String PARAM_VAD_THRESHOLD = "VAD:Threshold";
    public static final String PARAM_VAD_FILLEN = "VAD:FilLen";
    public static final String PARAM_VAD_MAXSDURATION = "VAD:MaxSDuration";
    public static final String PARAM_VAD_MAXNDURATION = "VAD:MaxNDuration";
    public static final String PARAM_VAD_MAXGAP = "VAD:MaxGap";
    public static final String PARAM_PKF_INITFRAME = "PKF:InitFrame";
    public static final String PARAM_PKF_DRVVAR = "PKF:DrvVar";
    public static final String PARAM_PKF_CUMR = "PKF:CumR";
    public static final String PARAM_GMMW_NSCALE = "GMMW:NScale";
    public static final String PARAM_GMMW_FORGET = "GMMW:Forget";
    public static final String PARAM_FE_SAMPFREQ = "FE:SampFreq";
    public static final String PARAM_FE_FRAMEPTS = "FE:FramePts";
    public static final String PARAM_FE_SHIFTPTS = "FE:ShiftPts";
    public static final String PARAM_FE_PREEMP = "FE:PreEmp";
    public static final String PARAM_FE_NUMCHAN = "FE:NumChan";
    public static final String PARAM_FE_NUMFFT = "FE:NumFFT";
    public static final String PARAM_FE_NUMFB = "FE:NumFB";
    public static final String PARAM_SBM_HEADMARGIN = "SBM:HeadMargin";
    public static final String PARAM_SBM_TAILMARGIN = "SBM:TailMargin";
    public static final String PARAM_SBM_MAXGAP = "SBM:MaxGap";
    public static final String PARAM_SBM_MAJORITY = "SBM:Majority";
    public static final String PARAM_SBM_MAJORITY_FRAMES = "SBM:MajorityFrames";
    public static final String PARAM_SBM_MAJORITY_VOTES = "SBM:MajorityVotes";
    public static final String PARAM_SBM_MAJORITY_FRAMES_PAUSE = "SBM:MajorityFrames_Pause";
    public static final String PARAM_SBM_MAJORITY_VOTES_PAUSE = "SBM:MajorityVotes_Pause";
    public static final String PARAM_SBM_START_FROM_BEGINNING = "SBM:StartFromBeginning";
    public static final String PARAM_VAD_NUM_STREAM = "VAD:NumStream";
    public static final String PARAM_FE_LOWPASS = "FE:LowPass";
    public static final String PARAM_FE_HIGHPASS = "FE:HighPass";

    static {
        // Loads the native library named sbm when the class is initialized; every native method
        // declared at the end of the class needs it before its first call.
        System.loadLibrary("sbm");
    }

    /**
     * Handle of the native detector, where 0 means none exists. It is nonzero only from BeginSBM()
     * until EndSBM(), and open() checks it to refuse a second open.
     */
    private long nativeId;
    private OnSbmDetectListener listener;
    private String path;
    private int mode;
    /**
     * Contents of the mode file, read in open() and passed to SetSBMMode together with its length.
     */
    private byte[] fileBytes;
    /**
     * Both buffers hold bufferSize 16-bit samples, so the byte sizes passed to native reads are
     * bufferSize << 1. They are allocated in open(), so detect() needs open() first.
     */
    private short[] speechBuffer;
    private short[] noiseBuffer;
    private int bufferSize;
    /**
     * Bytes delivered through onDetectAudioData since the last reset; onDetectEndPoint reports
     * this value and ResetSBM sets it back to zero.
     */
    private int elapsedBytes;
    private boolean useMmse;
    // 0:初期 1:オープン 2:検出中 3:発話終了 4:クローズ
    private int status = 0;
    /**
     * Counts onDetectAudioData calls since the last ResetSBM.
     */
    private int notifyCount = 0;
    /**
     * Number of 160-sample blocks that make up one notification, by integer division; for example,
     * a bufferSize of 1600 gives 10.
     */
    private int blocksPerBuffer = 0;
    /**
     * 160-sample blocks read from native and not yet delivered; ResetSBM clears any that are left
     * when an utterance ends.
     */
    private final LinkedList<short[]> pendingChunks = new LinkedList<short[]>();
    private static final String TAG = Sbm.class.getSimpleName();

    /**
     * 区間検出結果のイベントリスナ。
     */
    public interface OnSbmDetectListener {
        /**
         * 区間検出で発話開始点を検出した場合に呼び出される。
         */
        public void onDetectStartPoint();
        /**
         * 区間検出で発話終了点を検出した場合に呼び出される。
         * @param byteSize 発話区間のバイト長
         */
        public void onDetectEndPoint(int byteSize);

        /**
         * 区間検出で発話開始を検出した場合にその音声データと共に呼び出される。
         *
         * @param data 音声データ
         */
        public void onDetectAudioData(short[] data);

        /**
         * NoiseReductionされたデータが生成されたタイミングで呼び出される。
         *
         * @param data NoiseReductionされたデータ
         */
        public void onNoiseReductionData(short[] data);
    }

    /**
     * インスタンスを生成する。
     *
     * @param path 発話区間検出ファイル
     * @param mode モード
     * @param useMmse MMSEの利用可否
     * @param bufferSize 発話区間検出のバッファサイズ
     * @return SBMインスタンス
     * @throws Exception
     */
    public static Sbm createInstance(String path, int mode, boolean useMmse, int bufferSize) throws Exception {
        Log.d(TAG, "createInstance()");
        // Same as calling the constructor; no native work happens until open().
        return new Sbm(path, mode, useMmse, bufferSize);
    }

    /**
     * インスタンスを初期化する。
     *
     * @param path 発話区間検出ファイル
     * @param mode モード
     * @param useMmse MMSEの利用可否
     * @param bufferSize 発話区間検出のバッファサイズ
     */
    public Sbm(String path, int mode, boolean useMmse, int bufferSize) {
        this.path = path;
        this.mode = mode;
        this.useMmse = useMmse;
        this.bufferSize = bufferSize;
        // Stores settings only; the native handle stays 0 until open() calls BeginSBM.
        this.blocksPerBuffer = this.bufferSize / 160;
        // 初期化
        nativeId = 0;
        elapsedBytes = 0;
        notifyCount = 0;
    }

    /**
     * 音声区間検出のイベントリスナを設定する。
     *
     * @param listener リスナーのインスタンス
     */
    public void setOnSbmDetectListener(OnSbmDetectListener listener) {
        this.listener = listener;
    }

    /**
     * オープン。
     *
     * @throws Exception 例外
     */
    public void open() throws Exception {
        // すでに開いていないかチェック
        if (0 != nativeId) {
            throw new IllegalStateException("既に区間検出を開始しています。");
        }
        // The handle is created before the file is read, so each later failure path can release it
        // through close().
        BeginSBM();

        // 音声区間検出ファイルを読み込みSBM開始
        File file = new File(this.path);
        if (!file.exists()) {
            close();
            throw new FileNotFoundException(this.path);
        }
        int size = (int) file.length();
        this.fileBytes = new byte[size];
        try (FileInputStream is = new FileInputStream(this.path)) {
            // A single read must return the full length; a short read is treated as a failure and
            // closes the handle via the catch below.
            int read = is.read(fileBytes);
            if (read != size) {
                throw new IOException(this.path);
            }
        } catch (IOException e) {
            close();
            throw e;
        }
        // Mode data reaches the native side before the output settings below, which are sent to
        // the same handle.
        SetSBMMode(this.mode, this.fileBytes, size);

        // 出力形式を設定
        if (!this.useMmse) {
            // Without MMSE the detector outputs the observed waveform with NScale 1.0; with MMSE
            // it outputs the MMSE waveform with NScale 0.5. A GMMW:NScale line in a parameter file
            // loaded afterwards is sent after this value.
            setStringParameter("VAD:Output", "OBS_WAV");
            setRealParameter(Sbm.PARAM_GMMW_NSCALE, 1.0);
        } else {
            setStringParameter("VAD:Output", "MMSE_WAV");
            setRealParameter(Sbm.PARAM_GMMW_NSCALE, 0.5);
        }

        // Reads each setting back from native and logs it; this only logs.
        logSettings(true);
        this.speechBuffer = new short[this.bufferSize];
        this.noiseBuffer = new short[this.bufferSize];

        // 動作状況設定
        status = 1;
    }

    /**
     * クローズ。
     */
    public void close() {
        // Delegates to EndSBM, so any call after the first only logs that the handle is zero.
        EndSBM();
    }

    /**
     * 区間を検出。
     *
     * @param data 音声データ
     * @throws Exception
     */
    public void detect(short[] data) throws Exception {
        // 動作状況チェック
        if (status == 3 || status == 4) {
            // A closed instance (4) or one whose utterance just ended (3) ignores input. Status 3
            // lasts only until ResetSBM, later in the same detect call, sets it back to 1, so it
            // is seen mainly by a listener calling detect from onDetectEndPoint.
            Log.d(TAG, "invalid status: " + status);
            return;
        }

        if (null == data) {
            return;
        }

        // SBMで判定
        int result = DetectSBM(data, data.length << 1);
        // The size passed is in bytes: 320 samples become 320 << 1 = 640. Any nonzero result is an
        // error, and its details are fetched from the per-handle error calls.
        if (result != 0) {
            String msg = String.format("DetectSBM ErrId = %d, %s", GetSBMLastError(), GetSBMLastErrorMessage());
            throw new Exception("区間検出に失敗しました。 " + msg);
        }

        // MMSE未使用はnoiseBufferを取得しない
        if (this.useMmse) {
            // Noise-reduced audio is passed on only when a full buffer of bufferSize << 1 bytes
            // came back; partial reads are dropped. The same array is reused on each call, so the
            // next read overwrites what the listener was given.
            int noiseSize = ReadRawSBM(this.noiseBuffer, this.bufferSize << 1);
            if (noiseSize > 0 && noiseSize == this.bufferSize << 1) {
                listener.onNoiseReductionData(this.noiseBuffer);
            }
        }

        // Keeps reading until native returns 0 (no more output for now), -1 (utterance ended) or
        // -2 (error). Each positive value is the number of bytes written to speechBuffer.
        while (true) {
            // SBMから音声データを取り出す
            int size = ReadSBM(this.speechBuffer, this.bufferSize << 1);
            if (size > 0) {
                // 開始
                if (status == 1) {
                    // status is 1 until the first read of an utterance sets it to 2 below, so the
                    // start point fires once per utterance.
                    listener.onDetectStartPoint();
                }
                if (size != this.bufferSize << 1) {
                    // A read shorter than the buffer is logged but is still split and queued.
                    Log.w(TAG, "not match : read size => " + size);
                }
                status = 2;

                // 160サンプルごとに分割してキューに積む
                for (int index = 0; index < size / 2; index += 160) {
                    // Splits the read into 160-sample blocks: a 3200-byte read is 1600 samples,
                    // with indexes 0 to 1440, giving ten blocks.
                    short[] newBuffer = new short[160];
                    // The last block takes only the samples this read gave; the rest stays zero.
                    System.arraycopy(this.speechBuffer, index, newBuffer, 0, Math.min(160, size / 2 - index));
                    pendingChunks.add(newBuffer);
                }
                // Delivers at most one group of blocksPerBuffer blocks per positive read. Surplus
                // blocks stay queued for the next read, and any blocks left when the utterance
                // ends are discarded by ResetSBM.
                if (pendingChunks.size() >= blocksPerBuffer) {
                    // バッファサイズ分のデータにまとめて通知
                    short[] notifyBuffer = new short[this.bufferSize];
                    for (int i = 0; i < blocksPerBuffer; i++) {
                        short[] chunk = pendingChunks.poll();
                        System.arraycopy(chunk, 0, notifyBuffer, i * 160, 160);
                    }
                    listener.onDetectAudioData(notifyBuffer);
                    notifyCount++;
                    // Multiplication binds before the shift, giving (160 * blocksPerBuffer) << 1;
                    // for example, 10 blocks are 1600 samples, or 3200 bytes.
                    elapsedBytes += 160 * blocksPerBuffer << 1;
                }
            } else if (size == 0) {
                // 何もしない
                break;
            } else if (size == -1) {
                // 終了。パラメータをリセットする。
                Log.d(TAG, "SBM END Speech.");
                // Reports the end with the bytes delivered so far, then clears the Java-side
                // counters and queue so the next detect() starts a new utterance from status 1.
                // ResetSBM does not touch the native handle itself.
                status = 3;
                listener.onDetectEndPoint(elapsedBytes);
                ResetSBM(false);
                break;
            } else if (size == -2) {
                // エラー発生
                String msg = String.format("ReadSBM ErrId = %d, %s", GetSBMLastError(), GetSBMLastErrorMessage());
                // Error details are read from the native handle before throwing; the handle stays
                // open, and closing it is left to the caller.
                Log.d(TAG, msg);
                throw new Exception("区間検出に失敗しました。 " + msg);
            }
        }
    }

    /**
     * 区間検出の設定値を読み込み。
     *
     * @param reader リーダー
     * @throws Exception
     */
    public void loadParameter(Reader reader) throws Exception {
        // Reads line by line; after trimming, blank lines and lines starting with # are skipped.
        // Reading stops at end of input, and the reader is not closed here.
        BufferedReader r = new BufferedReader(reader);
        String line;
        while ((line = r.readLine()) != null) {
            line = line.trim();
            if (line.length() == 0 || line.startsWith("#")) {
                continue;
            }

            // nameとvalueに分割(valueは空も許可する)
            String[] tokens = line.split("=", 2);
            // Splits at the first = only, so "A=1=2" gives the name "A" and the value "1=2"; a
            // line with no = throws.
            if (tokens.length != 2) {
                throw new Exception("設定ファイルの形式が不正です。値=" + line);
            }

            String name = tokens[0].trim();
            String value = tokens[1].trim();

            if (line.length() == 0) {
                continue;
            }

            // Names that match no ParameterKey are ignored without error. A duplicated name is
            // sent each time it appears, in file order.
            for (ParameterKey key : ParameterKey.values()) {
                if (name.equals(key.key)) {
                    // Keys beginning with SBM: are always parsed as int and set through
                    // SetSBMVariavle, whatever their declared type; the return value of that call
                    // is not checked.
                    if(name.startsWith("SBM:")) {
                        try {
                            SetSBMVariavle(name, Integer.parseInt(value));
                        } catch (Exception e) {
                            throw new Exception(
                                    key.key + "キーに指定された値が不正です。" + line, e);
                        }
                    }else {
                        // Other keys use their declared type to pick the parser and native setter.
                        // A parse failure, such as "abc" for an integer key, is rethrown with the
                        // key and the line in the message.
                        try {
                            switch (key.type) {
                                case TYPE_INTEGER:
                                    setIntParameter(name, Integer.parseInt(value));
                                    break;
                                case TYPE_REAL:
                                    setRealParameter(name, Double.parseDouble(value));
                                    break;
                                case TYPE_STRING:
                                    setStringParameter(name, value);
                                    break;
                                default:
                                    break;
                            }
                        } catch (Exception e) {
                            throw new Exception(
                                    key.key + "キーに指定された値が不正です。" + line, e);
                        }
                    }
                }
            }
        }
    }

    /**
     * 区間検出のパラメータファイルをロードする。
     *
     * @param path パラメータファイルのパス
     * @throws Exception
     */
    public void loadParameterFile(String path) throws Exception {
        Log.d(TAG, "loadParameterFile: " + path);
        // The reader is opened here and closed below whether or not loading failed. If both
        // loading and closing fail, the loading error is the one thrown.
        FileReader fileReader = new FileReader(path);
        Exception error = null;
        try {
            loadParameter(fileReader);
            // Values go to the current nativeId, which is nonzero only between open() and close().
            logSettings(true);
        } catch (Exception e) {
            error = e;
        }
        try {
            fileReader.close();
        } catch (Exception e) {
            if (error == null) {
                error = e;
            }
        }
        if (error != null) {
            throw error;
        }
    }
    /**
     * Replaces nativeId with a new native handle without ending any previous one; open() checks
     * for an existing handle before calling this.
     */
    public void BeginSBM() {
        Log.d(TAG, "BeginSBM()");
        nativeId = beginSBM();
    }

    /**
     * Passes the mode number and the mode file bytes to the native handle.
     */
    public void SetSBMMode(int mode, byte[] dataPtr, int dataSize) {
        Log.d(TAG, "SetSBMMode() mode: " + mode);
        setSBMMode(nativeId, mode, dataPtr, dataSize);
    }

    /**
     * size is in bytes; a return of 0 means success.
     */
    public int DetectSBM(short[] sample, int size) {
        return detectSBM(nativeId, sample, size);
    }

    /**
     * Returns the bytes written into sample: 0 when nothing is ready, -1 at the end of an
     * utterance and -2 on error, as handled in detect().
     */
    public int ReadSBM(short[] sample, int size) {
        return readSBM(nativeId, sample, size);
    }

    public void EndSBM() {
        Log.d(TAG, "EndSBM()");
        long tmpNativeId;
        // The handle is taken and cleared under the lock, then ended outside it. Repeated or
        // concurrent calls therefore end a given handle only once, and status becomes 4.
        synchronized (this) {
            tmpNativeId = nativeId;
            if (nativeId == 0) {
                Log.d(TAG, "nativeId is zero!!");
                return;
            }
            nativeId = 0;
            status = 4;
        }
        endSBM(tmpNativeId);
    }

    public void ResetSBM(boolean flags) {
        Log.d(TAG, "ResetSBM()");
        // Resets only Java-side state under the lock: status goes back to 1, the counters go to 0
        // and undelivered blocks are dropped.
        synchronized (this) {
            status = 1;
            elapsedBytes = 0;
            notifyCount = 0;

            // 音声データが残っていないかチェック
            if (!pendingChunks.isEmpty()) {
                Log.w(TAG, "notifyBuffer clear size => " + pendingChunks.size());
                pendingChunks.clear();
            }
        }
    }

    /**
     * Calls the native stop on the current handle; unlike EndSBM, it leaves nativeId and status
     * unchanged.
     */
    public void StopSBM() {
        Log.d(TAG, "StopSBM()");
        stopSBM(nativeId);
    }

    /**
     * Sets an integer SBM: variable and returns the native result code.
     */
    public int SetSBMVariavle(String key, int value) {
        Log.d(TAG, "setSBMVariavle : " + key + " " + value);
        return setSBMVariavle(nativeId, key, value);
    }

    public int GetSBMVariable(String key) {
        return getSBMVariable(nativeId, key);
    }

    /**
     * These setters and the getters below pass the key straight to the native handle; the setters
     * log the key and value first.
     */
    public void setStringParameter(String key, String value) {
        Log.d(TAG, "setStringParameter : " + key + " " + value);
        SetStringParameter(nativeId, key, value);
    }

    public void setPointerParameter(String key, byte[] dataPtr, int dataSize) {
        Log.d(TAG, "setPointerParameter : " + key + ", size : " + dataSize);
        SetPointerParameter(nativeId, key, dataPtr, dataSize);
    }

    public void setIntParameter(String key, int value) {
        Log.d(TAG, "setIntParameter : " + key + " " + value);
        SetIntParameter(nativeId, key, value);
    }

    public void setRealParameter(String key, double value) {
        Log.d(TAG, "setRealParameter : " + key + " " + value);
        SetRealParameter(nativeId, key, value);
    }

    public String getStringParameter(String key) {
        return GetVADVariableStr(nativeId, key);
    }

    public int getIntParameter(String key) {
        return GetVADVariableInt(nativeId, key);
    }

    public double getRealParameter(String key) {
        return GetVADVariableReal(nativeId, key);
    }

    /**
     * This error query is not tied to a handle, unlike GetSBMLastError, which reads the error for
     * nativeId.
     */
    public int getLastError() {
        return GetLastError();
    }

    public String getLastErrorMessage() {
        return GetLastErrorMessage();
    }

    public int GetSBMLastError() {
        return getSBMLastError(nativeId);
    }

    public String GetSBMLastErrorMessage() {
        return getSBMLastErrorMessage(nativeId);
    }

    /**
     * Reads noise-reduced samples into sample; detect() uses the data only when the return equals
     * the full byte size.
     */
    public int ReadRawSBM(short[] sample, int size) {
        return readRawSBM(nativeId, sample, size);
    }

    /**
     * Reads every setting back from the native handle and logs it at debug level; it changes no
     * state.
     */
    private void logSettings(boolean bEngIF) {
        Log.d(TAG, "環境変数値");
        Log.d(TAG, String.format("SBM:HeadMargin = %d", GetSBMVariable("SBM:HeadMargin")));
        Log.d(TAG, String.format("SBM:TailMargin = %d", GetSBMVariable("SBM:TailMargin")));
        Log.d(TAG, String.format("SBM:MaxGap = %d", GetSBMVariable("SBM:MaxGap")));
        Log.d(TAG, String.format("SBM:Majority = %d", GetSBMVariable("SBM:Majority")));
        Log.d(TAG, String.format("SBM:MajorityFrames = %d", GetSBMVariable("SBM:MajorityFrames")));
        Log.d(TAG, String.format("SBM:MajorityVotes = %d", GetSBMVariable("SBM:MajorityVotes")));
        Log.d(TAG, String.format("SBM:MajorityFrames_Pause = %d", GetSBMVariable("SBM:MajorityFrames_Pause")));
        Log.d(TAG, String.format("SBM:MajorityVotes_Pause = %d", GetSBMVariable("SBM:MajorityVotes_Pause")));
        Log.d(TAG, String.format("SBM:StartFromBeginning = %d", GetSBMVariable("SBM:StartFromBeginning")));

        Log.d(TAG, String.format("FE:SampFreq = %f", getRealParameter("FE:SampFreq")));
        Log.d(TAG, String.format("FE:FramePts = %d", getIntParameter("FE:FramePts")));
        Log.d(TAG, String.format("FE:ShiftPts = %d", getIntParameter("FE:ShiftPts")));
        Log.d(TAG, String.format("FE:PreEmp = %f", getRealParameter("FE:PreEmp")));
        Log.d(TAG, String.format("FE:NumChan = %d", getIntParameter("FE:NumChan")));
        Log.d(TAG, String.format("FE:NumFFT = %d", getIntParameter("FE:NumFFT")));
        Log.d(TAG, String.format("FE:NumFB = %d", getIntParameter("FE:NumFB")));
        Log.d(TAG, String.format("FE:LowPass = %f", getRealParameter("FE:LowPass")));
        Log.d(TAG, String.format("FE:HighPass = %f", getRealParameter("FE:HighPass")));

        Log.d(TAG, String.format("PKF:InitFrame = %d", getIntParameter("PKF:InitFrame")));
        Log.d(TAG, String.format("PKF:DrvVar = %f", getRealParameter("PKF:DrvVar")));
        Log.d(TAG, String.format("PKF:CumR = %f", getRealParameter("PKF:CumR")));

        Log.d(TAG, String.format("VAD:ProbN2S = %f", getRealParameter("VAD:ProbN2S")));
        Log.d(TAG, String.format("VAD:ProbS2N = %f", getRealParameter("VAD:ProbS2N")));
        Log.d(TAG, String.format("VAD:Threshold = %f", getRealParameter("VAD:Threshold")));
        Log.d(TAG, String.format("VAD:FilLen = %d", getIntParameter("VAD:FilLen")));
        Log.d(TAG, String.format("VAD:NumStream = %d", getIntParameter("VAD:NumStream")));
        Log.d(TAG, String.format("VAD:MaxSDuration = %d", getIntParameter("VAD:MaxSDuration")));
        Log.d(TAG, String.format("VAD:MaxNDuration = %d", getIntParameter("VAD:MaxNDuration")));
        Log.d(TAG, String.format("VAD:MaxGap = %d", getIntParameter("VAD:MaxGap")));
        Log.d(TAG, String.format("VAD:Output = %s", getStringParameter("VAD:Output")));

        Log.d(TAG, String.format("GMMW:NScale = %f", getRealParameter("GMMW:NScale")));
        Log.d(TAG, String.format("GMMW:Forget = %f", getRealParameter("GMMW:Forget")));
    }

    /**
     * Native entry points; all of them take the handle from beginSBM except beginSBM itself,
     * GetLastError and GetLastErrorMessage.
     */
    private native long beginSBM();
    private native void setSBMMode(long id, int mode, byte[] dataPtr, int size);
    private native int detectSBM(long id, short[] sample, int size);
    private native int readSBM(long id, short[] data_buffer, int size);
    private native void endSBM(long id);
    private native void stopSBM(long id);
    private native int setSBMVariavle(long id, String key, int val);
    private native int getSBMVariable(long id, String key);
    private native void SetPointerParameter(long id, String key, byte[] pVal, int iSize);
    private native void SetStringParameter(long id, String key, String value);
    private native void SetIntParameter(long id, String key, int value);
    private native void SetRealParameter(long id, String key, double value);
    private native int GetVADVariableInt(long id, String key);
    private native double GetVADVariableReal(long id, String key);
    private native String GetVADVariableStr(long id, String key);
    private native int GetLastError();
    private native String GetLastErrorMessage();
    private native int getSBMLastError(long id);
    private native String getSBMLastErrorMessage(long id);
    private native int readRawSBM(long id, short[] sample, int size);

}
