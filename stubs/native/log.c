/* Host stand-in for Android's liblog (__android_log_print): one line per message on stderr. */
#include <stdarg.h>
#include <stdio.h>
#include <android/log.h>

int __android_log_print(int prio, const char *tag, const char *fmt, ...) {
	static const char letters[] = "??VDIWEFS";
	char message[1024];
	va_list args;
	va_start(args, fmt);
	vsnprintf(message, sizeof message, fmt, args);
	va_end(args);
	return fprintf(stderr, "%c/%s: %s\n", (prio >= 0 && prio <= ANDROID_LOG_SILENT) ? letters[prio] : '?', tag ? tag : "", message);
}
