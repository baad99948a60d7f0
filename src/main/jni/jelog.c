/*
 * libjelog: native side of com.renlelia.qixin.service.JeLog, the app's own logger.
 *
 * Each JNI_v/d/i/w/e call appends one line
 *     yyyy-MM-dd HH:mm:ss.SSS <pid> <tid> L/<tag>: <message>
 * to <sdcard path>application_log/log.txt (PathUtils.LOG_FILE). The file is opened, appended and
 * closed for every line, so a log.txt that FileLogUtils compressed and deleted, or that the
 * diagnostics screen cleared, is created again (with its directory) by the next line.
 *
 * Level: priorities are v=5, d=4, i=3, w=2, e=1; a line is written when its priority is at most
 * the level set by setLogLevel (default 5, everything; 0 writes nothing).
 * Write type bits: 1 = file, 2 = logcat on a device / stderr on a host build.
 */
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <limits.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <sys/syscall.h>
#include <sys/time.h>
#include <time.h>
#include <unistd.h>
#ifdef __ANDROID__
#include <android/log.h>
#endif

#define LOG_SUBDIR "application_log/"
#define LOG_NAME "log.txt"
#define WRITE_FILE 1
#define WRITE_CONSOLE 2

static pthread_mutex_t g_lock = PTHREAD_MUTEX_INITIALIZER;
static char g_dir[PATH_MAX];          /* "<sdcard>/gzb/application_log/", empty = no file output */
static volatile int g_level = 5;
#ifdef __ANDROID__
static volatile int g_write_type = WRITE_FILE | WRITE_CONSOLE;
#else
static volatile int g_write_type = WRITE_FILE;
#endif

/* UTF-16 of a Java string as real UTF-8 (GetStringUTFChars gives modified UTF-8). */
static char *to_utf8(JNIEnv *env, jstring s, const char *if_null)
{
    if (s == NULL)
        return strdup(if_null);
    jsize n = (*env)->GetStringLength(env, s);
    const jchar *u = (*env)->GetStringChars(env, s, NULL);
    char *out = malloc((size_t)n * 3 + 1);
    size_t o = 0;
    if (u == NULL || out == NULL) {
        if (u != NULL)
            (*env)->ReleaseStringChars(env, s, u);
        free(out);
        return strdup(if_null);
    }
    for (jsize i = 0; i < n; i++) {
        unsigned int c = u[i];
        if (c >= 0xD800 && c <= 0xDBFF && i + 1 < n && u[i + 1] >= 0xDC00 && u[i + 1] <= 0xDFFF) {
            c = 0x10000 + ((c - 0xD800) << 10) + (u[++i] - 0xDC00);
        } else if (c >= 0xD800 && c <= 0xDFFF) {
            c = 0xFFFD; /* lone surrogate */
        }
        if (c < 0x80) {
            out[o++] = (char)c;
        } else if (c < 0x800) {
            out[o++] = (char)(0xC0 | (c >> 6));
            out[o++] = (char)(0x80 | (c & 0x3F));
        } else if (c < 0x10000) {
            out[o++] = (char)(0xE0 | (c >> 12));
            out[o++] = (char)(0x80 | ((c >> 6) & 0x3F));
            out[o++] = (char)(0x80 | (c & 0x3F));
        } else {
            out[o++] = (char)(0xF0 | (c >> 18));
            out[o++] = (char)(0x80 | ((c >> 12) & 0x3F));
            out[o++] = (char)(0x80 | ((c >> 6) & 0x3F));
            out[o++] = (char)(0x80 | (c & 0x3F));
        }
    }
    out[o] = '\0';
    (*env)->ReleaseStringChars(env, s, u);
    return out;
}

/* mkdir -p for a path that ends with '/'. */
static void make_dirs(const char *dir)
{
    char tmp[PATH_MAX];
    snprintf(tmp, sizeof(tmp), "%s", dir);
    for (char *p = tmp + 1; *p; p++) {
        if (*p == '/') {
            *p = '\0';
            mkdir(tmp, 0755);
            *p = '/';
        }
    }
}

static void write_line(int prio, char letter, JNIEnv *env, jstring jtag, jstring jmsg)
{
    if (prio > g_level)
        return;
    char *tag = to_utf8(env, jtag, "");
    char *msg = to_utf8(env, jmsg, "null");

    struct timeval tv;
    struct tm tm;
    char stamp[32];
    gettimeofday(&tv, NULL);
    localtime_r(&tv.tv_sec, &tm);
    strftime(stamp, sizeof(stamp), "%Y-%m-%d %H:%M:%S", &tm);

    size_t len = strlen(tag) + strlen(msg) + 96;
    char *line = malloc(len);
    if (line != NULL) {
        int n = snprintf(line, len, "%s.%03d %d %ld %c/%s: %s\n", stamp, (int)(tv.tv_usec / 1000),
                         (int)getpid(), (long)syscall(SYS_gettid), letter, tag, msg);
        pthread_mutex_lock(&g_lock);
        if ((g_write_type & WRITE_FILE) && g_dir[0] != '\0') {
            char path[PATH_MAX + 16];
            snprintf(path, sizeof(path), "%s" LOG_NAME, g_dir);
            int fd = open(path, O_WRONLY | O_APPEND | O_CREAT | O_CLOEXEC, 0644);
            if (fd < 0 && errno == ENOENT) {
                make_dirs(g_dir);
                fd = open(path, O_WRONLY | O_APPEND | O_CREAT | O_CLOEXEC, 0644);
            }
            if (fd >= 0) {
                const char *p = line;
                size_t left = (size_t)n;
                while (left > 0) {
                    ssize_t w = write(fd, p, left);
                    if (w < 0 && errno == EINTR)
                        continue;
                    if (w <= 0)
                        break;
                    p += w;
                    left -= (size_t)w;
                }
                close(fd);
            }
        }
        pthread_mutex_unlock(&g_lock);
        if (g_write_type & WRITE_CONSOLE) {
#ifdef __ANDROID__
            static const int android_prio[] = {0, ANDROID_LOG_ERROR, ANDROID_LOG_WARN,
                                               ANDROID_LOG_INFO, ANDROID_LOG_DEBUG, ANDROID_LOG_VERBOSE};
            __android_log_write(android_prio[prio], tag, msg);
#else
            fputs(line, stderr);
#endif
        }
        free(line);
    }
    free(tag);
    free(msg);
}

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
    (void)vm;
    (void)reserved;
    return JNI_VERSION_1_6;
}

JNIEXPORT void JNICALL Java_com_renlelia_qixin_service_JeLog_JNI_1SdcardPath(JNIEnv *env, jclass cls, jstring path)
{
    (void)cls;
    char *p = to_utf8(env, path, "");
    pthread_mutex_lock(&g_lock);
    if (p[0] == '\0') {
        g_dir[0] = '\0';
    } else {
        size_t l = strlen(p);
        snprintf(g_dir, sizeof(g_dir), "%s%s" LOG_SUBDIR, p, p[l - 1] == '/' ? "" : "/");
    }
    pthread_mutex_unlock(&g_lock);
    free(p);
}

JNIEXPORT void JNICALL Java_com_renlelia_qixin_service_JeLog_setLogLevel(JNIEnv *env, jclass cls, jint level)
{
    (void)env;
    (void)cls;
    g_level = level;
}

JNIEXPORT jint JNICALL Java_com_renlelia_qixin_service_JeLog_getLogLevel(JNIEnv *env, jclass cls)
{
    (void)env;
    (void)cls;
    return g_level;
}

JNIEXPORT void JNICALL Java_com_renlelia_qixin_service_JeLog_setLogWriteType(JNIEnv *env, jclass cls, jint type)
{
    (void)env;
    (void)cls;
    g_write_type = type;
}

JNIEXPORT void JNICALL Java_com_renlelia_qixin_service_JeLog_JNI_1v(JNIEnv *env, jclass cls, jstring tag, jstring msg)
{
    (void)cls;
    write_line(5, 'V', env, tag, msg);
}

JNIEXPORT void JNICALL Java_com_renlelia_qixin_service_JeLog_JNI_1d(JNIEnv *env, jclass cls, jstring tag, jstring msg)
{
    (void)cls;
    write_line(4, 'D', env, tag, msg);
}

JNIEXPORT void JNICALL Java_com_renlelia_qixin_service_JeLog_JNI_1i(JNIEnv *env, jclass cls, jstring tag, jstring msg)
{
    (void)cls;
    write_line(3, 'I', env, tag, msg);
}

JNIEXPORT void JNICALL Java_com_renlelia_qixin_service_JeLog_JNI_1w(JNIEnv *env, jclass cls, jstring tag, jstring msg)
{
    (void)cls;
    write_line(2, 'W', env, tag, msg);
}

JNIEXPORT void JNICALL Java_com_renlelia_qixin_service_JeLog_JNI_1e(JNIEnv *env, jclass cls, jstring tag, jstring msg)
{
    (void)cls;
    write_line(1, 'E', env, tag, msg);
}
