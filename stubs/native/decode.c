/*
 * Stand-in for the native library "Decode" (libDecode.so): the recognition engine behind
 * com.eltanix.jni.AsynDecoder and the voice activity detector behind com.eltanix.jni.HawkVadJni.
 * The real engine can't be had; this one has no acoustic model. It runs an energy VAD over 10 ms
 * frames of 16 kHz, 16-bit mono PCM and its "recognition result" describes the speech it heard:
 * "speech <seconds> s, level <mean absolute amplitude>". Only the natives that the Java code calls.
 */
#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define FRAME_BYTES 320             /* 10 ms */
#define ENERGY_THRESHOLD 500        /* mean absolute amplitude of a voiced frame */
#define SPEECH_END_FRAMES 50        /* quiet frames that end an utterance */
#define PROGRESS_FRAMES 10          /* voiced frames between real-time results */

/* Callback statuses (AsynDecoder.STATUS_*). */
enum {
	INIT_SUCCESS = 1, RESULT_SUCCESS = 4, INIT_FAILED = 5, UPLOAD_DICT_SUCCESS = 10,
	UPLOAD_DICT_FAILED = 11, GREETINGS_SUCCESS = 12, GREETINGS_FAILED = 13, SPEECH_START = 0x30,
	SPEECH_END = 0x31, SESSION_FINISH = 0x32, REAL_TIME_RESULT = 0x34, SPEECH_TIMEOUT = 0x50,
	SPEECH_NOINPUT = 0x51, NLP_RESULT_SUCCESS = 0x60
};
/* setParam keys (AsynDecoder). */
enum {
	PARAM_REAL_TIME = 5, PARAM_SILENCE_TIMEOUT = 10, PARAM_ENERGY_THRESHOLD = 11,
	PARAM_SPEECH_FRAMES = 12, PARAM_SESSION_ID = 0x20, PARAM_RESULT_TYPE = 0x80, PARAM_COUNT = 0x100
};
#define DECODER_TYPE 1              /* the local decoder answered */

static pthread_mutex_t lock;
static pthread_once_t lock_once = PTHREAD_ONCE_INIT;
static int params[PARAM_COUNT];
static int param_set[PARAM_COUNT];
static char *string_params[PARAM_COUNT];
static char greeting[512];

/* The session: running, and what its VAD has seen. */
static int running;
static unsigned char pending[FRAME_BYTES];
static int pending_len;
static long frames, voiced_frames, level_sum;
static int in_speech, voiced_run, quiet_run, heard, timed_out;

static void init_lock(void) {
	pthread_mutexattr_t attr;
	pthread_mutexattr_init(&attr);
	pthread_mutexattr_settype(&attr, PTHREAD_MUTEX_RECURSIVE);
	pthread_mutex_init(&lock, &attr);
}

static void enter(void) {
	pthread_once(&lock_once, init_lock);
	pthread_mutex_lock(&lock);
}

static void leave(void) {
	pthread_mutex_unlock(&lock);
}

static int param(int key, int fallback) {
	return param_set[key] && params[key] > 0 ? params[key] : fallback;
}

/* Mean absolute amplitude of little-endian 16-bit samples. */
static long frame_level(const unsigned char *data, int len) {
	long sum = 0;
	int i;
	for (i = 0; i + 1 < len; i += 2) {
		int sample = (short) (data[i] | (data[i + 1] << 8));
		sum += sample < 0 ? -sample : sample;
	}
	return len >= 2 ? sum / (len / 2) : 0;
}

static void callback(JNIEnv *env, jobject decoder, int status, const char *msg, int session) {
	jclass cls = (*env)->GetObjectClass(env, decoder);
	jmethodID method = (*env)->GetMethodID(env, cls, "onResultCallback", "(ILjava/lang/String;II)V");
	jstring text = msg ? (*env)->NewStringUTF(env, msg) : NULL;
	(*env)->CallVoidMethod(env, decoder, method, status, text, session, DECODER_TYPE);
	if (text) {
		(*env)->DeleteLocalRef(env, text);
	}
	(*env)->DeleteLocalRef(env, cls);
}

static void result_text(char *out, size_t size) {
	long level = voiced_frames ? level_sum / voiced_frames : 0;
	snprintf(out, size, "speech %.2f s, level %ld", voiced_frames / 100.0, level);
}

/* Appends value to out as a JSON string. */
static void json_string(char *out, size_t size, const char *value) {
	size_t n = strlen(out);
	if (n + 1 < size) {
		out[n++] = '"';
	}
	for (; *value && n + 7 < size; value++) {
		unsigned char c = (unsigned char) *value;
		if (c == '"' || c == '\\') {
			out[n++] = '\\';
			out[n++] = c;
		} else if (c < 0x20) {
			n += sprintf(out + n, "\\u%04x", c);
		} else {
			out[n++] = c;
		}
	}
	if (n + 1 < size) {
		out[n++] = '"';
	}
	out[n] = 0;
}

/* One 10 ms frame through the session's VAD. */
static void process_frame(JNIEnv *env, jobject decoder, const unsigned char *frame) {
	int session = params[PARAM_SESSION_ID];
	long level = frame_level(frame, FRAME_BYTES);
	int voiced = level >= param(PARAM_ENERGY_THRESHOLD, ENERGY_THRESHOLD);
	frames++;
	if (voiced) {
		voiced_frames++;
		level_sum += level;
	}
	if (!in_speech) {
		voiced_run = voiced ? voiced_run + 1 : 0;
		if (voiced_run >= param(PARAM_SPEECH_FRAMES, 20)) {
			in_speech = heard = 1;
			quiet_run = 0;
			callback(env, decoder, SPEECH_START, "speech start", session);
		} else if (!heard && !timed_out && frames * 10 >= param(PARAM_SILENCE_TIMEOUT, 5000)) {
			timed_out = 1;
			callback(env, decoder, SPEECH_TIMEOUT, "no speech", session);
		}
		return;
	}
	if (voiced && params[PARAM_REAL_TIME] == 1 && voiced_frames % PROGRESS_FRAMES == 0) {
		char text[128];
		result_text(text, sizeof text);
		callback(env, decoder, REAL_TIME_RESULT, text, session);
	}
	quiet_run = voiced ? 0 : quiet_run + 1;
	if (quiet_run >= SPEECH_END_FRAMES) {
		in_speech = voiced_run = 0;
		callback(env, decoder, SPEECH_END, "speech end", session);
	}
}

JNIEXPORT jlong JNICALL Java_com_eltanix_jni_AsynDecoder_createDecoder(JNIEnv *env, jobject self, jstring conf) {
	const char *path = (*env)->GetStringUTFChars(env, conf, NULL);
	FILE *file = fopen(path, "r");
	char line[512];
	(*env)->ReleaseStringUTFChars(env, conf, path);
	if (!file) {
		callback(env, self, INIT_FAILED, "decoder.conf not found", 0);
		return 0;
	}
	enter();
	greeting[0] = 0;
	while (fgets(line, sizeof line, file)) {
		if (strncmp(line, "greeting=", 9) == 0) {
			snprintf(greeting, sizeof greeting, "%s", line + 9);
			greeting[strcspn(greeting, "\r\n")] = 0;
		}
	}
	fclose(file);
	running = 0;
	leave();
	callback(env, self, INIT_SUCCESS, "init ok", 0);
	return 1;
}

JNIEXPORT jint JNICALL Java_com_eltanix_jni_AsynDecoder_setDataPath(JNIEnv *env, jobject self, jstring path) {
	return 0;
}

JNIEXPORT jint JNICALL Java_com_eltanix_jni_AsynDecoder_addScene(JNIEnv *env, jobject self, jstring scene) {
	return 0;
}

JNIEXPORT jint JNICALL Java_com_eltanix_jni_AsynDecoder_setConfidenceLevel(JNIEnv *env, jobject self, jfloat value) {
	return value >= 0 && value <= 1 ? 0 : -1;
}

JNIEXPORT jint JNICALL Java_com_eltanix_jni_AsynDecoder_setParam(JNIEnv *env, jobject self, jint key, jint value) {
	if (key < 0 || key >= PARAM_COUNT) {
		return -1;
	}
	enter();
	params[key] = value;
	param_set[key] = 1;
	leave();
	return 0;
}

JNIEXPORT jint JNICALL Java_com_eltanix_jni_AsynDecoder_setStringParam(JNIEnv *env, jobject self, jint key, jstring value) {
	const char *text;
	if (key < 0 || key >= PARAM_COUNT) {
		return -1;
	}
	enter();
	free(string_params[key]);
	string_params[key] = NULL;
	if (value) {
		text = (*env)->GetStringUTFChars(env, value, NULL);
		string_params[key] = strdup(text);
		(*env)->ReleaseStringUTFChars(env, value, text);
	}
	leave();
	return 0;
}

JNIEXPORT jint JNICALL Java_com_eltanix_jni_AsynDecoder_startDecoder(JNIEnv *env, jobject self) {
	enter();
	running = 1;
	pending_len = in_speech = voiced_run = quiet_run = heard = timed_out = 0;
	frames = voiced_frames = level_sum = 0;
	leave();
	return 0;
}

JNIEXPORT jint JNICALL Java_com_eltanix_jni_AsynDecoder_processData(JNIEnv *env, jobject self, jbyteArray data, jint len) {
	jbyte *bytes;
	int offset = 0, take;
	enter();
	if (!running) {
		leave();
		return -1;
	}
	bytes = (*env)->GetByteArrayElements(env, data, NULL);
	while (offset < len) {
		take = FRAME_BYTES - pending_len < len - offset ? FRAME_BYTES - pending_len : len - offset;
		memcpy(pending + pending_len, bytes + offset, take);
		pending_len += take;
		offset += take;
		if (pending_len == FRAME_BYTES) {
			process_frame(env, self, pending);
			pending_len = 0;
		}
	}
	(*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
	leave();
	return 0;
}

JNIEXPORT jint JNICALL Java_com_eltanix_jni_AsynDecoder_cancelDecoder(JNIEnv *env, jobject self, jint session) {
	enter();
	running = 0;
	leave();
	return 0;
}

JNIEXPORT jint JNICALL Java_com_eltanix_jni_AsynDecoder_stopDecoder(JNIEnv *env, jobject self) {
	/* NLP string params carried in the NLP result, with their JSON names. */
	static const struct { int key; const char *name; } nlp[] = {
		{0x60, "scene"}, {0x54, "location"}, {0x52, "province"}, {0x53, "city"},
		{0x51, "map_type"}, {0x61, "search_data"}
	};
	int session = params[PARAM_SESSION_ID];
	char text[128], json[8192];
	size_t i;
	enter();
	if (!running) {
		leave();
		return -1;
	}
	running = 0;
	if (!heard) {
		callback(env, self, SPEECH_NOINPUT, "no speech heard", session);
	} else {
		result_text(text, sizeof text);
		callback(env, self, RESULT_SUCCESS, text, session);
		if (param_set[PARAM_RESULT_TYPE] && params[PARAM_RESULT_TYPE] == 0) {
			strcpy(json, "{\"text\":");
			json_string(json, sizeof json, text);
			/* NLP settings hold for one session: the SDK gives them again at each start. */
			for (i = 0; i < sizeof nlp / sizeof nlp[0]; i++) {
				if (string_params[nlp[i].key]) {
					snprintf(json + strlen(json), sizeof json - strlen(json), ",\"%s\":", nlp[i].name);
					json_string(json, sizeof json, string_params[nlp[i].key]);
					free(string_params[nlp[i].key]);
					string_params[nlp[i].key] = NULL;
				}
			}
			strcat(json, "}");
			callback(env, self, NLP_RESULT_SUCCESS, json, session);
		}
	}
	callback(env, self, SESSION_FINISH, "session finish", session);
	leave();
	return 0;
}

JNIEXPORT jint JNICALL Java_com_eltanix_jni_AsynDecoder_uploadDict(JNIEnv *env, jobject self, jstring list, jstring encoding, jfloat confidence) {
	const char *text = list ? (*env)->GetStringUTFChars(env, list, NULL) : NULL;
	int words = text && strstr(text, "\"words\"") && strchr(text, '[');
	if (text) {
		(*env)->ReleaseStringUTFChars(env, list, text);
	}
	callback(env, self, words ? UPLOAD_DICT_SUCCESS : UPLOAD_DICT_FAILED, words ? "dict uploaded" : "not a words list", 0);
	return words ? 0 : -1;
}

JNIEXPORT jint JNICALL Java_com_eltanix_jni_AsynDecoder_getState(JNIEnv *env, jobject self) {
	return running ? 1 : -1;
}

JNIEXPORT jint JNICALL Java_com_eltanix_jni_AsynDecoder_setVadState(JNIEnv *env, jobject self, jint state) {
	return 0;
}

JNIEXPORT jint JNICALL Java_com_eltanix_jni_AsynDecoder_getGreetings(JNIEnv *env, jobject self, jint session) {
	enter();
	if (greeting[0]) {
		callback(env, self, GREETINGS_SUCCESS, greeting, session);
	} else {
		callback(env, self, GREETINGS_FAILED, "no greeting", session);
	}
	leave();
	return 0;
}

/* HawkVadJni: frame events as HawkVAD reads them. */
enum { FRAME_SILENCE = 2, FRAME_VOICE = 3, SILENCE_START = 4, VOICE_START = 6 };

struct vad {
	int silence_frames;   /* quiet frames in voice that start silence */
	int speech_frames;    /* voiced frames in silence that start voice */
	int dips;             /* quiet frames a voiced run may hold */
	int in_voice, voiced_run, dip_run, quiet_run, rate;
};

JNIEXPORT jlong JNICALL Java_com_eltanix_jni_HawkVadJni_vad_1new(JNIEnv *env, jobject self) {
	struct vad *vad = calloc(1, sizeof *vad);
	vad->silence_frames = 10;
	vad->speech_frames = 40;
	vad->rate = 16000;
	return (jlong) (intptr_t) vad;
}

/* Reads its arguments as HawkVAD passes them: rate, silence and speech transition lengths. */
JNIEXPORT void JNICALL Java_com_eltanix_jni_HawkVadJni_vad_1setParam(JNIEnv *env, jobject self, jlong handle, jint rate,
		jint silence_frames, jint speech_frames, jint smooth, jint end_frames, jint min_speech, jint decay_time, jint decay_factor) {
	struct vad *vad = (struct vad *) (intptr_t) handle;
	vad->rate = rate;
	vad->silence_frames = silence_frames;
	vad->speech_frames = speech_frames;
}

JNIEXPORT void JNICALL Java_com_eltanix_jni_HawkVadJni_setSmoothValue(JNIEnv *env, jobject self, jlong handle, jint concave, jint decay) {
	((struct vad *) (intptr_t) handle)->dips = concave;
}

/* Returns the frame length in samples. */
JNIEXPORT jint JNICALL Java_com_eltanix_jni_HawkVadJni_vad_1start(JNIEnv *env, jobject self, jlong handle) {
	struct vad *vad = (struct vad *) (intptr_t) handle;
	vad->in_voice = vad->voiced_run = vad->dip_run = vad->quiet_run = 0;
	return vad->rate / 100;
}

JNIEXPORT jint JNICALL Java_com_eltanix_jni_HawkVadJni_vad_1process_1data(JNIEnv *env, jobject self, jlong handle, jbyteArray data, jint len) {
	struct vad *vad = (struct vad *) (intptr_t) handle;
	jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
	int voiced = frame_level((const unsigned char *) bytes, len) >= ENERGY_THRESHOLD;
	(*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
	if (vad->in_voice) {
		vad->quiet_run = voiced ? 0 : vad->quiet_run + 1;
		if (vad->quiet_run < vad->silence_frames) {
			return voiced ? FRAME_VOICE : FRAME_SILENCE;
		}
		vad->in_voice = vad->voiced_run = vad->dip_run = 0;
		return SILENCE_START;
	}
	if (voiced) {
		vad->voiced_run++;
		vad->dip_run = 0;
	} else if (vad->voiced_run > 0 && ++vad->dip_run > vad->dips) {
		vad->voiced_run = vad->dip_run = 0;
	}
	if (vad->voiced_run < vad->speech_frames) {
		return voiced ? FRAME_VOICE : FRAME_SILENCE;
	}
	vad->in_voice = 1;
	vad->quiet_run = 0;
	return VOICE_START;
}
