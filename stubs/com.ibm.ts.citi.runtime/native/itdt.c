/*
 * Stand-in for the engine's native library libitdt64.so: implements the four native methods of
 * com.ibm.ts.citi.socket.JniServer by relaying the bean frames over TCP to the engine stand-in
 * (stubs/engine), whose address it reads from the -C config file (ENGINE_HOST=, ENGINE_PORT=).
 * -D names the drive definitions file (must be readable), -LP the log folder (it holds the lock
 * that keeps a second instance out unless multiple ones are allowed), -DDA turns dump attaching
 * off: the package information bean (_ID 121) then carries ATTACH_DUMPS_2_BLOB OFF, else ON.
 * When the engine goes away, receive returns one bean with _CONFIG_NAME
 * seq_ITDT-SocketLostConnection, then waits for the cleanup.
 */
#include <jni.h>
#include <netdb.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <fcntl.h>
#include <unistd.h>
#include <sys/file.h>
#include <sys/socket.h>

#define TAG_END 2
#define TAG_KEY 3
#define TAG_STRING 0x1000001
#define TAG_BOOLEAN 0x1000002
#define TAG_ULONG 0x1000004

static int sock = -1, lock_fd = -1, lost = 0, cleaning = 0, attach_dumps = 1;
static pthread_mutex_t mutex = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t cleaned = PTHREAD_COND_INITIALIZER;

static unsigned int be32(const unsigned char *p) {
    return (unsigned int) p[0] << 24 | p[1] << 16 | p[2] << 8 | p[3];
}

static void put32(unsigned char *p, unsigned int v) {
    p[0] = v >> 24; p[1] = v >> 16; p[2] = v >> 8; p[3] = v;
}

/* Appends a frame (length, tag, body) at out; returns its size. */
static int frame(unsigned char *out, unsigned int tag, const void *body, int len) {
    put32(out, len + 8);
    put32(out + 4, tag);
    memcpy(out + 8, body, len);
    return len + 8;
}

static int send_all(const unsigned char *p, int len) {
    while (len > 0) {
        ssize_t n = send(sock, p, len, MSG_NOSIGNAL);
        if (n <= 0) return -1;
        p += n; len -= n;
    }
    return 0;
}

static int recv_all(unsigned char *p, int len) {
    while (len > 0) {
        ssize_t n = recv(sock, p, len, 0);
        if (n <= 0) return -1;
        p += n; len -= n;
    }
    return 0;
}

static int connect_engine(const char *host, const char *port) {
    struct addrinfo hints, *res, *ai;
    int fd = -1;
    memset(&hints, 0, sizeof hints);
    hints.ai_socktype = SOCK_STREAM;
    if (getaddrinfo(host, port, &hints, &res) != 0) return -1;
    for (ai = res; ai != NULL && fd < 0; ai = ai->ai_next) {
        fd = socket(ai->ai_family, ai->ai_socktype, ai->ai_protocol);
        if (fd >= 0 && connect(fd, ai->ai_addr, ai->ai_addrlen) != 0) {
            close(fd);
            fd = -1;
        }
    }
    freeaddrinfo(res);
    return fd;
}

/* 0 OK, 1 failed, 5 already started (the library's own codes). */
JNIEXPORT jint JNICALL Java_com_ibm_ts_citi_socket_JniServer_itdtInitLibrary(JNIEnv *env, jobject self,
        jobjectArray parameters, jboolean allowMultiple) {
    char cfg[4096] = "", ubv[4096] = "", logdir[4096] = "", host[512] = "", port[512] = "", line[512];
    int i, n = (*env)->GetArrayLength(env, parameters);
    attach_dumps = 1;
    for (i = 0; i < n; i++) {
        jstring js = (jstring) (*env)->GetObjectArrayElement(env, parameters, i);
        jstring next = i + 1 < n ? (jstring) (*env)->GetObjectArrayElement(env, parameters, i + 1) : NULL;
        const char *s = js ? (*env)->GetStringUTFChars(env, js, NULL) : NULL;
        const char *v = next ? (*env)->GetStringUTFChars(env, next, NULL) : NULL;
        if (s && v && strcmp(s, "-C") == 0) snprintf(cfg, sizeof cfg, "%s", v);
        if (s && v && strcmp(s, "-D") == 0) snprintf(ubv, sizeof ubv, "%s", v);
        if (s && v && strcmp(s, "-LP") == 0) snprintf(logdir, sizeof logdir, "%s", v);
        if (s && strcmp(s, "-DDA") == 0) attach_dumps = 0;
        if (s) (*env)->ReleaseStringUTFChars(env, js, s);
        if (v) (*env)->ReleaseStringUTFChars(env, next, v);
    }
    if (access(ubv, R_OK) != 0) return 1;
    FILE *f = fopen(cfg, "r");
    if (f == NULL) return 1;
    while (fgets(line, sizeof line, f)) {
        line[strcspn(line, "\r\n")] = 0;
        if (strncmp(line, "ENGINE_HOST=", 12) == 0) snprintf(host, sizeof host, "%s", line + 12);
        if (strncmp(line, "ENGINE_PORT=", 12) == 0) snprintf(port, sizeof port, "%s", line + 12);
    }
    fclose(f);
    if (!host[0] || !port[0]) return 1;
    pthread_mutex_lock(&mutex);
    if (!allowMultiple) {
        char lock[4200];
        snprintf(lock, sizeof lock, "%s/itdt.lock", logdir[0] ? logdir : ".");
        int fd = open(lock, O_RDWR | O_CREAT, 0644);
        if (fd >= 0 && flock(fd, LOCK_EX | LOCK_NB) != 0) {
            close(fd);
            pthread_mutex_unlock(&mutex);
            return 5;
        }
        if (lock_fd >= 0) close(lock_fd);
        lock_fd = fd;
    }
    if (sock >= 0) close(sock);
    sock = connect_engine(host, port);
    if (sock < 0 && lock_fd >= 0) {
        close(lock_fd);
        lock_fd = -1;
    }
    lost = 0;
    cleaning = 0;
    pthread_mutex_unlock(&mutex);
    return sock >= 0 ? 0 : 1;
}

JNIEXPORT jint JNICALL Java_com_ibm_ts_citi_socket_JniServer_itdtCleanupLibrary(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&mutex);
    cleaning = 1;
    if (sock >= 0) shutdown(sock, SHUT_RDWR);
    if (lock_fd >= 0) close(lock_fd);
    lock_fd = -1;
    pthread_cond_broadcast(&cleaned);
    pthread_mutex_unlock(&mutex);
    return 0;
}

/* Sends the frames; a package information bean gets ATTACH_DUMPS_2_BLOB before its END frame. */
JNIEXPORT void JNICALL Java_com_ibm_ts_citi_socket_JniServer_sendDataBeanRaw(JNIEnv *env, jobject self,
        jbyteArray msg) {
    int len = msg ? (*env)->GetArrayLength(env, msg) : 0, off = 0, end = -1, is_info = 0, was_id = 0;
    unsigned char *buf = malloc(len + 64);
    if (buf == NULL || sock < 0 || cleaning) { free(buf); return; }
    (*env)->GetByteArrayRegion(env, msg, 0, len, (jbyte *) buf);
    while (off + 8 <= len) {
        unsigned int flen = be32(buf + off), tag = be32(buf + off + 4);
        if (flen < 8 || off + flen > (unsigned int) len) break;
        if (tag == TAG_ULONG && was_id && flen == 12 && be32(buf + off + 8) == 121) is_info = 1;
        was_id = tag == TAG_KEY && flen == 11 && memcmp(buf + off + 8, "_ID", 3) == 0;
        if (tag == TAG_END) end = off;
        off += flen;
    }
    if (is_info && end >= 0) {
        const char *value = attach_dumps ? "ON" : "OFF";
        len = end;
        len += frame(buf + len, TAG_KEY, "ATTACH_DUMPS_2_BLOB", 19);
        len += frame(buf + len, TAG_STRING, value, strlen(value));
        len += frame(buf + len, TAG_END, "", 0);
    }
    send_all(buf, len);
    free(buf);
}

/* The frames of one bean; NULL after the cleanup. */
JNIEXPORT jbyteArray JNICALL Java_com_ibm_ts_citi_socket_JniServer_receiveDataBeanRaw(JNIEnv *env, jobject self) {
    unsigned char head[8], *data = NULL, lostbean[128];
    int size = 0, cap = 0, done = 0, failed = 0;
    jbyteArray result;
    if (sock < 0 || cleaning) return NULL;
    if (lost) {
        pthread_mutex_lock(&mutex);
        while (!cleaning) pthread_cond_wait(&cleaned, &mutex);
        pthread_mutex_unlock(&mutex);
        return NULL;
    }
    while (!done) {
        unsigned int flen;
        if (recv_all(head, 8) != 0 || (flen = be32(head)) < 8) { failed = 1; break; }
        if (size + (int) flen > cap) {
            cap = (size + flen) * 2;
            data = realloc(data, cap);
        }
        memcpy(data + size, head, 8);
        if (recv_all(data + size + 8, flen - 8) != 0) { failed = 1; break; }
        size += flen;
        done = be32(head + 4) == TAG_END;
    }
    if (failed) {
        free(data);
        if (cleaning) return NULL;
        lost = 1;
        unsigned char t = 1;
        size = frame(lostbean, 1, "", 0);
        size += frame(lostbean + size, TAG_KEY, "_VALID", 6);
        size += frame(lostbean + size, TAG_BOOLEAN, &t, 1);
        size += frame(lostbean + size, TAG_KEY, "_CONFIG_NAME", 12);
        size += frame(lostbean + size, TAG_STRING, "seq_ITDT-SocketLostConnection", 29);
        size += frame(lostbean + size, TAG_END, "", 0);
        data = lostbean;
    }
    result = (*env)->NewByteArray(env, size);
    (*env)->SetByteArrayRegion(env, result, 0, size, (jbyte *) data);
    if (data != lostbean) free(data);
    return result;
}
