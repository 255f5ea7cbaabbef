/*
 * Stand-in for libnexoro_crash, the app's native crash library: the natives of
 * st.nexoro.vpn.NativeCrashCapture (the fatal-signal handler) and st.nexoro.vpn.DartPhase (the
 * phase marker the Dart side writes through FFI).
 *
 * nativeInstall(directory) arms a handler for SIGSEGV, SIGBUS, SIGFPE, SIGILL, SIGABRT and SIGTRAP.
 * A handler that was there before (the runtime's: a JVM or ART uses SIGSEGV and SIGFPE itself) is
 * called first, as Android's signal chain lets the runtime claim a signal first; when it returns,
 * the signal was the runtime's. Otherwise the handler writes <directory>/native-record.txt (via
 * .tmp and rename) in the format NativeCrashCapture.buildSignalReport reads, one "key value" a line:
 * signal, code, fault (hex), pid, tid, thread, time (ms), "pc <hex>" per frame (innermost first) and
 * "map <line of /proc/self/maps>" per mapping; then it re-raises the signal with the default action.
 *
 * The phase marker lives at nativeAddress(): one length byte, then up to 63 label bytes.
 * nativeRead() answers 8 bytes little-endian address, the length byte, then the label.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <execinfo.h>
#include <fcntl.h>
#include <errno.h>
#include <signal.h>
#include <stdint.h>
#include <stdio.h>
#include <string.h>
#include <sys/prctl.h>
#include <sys/syscall.h>
#include <time.h>
#include <ucontext.h>
#include <unistd.h>

static const int fatal[] = { SIGSEGV, SIGBUS, SIGFPE, SIGILL, SIGABRT, SIGTRAP };
#define FATAL_COUNT (int) (sizeof fatal / sizeof fatal[0])
static struct sigaction previous[FATAL_COUNT];
static volatile sig_atomic_t installed, crashing;
static char record_path[4096], tmp_path[4096];

static struct { volatile uint8_t length; volatile char label[63]; } phase;

/* Async-signal-safe writers. */
static void put(int fd, const char *s) {
    size_t n = strlen(s);
    while (n > 0) {
        ssize_t w = write(fd, s, n);
        if (w <= 0) return;
        s += w, n -= (size_t) w;
    }
}

static void put_num(int fd, const char *key, uint64_t v, int hex, int negative) {
    char b[32];
    int i = sizeof b;
    b[--i] = 0;
    b[--i] = '\n';
    do { b[--i] = "0123456789abcdef"[v % (hex ? 16 : 10)]; v /= hex ? 16 : 10; } while (v);
    if (hex) { b[--i] = 'x'; b[--i] = '0'; }
    if (negative) b[--i] = '-';
    put(fd, key);
    put(fd, " ");
    put(fd, b + i);
}

static uintptr_t context_pc(void *uc) {
#if defined(__x86_64__)
    return (uintptr_t) ((ucontext_t *) uc)->uc_mcontext.gregs[REG_RIP];
#elif defined(__aarch64__)
    return (uintptr_t) ((ucontext_t *) uc)->uc_mcontext.pc;
#else
    return 0;
#endif
}

static void write_record(int sig, siginfo_t *info, void *uc) {
    int fd = open(tmp_path, O_WRONLY | O_CREAT | O_TRUNC | O_CLOEXEC, 0600);
    if (fd < 0) return;
    struct timespec now;
    char name[17] = { 0 };
    clock_gettime(CLOCK_REALTIME, &now);
    prctl(PR_GET_NAME, name, 0, 0, 0);
    put_num(fd, "signal", (uint64_t) sig, 0, 0);
    put_num(fd, "code", (uint64_t) (info->si_code < 0 ? -(int64_t) info->si_code : info->si_code), 0, info->si_code < 0);
    put_num(fd, "fault", (uintptr_t) info->si_addr, 1, 0);
    put_num(fd, "pid", (uint64_t) getpid(), 0, 0);
    put_num(fd, "tid", (uint64_t) syscall(SYS_gettid), 0, 0);
    put(fd, "thread ");
    put(fd, name);
    put(fd, "\n");
    put_num(fd, "time", (uint64_t) now.tv_sec * 1000 + (uint64_t) now.tv_nsec / 1000000, 0, 0);
    /* The interrupted pc first, then the frames the unwinder finds beyond it. */
    void *frames[64];
    uintptr_t pc = context_pc(uc);
    int count = backtrace(frames, 64), from = 0;
    for (int i = 0; i < count && pc; i++) {
        if ((uintptr_t) frames[i] == pc) { from = i + 1; break; }
    }
    if (pc) put_num(fd, "pc", pc, 1, 0);
    for (int i = from ? from : 2; i < count; i++) put_num(fd, "pc", (uintptr_t) frames[i], 1, 0);
    int maps = open("/proc/self/maps", O_RDONLY | O_CLOEXEC);
    if (maps >= 0) {
        char chunk[4096], line[4200];
        size_t used = 0;
        ssize_t n;
        while ((n = read(maps, chunk, sizeof chunk)) > 0) {
            for (ssize_t i = 0; i < n; i++) {
                if (chunk[i] != '\n' && used < sizeof line - 1) { line[used++] = chunk[i]; continue; }
                if (chunk[i] != '\n') continue;
                line[used] = 0;
                put(fd, "map ");
                put(fd, line);
                put(fd, "\n");
                used = 0;
            }
        }
        close(maps);
    }
    close(fd);
    rename(tmp_path, record_path);
}

static void on_fatal(int sig, siginfo_t *info, void *uc) {
    int saved = errno, slot = 0;
    while (slot < FATAL_COUNT && fatal[slot] != sig) slot++;
    struct sigaction *prior = &previous[slot];
    if (prior->sa_handler != SIG_DFL && prior->sa_handler != SIG_IGN) {
        if (prior->sa_flags & SA_SIGINFO) prior->sa_sigaction(sig, info, uc);
        else prior->sa_handler(sig);
        errno = saved;
        return;
    }
    if (!crashing) {
        crashing = 1;
        write_record(sig, info, uc);
    }
    signal(sig, SIG_DFL);
    raise(sig);
    errno = saved;
}

JNIEXPORT jboolean JNICALL Java_st_nexoro_vpn_NativeCrashCapture_nativeInstall(JNIEnv *env, jclass cls, jstring directory) {
    const char *dir = directory ? (*env)->GetStringUTFChars(env, directory, NULL) : NULL;
    if (!dir) return JNI_FALSE;
    int fits = snprintf(record_path, sizeof record_path, "%s/native-record.txt", dir) < (int) sizeof record_path
            && snprintf(tmp_path, sizeof tmp_path, "%s/native-record.txt.tmp", dir) < (int) sizeof tmp_path;
    (*env)->ReleaseStringUTFChars(env, directory, dir);
    if (!fits) return JNI_FALSE;
    if (installed) return JNI_TRUE; /* armed once a process; a new directory is taken as is */
    void *warm[4];
    backtrace(warm, 4); /* loads the unwinder now, not inside a signal handler */
    struct sigaction action;
    memset(&action, 0, sizeof action);
    action.sa_sigaction = on_fatal;
    action.sa_flags = SA_SIGINFO | SA_ONSTACK | SA_RESTART;
    sigemptyset(&action.sa_mask);
    for (int i = 0; i < FATAL_COUNT; i++) {
        if (sigaction(fatal[i], &action, &previous[i]) != 0) return JNI_FALSE;
    }
    installed = 1;
    return JNI_TRUE;
}

JNIEXPORT jlong JNICALL Java_st_nexoro_vpn_DartPhase_nativeAddress(JNIEnv *env, jclass cls) {
    return (jlong) (uintptr_t) &phase;
}

JNIEXPORT jbyteArray JNICALL Java_st_nexoro_vpn_DartPhase_nativeRead(JNIEnv *env, jclass cls) {
    uint8_t b[9 + sizeof phase.label];
    uintptr_t address = (uintptr_t) &phase;
    for (int i = 0; i < 8; i++) b[i] = (uint8_t) ((uint64_t) address >> (8 * i));
    uint8_t length = phase.length;
    if (length > sizeof phase.label) length = sizeof phase.label;
    b[8] = length;
    for (int i = 0; i < length; i++) b[9 + i] = (uint8_t) phase.label[i];
    jbyteArray out = (*env)->NewByteArray(env, 9 + length);
    if (out) (*env)->SetByteArrayRegion(env, out, 0, 9 + length, (const jbyte *) b);
    return out;
}
