/*
 * Stand-in for the native ring-buffer library nmxqjni, which is not available. It implements the
 * natives that ca.syberia.acq.RbfWrapper and ca.syberia.acq.YFile call, over a ring-buffer file
 * format of its own:
 *
 *   header:  "NMXQRBF1", then little-endian int32 packetSize, channels, instrument, oldestSeq,
 *            ringBufferType, then a 32-byte station id
 *   records: one tag byte each, appended in order
 *            'P' packet: packetSize bytes (a packet's storable bytes; its time in seconds is the
 *                little-endian uint32 at offset 1 and its sequence the int32 at offset 9)
 *            'C' SOH calibration bundle: 17 bytes
 *            'L' SOH label: int32 data type, then 17 bytes
 *
 * All records are read into memory when a buffer is opened; every add is appended to the file
 * at once. The ring never wraps: entries are numbered from 0, oldest first.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define MAGIC "NMXQRBF1"
#define MAGIC_SIZE 8
#define STATION_ID_SIZE 32
#define HEADER_SIZE (MAGIC_SIZE + 5 * 4 + STATION_ID_SIZE)
#define BUNDLE_SIZE 17
#define MAX_OPEN 64

typedef struct {
    FILE *file;
    int packetSize;
    int type;
    char stationId[STATION_ID_SIZE + 1];
    unsigned char *packets;    /* count * packetSize bytes */
    int count;
    int capacity;
    unsigned char *cals;       /* calCount * BUNDLE_SIZE bytes */
    int calCount;
    int *labelTypes;
    unsigned char *labels;     /* labelCount * BUNDLE_SIZE bytes */
    int labelCount;
    int lastExtracted;         /* index of the last packet found, -1 before the first */
    int readIndex;             /* index of the last packet read by readPacket/readNextPacket */
} Ring;

static Ring *rings[MAX_OPEN];
static char *yfiles[MAX_OPEN];

static void putInt(unsigned char *b, int v)
{
    for (int i = 0; i < 4; i++) b[i] = (unsigned char) (v >> (8 * i));
}

static int getInt(const unsigned char *b)
{
    return (int) ((unsigned) b[0] | (unsigned) b[1] << 8 | (unsigned) b[2] << 16 | (unsigned) b[3] << 24);
}

static jfieldID handleField(JNIEnv *env, jobject self)
{
    return (*env)->GetFieldID(env, (*env)->GetObjectClass(env, self), "handle", "I");
}

static Ring *ring(JNIEnv *env, jobject self)
{
    int h = (*env)->GetIntField(env, self, handleField(env, self));
    return (h > 0 && h <= MAX_OPEN) ? rings[h - 1] : NULL;
}

static void *grow(void *p, size_t size)
{
    void *q = realloc(p, size);
    if (q == NULL) abort();
    return q;
}

static void appendPacket(Ring *r, const unsigned char *bytes)
{
    if (r->count == r->capacity) {
        r->capacity = r->capacity ? 2 * r->capacity : 64;
        r->packets = grow(r->packets, (size_t) r->capacity * r->packetSize);
    }
    memcpy(r->packets + (size_t) r->count * r->packetSize, bytes, r->packetSize);
    r->count++;
}

static void appendCal(Ring *r, const unsigned char *bytes)
{
    r->cals = grow(r->cals, (size_t) (r->calCount + 1) * BUNDLE_SIZE);
    memcpy(r->cals + (size_t) r->calCount * BUNDLE_SIZE, bytes, BUNDLE_SIZE);
    r->calCount++;
}

static void appendLabel(Ring *r, int dataType, const unsigned char *bytes)
{
    r->labelTypes = grow(r->labelTypes, (size_t) (r->labelCount + 1) * sizeof(int));
    r->labels = grow(r->labels, (size_t) (r->labelCount + 1) * BUNDLE_SIZE);
    r->labelTypes[r->labelCount] = dataType;
    memcpy(r->labels + (size_t) r->labelCount * BUNDLE_SIZE, bytes, BUNDLE_SIZE);
    r->labelCount++;
}

static void freeRing(Ring *r)
{
    if (r->file) fclose(r->file);
    free(r->packets);
    free(r->cals);
    free(r->labelTypes);
    free(r->labels);
    free(r);
}

/* Stores the ring in a free slot and in the object's handle field; nonzero when none is free. */
static int attach(JNIEnv *env, jobject self, Ring *r)
{
    for (int i = 0; i < MAX_OPEN; i++) {
        if (rings[i] == NULL) {
            rings[i] = r;
            (*env)->SetIntField(env, self, handleField(env, self), i + 1);
            return 0;
        }
    }
    freeRing(r);
    return -1;
}

static long long packetTime(Ring *r, int index)
{
    const unsigned char *p = r->packets + (size_t) index * r->packetSize;
    return (long long) (unsigned) getInt(p + 1);
}

static int copyPacket(JNIEnv *env, Ring *r, int index, jbyteArray out)
{
    if (index < 0 || index >= r->count) return 1;
    jsize len = (*env)->GetArrayLength(env, out);
    if (len > r->packetSize) len = r->packetSize;
    (*env)->SetByteArrayRegion(env, out, 0, len, (const jbyte *) (r->packets + (size_t) index * r->packetSize));
    return 0;
}

JNIEXPORT jint JNICALL Java_ca_syberia_acq_RbfWrapper_createRingBuffer(JNIEnv *env, jobject self, jstring filename,
        jint packetSize, jint channels, jint inst, jint oldestSeq, jint type)
{
    if (ring(env, self) != NULL || packetSize < 13) return 1;
    const char *name = (*env)->GetStringUTFChars(env, filename, NULL);
    FILE *file = fopen(name, "w+b");
    (*env)->ReleaseStringUTFChars(env, filename, name);
    if (file == NULL) return 2;

    Ring *r = calloc(1, sizeof(Ring));
    r->file = file;
    r->packetSize = packetSize;
    r->type = type;
    r->lastExtracted = -1;
    r->readIndex = -1;
    snprintf(r->stationId, sizeof r->stationId, "%05d %04d", inst, channels);

    unsigned char header[HEADER_SIZE] = {0};
    memcpy(header, MAGIC, MAGIC_SIZE);
    putInt(header + MAGIC_SIZE, packetSize);
    putInt(header + MAGIC_SIZE + 4, channels);
    putInt(header + MAGIC_SIZE + 8, inst);
    putInt(header + MAGIC_SIZE + 12, oldestSeq);
    putInt(header + MAGIC_SIZE + 16, type);
    memcpy(header + MAGIC_SIZE + 20, r->stationId, strlen(r->stationId));
    if (fwrite(header, 1, HEADER_SIZE, file) != HEADER_SIZE || fflush(file) != 0) {
        freeRing(r);
        return 3;
    }
    return attach(env, self, r);
}

JNIEXPORT jint JNICALL Java_ca_syberia_acq_RbfWrapper_openRingBuffer(JNIEnv *env, jobject self, jstring filename, jint type)
{
    if (ring(env, self) != NULL) return 1;
    const char *name = (*env)->GetStringUTFChars(env, filename, NULL);
    FILE *file = fopen(name, "r+b");
    (*env)->ReleaseStringUTFChars(env, filename, name);
    if (file == NULL) return 2;

    unsigned char header[HEADER_SIZE];
    if (fread(header, 1, HEADER_SIZE, file) != HEADER_SIZE || memcmp(header, MAGIC, MAGIC_SIZE) != 0) {
        fclose(file);
        return 3;
    }
    Ring *r = calloc(1, sizeof(Ring));
    r->file = file;
    r->packetSize = getInt(header + MAGIC_SIZE);
    r->type = getInt(header + MAGIC_SIZE + 16);
    memcpy(r->stationId, header + MAGIC_SIZE + 20, STATION_ID_SIZE);
    r->lastExtracted = -1;
    r->readIndex = -1;

    unsigned char *buf = malloc((size_t) r->packetSize + BUNDLE_SIZE + 4);
    int tag;
    while ((tag = fgetc(file)) != EOF) {
        int ok;
        if (tag == 'P') {
            ok = fread(buf, 1, r->packetSize, file) == (size_t) r->packetSize;
            if (ok) appendPacket(r, buf);
        } else if (tag == 'C') {
            ok = fread(buf, 1, BUNDLE_SIZE, file) == BUNDLE_SIZE;
            if (ok) appendCal(r, buf);
        } else if (tag == 'L') {
            ok = fread(buf, 1, 4 + BUNDLE_SIZE, file) == 4 + BUNDLE_SIZE;
            if (ok) appendLabel(r, getInt(buf), buf + 4);
        } else {
            ok = 0;
        }
        if (!ok) {
            free(buf);
            freeRing(r);
            return 4;
        }
    }
    free(buf);
    return attach(env, self, r);
}

JNIEXPORT jint JNICALL Java_ca_syberia_acq_RbfWrapper_closeRingBuffer(JNIEnv *env, jobject self)
{
    int h = (*env)->GetIntField(env, self, handleField(env, self));
    if (h <= 0 || h > MAX_OPEN || rings[h - 1] == NULL) return 1;
    freeRing(rings[h - 1]);
    rings[h - 1] = NULL;
    (*env)->SetIntField(env, self, handleField(env, self), 0);
    return 0;
}

/* Appends one tagged record to the file and flushes it. */
static int writeRecord(Ring *r, int tag, const unsigned char *bytes, size_t size)
{
    if (fseek(r->file, 0, SEEK_END) != 0 || fputc(tag, r->file) == EOF) return 2;
    if (fwrite(bytes, 1, size, r->file) != size || fflush(r->file) != 0) return 2;
    return 0;
}

JNIEXPORT jint JNICALL Java_ca_syberia_acq_RbfWrapper_addPacket(JNIEnv *env, jobject self, jbyteArray packet)
{
    Ring *r = ring(env, self);
    if (r == NULL) return 1;
    unsigned char *bytes = calloc(1, r->packetSize);
    jsize len = (*env)->GetArrayLength(env, packet);
    if (len > r->packetSize) len = r->packetSize;
    (*env)->GetByteArrayRegion(env, packet, 0, len, (jbyte *) bytes);
    int rc = writeRecord(r, 'P', bytes, r->packetSize);
    if (rc == 0) appendPacket(r, bytes);
    free(bytes);
    return rc;
}

JNIEXPORT jint JNICALL Java_ca_syberia_acq_RbfWrapper_addSohCal(JNIEnv *env, jobject self, jbyteArray arr)
{
    Ring *r = ring(env, self);
    if (r == NULL) return 1;
    unsigned char bytes[BUNDLE_SIZE] = {0};
    jsize len = (*env)->GetArrayLength(env, arr);
    (*env)->GetByteArrayRegion(env, arr, 0, len < BUNDLE_SIZE ? len : BUNDLE_SIZE, (jbyte *) bytes);
    int rc = writeRecord(r, 'C', bytes, BUNDLE_SIZE);
    if (rc == 0) appendCal(r, bytes);
    return rc;
}

JNIEXPORT jint JNICALL Java_ca_syberia_acq_RbfWrapper_addSohLabel(JNIEnv *env, jobject self, jint dataType, jbyteArray arr)
{
    Ring *r = ring(env, self);
    if (r == NULL) return 1;
    unsigned char bytes[4 + BUNDLE_SIZE] = {0};
    putInt(bytes, dataType);
    jsize len = (*env)->GetArrayLength(env, arr);
    (*env)->GetByteArrayRegion(env, arr, 0, len < BUNDLE_SIZE ? len : BUNDLE_SIZE, (jbyte *) (bytes + 4));
    int rc = writeRecord(r, 'L', bytes, sizeof bytes);
    if (rc == 0) appendLabel(r, dataType, bytes + 4);
    return rc;
}

/* A data type may be labelled more than once; the latest label counts. */
JNIEXPORT jint JNICALL Java_ca_syberia_acq_RbfWrapper_readSohLabel(JNIEnv *env, jobject self, jint index, jbyteArray out)
{
    Ring *r = ring(env, self);
    if (r == NULL) return 1;
    for (int i = r->labelCount - 1; i >= 0; i--) {
        if (r->labelTypes[i] == index) {
            (*env)->SetByteArrayRegion(env, out, 0, BUNDLE_SIZE, (const jbyte *) (r->labels + (size_t) i * BUNDLE_SIZE));
            return 0;
        }
    }
    return 2;
}

JNIEXPORT jint JNICALL Java_ca_syberia_acq_RbfWrapper_readSohCal(JNIEnv *env, jobject self, jint index, jbyteArray out)
{
    Ring *r = ring(env, self);
    if (r == NULL) return 1;
    if (index < 0 || index >= r->calCount) return 2;
    (*env)->SetByteArrayRegion(env, out, 0, BUNDLE_SIZE, (const jbyte *) (r->cals + (size_t) index * BUNDLE_SIZE));
    return 0;
}

JNIEXPORT jint JNICALL Java_ca_syberia_acq_RbfWrapper_setReadBuffer(JNIEnv *env, jobject self, jint bufferType)
{
    /* The whole ring is held in memory, so there is no read buffer to size. */
    return ring(env, self) == NULL ? 1 : 0;
}

JNIEXPORT jint JNICALL Java_ca_syberia_acq_RbfWrapper_getPacketSize(JNIEnv *env, jobject self)
{
    Ring *r = ring(env, self);
    return r == NULL ? 0 : r->packetSize;
}

JNIEXPORT jint JNICALL Java_ca_syberia_acq_RbfWrapper_getPacketCount(JNIEnv *env, jobject self)
{
    Ring *r = ring(env, self);
    return r == NULL ? 0 : r->count;
}

/* The ring never wraps, so the highest entry in use is also the newest. */
JNIEXPORT jint JNICALL Java_ca_syberia_acq_RbfWrapper_getMaxEntry(JNIEnv *env, jobject self)
{
    Ring *r = ring(env, self);
    return r == NULL ? -1 : r->count - 1;
}

JNIEXPORT jint JNICALL Java_ca_syberia_acq_RbfWrapper_getNewestEntry(JNIEnv *env, jobject self)
{
    Ring *r = ring(env, self);
    return r == NULL ? -1 : r->count - 1;
}

JNIEXPORT jint JNICALL Java_ca_syberia_acq_RbfWrapper_newestSequence(JNIEnv *env, jobject self)
{
    Ring *r = ring(env, self);
    if (r == NULL || r->count == 0) return -1;
    return getInt(r->packets + (size_t) (r->count - 1) * r->packetSize + 9);
}

JNIEXPORT jlong JNICALL Java_ca_syberia_acq_RbfWrapper_getIndexTime(JNIEnv *env, jobject self, jint index)
{
    Ring *r = ring(env, self);
    if (r == NULL || index < 0 || index >= r->count) return 0;
    return packetTime(r, index);
}

JNIEXPORT jlong JNICALL Java_ca_syberia_acq_RbfWrapper_getStartTime(JNIEnv *env, jobject self)
{
    return Java_ca_syberia_acq_RbfWrapper_getIndexTime(env, self, 0);
}

JNIEXPORT jint JNICALL Java_ca_syberia_acq_RbfWrapper_getLastExtracted(JNIEnv *env, jobject self)
{
    Ring *r = ring(env, self);
    return r == NULL ? -1 : r->lastExtracted;
}

/*
 * Finds the last packet at or before stime, so the first packet found may lie before stime; when
 * every packet is later, the oldest is taken. Nonzero when that packet is after etime.
 */
JNIEXPORT jint JNICALL Java_ca_syberia_acq_RbfWrapper_findFirstPacket(JNIEnv *env, jobject self, jbyteArray buf,
        jlong stime, jlong etime)
{
    Ring *r = ring(env, self);
    if (r == NULL || r->count == 0) return 1;
    int index = 0;
    while (index + 1 < r->count && packetTime(r, index + 1) <= stime) index++;
    if (packetTime(r, index) > etime) return 2;
    r->lastExtracted = index;
    return copyPacket(env, r, index, buf);
}

/* The packet after the last one found, if it is not after etime. */
JNIEXPORT jint JNICALL Java_ca_syberia_acq_RbfWrapper_findNextPacket(JNIEnv *env, jobject self, jbyteArray buf,
        jlong stime, jlong etime)
{
    Ring *r = ring(env, self);
    if (r == NULL || r->lastExtracted < 0) return 1;
    int index = r->lastExtracted + 1;
    if (index >= r->count || packetTime(r, index) > etime) return 2;
    r->lastExtracted = index;
    return copyPacket(env, r, index, buf);
}

JNIEXPORT jint JNICALL Java_ca_syberia_acq_RbfWrapper_readPacket(JNIEnv *env, jobject self, jbyteArray out, jint index)
{
    Ring *r = ring(env, self);
    if (r == NULL) return 1;
    int rc = copyPacket(env, r, index, out);
    if (rc == 0) r->readIndex = index;
    return rc;
}

JNIEXPORT jint JNICALL Java_ca_syberia_acq_RbfWrapper_readNextPacket(JNIEnv *env, jobject self, jbyteArray out)
{
    Ring *r = ring(env, self);
    if (r == NULL) return 1;
    int rc = copyPacket(env, r, r->readIndex + 1, out);
    if (rc == 0) r->readIndex++;
    return rc;
}

/* Returns a YFile handle holding a copy of the station id; 0 on failure. */
JNIEXPORT jint JNICALL Java_ca_syberia_acq_RbfWrapper_readYFileHeader(JNIEnv *env, jobject self)
{
    Ring *r = ring(env, self);
    if (r == NULL) return 0;
    for (int i = 0; i < MAX_OPEN; i++) {
        if (yfiles[i] == NULL) {
            yfiles[i] = strdup(r->stationId);
            return i + 1;
        }
    }
    return 0;
}

static int yfileHandle(JNIEnv *env, jobject self)
{
    int h = (*env)->GetIntField(env, self, handleField(env, self));
    return (h > 0 && h <= MAX_OPEN && yfiles[h - 1] != NULL) ? h : 0;
}

JNIEXPORT jstring JNICALL Java_ca_syberia_acq_YFile_getStationID(JNIEnv *env, jobject self)
{
    int h = yfileHandle(env, self);
    return h == 0 ? NULL : (*env)->NewStringUTF(env, yfiles[h - 1]);
}

JNIEXPORT void JNICALL Java_ca_syberia_acq_YFile_dispose(JNIEnv *env, jobject self)
{
    int h = yfileHandle(env, self);
    if (h != 0) {
        free(yfiles[h - 1]);
        yfiles[h - 1] = NULL;
        (*env)->SetIntField(env, self, handleField(env, self), 0);
    }
}
