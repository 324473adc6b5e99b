/*
 * CrashReporting.installSignalHandler: catches SIGILL, SIGABRT, SIGBUS and SIGSEGV and reports
 * them through CrashReporting.logCrashDueToSignal(int) before the process dies.
 *
 * The virtual machine uses some of these signals itself (a null dereference in compiled Java code
 * arrives as SIGSEGV), so a handler that was installed before this one is asked first. When it
 * returns, the signal was the VM's own business and nothing is reported; only signals nobody else
 * handles are reported. After the report the earlier handlers are put back and the signal is
 * raised again, so the process ends the way it would have without this handler.
 */
#include <signal.h>
#include <string.h>
#include <jni.h>
#include <android/log.h>

extern JavaVM *csleftVM;

static const int handledSignals[] = { SIGILL, SIGABRT, SIGBUS, SIGSEGV };
#define HANDLED_COUNT (sizeof handledSignals / sizeof handledSignals[0])

static struct sigaction previous[HANDLED_COUNT];
static int installed;
static volatile sig_atomic_t reporting;
static jclass crashReporting;
static jmethodID logCrashDueToSignal;

static void restorePreviousHandlers(void) {
	for (unsigned i = 0; i < HANDLED_COUNT; i++) {
		sigaction(handledSignals[i], &previous[i], NULL);
	}
}

/** CrashReporting names the signals by the numbers 4, 6, 10 and 11, where SIGBUS is 10. */
static int javaSignalNumber(int sig) {
	return sig == SIGBUS ? 10 : sig;
}

static void handleSignal(int sig, siginfo_t *info, void *context) {
	JNIEnv *env;
	for (unsigned i = 0; i < HANDLED_COUNT; i++) {
		if (handledSignals[i] == sig) {
			if (previous[i].sa_flags & SA_SIGINFO) {
				previous[i].sa_sigaction(sig, info, context);
				return;
			}
			if (previous[i].sa_handler != SIG_DFL && previous[i].sa_handler != SIG_IGN) {
				previous[i].sa_handler(sig);
				return;
			}
		}
	}
	if (!reporting) {
		reporting = 1;
		__android_log_print(ANDROID_LOG_FATAL, "CrashReporting", "Fatal signal %d", sig);
		if ((*csleftVM)->GetEnv(csleftVM, (void **)&env, JNI_VERSION_1_6) == JNI_OK
				|| (*csleftVM)->AttachCurrentThread(csleftVM, (void **)&env, NULL) == JNI_OK) {
			(*env)->ExceptionClear(env);
			(*env)->CallStaticVoidMethod(env, crashReporting, logCrashDueToSignal, javaSignalNumber(sig));
			(*env)->ExceptionClear(env);
		}
	}
	restorePreviousHandlers();
	raise(sig);
}

JNIEXPORT void JNICALL Java_com_welronix_system_crashreport_CrashReporting_installSignalHandler(JNIEnv *env, jclass cls) {
	jclass old = crashReporting;
	/* Kept from the latest caller, so the handler reports into the CrashReporting loaded last. */
	logCrashDueToSignal = (*env)->GetStaticMethodID(env, cls, "logCrashDueToSignal", "(I)V");
	crashReporting = (*env)->NewGlobalRef(env, cls);
	if (old != NULL) {
		(*env)->DeleteGlobalRef(env, old);
	}
	if (!installed) {
		struct sigaction action;
		memset(&action, 0, sizeof action);
		action.sa_sigaction = handleSignal;
		action.sa_flags = SA_SIGINFO | SA_ONSTACK;
		sigemptyset(&action.sa_mask);
		for (unsigned i = 0; i < HANDLED_COUNT; i++) {
			sigaction(handledSignals[i], &action, &previous[i]);
		}
		installed = 1;
	}
}
