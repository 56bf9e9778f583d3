/*
 * Lists each configuration key that Sbm's parameter loader accepts, pairing the native key string
 * defined as a constant in Sbm with the value type used to parse it. Sbm.loadParameter walks
 * values() and compares each entry's key with the name on a settings line, and a name matching no
 * entry is ignored. The type decides whether the text is parsed as an int or a double and which
 * native setter receives it, except that keys beginning with "SBM:" always go through
 * SetSBMVariavle as integers. KEY_VAD_MAXGAP and KEY_SBM_MAXGAP share the MaxGap label but map to
 * different keys, "VAD:MaxGap" and "SBM:MaxGap".
 */
package sbm;

/**
 * SBMが使用するパラメーター
 */
public enum ParameterKey {

    /** n->s */
    KEY_VAD_PROBN2S(Sbm.PARAM_VAD_PROBN2S, ParameterType.TYPE_REAL),
    /** s->n */
    KEY_VAD_PROBS2N(Sbm.PARAM_VAD_PROBS2N, ParameterType.TYPE_REAL),
    /** Threshold */
    KEY_VAD_THRESHOLD(Sbm.PARAM_VAD_THRESHOLD, ParameterType.TYPE_REAL),
    /** FilLen*/
    KEY_VAD_FILLEN(Sbm.PARAM_VAD_FILLEN, ParameterType.TYPE_INTEGER),
    /** MaxSDuration */
    KEY_VAD_MAXSDURATION(Sbm.PARAM_VAD_MAXSDURATION, ParameterType.TYPE_INTEGER),
    /** MaxNDuration */
    KEY_VAD_MAXNDURATION(Sbm.PARAM_VAD_MAXNDURATION, ParameterType.TYPE_INTEGER),
    /** MaxGap */
    KEY_VAD_MAXGAP(Sbm.PARAM_VAD_MAXGAP, ParameterType.TYPE_INTEGER),
    /** InitFrame */
    KEY_PKF_INITFRAME(Sbm.PARAM_PKF_INITFRAME, ParameterType.TYPE_INTEGER),
    /** DrvVar */
    KEY_PKF_DRVVAR(Sbm.PARAM_PKF_DRVVAR, ParameterType.TYPE_REAL),
    /** CumR */
    KEY_PKF_CUMR(Sbm.PARAM_PKF_CUMR, ParameterType.TYPE_REAL),
    /** NScale */
    KEY_GMMW_NSCALE(Sbm.PARAM_GMMW_NSCALE, ParameterType.TYPE_REAL),
    /** Forget */
    KEY_GMMW_FORGET(Sbm.PARAM_GMMW_FORGET, ParameterType.TYPE_REAL),
    /** SampFreq */
    KEY_FE_SAMPFREQ(Sbm.PARAM_FE_SAMPFREQ, ParameterType.TYPE_REAL),
    /** FramePts */
    KEY_FE_FRAMEPTS(Sbm.PARAM_FE_FRAMEPTS, ParameterType.TYPE_INTEGER),
    /** ShiftPts */
    KEY_FE_SHIFTPTS(Sbm.PARAM_FE_SHIFTPTS, ParameterType.TYPE_INTEGER),
    /** PreEmp */
    KEY_FE_PREEMP(Sbm.PARAM_FE_PREEMP, ParameterType.TYPE_REAL),
    /** NumChan */
    KEY_FE_NUMCHAN(Sbm.PARAM_FE_NUMCHAN, ParameterType.TYPE_INTEGER),
    /** NumFFT */
    KEY_FE_NUMFFT(Sbm.PARAM_FE_NUMFFT, ParameterType.TYPE_INTEGER),
    /** NumFB */
    KEY_FE_NUMFB(Sbm.PARAM_FE_NUMFB, ParameterType.TYPE_INTEGER),
    /** HeadMargin */
    KEY_SBM_HEADMARGIN(Sbm.PARAM_SBM_HEADMARGIN, ParameterType.TYPE_INTEGER),
    /** TailMargin */
    KEY_SBM_TAILMARGIN(Sbm.PARAM_SBM_TAILMARGIN, ParameterType.TYPE_INTEGER),
    /** MaxGap */
    KEY_SBM_MAXGAP(Sbm.PARAM_SBM_MAXGAP, ParameterType.TYPE_INTEGER),
    /** Majority */
    KEY_SBM_MAJORITY(Sbm.PARAM_SBM_MAJORITY, ParameterType.TYPE_INTEGER),
    /** MajorityFrames*/
    KEY_SBM_MAJORITY_FRAMES(Sbm.PARAM_SBM_MAJORITY_FRAMES, ParameterType.TYPE_INTEGER),
    /** MajorityVotes*/
    KEY_SBM_MAJORITY_VOTES(Sbm.PARAM_SBM_MAJORITY_VOTES, ParameterType.TYPE_INTEGER),
    /** MajorityFrames_Pause*/
    KEY_SBM_MAJORITY_FRAMES_PAUSE(Sbm.PARAM_SBM_MAJORITY_FRAMES_PAUSE, ParameterType.TYPE_INTEGER),
    /** MajorityVotes_Pause*/
    KEY_SBM_MAJORITY_VOTES_PAUSE(Sbm.PARAM_SBM_MAJORITY_VOTES_PAUSE, ParameterType.TYPE_INTEGER),
    /** StartFromBeginning */
    KEY_SBM_START_FROM_BEGINNING(Sbm.PARAM_SBM_START_FROM_BEGINNING  , ParameterType.TYPE_INTEGER),
    /** NumStream */
    KEY_VAD_NUM_STREAM(Sbm.PARAM_VAD_NUM_STREAM  , ParameterType.TYPE_INTEGER),
    /** LowPass */
    KEY_FE_LOWPASS(Sbm.PARAM_FE_LOWPASS, ParameterType.TYPE_REAL),
    /** HighPass */
    KEY_FE_HIGHPASS(Sbm.PARAM_FE_HIGHPASS, ParameterType.TYPE_REAL);

    /** このコマンドがセットするパラメータキー */
    public final String key;
    /** このコマンドがセットする値の種類 */
    public final ParameterType type;

    /**
     * Both fields are final and are set once here from the constant list. The key must match the
     * settings-file name exactly, case included, because loadParameter compares them with
     * String.equals after trimming.
     */
    private ParameterKey(String key, ParameterType type) {
        this.key = key;
        this.type = type;
    }
}
