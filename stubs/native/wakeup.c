/*
 * Stand-in for the native library "SetWakeupJni" (libSetWakeupJni.so): the wake-up engine behind
 * com.eltanix.jni.WakeupJni. The real engine can't be had; this one has no acoustic model. It reads
 * the wake word from wakeword.txt in the folder given to createInst and counts the voiced 10 ms
 * frames of each utterance that the VAD hands it. When the utterance ends (a null frame) it wakes if
 * at least MIN_VOICED_FRAMES frames and a share of at least the threshold were voiced, answering
 * "word#1", or "alias#2" once an alias name is set. Only the natives that SW calls.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>

#define ENERGY_THRESHOLD 500        /* mean absolute amplitude of a voiced frame */
#define MIN_VOICED_FRAMES 20        /* 200 ms of voice */
#define ALIAS_NAME 2                /* WakeupJni.TYPE_SCENE_WORD_ALIAS_NAME */

static char word[256];
static char alias[256];
static float threshold = 0.15f;
static int scenes = 1;              /* switched-on scenes, WAKEUP_SCENE_MAIN at first */
static long frames, voiced_frames;

JNIEXPORT jlong JNICALL Java_com_eltanix_jni_WakeupJni_createInst(JNIEnv *env, jobject self, jstring dir, jint scene, jint type) {
	char path[1024];
	const char *folder;
	FILE *file;
	if (!dir) {
		return 0;
	}
	folder = (*env)->GetStringUTFChars(env, dir, NULL);
	snprintf(path, sizeof path, "%swakeword.txt", folder);
	(*env)->ReleaseStringUTFChars(env, dir, folder);
	file = fopen(path, "r");
	if (!file) {
		return 0;
	}
	word[0] = alias[0] = 0;
	if (fgets(word, sizeof word, file)) {
		word[strcspn(word, "\r\n")] = 0;
	}
	fclose(file);
	frames = voiced_frames = 0;
	return word[0] ? 1 : 0;
}

JNIEXPORT jint JNICALL Java_com_eltanix_jni_WakeupJni_setDataPath(JNIEnv *env, jobject self, jstring path) {
	return 0;
}

JNIEXPORT jint JNICALL Java_com_eltanix_jni_WakeupJni_setThreshold(JNIEnv *env, jobject self, jfloat value) {
	threshold = value;
	return 0;
}

JNIEXPORT jint JNICALL Java_com_eltanix_jni_WakeupJni_addSceneWord(JNIEnv *env, jobject self, jstring name, jfloat score, jint type) {
	const char *text;
	if (type != ALIAS_NAME || !name) {
		return -1;
	}
	text = (*env)->GetStringUTFChars(env, name, NULL);
	snprintf(alias, sizeof alias, "%s", text);
	(*env)->ReleaseStringUTFChars(env, name, text);
	return 0;
}

JNIEXPORT jstring JNICALL Java_com_eltanix_jni_WakeupJni_getName(JNIEnv *env, jobject self) {
	return (*env)->NewStringUTF(env, alias[0] ? alias : word);
}

JNIEXPORT jint JNICALL Java_com_eltanix_jni_WakeupJni_setCurrentScene(JNIEnv *env, jobject self, jint scene, jboolean on) {
	scenes = on ? scenes | scene : scenes & ~scene;
	return scenes;
}

JNIEXPORT jint JNICALL Java_com_eltanix_jni_WakeupJni_apiStart(JNIEnv *env, jobject self) {
	frames = voiced_frames = 0;
	return 0;
}

JNIEXPORT jstring JNICALL Java_com_eltanix_jni_WakeupJni_sceneProcessData(JNIEnv *env, jobject self, jbyteArray data, jint size, jint id) {
	char result[300];
	jbyte *bytes;
	long sum = 0;
	int i;
	if (!data) {
		int woke = word[0] && voiced_frames >= MIN_VOICED_FRAMES && voiced_frames >= threshold * frames;
		frames = voiced_frames = 0;
		if (!woke) {
			return NULL;
		}
		snprintf(result, sizeof result, "%s#%d", alias[0] ? alias : word, alias[0] ? ALIAS_NAME : 1);
		return (*env)->NewStringUTF(env, result);
	}
	bytes = (*env)->GetByteArrayElements(env, data, NULL);
	for (i = 0; i + 1 < size; i += 2) {
		int sample = (short) ((unsigned char) bytes[i] | ((unsigned char) bytes[i + 1] << 8));
		sum += sample < 0 ? -sample : sample;
	}
	(*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
	frames++;
	if (size >= 2 && sum / (size / 2) >= ENERGY_THRESHOLD) {
		voiced_frames++;
	}
	return NULL;
}
