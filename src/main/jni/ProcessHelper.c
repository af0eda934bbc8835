/*
 * Native side of name.mivitec.android.helper.process.ProcessHelper: starts a program on a
 * pseudo-terminal and controls it (window size, UTF-8 mode, exit, hang-up).
 */
#define _GNU_SOURCE
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <signal.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <termios.h>
#include <unistd.h>
#include <sys/ioctl.h>
#include <sys/wait.h>

#define FN(name) Java_name_mivitec_android_helper_process_ProcessHelper_##name

static int getFd(JNIEnv *env, jobject fileDescriptor) {
    jclass cls = (*env)->GetObjectClass(env, fileDescriptor);
    return (*env)->GetIntField(env, fileDescriptor, (*env)->GetFieldID(env, cls, "fd", "I"));
}

static void setFd(JNIEnv *env, jobject fileDescriptor, int fd) {
    jclass cls = (*env)->GetObjectClass(env, fileDescriptor);
    (*env)->SetIntField(env, fileDescriptor, (*env)->GetFieldID(env, cls, "fd", "I"), fd);
}

/* Copies a Java String[] into a NULL-terminated array of C strings (NULL for a null array). */
static char **toCStrings(JNIEnv *env, jobjectArray array) {
    if (array == NULL) return NULL;
    jsize n = (*env)->GetArrayLength(env, array);
    char **result = calloc(n + 1, sizeof(char *));
    for (jsize i = 0; i < n; i++) {
        jstring s = (jstring) (*env)->GetObjectArrayElement(env, array, i);
        const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
        result[i] = strdup(chars);
        (*env)->ReleaseStringUTFChars(env, s, chars);
    }
    return result;
}

static void throwIo(JNIEnv *env, const char *what) {
    char message[256];
    snprintf(message, sizeof message, "%s: %s", what, strerror(errno));
    (*env)->ThrowNew(env, (*env)->FindClass(env, "java/io/IOException"), message);
}

JNIEXPORT jobject JNICALL FN(createSubProcess)(JNIEnv *env, jclass cls, jstring cmd, jstring cwd,
        jobjectArray args, jobjectArray envVars, jintArray processId) {
    int master = posix_openpt(O_RDWR | O_NOCTTY);
    if (master < 0 || grantpt(master) || unlockpt(master)) {
        throwIo(env, "pty");
        return NULL;
    }
    fcntl(master, F_SETFD, FD_CLOEXEC);
    char *slaveName = strdup(ptsname(master));
    const char *cmdChars = (*env)->GetStringUTFChars(env, cmd, NULL);
    char *command = strdup(cmdChars);
    (*env)->ReleaseStringUTFChars(env, cmd, cmdChars);
    char *dir = NULL;
    if (cwd != NULL) {
        const char *cwdChars = (*env)->GetStringUTFChars(env, cwd, NULL);
        dir = strdup(cwdChars);
        (*env)->ReleaseStringUTFChars(env, cwd, cwdChars);
    }
    char **argv = toCStrings(env, args);
    char **envp = toCStrings(env, envVars);

    pid_t pid = fork();
    if (pid < 0) {
        throwIo(env, "fork");
        close(master);
        return NULL;
    }
    if (pid == 0) {
        setsid();
        int slave = open(slaveName, O_RDWR);
        if (slave < 0) _exit(127);
        ioctl(slave, TIOCSCTTY, 0);
        dup2(slave, 0);
        dup2(slave, 1);
        dup2(slave, 2);
        if (slave > 2) close(slave);
        sigset_t none;
        sigemptyset(&none);
        sigprocmask(SIG_SETMASK, &none, NULL);
        if (dir != NULL && chdir(dir) != 0) {
            fprintf(stderr, "chdir %s: %s\r\n", dir, strerror(errno));
            _exit(127);
        }
        if (envp != NULL) {
            clearenv();
            for (char **e = envp; *e != NULL; e++) putenv(*e);
        }
        char *defaultArgv[] = { command, NULL };
        execvp(command, argv != NULL ? argv : defaultArgv);
        fprintf(stderr, "exec %s: %s\r\n", command, strerror(errno));
        _exit(127);
    }

    free(slaveName);
    free(command);
    free(dir);
    for (char **a = argv; a != NULL && *a != NULL; a++) free(*a);
    free(argv);
    for (char **e = envp; e != NULL && *e != NULL; e++) free(*e);
    free(envp);

    if (processId != NULL && (*env)->GetArrayLength(env, processId) > 0) {
        jint value = pid;
        (*env)->SetIntArrayRegion(env, processId, 0, 1, &value);
    }
    jclass fdClass = (*env)->FindClass(env, "java/io/FileDescriptor");
    jobject result = (*env)->NewObject(env, fdClass, (*env)->GetMethodID(env, fdClass, "<init>", "()V"));
    setFd(env, result, master);
    return result;
}

JNIEXPORT void JNICALL FN(setPtyWindowSize)(JNIEnv *env, jclass cls, jobject fileDescriptor,
        jint row, jint col, jint xpixel, jint ypixel) {
    struct winsize size = { (unsigned short) row, (unsigned short) col,
                            (unsigned short) xpixel, (unsigned short) ypixel };
    ioctl(getFd(env, fileDescriptor), TIOCSWINSZ, &size);
}

JNIEXPORT void JNICALL FN(setPtyUTF8Mode)(JNIEnv *env, jclass cls, jobject fileDescriptor,
        jboolean utf8Mode) {
    int fd = getFd(env, fileDescriptor);
    struct termios tty;
    if (tcgetattr(fd, &tty) != 0) return;
    if (utf8Mode) tty.c_iflag |= IUTF8; else tty.c_iflag &= ~IUTF8;
    tcsetattr(fd, TCSANOW, &tty);
}

/* Blocks until the process ends; returns its exit code, or 128 + signal when a signal ended it. */
JNIEXPORT jint JNICALL FN(waitFor)(JNIEnv *env, jclass cls, jint processId) {
    int status;
    while (waitpid(processId, &status, 0) < 0) {
        if (errno != EINTR) return -1;
    }
    if (WIFEXITED(status)) return WEXITSTATUS(status);
    if (WIFSIGNALED(status)) return 128 + WTERMSIG(status);
    return 0;
}

/* Closes the descriptor and marks the FileDescriptor object invalid, so its streams close nothing else. */
JNIEXPORT void JNICALL FN(close)(JNIEnv *env, jclass cls, jobject fileDescriptor) {
    int fd = getFd(env, fileDescriptor);
    if (fd >= 0) {
        close(fd);
        setFd(env, fileDescriptor, -1);
    }
}

JNIEXPORT void JNICALL FN(hangupProcessGroup)(JNIEnv *env, jclass cls, jint processId) {
    if (processId > 0) kill(-processId, SIGHUP);
}
