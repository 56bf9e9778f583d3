/*
 * Stand-in for the native SBM speech-segment engine (libsbm), which can't be had here.
 * It is not the maker's engine: it has only the JNI functions that sbm.Sbm declares, and a plain
 * level detector in place of the real one. Audio is cut into frames of FE:ShiftPts samples; a
 * frame is speech when 20*log10 of its RMS is at least VAD:Threshold dB, and an utterance ends
 * after SBM:MaxGap non-speech frames in a row. The noise-reduced stream is the input with each
 * non-speech frame multiplied by GMMW:NScale.
 */
#include <jni.h>
#include <math.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define ERR_NOT_OPEN 1
#define ERR_SHIFT 2

typedef struct entry {
    char *key;
    jint i;
    jdouble d;
    char *s;
    jbyte *bytes;
    struct entry *next;
} entry;

typedef struct {
    jshort *data;
    size_t head, len, cap;
} queue;

typedef struct {
    entry *values;
    jint mode;
    jbyte *file;
    queue in;      /* input not yet cut into frames */
    queue held;    /* frames waiting for detection: those after an end until readSBM reports it */
    queue speech;  /* speech for readSBM */
    queue raw;     /* noise-reduced stream for readRawSBM */
    int in_speech, gap, ended;
    jint err;
    char msg[128];
} sbm;

static jint last_err;
static char last_msg[128];

static void set_error(sbm *s, jint code, const char *msg) {
    last_err = code;
    snprintf(last_msg, sizeof last_msg, "%s", msg);
    if (s) {
        s->err = code;
        snprintf(s->msg, sizeof s->msg, "%s", msg);
    }
}

static sbm *get(jlong id) {
    if (id == 0) {
        set_error(NULL, ERR_NOT_OPEN, "SBM instance is not open");
    }
    return (sbm *) (intptr_t) id;
}

static void push(queue *q, const jshort *samples, size_t n) {
    if (q->head > 0) {
        memmove(q->data, q->data + q->head, q->len * sizeof(jshort));
        q->head = 0;
    }
    if (q->len + n > q->cap) {
        q->cap = (q->len + n) * 2;
        q->data = realloc(q->data, q->cap * sizeof(jshort));
    }
    memcpy(q->data + q->len, samples, n * sizeof(jshort));
    q->len += n;
}

static jshort *front(queue *q) {
    return q->data + q->head;
}

static void drop(queue *q, size_t n) {
    q->head += n;
    q->len -= n;
}

/* Moves n samples from the queue into a Java buffer; returns their byte length. */
static jint take(JNIEnv *env, queue *q, jshortArray buffer, size_t n) {
    (*env)->SetShortArrayRegion(env, buffer, 0, n, front(q));
    drop(q, n);
    return n * 2;
}

static entry *lookup(sbm *s, const char *key, int add) {
    entry *e = s->values;
    while (e && strcmp(e->key, key) != 0) {
        e = e->next;
    }
    if (!e && add) {
        e = calloc(1, sizeof(entry));
        e->key = strdup(key);
        e->next = s->values;
        s->values = e;
    }
    return e;
}

static entry *find(sbm *s, JNIEnv *env, jstring jkey, int add) {
    const char *key = (*env)->GetStringUTFChars(env, jkey, NULL);
    entry *e = lookup(s, key, add);
    (*env)->ReleaseStringUTFChars(env, jkey, key);
    return e;
}

/* The entry of a key for a JNI call: made when add is set, NULL with id 0 or a key never set. */
static entry *stored(JNIEnv *env, jlong id, jstring key, int add) {
    sbm *s = get(id);
    return s ? find(s, env, key, add) : NULL;
}

static jbyte *copy_bytes(JNIEnv *env, jbyteArray data, jint size) {
    jbyte *copy = malloc(size > 0 ? size : 1);
    (*env)->GetByteArrayRegion(env, data, 0, size, copy);
    return copy;
}

static int is_speech(sbm *s, const jshort *frame, jint n) {
    double sum = 0;
    for (jint k = 0; k < n; k++) {
        sum += (double) frame[k] * frame[k];
    }
    return 20 * log10(sqrt(sum / n)) >= lookup(s, "VAD:Threshold", 1)->d;
}

/* Runs the held frames through the detector until an utterance ends. */
static void drain(sbm *s) {
    jint shift = lookup(s, "FE:ShiftPts", 1)->i;
    while (!s->ended && s->held.len >= (size_t) shift) {
        jshort *frame = front(&s->held);
        int speech = is_speech(s, frame, shift);
        if (s->in_speech || speech) {
            push(&s->speech, frame, shift);
            s->gap = speech ? 0 : s->gap + 1;
            s->in_speech = 1;
            if (s->gap >= lookup(s, "SBM:MaxGap", 1)->i) {
                s->in_speech = 0;
                s->ended = 1;
            }
        }
        drop(&s->held, shift);
    }
}

JNIEXPORT jlong JNICALL Java_sbm_Sbm_beginSBM(JNIEnv *env, jobject self) {
    sbm *s = calloc(1, sizeof(sbm));
    lookup(s, "FE:ShiftPts", 1)->i = 160;
    lookup(s, "VAD:Threshold", 1)->d = 45.0;
    lookup(s, "SBM:MaxGap", 1)->i = 30;
    return (jlong) (intptr_t) s;
}

JNIEXPORT void JNICALL Java_sbm_Sbm_setSBMMode(JNIEnv *env, jobject self, jlong id, jint mode,
        jbyteArray data, jint size) {
    sbm *s = get(id);
    if (!s) {
        return;
    }
    s->mode = mode;
    free(s->file);
    s->file = copy_bytes(env, data, size);
}

JNIEXPORT jint JNICALL Java_sbm_Sbm_detectSBM(JNIEnv *env, jobject self, jlong id,
        jshortArray samples, jint size) {
    sbm *s = get(id);
    if (!s) {
        return -1;
    }
    jint shift = lookup(s, "FE:ShiftPts", 1)->i;
    if (shift <= 0) {
        set_error(s, ERR_SHIFT, "FE:ShiftPts must be positive");
        return -1;
    }
    jint length = (*env)->GetArrayLength(env, samples);
    jint n = size / 2 < length ? size / 2 : length;
    jshort *input = (*env)->GetShortArrayElements(env, samples, NULL);
    push(&s->in, input, n);
    (*env)->ReleaseShortArrayElements(env, samples, input, JNI_ABORT);

    double scale = lookup(s, "GMMW:NScale", 1)->d;
    while (s->in.len >= (size_t) shift) {
        jshort *frame = front(&s->in);
        push(&s->raw, frame, shift);
        if (!is_speech(s, frame, shift)) {
            jshort *out = front(&s->raw) + s->raw.len - shift;
            for (jint k = 0; k < shift; k++) {
                long v = lrint(out[k] * scale);
                out[k] = v > 32767 ? 32767 : v < -32768 ? -32768 : (jshort) v;
            }
        }
        push(&s->held, frame, shift);
        drop(&s->in, shift);
        drain(s);
    }
    return 0;
}

JNIEXPORT jint JNICALL Java_sbm_Sbm_readSBM(JNIEnv *env, jobject self, jlong id,
        jshortArray buffer, jint size) {
    sbm *s = get(id);
    if (!s) {
        return -2;
    }
    size_t n = size / 2;
    if (n > 0 && s->speech.len >= n) {
        return take(env, &s->speech, buffer, n);
    }
    if (!s->ended) {
        return 0;
    }
    if (s->speech.len > 0) {
        return take(env, &s->speech, buffer, s->speech.len);
    }
    s->ended = 0;
    s->gap = 0;
    drain(s);
    return -1;
}

JNIEXPORT jint JNICALL Java_sbm_Sbm_readRawSBM(JNIEnv *env, jobject self, jlong id,
        jshortArray buffer, jint size) {
    sbm *s = get(id);
    if (!s) {
        return -2;
    }
    size_t n = size / 2;
    if (n == 0 || s->raw.len < n) {
        return 0;
    }
    return take(env, &s->raw, buffer, n);
}

JNIEXPORT void JNICALL Java_sbm_Sbm_endSBM(JNIEnv *env, jobject self, jlong id) {
    sbm *s = get(id);
    if (!s) {
        return;
    }
    while (s->values) {
        entry *e = s->values;
        s->values = e->next;
        free(e->key);
        free(e->s);
        free(e->bytes);
        free(e);
    }
    free(s->file);
    free(s->in.data);
    free(s->held.data);
    free(s->speech.data);
    free(s->raw.data);
    free(s);
}

JNIEXPORT void JNICALL Java_sbm_Sbm_stopSBM(JNIEnv *env, jobject self, jlong id) {
    sbm *s = get(id);
    if (s && s->in_speech) {
        s->in_speech = 0;
        s->ended = 1;
    }
}

JNIEXPORT jint JNICALL Java_sbm_Sbm_setSBMVariavle(JNIEnv *env, jobject self, jlong id,
        jstring key, jint val) {
    entry *e = stored(env, id, key, 1);
    if (!e) {
        return -1;
    }
    e->i = val;
    return 0;
}

JNIEXPORT void JNICALL Java_sbm_Sbm_SetIntParameter(JNIEnv *env, jobject self, jlong id,
        jstring key, jint val) {
    Java_sbm_Sbm_setSBMVariavle(env, self, id, key, val);
}

JNIEXPORT void JNICALL Java_sbm_Sbm_SetRealParameter(JNIEnv *env, jobject self, jlong id,
        jstring key, jdouble val) {
    entry *e = stored(env, id, key, 1);
    if (e) {
        e->d = val;
    }
}

JNIEXPORT void JNICALL Java_sbm_Sbm_SetStringParameter(JNIEnv *env, jobject self, jlong id,
        jstring key, jstring val) {
    entry *e = stored(env, id, key, 1);
    if (!e) {
        return;
    }
    const char *chars = (*env)->GetStringUTFChars(env, val, NULL);
    free(e->s);
    e->s = strdup(chars);
    (*env)->ReleaseStringUTFChars(env, val, chars);
}

JNIEXPORT void JNICALL Java_sbm_Sbm_SetPointerParameter(JNIEnv *env, jobject self, jlong id,
        jstring key, jbyteArray data, jint size) {
    entry *e = stored(env, id, key, 1);
    if (!e) {
        return;
    }
    free(e->bytes);
    e->bytes = copy_bytes(env, data, size);
}

JNIEXPORT jint JNICALL Java_sbm_Sbm_getSBMVariable(JNIEnv *env, jobject self, jlong id,
        jstring key) {
    entry *e = stored(env, id, key, 0);
    return e ? e->i : 0;
}

JNIEXPORT jint JNICALL Java_sbm_Sbm_GetVADVariableInt(JNIEnv *env, jobject self, jlong id,
        jstring key) {
    return Java_sbm_Sbm_getSBMVariable(env, self, id, key);
}

JNIEXPORT jdouble JNICALL Java_sbm_Sbm_GetVADVariableReal(JNIEnv *env, jobject self, jlong id,
        jstring key) {
    entry *e = stored(env, id, key, 0);
    return e ? e->d : 0.0;
}

JNIEXPORT jstring JNICALL Java_sbm_Sbm_GetVADVariableStr(JNIEnv *env, jobject self, jlong id,
        jstring key) {
    entry *e = stored(env, id, key, 0);
    return (*env)->NewStringUTF(env, e && e->s ? e->s : "");
}

JNIEXPORT jint JNICALL Java_sbm_Sbm_GetLastError(JNIEnv *env, jobject self) {
    return last_err;
}

JNIEXPORT jstring JNICALL Java_sbm_Sbm_GetLastErrorMessage(JNIEnv *env, jobject self) {
    return (*env)->NewStringUTF(env, last_msg);
}

JNIEXPORT jint JNICALL Java_sbm_Sbm_getSBMLastError(JNIEnv *env, jobject self, jlong id) {
    return id ? ((sbm *) (intptr_t) id)->err : last_err;
}

JNIEXPORT jstring JNICALL Java_sbm_Sbm_getSBMLastErrorMessage(JNIEnv *env, jobject self,
        jlong id) {
    return (*env)->NewStringUTF(env, id ? ((sbm *) (intptr_t) id)->msg : last_msg);
}
