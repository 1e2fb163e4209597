/*
 * Stand-in for the app's native SIP layer (libnsip-demo), whose real VoIP engine can't be had here.
 * It implements the native methods the Java side calls (JNIBridge, AudioTrackWrapper.prepareAndSendAudio,
 * ChatFragment.readIMContent) over a small UDP protocol to stubs/sip-server/SipServer.java, and reports
 * events to JNIListener as datagrams [code][len][text] on this host's port 50125.
 */
#include <jni.h>
#include <netdb.h>
#include <netinet/in.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/time.h>
#include <time.h>
#include <unistd.h>

#define LISTENER_PORT 50125
#define DEFAULT_SIP_PORT 5060

enum { CALL_NONE, CALL_DIALING, CALL_RINGING, CALL_TALKING };

struct im {
    char *peer;
    char *text;
    struct im *next;
};

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t reg_answered = PTHREAD_COND_INITIALIZER;
static int server_sock = -1;
static int event_sock = -1;
static struct sockaddr_in server_addr;
static pthread_t receiver;
static volatile int closing;
static int reg_answer;          /* 0: none yet, 1: registered, -1: refused */
static int registered;
static int call_state = CALL_NONE;
static char user[128];
static struct im *ims;

static pthread_once_t event_sock_once = PTHREAD_ONCE_INIT;
static struct sockaddr_in listener_addr;

/* Opens the event socket and finds InetAddress.getLocalHost():50125, once. */
static void open_event_sock(void) {
    char host[256];
    struct addrinfo hints, *found;

    memset(&hints, 0, sizeof hints);
    hints.ai_family = AF_INET;
    hints.ai_socktype = SOCK_DGRAM;
    if (gethostname(host, sizeof host) != 0 || getaddrinfo(host, NULL, &hints, &found) != 0) {
        return;
    }
    memcpy(&listener_addr, found->ai_addr, sizeof listener_addr);
    listener_addr.sin_port = htons(LISTENER_PORT);
    freeaddrinfo(found);
    event_sock = socket(AF_INET, SOCK_DGRAM, 0);
}

/* Sends one event to JNIListener. */
static void report(int code, const char *text) {
    unsigned char buf[2 + 127];
    size_t len = strlen(text) > 127 ? 127 : strlen(text);

    pthread_once(&event_sock_once, open_event_sock);
    if (event_sock < 0) {
        return;
    }
    buf[0] = (unsigned char) code;
    buf[1] = (unsigned char) len;
    memcpy(buf + 2, text, len);
    sendto(event_sock, buf, 2 + len, 0, (struct sockaddr *) &listener_addr, sizeof listener_addr);
}

static void send_server(const void *data, size_t len) {
    if (server_sock >= 0) {
        sendto(server_sock, data, len, 0, (struct sockaddr *) &server_addr, sizeof server_addr);
    }
}

static void send_text(const char *text) {
    send_server(text, strlen(text));
}

static void handle(char *message) {
    char text[300];
    char *arg = strchr(message, ' ');
    if (arg != NULL) {
        *arg++ = 0;
    } else {
        arg = "";
    }
    pthread_mutex_lock(&lock);
    if (strcmp(message, "REGISTERED") == 0) {
        registered = 1;
        reg_answer = 1;
        pthread_cond_broadcast(&reg_answered);
        snprintf(text, sizeof text, "Registered as %s", arg);
        report(15, text);
    } else if (strcmp(message, "FORBIDDEN") == 0) {
        registered = 0;
        reg_answer = -1;
        pthread_cond_broadcast(&reg_answered);
        report(21, "");
    } else if (strcmp(message, "INVITE") == 0) {
        call_state = CALL_RINGING;
        report(16, arg);
    } else if (strcmp(message, "ANSWERED") == 0) {
        call_state = CALL_TALKING;
        report(19, "");
    } else if (strcmp(message, "BYE") == 0) {
        call_state = CALL_NONE;
        report(18, "");
    } else if (strcmp(message, "NOTFOUND") == 0) {
        snprintf(text, sizeof text, "%s is not reachable", arg);
        report(15, text);
        if (call_state == CALL_DIALING) {
            call_state = CALL_NONE;
            report(18, "");
        }
    } else if (strcmp(message, "MESSAGE") == 0) {
        /* "MESSAGE from text": kept until readIMContent(from) takes it */
        char *body = strchr(arg, ' ');
        if (body != NULL) {
            struct im *im = calloc(1, sizeof *im), **last = &ims;
            *body++ = 0;
            im->peer = strdup(arg);
            im->text = strdup(body);
            while (*last != NULL) {
                last = &(*last)->next;
            }
            *last = im;
            snprintf(text, sizeof text, "%s:%s", arg, body);
            report(20, text);
        }
    }
    /* DTMF and AUDIO from the peer have no listener event */
    pthread_mutex_unlock(&lock);
}

static void *receive_loop(void *unused) {
    static char buf[65536];
    int sock = server_sock;
    while (!closing) {
        ssize_t n = recv(sock, buf, sizeof buf - 1, 0);
        if (n < 0) {
            continue;   /* the receive timeout lets JNIclose stop this loop */
        }
        buf[n] = 0;
        handle(buf);
    }
    return unused;
}

/* Points the layer at host[:port], opening its socket once. Returns 0, or -1 with event 23. */
static int open_layer(const char *address) {
    char host[256];
    int port = DEFAULT_SIP_PORT;
    struct addrinfo hints, *found;
    char *colon;

    snprintf(host, sizeof host, "%s", address);
    colon = strrchr(host, ':');
    if (colon != NULL) {
        *colon = 0;
        port = atoi(colon + 1);
    }
    memset(&hints, 0, sizeof hints);
    hints.ai_family = AF_INET;
    hints.ai_socktype = SOCK_DGRAM;
    if (getaddrinfo(host, NULL, &hints, &found) != 0) {
        report(22, "");
        return -1;
    }
    memcpy(&server_addr, found->ai_addr, sizeof server_addr);
    server_addr.sin_port = htons(port);
    freeaddrinfo(found);
    if (server_sock < 0) {
        struct timeval timeout = {0, 200000};
        server_sock = socket(AF_INET, SOCK_DGRAM, 0);
        if (server_sock < 0 || setsockopt(server_sock, SOL_SOCKET, SO_RCVTIMEO, &timeout, sizeof timeout) != 0 || pthread_create(&receiver, NULL, receive_loop, NULL) != 0) {
            report(23, "");
            return -1;
        }
    }
    return 0;
}

/* Splits "user!password!host[:port]!token" into its four fields. */
static int split_credentials(char *credentials, char *fields[4]) {
    int i;
    for (i = 0; i < 4; i++) {
        fields[i] = credentials;
        credentials = strchr(credentials, '!');
        if (credentials == NULL) {
            return i >= 2;
        }
        *credentials++ = 0;
    }
    return 1;
}

static char *copy_string(JNIEnv *env, jstring string) {
    const char *chars = (*env)->GetStringUTFChars(env, string, NULL);
    char *copy = strdup(chars);
    (*env)->ReleaseStringUTFChars(env, string, chars);
    return copy;
}

JNIEXPORT jint JNICALL Java_com_calremex_demo_JNIBridge_init(JNIEnv *env, jobject self, jstring credentials) {
    char *copy = copy_string(env, credentials), *fields[4] = {"", "", "", ""};
    int result = split_credentials(copy, fields) ? open_layer(fields[2]) : -1;
    free(copy);
    return result;
}

JNIEXPORT jint JNICALL Java_com_calremex_demo_JNIBridge_register(JNIEnv *env, jobject self, jstring credentials) {
    char *copy = copy_string(env, credentials), *fields[4] = {"", "", "", ""};
    char message[1024];
    struct timespec deadline;
    int result;

    if (!split_credentials(copy, fields) || open_layer(fields[2]) != 0) {
        free(copy);
        return -1;
    }
    pthread_mutex_lock(&lock);
    snprintf(user, sizeof user, "%s", fields[0]);
    reg_answer = 0;
    snprintf(message, sizeof message, "REGISTER %s %s %s", fields[0], fields[1], fields[3]);
    free(copy);
    send_text(message);
    clock_gettime(CLOCK_REALTIME, &deadline);
    deadline.tv_sec += 3;
    while (reg_answer == 0) {
        if (pthread_cond_timedwait(&reg_answered, &lock, &deadline) != 0) {
            break;
        }
    }
    if (reg_answer == 0) {
        registered = 0;
        report(22, "");
    }
    result = reg_answer == 1 ? 0 : 1;
    pthread_mutex_unlock(&lock);
    return result;
}

JNIEXPORT jint JNICALL Java_com_calremex_demo_JNIBridge_JNIclose(JNIEnv *env, jobject self) {
    if (server_sock >= 0) {
        closing = 1;
        pthread_join(receiver, NULL);
        close(server_sock);
        server_sock = -1;
        closing = 0;
    }
    registered = 0;
    call_state = CALL_NONE;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_calremex_demo_JNIBridge_dial(JNIEnv *env, jobject self, jstring dest, jstring from) {
    char message[300];
    char *callee;
    if (!registered) {
        return 1;
    }
    callee = copy_string(env, dest);
    snprintf(message, sizeof message, "INVITE %s", callee);
    free(callee);
    call_state = CALL_DIALING;
    send_text(message);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_calremex_demo_JNIBridge_hangUp(JNIEnv *env, jobject self) {
    send_text("BYE");
    call_state = CALL_NONE;
    report(18, "");
    return 0;
}

JNIEXPORT jint JNICALL Java_com_calremex_demo_JNIBridge_answer(JNIEnv *env, jobject self) {
    send_text("ANSWER");
    call_state = CALL_TALKING;
    report(19, "");
    return 0;
}

/* CallActivity passes '#' as 10 and '*' as 11. */
JNIEXPORT jint JNICALL Java_com_calremex_demo_JNIBridge_sendDTMF(JNIEnv *env, jobject self, jchar tone) {
    char message[8];
    snprintf(message, sizeof message, "DTMF %c", tone == 10 ? '#' : tone == 11 ? '*' : (char) tone);
    send_text(message);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_calremex_demo_JNIBridge_sendIM(JNIEnv *env, jobject self, jstring to, jstring body,
                                                              jstring from) {
    char *peer, *text, *message;
    if (!registered) {
        return 1;
    }
    peer = copy_string(env, to);
    text = copy_string(env, body);
    message = malloc(strlen(peer) + strlen(text) + 10);
    sprintf(message, "MESSAGE %s %s", peer, text);
    send_text(message);
    free(message);
    free(peer);
    free(text);
    return 0;
}

JNIEXPORT void JNICALL Java_com_calremex_demo_AudioTrackWrapper_prepareAndSendAudio(JNIEnv *env, jobject self,
                                                                                   jshortArray audio, jint length) {
    jshort *samples = (*env)->GetShortArrayElements(env, audio, NULL);
    char *block = malloc(5 + 2 * (size_t) length);
    memcpy(block, "AUDIO", 5);
    memcpy(block + 5, samples, 2 * (size_t) length);
    (*env)->ReleaseShortArrayElements(env, audio, samples, JNI_ABORT);
    send_server(block, 5 + 2 * (size_t) length);
    free(block);
}

/* The IMs received from buddy since the last call, oldest first, then forgotten; null when none. */
JNIEXPORT jobjectArray JNICALL Java_com_calremex_zm_activity_ChatFragment_readIMContent(JNIEnv *env, jobject self,
                                                                                       jstring buddy) {
    char *peer = copy_string(env, buddy);
    struct im *taken = NULL, **last_taken = &taken, **link = &ims, *im;
    jobjectArray result = NULL;
    int count = 0, i;

    pthread_mutex_lock(&lock);
    while ((im = *link) != NULL) {
        if (strcmp(im->peer, peer) == 0) {
            *link = im->next;
            im->next = NULL;
            *last_taken = im;
            last_taken = &im->next;
            count++;
        } else {
            link = &im->next;
        }
    }
    pthread_mutex_unlock(&lock);
    free(peer);
    if (count > 0) {
        result = (*env)->NewObjectArray(env, count, (*env)->FindClass(env, "java/lang/String"), NULL);
    }
    for (i = 0; taken != NULL; i++) {
        im = taken;
        taken = im->next;
        (*env)->SetObjectArrayElement(env, result, i, (*env)->NewStringUTF(env, im->text));
        free(im->peer);
        free(im->text);
        free(im);
    }
    return result;
}
