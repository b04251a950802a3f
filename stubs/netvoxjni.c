/*
 * Stand-in for the device's NetVoxJNI library: the native side of com.symbol.wsm.LibNetVox,
 * handing on to Debian's speexdsp preprocessor for noise suppression of 8 kHz 16-bit mono.
 * One preprocessor state is kept for each frame size that the callers use.
 */
#include <jni.h>
#include <stdlib.h>
#include <pthread.h>
#include <speex/speex_preprocess.h>

#define RATE 8000
#define STATES 8

static struct { int samples; SpeexPreprocessState *st; } states[STATES];
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static SpeexPreprocessState *state_for(int samples)
{
	int i, on = 1;
	for (i = 0; i < STATES && states[i].st != NULL; i++)
		if (states[i].samples == samples)
			return states[i].st;
	if (i == STATES)
		return NULL;
	states[i].st = speex_preprocess_state_init(samples, RATE);
	states[i].samples = samples;
	speex_preprocess_ctl(states[i].st, SPEEX_PREPROCESS_SET_DENOISE, &on);
	return states[i].st;
}

/* Denoises samples in place. */
static void denoise(spx_int16_t *samples, int count)
{
	SpeexPreprocessState *st;
	pthread_mutex_lock(&lock);
	st = state_for(count);
	if (st != NULL)
		speex_preprocess_run(st, samples);
	pthread_mutex_unlock(&lock);
}

JNIEXPORT jint JNICALL
Java_com_symbol_wsm_LibNetVox_configure(JNIEnv *env, jclass cls)
{
	return 0;
}

/* size is in bytes of little-endian 16-bit samples. Returns the bytes written to buf_out. */
JNIEXPORT jint JNICALL
Java_com_symbol_wsm_LibNetVox_process(JNIEnv *env, jclass cls, jbyteArray in, jint size,
		jdouble threshold, jbyteArray out, jint silence)
{
	int i, count = size / 2;
	jbyte *bytes;
	spx_int16_t *samples;

	if (count <= 0 || (*env)->GetArrayLength(env, in) < size || (*env)->GetArrayLength(env, out) < size)
		return -1;
	bytes = malloc(size);
	samples = malloc(count * sizeof(spx_int16_t));
	(*env)->GetByteArrayRegion(env, in, 0, size, bytes);
	for (i = 0; i < count; i++)
		samples[i] = (spx_int16_t) ((bytes[2 * i] & 0xFF) | (bytes[2 * i + 1] << 8));
	denoise(samples, count);
	for (i = 0; i < count; i++) {
		bytes[2 * i] = (jbyte) (samples[i] & 0xFF);
		bytes[2 * i + 1] = (jbyte) ((samples[i] >> 8) & 0xFF);
	}
	(*env)->SetByteArrayRegion(env, out, 0, size, bytes);
	free(samples);
	free(bytes);
	return size;
}

/* size is in samples. Returns the samples written to buf_out. */
JNIEXPORT jint JNICALL
Java_com_symbol_wsm_LibNetVox_processS(JNIEnv *env, jclass cls, jshortArray in, jint size,
		jdouble threshold, jshortArray out, jint silence)
{
	spx_int16_t *samples;

	if (size <= 0 || (*env)->GetArrayLength(env, in) < size || (*env)->GetArrayLength(env, out) < size)
		return -1;
	samples = malloc(size * sizeof(spx_int16_t));
	(*env)->GetShortArrayRegion(env, in, 0, size, samples);
	denoise(samples, size);
	(*env)->SetShortArrayRegion(env, out, 0, size, samples);
	free(samples);
	return size;
}
