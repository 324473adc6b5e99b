/* libcsleft: NativeResource (native_resource.c), Store.fsync (store.c) and the crash signal
 * handler (crash_reporting.c). The Java VM is kept for the signal handler. */
#include <jni.h>

JavaVM *csleftVM;

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
	(void)reserved;
	csleftVM = vm;
	return JNI_VERSION_1_6;
}
