/*
 * Stand-in for libnexoro_core, the app's native tunnel core (loaded by PlatformTask kind 6 and
 * bound to st.nexoro.vpn.AndroidNativeCore's external functions). It keeps the state the Kotlin
 * side drives and answers in the formats AndroidNativeCore, ErrorCodes and CoreStats decode.
 *
 * What it does: a start takes the TUN descriptor, opens a UDP socket on loopback and has the
 * bridge protect and bind it (AndroidRustSocketPlatformBridge.bindAndProtectRustSocket), then a
 * pump thread reads packets from the TUN and carries IPv4 ones over that socket. The far end of
 * the socket is the socket itself (loopback echo standing in for the remote server), so what the
 * stats report is what really went through it. IPv6 packets and UDP to port 443 (QUIC) are not
 * carried: they are dropped and counted as blocked. Keepalive pings on the same path give the
 * latency; route latency probes time one ping; a speed test times a transfer over a local socket
 * pair. No encryption and no real remote: it is a stand-in.
 *
 * Wire formats (all big-endian unless said):
 *   result word: low 16 bits ErrorCode ordinal, high 16 bits ErrorDetail code (0 = none)
 *   diagnostic word: low 16 bits DiagnosticStatus ordinal, high 16 bits candidate + 1
 *   stats (CoreStats.decode): received, sent, active flows, protected ms (-1 unknown), latency ms
 *          (0 unknown) (5 longs), route candidate (int, -1 none), path count (int), bytes per path
 *   blocked counts: udp, ipv6 (2 longs)
 *   run config: "NXRTRUN\0" + version (3..5, as ErrorCodes.hasSignatureHeader); a version 5+ config
 *          carries a catalog, which this stand-in reads as: serial (8 bytes, at 9), body length
 *          (int, at 17), body
 *   catalog watermark: the catalog serial + a 32-byte digest of serial and body
 *   speed test poll: version 1, state (0 running, 1 done, 2 failed), mode, 0, bytes moved,
 *          elapsed ms, bits per second (3 longs); null once a finished test was reported
 *   route latency poll: 0 running, >= 1 round trip in ms (rounded up), -2 failed, -1 unknown
 *   catalog take: version 1, state (0 pending, 1 ready + catalog bytes, 2 failed + reason,
 *          3 unknown); reasons: 3 expired, 4 unsigned in strict mode, 5 config carries none;
 *          the catalog bytes are the body the run config carries
 */
#define _GNU_SOURCE
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <netinet/in.h>
#include <poll.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/stat.h>
#include <time.h>
#include <unistd.h>

/* ErrorCode ordinals (unnamed/ErrorCode.java) */
enum { APPLIED = 0, STALE_AUTHORITY = 1, SUPERSEDED = 2, CONFIGURATION_FAILED = 3, PLATFORM_FAILED = 4,
       RESOURCE_FAILED = 5, RUNTIME_FAILED = 6, STOPPED = 7, TUN_READ_FAILED = 10, SOCKET_BIND_FAILED = 12,
       REMOTE_UNREACHABLE = 13, PANICKED = 15, NOT_RUNNING = 17, PROTECT_REJECTED = 20,
       DESCRIPTOR_CLOSED = 22, ACCEPTED_PENDING = 54 };
/* ErrorDetail codes (unnamed/ErrorDetail.java), carried in the upper 16 bits */
enum { CONFIG_ADMISSION = 1, NETWORK_AUTHORITY = 3, TUN_OWNERSHIP = 4, CATALOG_WATERMARK = 5, OWNER_SLOT = 6 };
#define REFUSED(code, detail) ((detail) << 16 | (code))
/* StatusCode ordinals (unnamed/StatusCode.java) */
enum { ST_ACCEPTED, ST_INVALID, ST_STALE, ST_OCCUPIED, ST_UNAVAILABLE };
/* DiagnosticStatus ordinals (unnamed/DiagnosticStatus.java) */
enum { D_NONE = 0, D_UNAVAILABLE = 1, D_STALE = 2, D_ROUTE_SELECTED = 3, D_ROUTE_RECOVERED = 12,
       D_QUIC_BLOCKED = 16, D_IPV6_UNAVAILABLE = 18, D_CLOCK_SKEW = 20, D_CATALOG_EXPIRED = 26,
       D_POLICY_APPLIED = 27, D_NETWORK_REPLACED = 28, D_ROUTES_REPLACED = 29, D_PATH_LOST = 37,
       D_KEEPALIVE_TIMEOUT = 42 };

#define MAX_FLOWS 64
#define MAX_PROBES 8
#define MAX_DIAG 32

typedef struct { jlong id, gen; int word; } op_t;
typedef struct { uint8_t proto; uint32_t dst; uint16_t port; jlong seen; } flow_t;
typedef struct { jlong id, gen, sent_ns; int state, result; } probe_t; /* state 0 free, 1 queued, 2 sent */

static pthread_mutex_t mu = PTHREAD_MUTEX_INITIALIZER, stop_mu = PTHREAD_MUTEX_INITIALIZER;
static struct {
    jlong owner, nonce, start_op, epoch_gen, epoch_seq, handle;
    int live, stopping, tun, tun_open, sock, retired_sock, priority, health, resume;
    pthread_t pump;
    struct sockaddr_in self;
    uint8_t *config, *policy;
    int config_len, policy_len;
    jlong policy_epoch, route_gen, route_seq;
    jlong rx, tx, path_bytes, blocked_udp, blocked_ipv6, latency_ms, last_pong, up_since;
    int candidate, told_quic, told_ipv6;
    flow_t flows[MAX_FLOWS];
    int diag[MAX_DIAG], diag_head, diag_count;
    probe_t probes[MAX_PROBES];
    struct { jlong id, gen, started, deadline, sent; int state, reason, strict_unsigned; } catalog;
} c = { .tun = -1, .sock = -1, .retired_sock = -1, .candidate = -1 };
static op_t ops[64];
static jlong clock_offset;
static char panic_text[512];
static int panic_pending;

static struct { int busy, state, mode, cancel; jlong id, gen, bytes, elapsed_ms, bps; } speed;

static jlong now_ns(void) {
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return (jlong) ts.tv_sec * 1000000000LL + ts.tv_nsec;
}

static jlong now_ms(void) { return now_ns() / 1000000; }

/* A measured round trip in whole ms, rounded up: a loopback trip is 1 ms, never 0 (unknown). */
static jlong rtt_ms(jlong rtt) { return rtt < 1000000 ? 1 : (rtt + 999999) / 1000000; }

static void put64(uint8_t *p, jlong v) { for (int i = 0; i < 8; i++) p[i] = (uint8_t) ((uint64_t) v >> (56 - 8 * i)); }

static jlong get64(const uint8_t *p) { uint64_t v = 0; for (int i = 0; i < 8; i++) v = v << 8 | p[i]; return (jlong) v; }

static void record_op(jlong id, jlong gen, int word) { ops[(uint64_t) id % 64] = (op_t) { id, gen, word }; }

/* Queued per owner; the drain takes them oldest first. */
static void queue_diag(int status, int candidate) {
    if (c.diag_count == MAX_DIAG) return;
    c.diag[(c.diag_head + c.diag_count++) % MAX_DIAG] = (candidate + 1) << 16 | status;
}

/* "NXRTRUN\0" + version in [3, 6), as ErrorCodes.hasSignatureHeader; returns the version or 0. */
static int run_version(const uint8_t *b, int n) {
    if (n < 9 || memcmp(b, "NXRTRUN", 8) != 0 || b[8] < 3 || b[8] >= 6) return 0;
    return b[8];
}

/* The catalog body of a version 5+ config; its length is -1 when the config carries no catalog. */
static const uint8_t *catalog_body(const uint8_t *cfg, int n, int *len) {
    *len = -1;
    if (run_version(cfg, n) < 5 || n < 17) return NULL;
    *len = 0;
    if (n < 21) return cfg + n;
    uint32_t body = (uint32_t) cfg[17] << 24 | cfg[18] << 16 | cfg[19] << 8 | cfg[20];
    if (body <= (uint32_t) (n - 21)) *len = (int) body;
    return cfg + 21;
}

/* 40 bytes: the catalog serial, then a 32-byte FNV-1a digest (four lanes) of serial and body. */
static void watermark(const uint8_t *cfg, int n, uint8_t out[40]) {
    int len;
    const uint8_t *body = catalog_body(cfg, n, &len);
    memcpy(out, cfg + 9, 8);
    for (int lane = 0; lane < 4; lane++) {
        uint64_t h = 14695981039346656037ULL ^ (uint64_t) (lane * 0x9e3779b97f4a7c15ULL);
        for (int i = 0; i < 8 + len; i++) h = (h ^ (i < 8 ? cfg[9 + i] : body[i - 8])) * 1099511628211ULL;
        put64(out + 8 + lane * 8, (jlong) (h | 1));
    }
}

/* A catalog config (version 5+) may not roll back: older serial, or same serial but other bytes. */
static int watermark_older(const uint8_t *cfg, int n, const uint8_t *stored, int stored_len) {
    int len;
    if (!catalog_body(cfg, n, &len) || stored_len == 0) return 0;
    if (stored_len != 40) return 1;
    uint8_t next[40];
    watermark(cfg, n, next);
    int order = memcmp(next, stored, 8);
    return order < 0 || (order == 0 && memcmp(next, stored, 40) != 0);
}

static uint8_t *copy_bytes(JNIEnv *env, jbyteArray a, int *len) {
    *len = a ? (*env)->GetArrayLength(env, a) : 0;
    uint8_t *p = malloc(*len + 1);
    if (p && *len) (*env)->GetByteArrayRegion(env, a, 0, *len, (jbyte *) p);
    return p;
}

static jbyteArray new_bytes(JNIEnv *env, const uint8_t *p, int n) {
    jbyteArray a = (*env)->NewByteArray(env, n);
    if (a) (*env)->SetByteArrayRegion(env, a, 0, n, (const jbyte *) p);
    return a;
}

static void send_to_self(const void *p, size_t n) {
    if (sendto(c.sock, p, n, MSG_DONTWAIT, (struct sockaddr *) &c.self, sizeof c.self) > 0) c.path_bytes += n;
}

static void ping(uint8_t type, jlong id) {
    uint8_t b[17];
    b[0] = type;
    put64(b + 1, id);
    put64(b + 9, now_ns());
    send_to_self(b, sizeof b);
}

static void count_flow(uint8_t proto, uint32_t dst, uint16_t port) {
    int oldest = 0;
    for (int i = 0; i < MAX_FLOWS; i++) {
        flow_t *f = &c.flows[i];
        if (f->seen && f->proto == proto && f->dst == dst && f->port == port) { f->seen = now_ms(); return; }
        if (f->seen < c.flows[oldest].seen) oldest = i;
    }
    c.flows[oldest] = (flow_t) { proto, dst, port, now_ms() };
}

/* A packet the device wrote into the TUN; b[0] is left free for the path's type byte. */
static void from_tun(uint8_t *b, int n) {
    const uint8_t *ip = b + 1;
    if (n < 1) return;
    if (ip[0] >> 4 == 6) {
        c.blocked_ipv6++;
        if (!c.told_ipv6++) queue_diag(D_IPV6_UNAVAILABLE, c.candidate);
        return;
    }
    int ihl = (ip[0] & 15) * 4;
    if (ip[0] >> 4 != 4 || n < 20 || ihl < 20) return;
    uint16_t port = 0;
    if ((ip[9] == 6 || ip[9] == 17) && n >= ihl + 4) port = (uint16_t) (ip[ihl + 2] << 8 | ip[ihl + 3]);
    if (ip[9] == 17 && port == 443) {
        c.blocked_udp++;
        if (!c.told_quic++) queue_diag(D_QUIC_BLOCKED, c.candidate);
        return;
    }
    count_flow(ip[9], (uint32_t) ip[16] << 24 | ip[17] << 16 | ip[18] << 8 | ip[19], port);
    b[0] = 'D';
    c.tx += n;
    send_to_self(b, n + 1);
}

/* What came back over the path: data, keepalive pongs, probe pongs, the catalog fetch. */
static void from_path(const uint8_t *b, int n) {
    c.path_bytes += n;
    if (b[0] == 'D') { c.rx += n - 1; return; }
    if (n < 17) return;
    jlong id = get64(b + 1), rtt = now_ns() - get64(b + 9);
    if (b[0] == 'K') {
        if (c.health == REMOTE_UNREACHABLE) { c.health = APPLIED; queue_diag(D_ROUTE_RECOVERED, c.candidate); }
        c.latency_ms = rtt_ms(rtt);
        c.last_pong = now_ms();
    } else if (b[0] == 'P') {
        for (int i = 0; i < MAX_PROBES; i++) {
            probe_t *p = &c.probes[i];
            if (p->state == 2 && p->id == id) { p->result = (int) rtt_ms(rtt); p->state = 3; }
        }
    } else if (b[0] == 'C' && c.catalog.state == 1 && c.catalog.id == id) {
        if (c.catalog.deadline > 0 && now_ms() - c.catalog.started > c.catalog.deadline) {
            c.catalog.state = 3, c.catalog.reason = 3;
            queue_diag(D_CATALOG_EXPIRED, c.candidate);
        } else if (c.catalog.strict_unsigned) {
            c.catalog.state = 3, c.catalog.reason = 4;
        } else if (!catalog_body(c.config, c.config_len, &n) || n == 0) {
            c.catalog.state = 3, c.catalog.reason = 5;
        } else {
            c.catalog.state = 2;
        }
    }
}

/* The length of the packet at p from its IP header (IPv4 total length, IPv6 payload + 40), at most n. */
static int packet_len(const uint8_t *p, int n) {
    int len = n >= 20 && p[0] >> 4 == 4 ? p[2] << 8 | p[3] : n >= 40 && p[0] >> 4 == 6 ? 40 + (p[4] << 8 | p[5]) : n;
    return len > 0 && len < n ? len : n;
}

static int is_file(int fd) {
    struct stat st;
    return fstat(fd, &st) == 0 && S_ISREG(st.st_mode);
}

static void *pump(void *unused) {
    static uint8_t buf[65537];
    jlong last_ping = 0;
    pthread_mutex_lock(&mu);
    c.health = APPLIED;
    c.candidate = 0;
    c.last_pong = c.up_since = now_ms();
    record_op(c.start_op, c.owner, APPLIED);
    queue_diag(D_ROUTE_SELECTED, 0);
    for (;;) {
        if (c.stopping) break;
        if (c.retired_sock >= 0) { close(c.retired_sock); c.retired_sock = -1; }
        jlong interval = 1000 << (2 - (c.priority > 2 ? 2 : c.priority < 0 ? 0 : c.priority)), t = now_ms();
        if (t - last_ping >= interval || c.resume) { ping('K', 0); last_ping = t; c.resume = 0; }
        if (c.health == APPLIED && t - c.last_pong > 3 * interval + 1000) {
            c.health = REMOTE_UNREACHABLE;
            queue_diag(D_KEEPALIVE_TIMEOUT, c.candidate);
        }
        for (int i = 0; i < MAX_PROBES; i++) {
            probe_t *p = &c.probes[i];
            if (p->state == 1) { p->sent_ns = now_ns(); p->state = 2; ping('P', p->id); }
            else if (p->state == 2 && now_ns() - p->sent_ns > 2000000000LL) { p->result = -2; p->state = 3; }
        }
        if (c.catalog.state == 1 && !c.catalog.sent) { c.catalog.sent = 1; ping('C', c.catalog.id); }
        struct pollfd fds[2] = { { c.sock, POLLIN, 0 }, { c.tun_open == 1 ? c.tun : -1, POLLIN, 0 } };
        pthread_mutex_unlock(&mu);
        int ready = poll(fds, 2, 100);
        pthread_mutex_lock(&mu);
        if (ready < 0 && errno != EINTR) {
            snprintf(panic_text, sizeof panic_text, "panicked at 'pump poll failed: %s', nexoro_core stand-in\n", strerror(errno));
            panic_pending = 1;
            c.health = PANICKED;
            break;
        }
        if (fds[1].revents || c.tun_open == 2) {
            ssize_t n;
            while ((n = read(c.tun, buf + 1, sizeof buf - 1)) > 0) {
                int len = packet_len(buf + 1, (int) n);
                /* a TUN gives one packet a read; a regular file holds them back to back */
                if (len < n) lseek(c.tun, len - n, SEEK_CUR);
                from_tun(buf, len);
            }
            if (n == 0 && is_file(c.tun)) {
                c.tun_open = 2; /* a regular file handed in place of a TUN is always ready: read once a turn, not polled */
            } else if (n == 0 || (fds[1].revents & POLLNVAL) || errno == EBADF) {
                c.tun_open = 0;
                c.health = DESCRIPTOR_CLOSED;
                queue_diag(D_PATH_LOST, c.candidate);
            } else if (errno != EAGAIN && errno != EINTR) {
                c.tun_open = 0;
                c.health = TUN_READ_FAILED;
                queue_diag(D_PATH_LOST, c.candidate);
            }
        }
        if (fds[0].revents & POLLIN) {
            ssize_t n;
            while (fds[0].fd == c.sock && (n = recv(c.sock, buf, sizeof buf, MSG_DONTWAIT)) > 0) from_path(buf, (int) n);
        }
    }
    pthread_mutex_unlock(&mu);
    return NULL;
}

/* A UDP socket on loopback, handed to the bridge to protect and bind like every core socket. */
static int open_path_socket(JNIEnv *env, jobject bridge, jlong id, jlong gen, jlong seq, jlong handle,
                            struct sockaddr_in *self, int *fd_out) {
    int fd = socket(AF_INET, SOCK_DGRAM | SOCK_CLOEXEC, 0);
    socklen_t len = sizeof *self;
    memset(self, 0, sizeof *self);
    self->sin_family = AF_INET;
    self->sin_addr.s_addr = htonl(INADDR_LOOPBACK);
    if (fd < 0 || bind(fd, (struct sockaddr *) self, sizeof *self) != 0 || getsockname(fd, (struct sockaddr *) self, &len) != 0) {
        if (fd >= 0) close(fd);
        return RESOURCE_FAILED;
    }
    jclass cls = bridge ? (*env)->GetObjectClass(env, bridge) : NULL;
    jmethodID bind_protect = cls ? (*env)->GetMethodID(env, cls, "bindAndProtectRustSocket", "(JJJJI)I") : NULL;
    jint answer = bind_protect ? (*env)->CallIntMethod(env, bridge, bind_protect, id, gen, seq, handle, fd) : 4;
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        answer = 4;
    }
    /* ApplyResult codes: 0 applied, 1 stale, 2 protection rejected, 3 bind failed, 4 platform, 5 resource */
    static const int word[] = { APPLIED, STALE_AUTHORITY, PROTECT_REJECTED, SOCKET_BIND_FAILED,
                                REFUSED(PLATFORM_FAILED, NETWORK_AUTHORITY), RESOURCE_FAILED };
    int result = answer >= 0 && answer <= 5 ? word[answer] : PLATFORM_FAILED;
    if (result != APPLIED) close(fd);
    else *fd_out = fd;
    return result;
}

static void clear_owner(void) {
    if (c.tun >= 0) close(c.tun);
    if (c.sock >= 0) close(c.sock);
    if (c.retired_sock >= 0) close(c.retired_sock);
    free(c.config);
    free(c.policy);
    memset(&c, 0, sizeof c);
    c.tun = c.sock = c.retired_sock = -1;
    c.candidate = -1;
    speed.cancel = 1;
    speed.id = 0;
}

#define CORE(ret, name) JNIEXPORT ret JNICALL Java_st_nexoro_vpn_AndroidNativeCore_##name

CORE(jint, startAndroidNativeCore)(JNIEnv *env, jobject self, jobject bridge, jbyteArray material,
        jbyteArray config, jbyteArray identity, jlong op, jlong epoch_id, jlong epoch_gen, jlong epoch_seq,
        jlong handle, jint priority, jint tun_fd, jlong nonce) {
    int run_len, policy_len, stored_len, result = APPLIED, sock = -1;
    struct sockaddr_in addr;
    pthread_mutex_lock(&mu);
    /* The descriptor is the core's from here on, taken or not. */
    if (c.owner != 0) {
        pthread_mutex_unlock(&mu);
        if (tun_fd > 2) close(tun_fd);
        record_op(op, epoch_id, REFUSED(RESOURCE_FAILED, OWNER_SLOT));
        return REFUSED(RESOURCE_FAILED, OWNER_SLOT);
    }
    c.owner = epoch_id;
    c.health = ACCEPTED_PENDING;
    pthread_mutex_unlock(&mu);
    uint8_t *run = copy_bytes(env, material, &run_len);
    uint8_t *policy = copy_bytes(env, config, &policy_len);
    uint8_t *stored = copy_bytes(env, identity, &stored_len);
    if (!run || !policy || !stored) result = RESOURCE_FAILED;
    else if (!run_version(run, run_len)) result = REFUSED(CONFIGURATION_FAILED, CONFIG_ADMISSION);
    else if (watermark_older(run, run_len, stored, stored_len)) result = REFUSED(CONFIGURATION_FAILED, CATALOG_WATERMARK);
    else if (tun_fd <= 2 || fcntl(tun_fd, F_GETFD) < 0) result = REFUSED(PLATFORM_FAILED, TUN_OWNERSHIP);
    else result = open_path_socket(env, bridge, epoch_id, epoch_gen, epoch_seq, handle, &addr, &sock);
    free(stored);
    pthread_mutex_lock(&mu);
    if (result == APPLIED) {
        fcntl(tun_fd, F_SETFL, fcntl(tun_fd, F_GETFL) | O_NONBLOCK);
        c.nonce = nonce, c.start_op = op, c.epoch_gen = epoch_gen, c.epoch_seq = epoch_seq, c.handle = handle;
        c.tun = tun_fd, c.tun_open = 1, c.sock = sock, c.self = addr, c.priority = priority;
        c.config = run, c.config_len = run_len, c.policy = policy, c.policy_len = policy_len, c.policy_epoch = 1;
        if (clock_offset > 300 || clock_offset < -300) queue_diag(D_CLOCK_SKEW, -1);
        if (pthread_create(&c.pump, NULL, pump, NULL) == 0) c.live = 1;
        else result = RESOURCE_FAILED;
    }
    if (result != APPLIED) {
        if (!c.config) { free(run); free(policy); }
        if (c.tun < 0 && tun_fd > 2) close(tun_fd);
        clear_owner();
    } else if (c.health == ACCEPTED_PENDING) {
        result = ACCEPTED_PENDING; /* the pump thread settles it once it runs */
    }
    record_op(op, epoch_id, result);
    pthread_mutex_unlock(&mu);
    return result;
}

CORE(jint, stopAndroidNativeCore)(JNIEnv *env, jobject self, jlong op, jlong gen) {
    pthread_mutex_lock(&stop_mu); /* a second stop waits for the first and then finds no owner */
    pthread_mutex_lock(&mu);
    int result = STOPPED;
    if (c.owner != 0 && c.owner != gen) {
        result = STALE_AUTHORITY;
    } else if (c.owner != 0) {
        c.stopping = 1;
        pthread_t pump_thread = c.pump;
        int live = c.live;
        pthread_mutex_unlock(&mu);
        if (live) pthread_join(pump_thread, NULL);
        pthread_mutex_lock(&mu);
        clear_owner();
    }
    record_op(op, gen, result);
    pthread_mutex_unlock(&mu);
    pthread_mutex_unlock(&stop_mu);
    return result;
}

CORE(jint, resumeAndroidNativeCore)(JNIEnv *env, jobject self, jlong op, jlong gen) {
    pthread_mutex_lock(&mu);
    int result = c.owner == 0 ? NOT_RUNNING : c.owner != gen ? STALE_AUTHORITY
               : c.health == APPLIED || c.health == REMOTE_UNREACHABLE ? APPLIED : c.health;
    if (result == APPLIED) c.resume = 1; /* the pump pings the path at once */
    record_op(op, gen, result);
    pthread_mutex_unlock(&mu);
    return result;
}

CORE(jint, androidNativeCoreOperationResult)(JNIEnv *env, jobject self, jlong op, jlong gen) {
    pthread_mutex_lock(&mu);
    op_t *o = &ops[(uint64_t) op % 64];
    int result = o->id != op ? RUNTIME_FAILED : o->gen != gen ? STALE_AUTHORITY : o->word;
    pthread_mutex_unlock(&mu);
    return result;
}

CORE(jint, androidNativeCoreStatus)(JNIEnv *env, jobject self, jlong gen) {
    pthread_mutex_lock(&mu);
    int result = c.owner == 0 ? NOT_RUNNING : c.owner != gen ? STALE_AUTHORITY : c.health;
    pthread_mutex_unlock(&mu);
    return result;
}

CORE(jlong, androidNativeCoreOwnerGeneration)(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&mu);
    jlong owner = c.owner;
    pthread_mutex_unlock(&mu);
    return owner;
}

CORE(jint, androidNativeCoreDiagnostic)(JNIEnv *env, jobject self, jlong gen) {
    pthread_mutex_lock(&mu);
    int word = D_NONE;
    if (c.owner == 0) word = D_UNAVAILABLE;
    else if (c.owner != gen) word = D_STALE;
    else if (c.diag_count) { word = c.diag[c.diag_head]; c.diag_head = (c.diag_head + 1) % MAX_DIAG; c.diag_count--; }
    pthread_mutex_unlock(&mu);
    return word;
}

CORE(jint, applyAndroidNativeCorePolicy)(JNIEnv *env, jobject self, jbyteArray policy, jlong op, jlong gen) {
    int len, result = APPLIED;
    uint8_t *copy = copy_bytes(env, policy, &len);
    pthread_mutex_lock(&mu);
    if (!copy) result = RESOURCE_FAILED;
    else if (c.owner != gen || c.health == ACCEPTED_PENDING) result = c.owner ? STALE_AUTHORITY : NOT_RUNNING;
    if (result == APPLIED) {
        free(c.policy);
        c.policy = copy, c.policy_len = len, copy = NULL;
        c.policy_epoch++;
        queue_diag(D_POLICY_APPLIED, c.candidate);
    }
    record_op(op, gen, result);
    pthread_mutex_unlock(&mu);
    free(copy);
    return result;
}

CORE(jlong, androidNativeCorePolicyEpoch)(JNIEnv *env, jobject self, jlong gen) {
    pthread_mutex_lock(&mu);
    jlong epoch = c.owner != 0 && c.owner == gen ? c.policy_epoch : -1;
    pthread_mutex_unlock(&mu);
    return epoch;
}

CORE(jint, replaceAndroidNativeCoreRoutes)(JNIEnv *env, jobject self, jbyteArray routes, jbyteArray excluded,
        jlong op, jlong gen, jlong route_gen, jlong route_seq, jboolean strict) {
    int run_len, policy_len, current_len, result = APPLIED;
    uint8_t *run = copy_bytes(env, routes, &run_len), *policy = copy_bytes(env, excluded, &policy_len);
    pthread_mutex_lock(&mu);
    if (!run || !policy) result = RESOURCE_FAILED;
    else if (c.owner != gen || c.health == ACCEPTED_PENDING) result = c.owner ? STALE_AUTHORITY : NOT_RUNNING;
    else if (!run_version(run, run_len)) result = REFUSED(CONFIGURATION_FAILED, CONFIG_ADMISSION);
    else if (route_gen <= c.route_gen) result = SUPERSEDED;
    else if (catalog_body(c.config, c.config_len, &current_len)) {
        uint8_t current[40];
        watermark(c.config, c.config_len, current);
        if (watermark_older(run, run_len, current, 40)) result = REFUSED(CONFIGURATION_FAILED, CATALOG_WATERMARK);
    }
    if (result == APPLIED) {
        free(c.config);
        c.config = run, c.config_len = run_len, run = NULL;
        c.route_gen = route_gen, c.route_seq = route_seq;
        /* A non-empty second array is the policy that comes with the routes. */
        if (policy_len > 0) {
            free(c.policy);
            c.policy = policy, c.policy_len = policy_len, policy = NULL;
            c.policy_epoch++;
            queue_diag(D_POLICY_APPLIED, c.candidate);
        }
        queue_diag(D_ROUTES_REPLACED, c.candidate);
        if (strict) { memset(c.flows, 0, sizeof c.flows); queue_diag(D_ROUTE_SELECTED, c.candidate); }
    }
    record_op(op, gen, result);
    pthread_mutex_unlock(&mu);
    free(run);
    free(policy);
    return result;
}

CORE(jint, replaceAndroidNativeCoreNetwork)(JNIEnv *env, jobject self, jobject bridge, jlong op, jlong epoch_id,
        jlong epoch_gen, jlong epoch_seq, jlong handle) {
    struct sockaddr_in addr;
    int sock = -1, result;
    pthread_mutex_lock(&mu);
    result = c.owner == 0 ? NOT_RUNNING : c.owner != epoch_id || c.health == ACCEPTED_PENDING ? STALE_AUTHORITY : APPLIED;
    pthread_mutex_unlock(&mu);
    /* The bridge takes its own lock, so it is called without ours. */
    if (result == APPLIED) result = open_path_socket(env, bridge, epoch_id, epoch_gen, epoch_seq, handle, &addr, &sock);
    pthread_mutex_lock(&mu);
    if (result == APPLIED && c.owner != epoch_id) result = STALE_AUTHORITY;
    if (result == APPLIED) {
        if (c.retired_sock >= 0) close(c.retired_sock);
        c.retired_sock = c.sock; /* closed by the pump, which may be polling it */
        c.sock = sock, c.self = addr, c.epoch_gen = epoch_gen, c.epoch_seq = epoch_seq, c.handle = handle;
        c.resume = 1;
        queue_diag(D_NETWORK_REPLACED, c.candidate);
    } else if (sock >= 0) {
        close(sock);
    }
    record_op(op, epoch_id, result);
    pthread_mutex_unlock(&mu);
    return result;
}

CORE(jint, setAndroidNativeCoreClockOffset)(JNIEnv *env, jobject self, jlong offset) {
    pthread_mutex_lock(&mu);
    clock_offset = offset;
    if (c.owner != 0 && (offset > 300 || offset < -300)) queue_diag(D_CLOCK_SKEW, -1);
    pthread_mutex_unlock(&mu);
    return 0;
}

CORE(jbyteArray, androidNativeCoreStats)(JNIEnv *env, jobject self, jlong gen) {
    uint8_t b[56];
    pthread_mutex_lock(&mu);
    if (c.owner == 0 || c.owner != gen) { pthread_mutex_unlock(&mu); return NULL; }
    jlong flows = 0;
    for (int i = 0; i < MAX_FLOWS; i++) flows += c.flows[i].seen && now_ms() - c.flows[i].seen < 60000;
    put64(b, c.rx);
    put64(b + 8, c.tx);
    put64(b + 16, flows);
    put64(b + 24, c.up_since ? now_ms() - c.up_since : -1); /* protected since the pump came up */
    put64(b + 32, c.latency_ms);
    put64(b + 40, (jlong) (uint32_t) c.candidate << 32 | 1); /* candidate, then one path */
    put64(b + 48, c.path_bytes);
    pthread_mutex_unlock(&mu);
    return new_bytes(env, b, sizeof b);
}

CORE(jbyteArray, androidNativeCoreBlockedCounts)(JNIEnv *env, jobject self, jlong gen) {
    uint8_t b[16];
    pthread_mutex_lock(&mu);
    int mine = c.owner != 0 && c.owner == gen;
    put64(b, c.blocked_udp);
    put64(b + 8, c.blocked_ipv6);
    pthread_mutex_unlock(&mu);
    return mine ? new_bytes(env, b, sizeof b) : NULL;
}

CORE(jbyteArray, androidNativeCoreCatalogWatermark)(JNIEnv *env, jobject self, jlong gen) {
    uint8_t b[40];
    pthread_mutex_lock(&mu);
    int len, has = c.owner != 0 && c.owner == gen && catalog_body(c.config, c.config_len, &len);
    if (has) watermark(c.config, c.config_len, b);
    pthread_mutex_unlock(&mu);
    return has ? new_bytes(env, b, sizeof b) : NULL;
}

CORE(jbyteArray, takeAndroidNativeCorePanic)(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&mu);
    int pending = panic_pending;
    panic_pending = 0;
    pthread_mutex_unlock(&mu);
    return pending ? new_bytes(env, (const uint8_t *) panic_text, (int) strlen(panic_text)) : NULL;
}

/* Admission shared by probes, speed tests and catalogs: StatusCode ordinal, 0 when admitted. */
static int admit(jlong gen) {
    return c.owner == 0 || c.health == ACCEPTED_PENDING ? ST_UNAVAILABLE : c.owner != gen ? ST_STALE : ST_ACCEPTED;
}

CORE(jint, startAndroidNativeRouteLatencyProbe)(JNIEnv *env, jobject self, jlong id, jlong gen, jbyteArray token) {
    int len = token ? (*env)->GetArrayLength(env, token) : 0;
    pthread_mutex_lock(&mu);
    int result = len == 0 ? ST_INVALID : admit(gen), slot = -1;
    for (int i = 0; i < MAX_PROBES && result == ST_ACCEPTED; i++) {
        if (c.probes[i].state && c.probes[i].id == id) slot = i;
        else if (!c.probes[i].state && slot < 0) slot = i;
    }
    if (result == ST_ACCEPTED && slot < 0) result = ST_OCCUPIED;
    if (result == ST_ACCEPTED) c.probes[slot] = (probe_t) { id, gen, 0, 1, 0 };
    pthread_mutex_unlock(&mu);
    return result;
}

static probe_t *find_probe(jlong id, jlong gen) {
    for (int i = 0; i < MAX_PROBES; i++) {
        if (c.probes[i].state && c.probes[i].id == id && c.probes[i].gen == gen) return &c.probes[i];
    }
    return NULL;
}

CORE(jint, pollAndroidNativeRouteLatencyProbe)(JNIEnv *env, jobject self, jlong id, jlong gen) {
    pthread_mutex_lock(&mu);
    probe_t *p = find_probe(id, gen);
    int result = p == NULL ? -1 : p->state == 3 ? p->result : 0;
    if (p && p->state == 3) p->state = 0;
    pthread_mutex_unlock(&mu);
    return result;
}

CORE(jint, cancelAndroidNativeRouteLatencyProbe)(JNIEnv *env, jobject self, jlong id, jlong gen) {
    pthread_mutex_lock(&mu);
    probe_t *p = find_probe(id, gen);
    if (p) p->state = 0;
    pthread_mutex_unlock(&mu);
    return p ? 0 : 1;
}

/* Times a transfer over a local socket pair for about a second. */
static void *speed_test(void *unused) {
    static char buf[65536];
    int pair[2] = { -1, -1 };
    jlong start = now_ns(), moved = 0, elapsed = 0;
    int ok = socketpair(AF_UNIX, SOCK_STREAM, 0, pair) == 0;
    for (int i = 0; ok; i++) {
        ssize_t w = send(pair[0], buf, sizeof buf, MSG_DONTWAIT), r;
        while ((r = recv(pair[1], buf, sizeof buf, MSG_DONTWAIT)) > 0) moved += r;
        if ((w < 0 && errno != EAGAIN) || (r < 0 && errno != EAGAIN)) ok = 0;
        elapsed = now_ns() - start;
        if (i % 64 == 0 || elapsed >= 1000000000LL || !ok) {
            pthread_mutex_lock(&mu);
            speed.bytes = moved, speed.elapsed_ms = elapsed / 1000000;
            speed.bps = elapsed ? (jlong) ((double) moved * 8e9 / elapsed) : 0;
            int stop = speed.cancel || elapsed >= 1000000000LL;
            pthread_mutex_unlock(&mu);
            if (stop) break;
        }
    }
    if (pair[0] >= 0) { close(pair[0]); close(pair[1]); }
    pthread_mutex_lock(&mu);
    speed.state = ok ? 1 : 2;
    speed.busy = 0;
    pthread_mutex_unlock(&mu);
    return NULL;
}

CORE(jint, startAndroidNativeSpeedTest)(JNIEnv *env, jobject self, jlong id, jlong gen, jint mode) {
    pthread_t thread;
    pthread_mutex_lock(&mu);
    int result = mode != 1 && mode != 2 ? ST_INVALID : admit(gen);
    if (result == ST_ACCEPTED && speed.busy) result = ST_OCCUPIED;
    if (result == ST_ACCEPTED) {
        speed.busy = 1, speed.state = 0, speed.mode = mode, speed.cancel = 0;
        speed.id = id, speed.gen = gen, speed.bytes = speed.elapsed_ms = speed.bps = 0;
        if (pthread_create(&thread, NULL, speed_test, NULL) == 0) pthread_detach(thread);
        else speed.busy = 0, speed.id = 0, result = ST_UNAVAILABLE;
    }
    pthread_mutex_unlock(&mu);
    return result;
}

CORE(jbyteArray, pollAndroidNativeSpeedTest)(JNIEnv *env, jobject self, jlong id, jlong gen) {
    uint8_t b[28] = { 1 };
    pthread_mutex_lock(&mu);
    int known = id != 0 && speed.id == id && speed.gen == gen;
    if (known) {
        b[1] = (uint8_t) speed.state, b[2] = (uint8_t) speed.mode;
        put64(b + 4, speed.bytes);
        put64(b + 12, speed.elapsed_ms);
        put64(b + 20, speed.bps);
        if (speed.state != 0) speed.id = 0; /* a finished test is reported once */
    }
    pthread_mutex_unlock(&mu);
    return known ? new_bytes(env, b, sizeof b) : NULL;
}

CORE(jint, cancelAndroidNativeSpeedTest)(JNIEnv *env, jobject self, jlong id, jlong gen) {
    pthread_mutex_lock(&mu);
    int known = id != 0 && speed.id == id && speed.gen == gen;
    if (known) speed.cancel = 1, speed.id = 0;
    pthread_mutex_unlock(&mu);
    return known ? 0 : 1;
}

CORE(jint, startAndroidNativeControlCatalog)(JNIEnv *env, jobject self, jlong op, jlong gen, jint flags,
        jbyteArray key, jbyteArray iv, jbyteArray salt, jbyteArray signature, jbyteArray auth, jint strict,
        jlong deadline) {
    int key_len = key ? (*env)->GetArrayLength(env, key) : 0;
    int signed_ = signature && (*env)->GetArrayLength(env, signature) > 0;
    pthread_mutex_lock(&mu);
    int result = key_len == 0 ? ST_INVALID : admit(gen);
    if (result == ST_ACCEPTED && (c.catalog.state == 1 || c.catalog.state == 2 || c.catalog.state == 3)) result = ST_OCCUPIED;
    if (result == ST_ACCEPTED) {
        c.catalog.id = op, c.catalog.gen = gen, c.catalog.started = now_ms(), c.catalog.deadline = deadline;
        c.catalog.sent = 0, c.catalog.state = 1, c.catalog.reason = 0, c.catalog.strict_unsigned = strict && !signed_;
    }
    pthread_mutex_unlock(&mu);
    return result;
}

CORE(jbyteArray, takeAndroidNativeControlCatalog)(JNIEnv *env, jobject self, jlong id, jlong gen) {
    uint8_t head[3] = { 1, 3, 0 };
    jbyteArray out = NULL;
    pthread_mutex_lock(&mu);
    int mine = c.owner != 0 && c.catalog.state && c.catalog.id == id && c.catalog.gen == gen;
    if (mine && c.catalog.state == 1) {
        head[1] = 0;
    } else if (mine && c.catalog.state == 2) {
        int len;
        const uint8_t *body = catalog_body(c.config, c.config_len, &len);
        head[1] = 1;
        if ((out = (*env)->NewByteArray(env, 2 + len)) != NULL) {
            (*env)->SetByteArrayRegion(env, out, 0, 2, (jbyte *) head);
            (*env)->SetByteArrayRegion(env, out, 2, len, (const jbyte *) body);
        }
    } else if (mine) {
        head[1] = 2, head[2] = (uint8_t) c.catalog.reason;
    }
    if (mine && c.catalog.state != 1) c.catalog.state = 0;
    pthread_mutex_unlock(&mu);
    return out ? out : new_bytes(env, head, head[1] == 2 ? 3 : 2);
}

CORE(jint, cancelAndroidNativeControlCatalog)(JNIEnv *env, jobject self, jlong id, jlong gen) {
    pthread_mutex_lock(&mu);
    int mine = c.catalog.state && c.catalog.id == id && c.catalog.gen == gen;
    if (mine) c.catalog.state = 0;
    pthread_mutex_unlock(&mu);
    return mine ? 0 : 1;
}
