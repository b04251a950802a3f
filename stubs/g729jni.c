/*
 * Stand-in for the device's G729JNI library: the native side of
 * com.symbol.wsm.android.audio.G729, handing on to Debian's bcg729 codec.
 * A frame is 80 little-endian 16-bit samples (160 bytes) <-> 10 bytes.
 */
#include <jni.h>
#include <stdint.h>
#include <bcg729/encoder.h>
#include <bcg729/decoder.h>

#define PCM_BYTES 160
#define FRAME_BYTES 10

static bcg729EncoderChannelContextStruct *encoder;
static bcg729DecoderChannelContextStruct *decoder;

JNIEXPORT jboolean JNICALL
Java_com_symbol_wsm_android_audio_G729_initCoder(JNIEnv *env, jclass cls, jint vadon)
{
	if (encoder != NULL)
		closeBcg729EncoderChannel(encoder);
	encoder = initBcg729EncoderChannel(vadon == 1);
	return encoder != NULL;
}

JNIEXPORT jboolean JNICALL
Java_com_symbol_wsm_android_audio_G729_initDecoder(JNIEnv *env, jclass cls)
{
	if (decoder != NULL)
		closeBcg729DecoderChannel(decoder);
	decoder = initBcg729DecoderChannel();
	return decoder != NULL;
}

/* The third argument is the input length at the callers, not a VAD switch. Returns the bytes written. */
JNIEXPORT jint JNICALL
Java_com_symbol_wsm_android_audio_G729_encode(JNIEnv *env, jclass cls, jbyteArray in, jbyteArray out, jint len)
{
	jbyte pcm[PCM_BYTES];
	int16_t samples[PCM_BYTES / 2];
	uint8_t bits[FRAME_BYTES] = {0};
	uint8_t bitsLen = 0;
	int i;

	if (encoder == NULL || (*env)->GetArrayLength(env, in) < PCM_BYTES
			|| (*env)->GetArrayLength(env, out) < FRAME_BYTES)
		return -1;
	(*env)->GetByteArrayRegion(env, in, 0, PCM_BYTES, pcm);
	for (i = 0; i < PCM_BYTES / 2; i++)
		samples[i] = (int16_t) ((pcm[2 * i] & 0xFF) | (pcm[2 * i + 1] << 8));
	bcg729Encoder(encoder, samples, bits, &bitsLen);
	(*env)->SetByteArrayRegion(env, out, 0, FRAME_BYTES, (jbyte *) bits);
	return bitsLen;
}

/* The third argument is the frame length at the callers, not a lost-frame flag. Returns the PCM bytes written. */
JNIEXPORT jint JNICALL
Java_com_symbol_wsm_android_audio_G729_decode(JNIEnv *env, jclass cls, jbyteArray in, jbyteArray out, jint len)
{
	jbyte bits[FRAME_BYTES];
	int16_t samples[PCM_BYTES / 2];
	jbyte pcm[PCM_BYTES];
	int i;

	if (decoder == NULL || (*env)->GetArrayLength(env, in) < FRAME_BYTES
			|| (*env)->GetArrayLength(env, out) < PCM_BYTES)
		return -1;
	(*env)->GetByteArrayRegion(env, in, 0, FRAME_BYTES, bits);
	bcg729Decoder(decoder, (const uint8_t *) bits, FRAME_BYTES, 0, 0, 0, samples);
	for (i = 0; i < PCM_BYTES / 2; i++) {
		pcm[2 * i] = (jbyte) (samples[i] & 0xFF);
		pcm[2 * i + 1] = (jbyte) ((samples[i] >> 8) & 0xFF);
	}
	(*env)->SetByteArrayRegion(env, out, 0, PCM_BYTES, pcm);
	return PCM_BYTES;
}
