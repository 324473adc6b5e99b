/* Store.fsync: flushes a written file to storage before Store renames it into place. */
#include <errno.h>
#include <fcntl.h>
#include <string.h>
#include <unistd.h>
#include <jni.h>
#include <android/log.h>

JNIEXPORT jboolean JNICALL Java_com_welronix_system_saving_Store_fsync(JNIEnv *env, jclass cls, jstring filename) {
	const char *name = (*env)->GetStringUTFChars(env, filename, NULL);
	int fd, ok = 0;
	(void)cls;
	if (name == NULL) {
		return JNI_FALSE;
	}
	fd = open(name, O_RDONLY);
	if (fd >= 0) {
		ok = fsync(fd) == 0;
		close(fd);
	}
	if (!ok) {
		__android_log_print(ANDROID_LOG_WARN, "Store", "fsync of \"%s\" failed: %s", name, strerror(errno));
	}
	(*env)->ReleaseStringUTFChars(env, filename, name);
	return ok ? JNI_TRUE : JNI_FALSE;
}
