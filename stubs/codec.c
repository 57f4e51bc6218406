/*
 * Stand-in for the native library "codec" (libcodec.so), the app's own FFmpeg build, which
 * can't be had here. FFsummoner's native methods hand each job on to the system's ffmpeg
 * program: summonerRun runs it with the job's arguments and waits; stop() ends it.
 * ffmpeg's report goes to <dataDir>/log/hypkis.log, the file the screens follow.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <signal.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <sys/wait.h>
#include <unistd.h>

extern char **environ;

static volatile pid_t child = 0;

/* FFREPORT=file=<dataDir>/log/hypkis.log:level=40, with ':' escaped; level 40 holds the
 * "Statistics:" lines that mark a job's end. NULL when the app's data dir can't be read. */
static char *report_setting(JNIEnv *env) {
    jclass thread = (*env)->FindClass(env, "android/app/ActivityThread");
    if (thread == NULL) return NULL;
    jobject app = (*env)->CallStaticObjectMethod(env, thread,
            (*env)->GetStaticMethodID(env, thread, "currentApplication", "()Landroid/app/Application;"));
    if (app == NULL) return NULL;
    jobject info = (*env)->CallObjectMethod(env, app, (*env)->GetMethodID(env,
            (*env)->GetObjectClass(env, app), "getApplicationInfo", "()Landroid/content/pm/ApplicationInfo;"));
    jstring dir = (jstring) (*env)->GetObjectField(env, info, (*env)->GetFieldID(env,
            (*env)->GetObjectClass(env, info), "dataDir", "Ljava/lang/String;"));
    const char *data = (*env)->GetStringUTFChars(env, dir, NULL);
    char path[4096];
    snprintf(path, sizeof path, "%s/log", data);
    (*env)->ReleaseStringUTFChars(env, dir, data);
    mkdir(path, 0700);
    strncat(path, "/hypkis.log", sizeof path - strlen(path) - 1);

    char *setting = malloc(2 * strlen(path) + 32), *out = setting + sprintf(setting, "FFREPORT=file=");
    for (const char *c = path; *c; c++) {
        if (*c == ':' || *c == '\\') *out++ = '\\';
        *out++ = *c;
    }
    strcpy(out, ":level=40");
    return setting;
}

JNIEXPORT jint JNICALL Java_com_garsalor_tc_mp3_FFsummoner_summonerRun(JNIEnv *env, jclass cls, jobjectArray cmdline) {
    int argc = (*env)->GetArrayLength(env, cmdline);
    char **argv = calloc(argc + 1, sizeof *argv);
    for (int i = 0; i < argc; i++) {
        jstring s = (jstring) (*env)->GetObjectArrayElement(env, cmdline, i);
        const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
        argv[i] = strdup(chars);
        (*env)->ReleaseStringUTFChars(env, s, chars);
        size_t n = strlen(argv[i]);
        if (n >= 4 && strcmp(argv[i] + n - 4, "||||") == 0) argv[i][n - 4] = '\0';
    }

    /* The child's environment: this process's, plus FFREPORT. */
    char *report = report_setting(env);
    int envc = 0;
    while (environ[envc]) envc++;
    char **envp = calloc(envc + 2, sizeof *envp);
    memcpy(envp, environ, envc * sizeof *envp);
    envp[envc] = report;

    int null = open("/dev/null", O_RDWR);
    pid_t pid = fork();
    if (pid == 0) {
        dup2(null, 0);
        dup2(null, 1);
        dup2(null, 2);
        execvpe("ffmpeg", argv, envp);
        _exit(127);
    }
    close(null);
    int status = -1;
    if (pid > 0) {
        child = pid;
        while (waitpid(pid, &status, 0) < 0 && errno == EINTR) {}
        child = 0;
        status = WIFEXITED(status) ? WEXITSTATUS(status) : 128 + WTERMSIG(status);
    }
    for (int i = 0; i < argc; i++) free(argv[i]);
    free(argv);
    free(envp);
    free(report);
    return status;
}

/* SIGTERM lets ffmpeg close its files, so the report still ends with its "Statistics:" line. */
JNIEXPORT jint JNICALL Java_com_garsalor_tc_mp3_FFsummoner_stop(JNIEnv *env, jobject self) {
    pid_t pid = child;
    return pid > 0 ? kill(pid, SIGTERM) : 0;
}
