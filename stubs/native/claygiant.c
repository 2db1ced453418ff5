/*
 * Stand-in for libClaygiant, the app's native AR engine (scene recognition and rendering), which
 * is not rebuilt here. It implements the JNI methods that AppSetupLoader and MainActivity call:
 * it loads the scene keypoint files that the resource copy leaves in the files dir, keeps the
 * application, session, interface and language state, and waits for camera frames. It draws
 * nothing. Each change of state is written as one line on stderr.
 */
#include <dirent.h>
#include <errno.h>
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/time.h>
#include <zlib.h>

#define CONFIG_OK 0
#define CONFIG_CANCELED 1
#define CONFIG_ERROR 2
#define MAX_SCENES 64
#define MAX_SCENE_BYTES (1 << 20)

static volatile int cancelRequested = 0;
static int configStatus = CONFIG_ERROR;
static int scenesLoaded = 0;
static int applicationCreated = 0, applicationStarted = 0;
static int interfaceState = 0, language = 0;

static pthread_mutex_t frameLock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t frameArrived = PTHREAD_COND_INITIALIZER;
static int frameReceived = 0, lastFrameNumber = 0;

static const char SCENE_PREFIX[] = "scn", SCENE_SUFFIX[] = "kps.yml.gz";

static int isSceneFile(const char *name)
{
    size_t len = strlen(name), suffixLen = strlen(SCENE_SUFFIX);
    return strncmp(name, SCENE_PREFIX, strlen(SCENE_PREFIX)) == 0 && len > suffixLen
        && strcmp(name + len - suffixLen, SCENE_SUFFIX) == 0;
}

static int compareNames(const void *a, const void *b)
{
    return strcmp(*(char * const *)a, *(char * const *)b);
}

/* Reads one gzipped YAML keypoint file; returns its number of keypoints (7 values each) or -1. */
static int readScene(const char *path)
{
    gzFile in = gzopen(path, "rb");
    if (in == NULL)
        return -1;
    char *text = malloc(MAX_SCENE_BYTES + 1);
    int len = gzread(in, text, MAX_SCENE_BYTES);
    gzclose(in);
    int keypoints = -1;
    if (len > 0) {
        text[len] = '\0';
        char *list = strstr(text, "keypoints:");
        char *start = list ? strchr(list, '[') : NULL;
        char *end = start ? strchr(start, ']') : NULL;
        if (strncmp(text, "%YAML", 5) == 0 && end != NULL) {
            int values = 0;
            char *p = start + 1;
            while (p < end) {
                char *next;
                strtod(p, &next);
                if (next == p)
                    break;
                values++;
                p = next + strspn(next, " \t\r\n,");
            }
            if (p == end && values > 0 && values % 7 == 0)
                keypoints = values / 7;
        }
    }
    free(text);
    return keypoints;
}

static int reportProgress(JNIEnv *env, jclass loader, jmethodID callback, int progress)
{
    (*env)->CallStaticVoidMethod(env, loader, callback, progress);
    return !(*env)->ExceptionCheck(env) && !cancelRequested;
}

JNIEXPORT void JNICALL Java_com_gardelia_claygiant_AppSetupLoader_nativeLoadScenebook(JNIEnv *env, jclass loader, jstring filesDir)
{
    jmethodID callback = (*env)->GetStaticMethodID(env, loader, "nativeProgressCallback", "(I)V");
    const char *dirName = (*env)->GetStringUTFChars(env, filesDir, NULL);
    char *names[MAX_SCENES];
    int count = 0, loaded = 0;

    cancelRequested = 0;
    scenesLoaded = 0;
    configStatus = CONFIG_ERROR;

    DIR *dir = opendir(dirName);
    if (dir != NULL) {
        struct dirent *entry;
        while ((entry = readdir(dir)) != NULL && count < MAX_SCENES) {
            if (isSceneFile(entry->d_name))
                names[count++] = strdup(entry->d_name);
        }
        closedir(dir);
    }
    qsort(names, count, sizeof(char *), compareNames);

    int going = reportProgress(env, loader, callback, 0);
    for (int i = 0; i < count && going; i++) {
        char path[4096];
        snprintf(path, sizeof(path), "%s/%s", dirName, names[i]);
        int keypoints = readScene(path);
        if (keypoints < 0) {
            fprintf(stderr, "Claygiant: scene %s could not be read\n", names[i]);
            break;
        }
        loaded++;
        going = reportProgress(env, loader, callback, ((i + 1) * 100) / count);
    }

    if (cancelRequested)
        configStatus = CONFIG_CANCELED;
    else if (count > 0 && loaded == count)
        configStatus = CONFIG_OK;
    if (configStatus == CONFIG_OK)
        scenesLoaded = loaded;
    fprintf(stderr, "Claygiant: scenebook in %s: %d scenes loaded, status %d\n", dirName, scenesLoaded, configStatus);

    for (int i = 0; i < count; i++)
        free(names[i]);
    (*env)->ReleaseStringUTFChars(env, filesDir, dirName);
}

JNIEXPORT jint JNICALL Java_com_gardelia_claygiant_AppSetupLoader_nativeGetConfigStatus(JNIEnv *env, jclass cls)
{
    return configStatus;
}

JNIEXPORT void JNICALL Java_com_gardelia_claygiant_AppSetupLoader_nativeCancelLoadScenebook(JNIEnv *env, jclass cls)
{
    cancelRequested = 1;
}

JNIEXPORT jboolean JNICALL Java_com_gardelia_claygiant_MainActivity_nativeCreateAppplication(JNIEnv *env, jclass cls)
{
    applicationCreated = scenesLoaded > 0;
    fprintf(stderr, "Claygiant: application created: %d\n", applicationCreated);
    return applicationCreated ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_gardelia_claygiant_MainActivity_nativeDestroyAppplication(JNIEnv *env, jclass cls)
{
    applicationCreated = 0;
    applicationStarted = 0;
    fprintf(stderr, "Claygiant: application destroyed\n");
}

JNIEXPORT void JNICALL Java_com_gardelia_claygiant_MainActivity_nativeReleaseScenebook(JNIEnv *env, jclass cls)
{
    scenesLoaded = 0;
    fprintf(stderr, "Claygiant: scenebook released\n");
}

JNIEXPORT jboolean JNICALL Java_com_gardelia_claygiant_MainActivity_nativeStartAppplication(JNIEnv *env, jclass cls, jobject surface)
{
    pthread_mutex_lock(&frameLock);
    frameReceived = 0;
    applicationStarted = applicationCreated && surface != NULL;
    pthread_mutex_unlock(&frameLock);
    fprintf(stderr, "Claygiant: started: %d\n", applicationStarted);
    return applicationStarted ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_gardelia_claygiant_MainActivity_nativeStopAppplication(JNIEnv *env, jclass cls)
{
    applicationStarted = 0;
    fprintf(stderr, "Claygiant: stopped\n");
}

/* Only the first frame of a session is written out, so that a running camera doesn't flood stderr. */
JNIEXPORT void JNICALL Java_com_gardelia_claygiant_MainActivity_nativeCameraFrameBGR(JNIEnv *env, jclass cls, jint frameNumber, jlong matAddress)
{
    pthread_mutex_lock(&frameLock);
    lastFrameNumber = frameNumber;
    if (!frameReceived)
        fprintf(stderr, "Claygiant: first camera frame, number %d\n", frameNumber);
    frameReceived = 1;
    pthread_cond_broadcast(&frameArrived);
    pthread_mutex_unlock(&frameLock);
}

JNIEXPORT jboolean JNICALL Java_com_gardelia_claygiant_MainActivity_nativeWaitCameraFrame(JNIEnv *env, jclass cls, jint timeout)
{
    struct timeval now;
    struct timespec until;
    gettimeofday(&now, NULL);
    long long nanos = (long long)now.tv_usec * 1000 + (long long)timeout * 1000000;
    until.tv_sec = now.tv_sec + nanos / 1000000000;
    until.tv_nsec = nanos % 1000000000;

    pthread_mutex_lock(&frameLock);
    int waited = 0;
    while (!frameReceived && waited != ETIMEDOUT)
        waited = pthread_cond_timedwait(&frameArrived, &frameLock, &until);
    int received = frameReceived;
    pthread_mutex_unlock(&frameLock);
    return received ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_gardelia_claygiant_MainActivity_nativeOnInterfaceChange(JNIEnv *env, jclass cls, jint state)
{
    interfaceState = state;
    fprintf(stderr, "Claygiant: interface state %d\n", interfaceState);
}

JNIEXPORT void JNICALL Java_com_gardelia_claygiant_MainActivity_nativeChangeLanguage(JNIEnv *env, jclass cls, jint value)
{
    language = value;
    fprintf(stderr, "Claygiant: language %d\n", language);
}
