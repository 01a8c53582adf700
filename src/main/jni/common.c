/* Natives of wwk.common.jni.CommonJni that the app calls. */
#include <stdio.h>
#include <jni.h>

/* FNV-1a 64-bit over the (modified) UTF-8 of the nine arguments, each followed by a 0 byte; a null argument counts as empty. */
JNIEXPORT jstring JNICALL Java_wwk_common_jni_CommonJni_Encrypt(JNIEnv *env, jclass cls,
	jstring a0, jstring a1, jstring a2, jstring a3, jstring a4, jstring a5, jstring a6, jstring a7, jstring a8)
{
	jstring args[9] = { a0, a1, a2, a3, a4, a5, a6, a7, a8 };
	unsigned long long hash = 14695981039346656037ULL;
	char hex[17];
	int i;
	for (i = 0; i < 9; i++) {
		if (args[i] != NULL) {
			const char *s = (*env)->GetStringUTFChars(env, args[i], NULL);
			const char *p;
			for (p = s; *p; p++) {
				hash = (hash ^ (unsigned char) *p) * 1099511628211ULL;
			}
			(*env)->ReleaseStringUTFChars(env, args[i], s);
		}
		hash *= 1099511628211ULL;
	}
	sprintf(hex, "%016llx", hash);
	return (*env)->NewStringUTF(env, hex);
}
