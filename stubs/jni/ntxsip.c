/*
 * Stand-in for libntxsip, the native SIP stack library (a pjsua-based softphone) behind
 * com.renlelia.qixin.pjsip.NativeSipPhone. The stack itself cannot be had here, so this file keeps
 * the state such a stack keeps and reports it through NativeSipPhone's static on* callbacks from a
 * thread of its own, without any network or audio:
 *  - settings (SBC, outbound proxies, ICE, SIP log) are stored and taken over by JNI_Init;
 *  - accounts are added, registered (REGISTER answered 200 with 600 s expiry and refreshed before
 *    expiry; 401 without a password; 503 without a usable route), unregistered and re-routed;
 *  - calls carry pjsip_inv_state states and pjsip_role_e roles. A call to the user of an account
 *    registered in this same process rings that account as an incoming call (both legs are
 *    tracked, so two users of one run can call each other); a call to any other number rings and
 *    is answered. Headers in the callee's URI ("?name=value&...", RFC 3261 19.1.1) travel with the
 *    INVITE: the called leg reports their values, joined by ',', as its extension header. Each
 *    leg's callbacks go to the static on* methods of the class whose instance added its account
 *    (NativeSipPhone, or a subclass that hides them to play another user of the same run). Answer, reject, CANCEL, BYE, hold, transfer, DTMF, file play and the 60 s
 *    no-answer timeout follow SIP's rules, with the status codes a stack would report;
 *  - conference bridge levels per slot (slot 0 is the sound device, slot cid+1 a call);
 *  - WebRtcAudioManager's audio flag and NativeSipPhone.on_setup_audio/on_teardown_audio follow
 *    whether a confirmed, unheld call exists.
 */
#include <jni.h>
#include <errno.h>
#include <ctype.h>
#include <fcntl.h>
#include <limits.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <sys/time.h>
#include <time.h>
#include <unistd.h>

#define MAX_ACC 8
#define MAX_CALLS 8
#define MAX_SLOTS (MAX_CALLS + 1)
#define MAX_PROXY 4
#define MAX_LIS 4
#define REG_EXPIRES 600
#define NO_ANSWER_MS 60000
#define PJ_SUCCESS 0
#define PJ_EINVAL 70004
#define PJ_EINVALIDOP 70013
#define SIP_LOG_MAX (4 * 1024 * 1024)

/* pjsip_inv_state and pjsip_role_e numbering (pjsip/PJSIP_INV_STATE.java, PJSIP_ROLE.java) */
enum { INV_NULL, INV_CALLING, INV_INCOMING, INV_EARLY, INV_CONNECTING, INV_CONFIRMED, INV_DISCONNECTED };
enum { ROLE_UAC = 0, ROLE_UAS = 1 };

/* why a call ends */
enum { END_LOCAL, END_REMOTE };

enum {
    EV_REG, EV_UNREG, EV_CALLOUT, EV_INVITE, EV_INCOMING, EV_RINGING, EV_REMOTE_ANSWER, EV_ANSWERED,
    EV_END, EV_TIMEOUT, EV_HOLD, EV_XFER, EV_CXFER, EV_PLAY_DONE
};

/* Java callbacks, static methods of NativeSipPhone; CB_AUDIO sets WebRtcAudioManager's flag */
enum {
    CB_REG, CB_INCOMING, CB_CALLOUT, CB_RINGING, CB_REJECTED, CB_TERMINATED, CB_TIMEOUT,
    CB_TEMP_UNAVAIL, CB_CONNECTED, CB_HOLDING, CB_CALL_END, CB_DISCONN_ELSE, CB_ANSWER_FAIL,
    CB_HANGUP, CB_HANGUP_FAIL, CB_PLAY_DONE, CB_SETUP_AUDIO, CB_TEARDOWN_AUDIO, CB_COUNT, CB_AUDIO
};
static const struct { const char *name, *sig; } cb_def[CB_COUNT] = {
    {"onRegStateChanged", "(II)V"}, {"onIncomingCallWithExt", "(ILjava/lang/String;)V"},
    {"onCallout", "(I)V"}, {"onCalleeRinging", "(I)V"}, {"onCalleeRejected", "(I)V"},
    {"onCallerRequestTerminated", "(I)V"}, {"onCallerRequestTimeout", "(I)V"},
    {"onCalleeTemporarilyUnavailable", "(I)V"}, {"onCallConnected", "(I)V"}, {"onHolding", "(I)V"},
    {"onCallEnd", "(I)V"}, {"onCallDisconnElse", "(I)V"}, {"onAnswerFail", "(I)V"},
    {"onHangup", "(I)V"}, {"onHangupFail", "(II)V"}, {"onPlayFileDone", "(I)V"},
    {"on_setup_audio", "(Z)V"}, {"on_teardown_audio", "()V"},
};

typedef struct {
    int used;
    char domain[128], user[64], authuser[64], pwd[128];
    char route[256];      /* SBC the account goes through, taken from JNI_SetSBC when added or modified */
    int route_type;       /* 1 UDP, 2 TCP, 3 TLS */
    int reg_wanted, registered, status, expires, reg_gen;
    int last_call_status;
    int lis;              /* listener class of the instance that added it */
} account_t;

typedef struct {
    int used, gen, acc, role, state, ending;
    int peer, peer_gen;   /* other leg when the remote party is an account of this process */
    int held, remote_held, last_code;
    int lis;
    char local[200], remote[200], callee[64], ext[128];
    char xfer_dest[64], dtmf_sent[64], dtmf_recv[64];
    long long start_ms, connect_ms, end_ms;
} call_t;

typedef struct event {
    int id, type, cid, gen, a, b;
    long long due;
    struct event *next;
} event_t;

typedef struct { int cb, a, b, lis; char s[128]; } note_t;
typedef struct { note_t n[24]; int count; int free_cid[8], free_gen[8], frees; int lis; } notes_t;

typedef struct { int quit; } worker_t;

static pthread_mutex_t g_lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t g_cond;
static JavaVM *g_vm;
static struct { jclass cls; jmethodID mid[CB_COUNT]; } g_lis[MAX_LIS]; /* NativeSipPhone and subclasses */
static int g_lis_count;
static jclass g_audio_cls;           /* org.webrtc.voiceengine.WebRtcAudioManager, if present */
static jfieldID g_audio_fid;

static int g_inited;
static worker_t *g_worker;
static event_t *g_events;
static int g_next_event_id = 1;
static account_t g_acc[MAX_ACC];
static call_t g_call[MAX_CALLS];
static int g_next_cid, g_call_gen;
static float g_tx_level[MAX_SLOTS], g_rx_level[MAX_SLOTS];
static int g_audio_active;

/* settings: pending until JNI_Init takes them over */
static char g_sbc[256];
static int g_sbc_type;
static char g_proxy[MAX_PROXY][256], g_proxy_active[MAX_PROXY][256];
static int g_proxy_count, g_proxy_active_count;
static int g_ice, g_ice_rtcp, g_ice_active, g_ice_rtcp_active;
static char g_log_dir[PATH_MAX + 32];
static int g_write_log;

static long long now_ms(void)
{
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return (long long)ts.tv_sec * 1000 + ts.tv_nsec / 1000000;
}

/* SIP log: <sdcard>/gzb/application_log/sip_log.txt while JNI_SetWriteLogFile(true) */
static void slog(const char *fmt, ...)
{
    if (!g_write_log || g_log_dir[0] == '\0')
        return;
    char path[sizeof(g_log_dir) + 16], line[1024], stamp[32];
    struct timeval tv;
    struct tm tm;
    struct stat st;
    gettimeofday(&tv, NULL);
    localtime_r(&tv.tv_sec, &tm);
    strftime(stamp, sizeof(stamp), "%Y-%m-%d %H:%M:%S", &tm);
    int n = snprintf(line, sizeof(line), "%s.%03d ntxsip: ", stamp, (int)(tv.tv_usec / 1000));
    va_list ap;
    va_start(ap, fmt);
    vsnprintf(line + n, sizeof(line) - n - 1, fmt, ap);
    va_end(ap);
    strcat(line, "\n");
    snprintf(path, sizeof(path), "%ssip_log.txt", g_log_dir);
    int flags = O_WRONLY | O_APPEND | O_CREAT | O_CLOEXEC;
    if (stat(path, &st) == 0 && st.st_size > SIP_LOG_MAX)
        flags |= O_TRUNC;
    mkdir(g_log_dir, 0755);
    int fd = open(path, flags, 0644);
    if (fd >= 0) {
        if (write(fd, line, strlen(line)) < 0) {
            /* nothing to do: the log is best effort */
        }
        close(fd);
    }
}

static void jcopy(JNIEnv *env, jstring s, char *buf, size_t size)
{
    buf[0] = '\0';
    if (s == NULL)
        return;
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    if (c != NULL) {
        snprintf(buf, size, "%s", c);
        (*env)->ReleaseStringUTFChars(env, s, c);
    }
}

/* Caches NativeSipPhone's callbacks from the first call into the library on a Java thread, where
 * the app's class loader is at hand (a native thread's FindClass would not see app classes). */
static int ensure_class(JNIEnv *env, jclass cls)
{
    int k;
    if (cls == NULL)
        return 0;
    pthread_mutex_lock(&g_lock);
    for (k = 0; k < g_lis_count && !(*env)->IsSameObject(env, g_lis[k].cls, cls); k++)
        ;
    if (k == g_lis_count && k < MAX_LIS) {
        if (g_vm == NULL)
            (*env)->GetJavaVM(env, &g_vm);
        for (int i = 0; i < CB_COUNT; i++) {
            g_lis[k].mid[i] = (*env)->GetStaticMethodID(env, cls, cb_def[i].name, cb_def[i].sig);
            if (g_lis[k].mid[i] == NULL)
                (*env)->ExceptionClear(env);
        }
        jclass audio = k > 0 ? NULL : (*env)->FindClass(env, "org/webrtc/voiceengine/WebRtcAudioManager");
        if (audio != NULL) {
            g_audio_fid = (*env)->GetStaticFieldID(env, audio, "sAudioActive", "Z");
            if (g_audio_fid != NULL)
                g_audio_cls = (*env)->NewGlobalRef(env, audio);
        }
        if ((*env)->ExceptionCheck(env))
            (*env)->ExceptionClear(env);
        g_lis[k].cls = (*env)->NewGlobalRef(env, cls);
        g_lis_count++;
    }
    pthread_mutex_unlock(&g_lock);
    return k < MAX_LIS ? k : 0;
}

static int ensure_obj(JNIEnv *env, jobject thiz)
{
    if (thiz == NULL)
        return 0;
    jclass cls = (*env)->GetObjectClass(env, thiz);
    int k = ensure_class(env, cls);
    (*env)->DeleteLocalRef(env, cls);
    return k;
}

/* ---- events (all helpers below run with g_lock held) ---- */

static int post(int type, int delay_ms, int cid, int gen, int a, int b)
{
    event_t *e = calloc(1, sizeof(*e));
    if (e == NULL)
        return -1;
    e->id = g_next_event_id++;
    e->type = type;
    e->cid = cid;
    e->gen = gen;
    e->a = a;
    e->b = b;
    e->due = now_ms() + delay_ms;
    event_t **p = &g_events;
    while (*p != NULL && (*p)->due <= e->due)
        p = &(*p)->next;
    e->next = *p;
    *p = e;
    pthread_cond_broadcast(&g_cond);
    return e->id;
}

static void clear_events(void)
{
    while (g_events != NULL) {
        event_t *e = g_events;
        g_events = e->next;
        free(e);
    }
}

static void note(notes_t *ns, int cb, int a, int b)
{
    if (ns->count < (int)(sizeof(ns->n) / sizeof(ns->n[0]))) {
        note_t *n = &ns->n[ns->count++];
        n->cb = cb;
        n->a = a;
        n->b = b;
        /* audio goes to the first listener, registration to the account's, the rest to the call's */
        n->lis = cb >= CB_SETUP_AUDIO ? 0 : cb == CB_REG ? ns->lis : g_call[a].lis;
        snprintf(n->s, sizeof(n->s), "%s", cb == CB_INCOMING ? g_call[a].ext : "");
    }
}

static account_t *acc_get(int acc)
{
    if (acc < 0 || acc >= MAX_ACC || !g_acc[acc].used)
        return NULL;
    return &g_acc[acc];
}

static call_t *call_get(int cid, int gen)
{
    if (cid < 0 || cid >= MAX_CALLS || !g_call[cid].used || (gen >= 0 && g_call[cid].gen != gen))
        return NULL;
    return &g_call[cid];
}

/* A live call: known, not disconnected and not being torn down. */
static call_t *call_live(int cid)
{
    call_t *c = call_get(cid, -1);
    return (c != NULL && !c->ending && c->state != INV_DISCONNECTED) ? c : NULL;
}

static call_t *peer_of(call_t *c)
{
    return c->peer >= 0 ? call_get(c->peer, c->peer_gen) : NULL;
}

static int alloc_call(void)
{
    for (int i = 0; i < MAX_CALLS; i++) {
        int cid = (g_next_cid + i) % MAX_CALLS;
        if (!g_call[cid].used) {
            g_next_cid = (cid + 1) % MAX_CALLS;
            memset(&g_call[cid], 0, sizeof(call_t));
            g_call[cid].used = 1;
            g_call[cid].gen = ++g_call_gen;
            g_call[cid].peer = -1;
            g_call[cid].start_ms = now_ms();
            g_tx_level[cid + 1] = g_rx_level[cid + 1] = 1.0f;
            return cid;
        }
    }
    return -1;
}

static void acc_uri(account_t *a, char *buf, size_t size)
{
    snprintf(buf, size, "sip:%s@%s", a->user, a->domain);
}

/* "sip:host[:port]" or "sips:host[:port]" with a host */
static int route_ok(const char *uri)
{
    const char *h = strncmp(uri, "sip:", 4) == 0 ? uri + 4 : strncmp(uri, "sips:", 5) == 0 ? uri + 5 : NULL;
    return h != NULL && *h != '\0' && *h != ':';
}

/* Status a REGISTER or INVITE of this account gets: 0 = it can be sent and authenticated. */
static int acc_reject_code(account_t *a)
{
    if (a->route[0] != '\0' ? !route_ok(a->route) : (a->domain[0] == '\0' && g_proxy_active_count == 0))
        return 503;
    if (a->pwd[0] == '\0')
        return 401;
    return 0;
}

static void update_audio(notes_t *ns)
{
    int active = 0;
    for (int i = 0; i < MAX_CALLS; i++) {
        call_t *c = &g_call[i];
        if (c->used && c->state == INV_CONFIRMED && !c->ending && !c->held)
            active = 1;
    }
    if (active != g_audio_active) {
        g_audio_active = active;
        note(ns, CB_AUDIO, active, 0);
        note(ns, active ? CB_SETUP_AUDIO : CB_TEARDOWN_AUDIO, 1, 0);
        slog("audio device %s", active ? "opened" : "closed");
    }
}

/* Which callback reports the end of a call, from its role, its state and why it ended. */
static int end_callback(call_t *c, int code, int why)
{
    if (why == END_LOCAL)
        return (c->role == ROLE_UAS && c->state < INV_CONNECTING) ? CB_REJECTED : CB_HANGUP;
    if (c->state == INV_CONFIRMED)
        return code / 100 == 2 ? CB_CALL_END : CB_DISCONN_ELSE;
    if (code / 100 == 2)
        return CB_CALL_END;
    if (c->role == ROLE_UAS)
        return c->state == INV_CONNECTING ? CB_ANSWER_FAIL : CB_TERMINATED;
    switch (code) {
    case 403: case 486: case 600: case 603: return CB_REJECTED;
    case 480: return CB_TEMP_UNAVAIL;
    case 408: return CB_TIMEOUT;
    default: return CB_HANGUP_FAIL;
    }
}

/* DISCONNECTED now: report it, and free the slot once the callback has run. */
static void finish_call(notes_t *ns, int cid, int code, int why)
{
    call_t *c = &g_call[cid];
    int cb = end_callback(c, code, why);
    account_t *a = acc_get(c->acc);
    c->state = INV_DISCONNECTED;
    c->ending = 1;
    c->last_code = code;
    c->end_ms = now_ms();
    if (a != NULL)
        a->last_call_status = code;
    slog("call %d %s disconnected, code %d (%s)", cid, c->remote, code, cb_def[cb].name);
    note(ns, cb, cid, code);
    if (ns->frees < 8) {
        ns->free_cid[ns->frees] = cid;
        ns->free_gen[ns->frees++] = c->gen;
    }
    update_audio(ns);
}

/* Starts tearing a call down; the end is reported after delay_ms, as a SIP transaction would. */
static void begin_end(call_t *c, int code, int why, int delay_ms)
{
    c->ending = 1;
    post(EV_END, delay_ms, (int)(c - g_call), c->gen, code, why);
}

static int find_registered(const char *user)
{
    for (int i = 0; i < MAX_ACC; i++)
        if (g_acc[i].used && g_acc[i].registered && strcmp(g_acc[i].user, user) == 0)
            return i;
    return -1;
}

/* New outgoing call from acc to a number or URI. Returns the call id or -1. */
/* Takes "?name=value&..." off uri and gives the values, %-decoded and joined by ',', in ext. */
static void uri_headers(char *uri, char *ext, size_t size)
{
    char *q = strchr(uri, '?');
    size_t n = 0;
    ext[0] = '\0';
    if (q == NULL)
        return;
    *q++ = '\0';
    while (*q != '\0') {
        char *end = q + strcspn(q, "&"), *v = strchr(q, '=');
        if (v != NULL && v < end) {
            if (n > 0 && n + 1 < size)
                ext[n++] = ',';
            for (v++; v < end && n + 1 < size; v++) {
                if (v[0] == '%' && isxdigit((unsigned char)v[1]) && isxdigit((unsigned char)v[2])) {
                    char h[3] = {v[1], v[2], '\0'};
                    ext[n++] = (char)strtol(h, NULL, 16);
                    v += 2;
                } else {
                    ext[n++] = *v;
                }
            }
        }
        q = *end != '\0' ? end + 1 : end;
    }
    ext[n] = '\0';
}

static int make_call(int acc, const char *callee)
{
    account_t *a = acc_get(acc);
    char user[64], host[128], uri[256], ext[128];
    snprintf(uri, sizeof(uri), "%s", callee);
    uri_headers(uri, ext, sizeof(ext));
    const char *p = uri;
    while (*p == ' ')
        p++;
    if (strncmp(p, "sip:", 4) == 0)
        p += 4;
    else if (strncmp(p, "sips:", 5) == 0)
        p += 5;
    snprintf(user, sizeof(user), "%.63s", p);
    char *at = strchr(user, '@');
    if (at != NULL)
        *at = '\0';
    for (char *q = user + strlen(user); q > user && q[-1] == ' '; )
        *--q = '\0';
    snprintf(host, sizeof(host), "%s", at != NULL ? strchr(p, '@') + 1 : a != NULL ? a->domain : "");
    if (!g_inited || a == NULL || user[0] == '\0')
        return -1;
    int cid = alloc_call();
    if (cid < 0)
        return -1;
    call_t *c = &g_call[cid];
    c->acc = acc;
    c->lis = a->lis;
    c->role = ROLE_UAC;
    c->state = INV_CALLING;
    snprintf(c->ext, sizeof(c->ext), "%s", ext);
    snprintf(c->callee, sizeof(c->callee), "%s", user);
    acc_uri(a, c->local, sizeof(c->local));
    snprintf(c->remote, sizeof(c->remote), "sip:%s@%s", user, host);
    slog("call %d: INVITE %s from %s via %s", cid, c->remote, c->local, a->route);
    post(EV_CALLOUT, 0, cid, c->gen, 0, 0);
    return cid;
}

/* The INVITE reached the SBC: fails there, or is routed to a local account or to the outside. */
static void on_invite(notes_t *ns, call_t *c)
{
    int cid = (int)(c - g_call);
    account_t *a = acc_get(c->acc);
    int code = a != NULL ? acc_reject_code(a) : 503;
    if (code != 0) {
        finish_call(ns, cid, code, END_REMOTE);
        return;
    }
    int target = find_registered(c->callee);
    if (target < 0) {
        /* outside party: rings, then answers */
        post(EV_RINGING, 150, cid, c->gen, 0, 0);
        post(EV_REMOTE_ANSWER, 1200, cid, c->gen, 0, 0);
        return;
    }
    int cid2 = alloc_call();
    if (cid2 < 0) {
        finish_call(ns, cid, 486, END_REMOTE);
        return;
    }
    call_t *in = &g_call[cid2];
    in->acc = target;
    in->lis = g_acc[target].lis;
    memcpy(in->ext, c->ext, sizeof(in->ext));
    in->role = ROLE_UAS;
    in->state = INV_INCOMING;
    acc_uri(&g_acc[target], in->local, sizeof(in->local));
    memcpy(in->remote, c->local, sizeof(in->remote));
    in->peer = cid;
    in->peer_gen = c->gen;
    c->peer = cid2;
    c->peer_gen = in->gen;
    slog("call %d: incoming from %s to account %d", cid2, in->remote, target);
    post(EV_INCOMING, 10, cid2, in->gen, 0, 0);
    post(EV_TIMEOUT, NO_ANSWER_MS, cid, c->gen, 0, 0);
}

/* Runs one due event with g_lock held, collecting the callbacks to make. */
static void handle_event(event_t *e, notes_t *ns)
{
    if (e->type == EV_REG || e->type == EV_UNREG) {
        account_t *a = acc_get(e->cid);
        if (a == NULL || a->reg_gen != e->gen)
            return;
        ns->lis = a->lis;
        if (e->type == EV_UNREG) {
            a->registered = 0;
            a->status = 200;
            a->expires = 0;
            slog("account %d unregistered", e->cid);
            note(ns, CB_REG, 200, 0);
            return;
        }
        int code = acc_reject_code(a);
        a->status = code == 0 ? 200 : code;
        a->registered = code == 0;
        a->expires = code == 0 ? REG_EXPIRES : 0;
        slog("account %d REGISTER %s@%s via %s: %d", e->cid, a->user, a->domain, a->route, a->status);
        note(ns, CB_REG, a->status, REG_EXPIRES);
        if (code == 0)
            post(EV_REG, (REG_EXPIRES - 30) * 1000, e->cid, a->reg_gen, 0, 0); /* refresh */
        return;
    }
    call_t *c = call_get(e->cid, e->gen);
    if (c == NULL || c->state == INV_DISCONNECTED)
        return;
    call_t *p = peer_of(c);
    int cid = e->cid;
    switch (e->type) {
    case EV_CALLOUT:
        note(ns, CB_CALLOUT, cid, 0);
        post(EV_INVITE, 30, cid, c->gen, 0, 0);
        break;
    case EV_INVITE:
        if (!c->ending)
            on_invite(ns, c);
        break;
    case EV_INCOMING:
        if (c->ending)
            break;
        ns->lis = c->lis;
        note(ns, CB_REG, 498, 1);
        note(ns, CB_INCOMING, cid, 0); /* the URI headers the caller sent, if any */
        note(ns, CB_REG, 498, 0);
        c->state = INV_EARLY; /* 180 Ringing sent */
        if (p != NULL)
            post(EV_RINGING, 10, c->peer, c->peer_gen, 0, 0);
        break;
    case EV_RINGING:
        if (!c->ending && c->state < INV_EARLY) {
            c->state = INV_EARLY;
            note(ns, CB_RINGING, cid, 0);
        }
        break;
    case EV_REMOTE_ANSWER:
        if (!c->ending && c->state < INV_CONFIRMED) {
            c->state = INV_CONFIRMED;
            c->connect_ms = now_ms();
            update_audio(ns); /* media is up once the answer's SDP is in */
            note(ns, CB_CONNECTED, cid, 0);
        }
        break;
    case EV_ANSWERED:
        if (c->ending)
            break;
        if (p == NULL || p->ending || p->state == INV_DISCONNECTED) {
            finish_call(ns, cid, 487, END_REMOTE);
            break;
        }
        p->state = c->state = INV_CONFIRMED;
        p->connect_ms = c->connect_ms = now_ms();
        update_audio(ns);
        note(ns, CB_CONNECTED, c->peer, 0);
        note(ns, CB_CONNECTED, cid, 0);
        break;
    case EV_END:
        finish_call(ns, cid, e->a, e->b);
        break;
    case EV_TIMEOUT:
        if (c->ending || c->state >= INV_CONFIRMED || (p != NULL && p->state >= INV_CONNECTING))
            break;
        finish_call(ns, cid, 408, END_REMOTE);
        if (p != NULL && !p->ending)
            begin_end(p, 487, END_REMOTE, 10);
        break;
    case EV_HOLD:
        if (c->ending || c->state != INV_CONFIRMED)
            break;
        c->held = e->a;
        slog("call %d %s", cid, e->a ? "held" : "resumed");
        if (p != NULL) {
            p->remote_held = e->a;
            if (e->a)
                note(ns, CB_HOLDING, c->peer, 0);
        }
        update_audio(ns);
        break;
    case EV_XFER:
        if (c->ending)
            break;
        /* REFER accepted: the transferee calls the target, the transferor hangs up */
        slog("call %d transferred to %s", cid, c->xfer_dest);
        if (p != NULL && !p->ending) {
            make_call(p->acc, c->xfer_dest);
            begin_end(p, 200, END_REMOTE, 20);
        }
        finish_call(ns, cid, 200, END_LOCAL);
        break;
    case EV_CXFER: {
        call_t *d = call_get(e->a, e->b);
        if (c->ending || d == NULL || d->ending)
            break;
        /* REFER with Replaces: the two remote parties are joined, the transferor leaves both */
        call_t *pd = peer_of(d);
        if (p != NULL) {
            memcpy(p->remote, d->remote, sizeof(p->remote));
            p->peer = pd != NULL ? d->peer : -1;
            p->peer_gen = pd != NULL ? d->peer_gen : 0;
        }
        if (pd != NULL) {
            memcpy(pd->remote, c->remote, sizeof(pd->remote));
            pd->peer = p != NULL ? c->peer : -1;
            pd->peer_gen = p != NULL ? c->peer_gen : 0;
        }
        c->peer = d->peer = -1;
        finish_call(ns, cid, 200, END_LOCAL);
        finish_call(ns, e->a, 200, END_LOCAL);
        break;
    }
    case EV_PLAY_DONE:
        if (!c->ending)
            note(ns, CB_PLAY_DONE, cid, 0);
        break;
    }
}

static void deliver(JNIEnv *env, notes_t *ns)
{
    for (int i = 0; i < ns->count; i++) {
        note_t *n = &ns->n[i];
        if (n->cb == CB_AUDIO) {
            if (g_audio_cls != NULL)
                (*env)->SetStaticBooleanField(env, g_audio_cls, g_audio_fid, n->a ? JNI_TRUE : JNI_FALSE);
            continue;
        }
        jclass g_cls = n->lis < g_lis_count ? g_lis[n->lis].cls : NULL;
        jmethodID mid = g_cls != NULL ? g_lis[n->lis].mid[n->cb] : NULL;
        if (mid == NULL)
            continue;
        const char *sig = cb_def[n->cb].sig;
        if (strcmp(sig, "(II)V") == 0) {
            (*env)->CallStaticVoidMethod(env, g_cls, mid, (jint)n->a, (jint)n->b);
        } else if (strcmp(sig, "(I)V") == 0) {
            (*env)->CallStaticVoidMethod(env, g_cls, mid, (jint)n->a);
        } else if (strcmp(sig, "(Z)V") == 0) {
            (*env)->CallStaticVoidMethod(env, g_cls, mid, (jboolean)(n->a != 0));
        } else if (strcmp(sig, "()V") == 0) {
            (*env)->CallStaticVoidMethod(env, g_cls, mid);
        } else {
            jstring ext = n->s[0] != '\0' ? (*env)->NewStringUTF(env, n->s) : NULL;
            (*env)->CallStaticVoidMethod(env, g_cls, mid, (jint)n->a, ext);
            if (ext != NULL)
                (*env)->DeleteLocalRef(env, ext);
        }
        if ((*env)->ExceptionCheck(env)) {
            (*env)->ExceptionDescribe(env);
            (*env)->ExceptionClear(env);
        }
    }
}

/* The stack's own thread: runs due events and makes the Java callbacks with g_lock released. */
static void *worker_main(void *arg)
{
    worker_t *w = arg;
    JNIEnv *env = NULL;
    JavaVMAttachArgs args = {JNI_VERSION_1_6, "ntxsip-worker", NULL};
    if (g_vm == NULL || (*g_vm)->AttachCurrentThreadAsDaemon(g_vm, (void **)&env, &args) != JNI_OK)
        env = NULL;
    pthread_mutex_lock(&g_lock);
    while (!w->quit) {
        if (g_events == NULL) {
            pthread_cond_wait(&g_cond, &g_lock);
            continue;
        }
        long long due = g_events->due, now = now_ms();
        if (due > now) {
            struct timespec ts;
            clock_gettime(CLOCK_MONOTONIC, &ts);
            long long ns = ts.tv_nsec + (due - now) * 1000000LL;
            ts.tv_sec += ns / 1000000000LL;
            ts.tv_nsec = ns % 1000000000LL;
            pthread_cond_timedwait(&g_cond, &g_lock, &ts);
            continue;
        }
        event_t *e = g_events;
        g_events = e->next;
        notes_t ns;
        ns.count = ns.frees = ns.lis = 0;
        handle_event(e, &ns);
        free(e);
        pthread_mutex_unlock(&g_lock);
        if (env != NULL)
            deliver(env, &ns);
        pthread_mutex_lock(&g_lock);
        for (int i = 0; i < ns.frees; i++)
            if (call_get(ns.free_cid[i], ns.free_gen[i]) != NULL)
                g_call[ns.free_cid[i]].used = 0;
    }
    pthread_mutex_unlock(&g_lock);
    free(w);
    if (env != NULL)
        (*g_vm)->DetachCurrentThread(g_vm);
    return NULL;
}

/* ---- JNI ---- */

#define FN(name) Java_com_renlelia_qixin_pjsip_NativeSipPhone_##name

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
    (void)reserved;
    pthread_condattr_t ca;
    g_vm = vm;
    pthread_condattr_init(&ca);
    pthread_condattr_setclock(&ca, CLOCK_MONOTONIC);
    pthread_cond_init(&g_cond, &ca);
    pthread_condattr_destroy(&ca);
    return JNI_VERSION_1_6;
}

JNIEXPORT jboolean JNICALL FN(JNI_1IsInited)(JNIEnv *env, jobject thiz)
{
    ensure_obj(env, thiz);
    return g_inited ? JNI_TRUE : JNI_FALSE;
}

/* Stops the stack's thread and drops its accounts, calls and pending events (g_lock held). */
static void stop_stack(void)
{
    g_worker->quit = 1;
    g_worker = NULL;
    pthread_cond_broadcast(&g_cond);
    clear_events();
    memset(g_acc, 0, sizeof(g_acc));
    memset(g_call, 0, sizeof(g_call));
    g_inited = 0;
    g_audio_active = 0;
}

/* A start of the stack begins empty, as in a new process: whatever an earlier start that was never
 * destroyed left behind (accounts, calls, pending events) is dropped first. */
JNIEXPORT jboolean JNICALL FN(JNI_1Init)(JNIEnv *env, jobject thiz, jobject ctx, jstring ring)
{
    (void)ctx;
    (void)ring;
    ensure_obj(env, thiz);
    pthread_mutex_lock(&g_lock);
    int restarted = g_inited;
    if (restarted) {
        stop_stack();
        slog("stack restarted without destroy");
    }
    if (!g_inited) {
        worker_t *w = calloc(1, sizeof(*w));
        pthread_t t;
        if (w == NULL || pthread_create(&t, NULL, worker_main, w) != 0) {
            free(w);
            pthread_mutex_unlock(&g_lock);
            return JNI_FALSE;
        }
        pthread_detach(t);
        g_worker = w;
        memcpy(g_proxy_active, g_proxy, sizeof(g_proxy));
        g_proxy_active_count = g_proxy_count;
        g_ice_active = g_ice;
        g_ice_rtcp_active = g_ice_rtcp;
        for (int i = 0; i < MAX_SLOTS; i++)
            g_tx_level[i] = g_rx_level[i] = 1.0f;
        g_inited = 1;
        slog("stack started: transports udp/tcp/tls, %d outbound proxies, ICE %s%s", g_proxy_count,
             g_ice ? "on" : "off", g_ice && !g_ice_rtcp ? " (no RTCP)" : "");
    }
    pthread_mutex_unlock(&g_lock);
    if (restarted && g_audio_cls != NULL)
        (*env)->SetStaticBooleanField(env, g_audio_cls, g_audio_fid, JNI_FALSE);
    return JNI_TRUE;
}

static int add_acc(const char *domain, const char *user, const char *authuser, const char *pwd, int lis)
{
    if (!g_inited)
        return -1;
    for (int i = 0; i < MAX_ACC; i++) {
        account_t *a = &g_acc[i];
        if (!a->used) {
            memset(a, 0, sizeof(*a));
            a->used = 1;
            snprintf(a->domain, sizeof(a->domain), "%s", domain);
            snprintf(a->user, sizeof(a->user), "%s", user);
            snprintf(a->authuser, sizeof(a->authuser), "%s", authuser);
            snprintf(a->pwd, sizeof(a->pwd), "%s", pwd);
            snprintf(a->route, sizeof(a->route), "%s", g_sbc);
            a->route_type = g_sbc_type;
            a->lis = lis;
            slog("account %d added: %s@%s", i, a->user, a->domain);
            return i;
        }
    }
    return -1;
}

static int set_registration(int acc, int renew)
{
    account_t *a = acc_get(acc);
    if (!g_inited || a == NULL)
        return -1;
    a->reg_gen++;
    a->reg_wanted = renew;
    if (renew) {
        post(EV_REG, 50, acc, a->reg_gen, 0, 0);
    } else {
        if (!a->registered)
            return PJ_EINVALIDOP;
        post(EV_UNREG, 30, acc, a->reg_gen, 0, 0);
    }
    return PJ_SUCCESS;
}

JNIEXPORT jint JNICALL FN(JNI_1addAcc)(JNIEnv *env, jobject thiz, jstring domain, jstring user,
                                      jstring authuser, jstring pwd)
{
    char d[128], u[64], au[64], p[128];
    int lis = ensure_obj(env, thiz);
    jcopy(env, domain, d, sizeof(d));
    jcopy(env, user, u, sizeof(u));
    jcopy(env, authuser, au, sizeof(au));
    jcopy(env, pwd, p, sizeof(p));
    pthread_mutex_lock(&g_lock);
    int id = add_acc(d, u, au, p, lis);
    pthread_mutex_unlock(&g_lock);
    return id;
}

JNIEXPORT jint JNICALL FN(JNI_1RegAcc)(JNIEnv *env, jobject thiz, jstring domain, jstring user, jstring pwd)
{
    char d[128], u[64], p[128];
    int lis = ensure_obj(env, thiz);
    jcopy(env, domain, d, sizeof(d));
    jcopy(env, user, u, sizeof(u));
    jcopy(env, pwd, p, sizeof(p));
    pthread_mutex_lock(&g_lock);
    int id = add_acc(d, u, u, p, lis);
    if (id >= 0)
        set_registration(id, 1);
    pthread_mutex_unlock(&g_lock);
    return id;
}

JNIEXPORT void JNICALL FN(JNI_1Destroy)(JNIEnv *env, jobject thiz)
{
    ensure_obj(env, thiz);
    pthread_mutex_lock(&g_lock);
    if (g_inited) {
        stop_stack();
        slog("stack destroyed");
    }
    pthread_mutex_unlock(&g_lock);
    if (g_audio_cls != NULL)
        (*env)->SetStaticBooleanField(env, g_audio_cls, g_audio_fid, JNI_FALSE);
}

JNIEXPORT jint JNICALL FN(JNI_1UnregAcc)(JNIEnv *env, jobject thiz, jint acc)
{
    ensure_obj(env, thiz);
    pthread_mutex_lock(&g_lock);
    int r = set_registration(acc, 0);
    pthread_mutex_unlock(&g_lock);
    return r;
}

JNIEXPORT jboolean JNICALL FN(JNI_1ModifyAcc)(JNIEnv *env, jobject thiz, jint acc, jstring domain)
{
    char d[128];
    ensure_obj(env, thiz);
    jcopy(env, domain, d, sizeof(d));
    pthread_mutex_lock(&g_lock);
    account_t *a = acc_get(acc);
    int ok = g_inited && a != NULL;
    if (ok) {
        snprintf(a->domain, sizeof(a->domain), "%s", d);
        snprintf(a->route, sizeof(a->route), "%s", g_sbc);
        a->route_type = g_sbc_type;
        slog("account %d modified: domain %s via %s", acc, a->domain, a->route);
        if (a->reg_wanted)
            set_registration(acc, 1);
    }
    pthread_mutex_unlock(&g_lock);
    return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jint JNICALL FN(JNI_1SetRegistration)(JNIEnv *env, jobject thiz, jint acc, jboolean renew)
{
    ensure_obj(env, thiz);
    pthread_mutex_lock(&g_lock);
    int r = set_registration(acc, renew);
    pthread_mutex_unlock(&g_lock);
    return r;
}

JNIEXPORT jint JNICALL FN(JNI_1MakeCall)(JNIEnv *env, jobject thiz, jint acc, jstring callee)
{
    char to[256];
    ensure_obj(env, thiz);
    jcopy(env, callee, to, sizeof(to));
    pthread_mutex_lock(&g_lock);
    int cid = make_call(acc, to);
    pthread_mutex_unlock(&g_lock);
    return cid;
}

JNIEXPORT jboolean JNICALL FN(JNI_1AnswerCall)(JNIEnv *env, jobject thiz, jint cid)
{
    ensure_obj(env, thiz);
    pthread_mutex_lock(&g_lock);
    call_t *c = call_live(cid);
    int ok = c != NULL && c->role == ROLE_UAS && c->state < INV_CONNECTING;
    if (ok) {
        c->state = INV_CONNECTING; /* 200 OK sent, waiting for ACK */
        post(EV_ANSWERED, 20, cid, c->gen, 0, 0);
    }
    pthread_mutex_unlock(&g_lock);
    return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL FN(JNI_1RejectCall)(JNIEnv *env, jobject thiz, jint cid, jint code)
{
    ensure_obj(env, thiz);
    if (code <= 0)
        code = 603;
    pthread_mutex_lock(&g_lock);
    call_t *c = call_live(cid);
    int ok = c != NULL && c->role == ROLE_UAS && c->state < INV_CONNECTING && code >= 300 && code < 700;
    if (ok) {
        call_t *p = peer_of(c);
        begin_end(c, code, END_LOCAL, 10);
        if (p != NULL && !p->ending)
            begin_end(p, code, END_REMOTE, 20);
    }
    pthread_mutex_unlock(&g_lock);
    return ok ? JNI_TRUE : JNI_FALSE;
}

static jboolean hold(JNIEnv *env, jobject thiz, jint cid, int on)
{
    ensure_obj(env, thiz);
    pthread_mutex_lock(&g_lock);
    call_t *c = call_live(cid);
    int ok = c != NULL && c->state == INV_CONFIRMED && c->held != on;
    if (ok)
        post(EV_HOLD, 20, cid, c->gen, on, 0); /* re-INVITE */
    pthread_mutex_unlock(&g_lock);
    return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL FN(JNI_1HoldCall)(JNIEnv *env, jobject thiz, jint cid)
{
    return hold(env, thiz, cid, 1);
}

JNIEXPORT jboolean JNICALL FN(JNI_1UnholdCall)(JNIEnv *env, jobject thiz, jint cid)
{
    return hold(env, thiz, cid, 0);
}

JNIEXPORT jboolean JNICALL FN(JNI_1HangupCall)(JNIEnv *env, jobject thiz, jint cid)
{
    ensure_obj(env, thiz);
    pthread_mutex_lock(&g_lock);
    call_t *c = call_live(cid);
    if (c != NULL) {
        /* BYE once answered, 603 Decline for a ringing incoming call, CANCEL (487) otherwise */
        int code = c->state >= INV_CONNECTING ? 200 : c->role == ROLE_UAS ? 603 : 487;
        call_t *p = peer_of(c);
        begin_end(c, code, END_LOCAL, 10);
        if (p != NULL && !p->ending)
            begin_end(p, code, END_REMOTE, 20);
    }
    pthread_mutex_unlock(&g_lock);
    return c != NULL ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL FN(JNI_1BlindXfer)(JNIEnv *env, jobject thiz, jint cid, jstring other)
{
    char dest[64];
    ensure_obj(env, thiz);
    jcopy(env, other, dest, sizeof(dest));
    pthread_mutex_lock(&g_lock);
    call_t *c = call_live(cid);
    int ok = c != NULL && c->state == INV_CONFIRMED && dest[0] != '\0';
    if (ok) {
        snprintf(c->xfer_dest, sizeof(c->xfer_dest), "%s", dest);
        post(EV_XFER, 20, cid, c->gen, 0, 0);
    }
    pthread_mutex_unlock(&g_lock);
    return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL FN(JNI_1ConsultXfer)(JNIEnv *env, jobject thiz, jint cid, jint dest_cid)
{
    ensure_obj(env, thiz);
    pthread_mutex_lock(&g_lock);
    call_t *c = call_live(cid), *d = call_live(dest_cid);
    int ok = c != NULL && d != NULL && c != d && c->state == INV_CONFIRMED && d->state == INV_CONFIRMED;
    if (ok)
        post(EV_CXFER, 20, cid, c->gen, dest_cid, d->gen);
    pthread_mutex_unlock(&g_lock);
    return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL FN(JNI_1SendDtmf)(JNIEnv *env, jobject thiz, jint cid, jstring digits)
{
    char d[64];
    ensure_obj(env, thiz);
    jcopy(env, digits, d, sizeof(d));
    int ok = d[0] != '\0' && strspn(d, "0123456789*#ABCDabcd") == strlen(d);
    pthread_mutex_lock(&g_lock);
    call_t *c = call_live(cid);
    ok = ok && c != NULL && c->state == INV_CONFIRMED;
    if (ok) {
        /* RFC 2833 events; both ends keep the last digits for the call dump */
        call_t *p = peer_of(c);
        char *bufs[2] = {c->dtmf_sent, p != NULL ? p->dtmf_recv : NULL};
        for (int i = 0; i < 2; i++) {
            if (bufs[i] == NULL)
                continue;
            size_t have = strlen(bufs[i]), add = strlen(d), cap = sizeof(c->dtmf_sent) - 1;
            if (have + add > cap) {
                size_t drop = have + add - cap < have ? have + add - cap : have;
                memmove(bufs[i], bufs[i] + drop, have - drop + 1);
                have -= drop;
            }
            snprintf(bufs[i] + have, cap + 1 - have, "%s", d);
        }
        slog("call %d DTMF %s", cid, d);
    }
    pthread_mutex_unlock(&g_lock);
    return ok ? JNI_TRUE : JNI_FALSE;
}

/* Plays a WAV file into the call; onPlayFileDone follows when its length has passed. */
JNIEXPORT jboolean JNICALL FN(JNI_1PlayFile)(JNIEnv *env, jobject thiz, jint cid, jstring filename)
{
    char path[PATH_MAX];
    unsigned char h[44];
    struct stat st = {0};
    ensure_obj(env, thiz);
    jcopy(env, filename, path, sizeof(path));
    FILE *f = fopen(path, "rb");
    int ok = f != NULL && fstat(fileno(f), &st) == 0 && fread(h, 1, sizeof(h), f) == sizeof(h)
             && memcmp(h, "RIFF", 4) == 0 && memcmp(h + 8, "WAVE", 4) == 0;
    if (f != NULL)
        fclose(f);
    long long byte_rate = ok ? (h[28] | h[29] << 8 | h[30] << 16 | (long long)h[31] << 24) : 0;
    ok = ok && byte_rate > 0;
    pthread_mutex_lock(&g_lock);
    call_t *c = call_live(cid);
    ok = ok && c != NULL && c->state == INV_CONFIRMED;
    if (ok)
        post(EV_PLAY_DONE, (int)((st.st_size - 44) * 1000 / byte_rate), cid, c->gen, 0, 0);
    pthread_mutex_unlock(&g_lock);
    return ok ? JNI_TRUE : JNI_FALSE;
}

static jstring tel(JNIEnv *env, jobject thiz, jint cid, int local)
{
    char buf[200];
    ensure_obj(env, thiz);
    pthread_mutex_lock(&g_lock);
    call_t *c = call_get(cid, -1);
    snprintf(buf, sizeof(buf), "%s", c == NULL ? "" : local ? c->local : c->remote);
    pthread_mutex_unlock(&g_lock);
    return (*env)->NewStringUTF(env, buf);
}

JNIEXPORT jstring JNICALL FN(JNI_1GetLocalTel)(JNIEnv *env, jobject thiz, jint cid)
{
    return tel(env, thiz, cid, 1);
}

JNIEXPORT jstring JNICALL FN(JNI_1GetRemoteTel)(JNIEnv *env, jobject thiz, jint cid)
{
    return tel(env, thiz, cid, 0);
}

static int acc_field(JNIEnv *env, jobject thiz, int acc, int last_call)
{
    ensure_obj(env, thiz);
    pthread_mutex_lock(&g_lock);
    account_t *a = acc_get(acc);
    int r = a == NULL ? -1 : last_call ? a->last_call_status : a->status;
    pthread_mutex_unlock(&g_lock);
    return r;
}

JNIEXPORT jint JNICALL FN(JNI_1GetAccStatusCode)(JNIEnv *env, jobject thiz, jint acc)
{
    return acc_field(env, thiz, acc, 0);
}

JNIEXPORT jint JNICALL FN(JNI_1GetLastCallStatusCode)(JNIEnv *env, jobject thiz, jint acc)
{
    return acc_field(env, thiz, acc, 1);
}

JNIEXPORT jint JNICALL FN(JNI_1GetAccCount)(JNIEnv *env, jobject thiz)
{
    int n = 0;
    ensure_obj(env, thiz);
    pthread_mutex_lock(&g_lock);
    for (int i = 0; i < MAX_ACC; i++)
        n += g_acc[i].used;
    pthread_mutex_unlock(&g_lock);
    return n;
}

JNIEXPORT jint JNICALL FN(JNI_1GetInCallCount)(JNIEnv *env, jobject thiz)
{
    int n = 0;
    ensure_obj(env, thiz);
    pthread_mutex_lock(&g_lock);
    for (int i = 0; i < MAX_CALLS; i++)
        n += g_call[i].used && g_call[i].state != INV_DISCONNECTED;
    pthread_mutex_unlock(&g_lock);
    return n;
}

JNIEXPORT jint JNICALL FN(JNI_1GetCallState)(JNIEnv *env, jobject thiz, jint cid)
{
    ensure_obj(env, thiz);
    pthread_mutex_lock(&g_lock);
    call_t *c = call_get(cid, -1);
    int r = c == NULL ? -1 : c->state;
    pthread_mutex_unlock(&g_lock);
    return r;
}

JNIEXPORT jint JNICALL FN(JNI_1GetCallRole)(JNIEnv *env, jobject thiz, jint cid)
{
    ensure_obj(env, thiz);
    pthread_mutex_lock(&g_lock);
    call_t *c = call_get(cid, -1);
    int r = c == NULL ? -1 : c->role;
    pthread_mutex_unlock(&g_lock);
    return r;
}

/* Slot 0 is the sound device; slot cid+1 belongs to call cid. */
static int adjust_level(JNIEnv *env, jobject thiz, int slot, float level, float *levels)
{
    ensure_obj(env, thiz);
    pthread_mutex_lock(&g_lock);
    int r = !g_inited ? PJ_EINVALIDOP
          : slot < 0 || slot >= MAX_SLOTS || level < 0.0f || (slot > 0 && call_get(slot - 1, -1) == NULL) ? PJ_EINVAL
          : PJ_SUCCESS;
    if (r == PJ_SUCCESS)
        levels[slot] = level;
    pthread_mutex_unlock(&g_lock);
    return r;
}

JNIEXPORT jint JNICALL FN(JNI_1ConfAdjustTxLevel)(JNIEnv *env, jobject thiz, jint slot, jfloat level)
{
    return adjust_level(env, thiz, slot, level, g_tx_level);
}

JNIEXPORT jint JNICALL FN(JNI_1ConfAdjustRxLevel)(JNIEnv *env, jobject thiz, jint slot, jfloat level)
{
    return adjust_level(env, thiz, slot, level, g_rx_level);
}

JNIEXPORT void JNICALL FN(JNI_1SetSBC)(JNIEnv *env, jobject thiz, jint type, jstring sbc)
{
    ensure_obj(env, thiz);
    pthread_mutex_lock(&g_lock);
    jcopy(env, sbc, g_sbc, sizeof(g_sbc));
    g_sbc_type = type;
    pthread_mutex_unlock(&g_lock);
}

JNIEXPORT void JNICALL FN(JNI_1EnableICE)(JNIEnv *env, jobject thiz, jboolean enable, jboolean rtcp)
{
    ensure_obj(env, thiz);
    pthread_mutex_lock(&g_lock);
    g_ice = enable;
    g_ice_rtcp = rtcp;
    pthread_mutex_unlock(&g_lock);
}

JNIEXPORT void JNICALL FN(JNI_1AddOutboundProxy)(JNIEnv *env, jobject thiz, jstring uri)
{
    ensure_obj(env, thiz);
    pthread_mutex_lock(&g_lock);
    if (g_proxy_count < MAX_PROXY)
        jcopy(env, uri, g_proxy[g_proxy_count++], sizeof(g_proxy[0]));
    pthread_mutex_unlock(&g_lock);
}

JNIEXPORT void JNICALL FN(JNI_1RemoveAllOutboundProxy)(JNIEnv *env, jobject thiz)
{
    ensure_obj(env, thiz);
    pthread_mutex_lock(&g_lock);
    g_proxy_count = 0;
    pthread_mutex_unlock(&g_lock);
}

static const char *state_name(int s)
{
    static const char *names[] = {"NULL", "CALLING", "INCOMING", "EARLY", "CONNECTING", "CONFIRMED", "DISCONNECTED"};
    return s >= 0 && s <= INV_DISCONNECTED ? names[s] : "?";
}

JNIEXPORT jstring JNICALL FN(JNI_1GetCallDump)(JNIEnv *env, jclass cls, jint cid)
{
    char buf[2048] = "";
    ensure_class(env, cls);
    pthread_mutex_lock(&g_lock);
    call_t *c = call_get(cid, -1);
    if (c != NULL) {
        account_t *a = acc_get(c->acc);
        long long end = c->end_ms ? c->end_ms : now_ms();
        long long talk = c->connect_ms ? end - c->connect_ms : 0;
        snprintf(buf, sizeof(buf),
                 "Call #%d (%s) %s, last code %d\n"
                 "  local: %s\n  remote: %s\n"
                 "  duration %lld.%03lld s, connected %lld.%03lld s%s\n"
                 "  route: %s (%s), ICE %s\n"
                 "  audio PCMU/8000: tx %lld pkt, rx %lld pkt, loss 0%%, jitter 0 ms, "
                 "tx level %.2f, rx level %.2f, mic level %.2f\n"
                 "  DTMF sent \"%s\", received \"%s\"\n",
                 cid, c->role == ROLE_UAC ? "UAC" : "UAS", state_name(c->state), c->last_code,
                 c->local, c->remote, (end - c->start_ms) / 1000, (end - c->start_ms) % 1000,
                 talk / 1000, talk % 1000, c->held ? ", on hold" : "",
                 a != NULL && a->route[0] ? a->route : "direct",
                 a == NULL ? "-" : a->route_type == 3 ? "TLS" : a->route_type == 2 ? "TCP" : "UDP",
                 g_ice_active ? "on" : "off", talk / 20, talk / 20, g_tx_level[cid + 1],
                 g_rx_level[cid + 1], g_rx_level[0], c->dtmf_sent, c->dtmf_recv);
    }
    pthread_mutex_unlock(&g_lock);
    return (*env)->NewStringUTF(env, buf);
}

/* A timer the Java side (TimerWrapper) was asked to run has fired: run that event now. */
JNIEXPORT void JNICALL FN(JNI_1pj_1timer_1fire)(JNIEnv *env, jclass cls, jint id)
{
    ensure_class(env, cls);
    pthread_mutex_lock(&g_lock);
    event_t **p = &g_events;
    while (*p != NULL && (*p)->id != id)
        p = &(*p)->next;
    if (*p != NULL) {
        event_t *e = *p;
        *p = e->next;
        e->due = now_ms();
        e->next = g_events;
        g_events = e;
        pthread_cond_broadcast(&g_cond);
    }
    pthread_mutex_unlock(&g_lock);
}

JNIEXPORT void JNICALL FN(JNI_1SdcardPath)(JNIEnv *env, jclass cls, jstring path)
{
    char p[PATH_MAX];
    ensure_class(env, cls);
    jcopy(env, path, p, sizeof(p) - 32);
    pthread_mutex_lock(&g_lock);
    if (p[0] == '\0')
        g_log_dir[0] = '\0';
    else
        snprintf(g_log_dir, sizeof(g_log_dir), "%s%sapplication_log/", p, p[strlen(p) - 1] == '/' ? "" : "/");
    pthread_mutex_unlock(&g_lock);
}

JNIEXPORT void JNICALL FN(JNI_1SetWriteLogFile)(JNIEnv *env, jclass cls, jboolean enabled)
{
    ensure_class(env, cls);
    g_write_log = enabled;
}

/* 1 good while a confirmed call carries audio (nothing is lost here), 0 unknown otherwise. */
JNIEXPORT jint JNICALL FN(JNI_1GetVoipNetQuality)(JNIEnv *env, jclass cls, jint cid)
{
    ensure_class(env, cls);
    pthread_mutex_lock(&g_lock);
    call_t *c = call_get(cid, -1);
    int q = c != NULL && c->state == INV_CONFIRMED && !c->held && !c->remote_held ? 1 : 0;
    pthread_mutex_unlock(&g_lock);
    return q;
}
