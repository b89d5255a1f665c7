/*
 * Stand-in for the native scanner driver (libDriver.so) that can't be had.
 *
 * It implements every native method of jp.co.garmevia.cotm.driver.NativeDriver against the
 * contract agreed with the Java side (DriverService):
 *  - a parameter store (Mode, Size, Resolution, Side) with the "#", "X#", "X*", "#*" and "" keys;
 *  - FileIO devices ("FileIO:<folder>": the folder's JPEG files, sorted by name, are the sheets;
 *    "FileIO:" alone is the dummy scanner with two synthesized sheets);
 *  - other devices, reached through the Java upcalls onExecLoad/onExecUnload and
 *    onExecNone/onExecRead/onExecWrite with 12-byte big-endian CDBs (see the command set below);
 *  - scanned pages written as JPEG files (libjpeg), JPEG rotation, PDF creation (libharu).
 *
 * Each input sheet has a front side (the image) and a back side (a white page of the same size,
 * the back of a one-sided sheet). Simplex gives the fronts; Duplex gives front and back of every
 * sheet; BlankSkip gives both sides but drops blank pages.
 *
 * One driver state is shared by all NativeDriver objects of the process; calls are serialised by
 * a mutex, except cancel() and getState(), which only touch volatile ints and may be called from
 * any thread while read() runs.
 */
#define _GNU_SOURCE
#include <stdio.h>
#include <stdlib.h>
#include <stdarg.h>
#include <string.h>
#include <strings.h>
#include <errno.h>
#include <setjmp.h>
#include <pthread.h>
#include <time.h>
#include <dirent.h>
#include <fcntl.h>
#include <unistd.h>
#include <sys/stat.h>

#include <jni.h>
#include <jpeglib.h>
#include <hpdf.h>

/* ---------------------------------------------------------------- error codes (sdk.ErrorCode) */
enum {
    EC_SUCCESS = 0, EC_SOFTERROR = -1, EC_DRIVERBUSY = -2, EC_NODEVICE = -3,
    EC_NODEVICE_USED = -4, EC_NODEVICE_AUTOSTART = -5, EC_NOPAPER = -6, EC_NOSDCARD = -7,
    EC_NOTREADY = -8, EC_NOMEMORY = -9, EC_JAM = -10, EC_HARDERROR = -11,
    EC_FILEPERMISSION = -12, EC_FEEDERROR = -13, EC_DOUBLEFEED = -14, EC_DISCFULL = -15,
    EC_COVEROPEN = -16
};

/* ---------------------------------------------------------------- device command set */
enum {
    OP_TEST_UNIT_READY = 0x00, OP_REQUEST_SENSE = 0x03, OP_INQUIRY = 0x12, OP_START_PAGE = 0x1B,
    OP_SET_WINDOW = 0x24, OP_PAGE_INFO = 0x25, OP_READ = 0x28
};
#define CDB_LEN 12
#define INQUIRY_LEN 64
#define PAGE_INFO_LEN 12
#define SENSE_LEN 4
#define READ_CHUNK (1 << 20)

/* getState() values */
enum { ST_IDLE = 0, ST_LOADED = 1, ST_SCANNING = 2 };

/* ---------------------------------------------------------------- settings */
enum { K_MODE, K_SIZE, K_RES, K_SIDE, K_COUNT };
enum { MODE_COLOR, MODE_GRAY, MODE_BINARY };
enum { SIZE_AUTO, SIZE_LETTER, SIZE_A4, SIZE_ADJUST };
enum { RES_300, RES_150 };
enum { SIDE_SIMPLEX, SIDE_DUPLEX, SIDE_BLANKSKIP };

static const char *const KEY_NAMES[K_COUNT] = { "Mode", "Size", "Resolution", "Side" };
static const char *const KEY_VALUES[K_COUNT][5] = {
    { "Color", "Gray", "Binary", NULL },
    { "Auto", "LETTER", "A4", "Adjust", NULL },
    { "300dpi", "150dpi", NULL },
    { "Simplex", "Duplex", "BlankSkip", NULL },
};
static const int DEFAULTS[K_COUNT] = { MODE_COLOR, SIZE_AUTO, RES_300, SIDE_SIMPLEX };
static const int RES_DPI[] = { 300, 150 };

typedef struct {
    unsigned char *px; /* rows top-down, ch bytes per pixel */
    int w, h, ch;
} page_t;

static struct {
    int created;
    char *fileio_product;  /* first product of createWithFileIO's list */
    char *selected;        /* select() */
    /* loaded scanner */
    int loaded, is_fileio, is_dummy;
    char *uniqname, *product, *folder;
    /* settings, counters, misc */
    int set[K_COUNT];
    long total_count, roller_count, pad_count;
    int shading_done;
    int log_level;
    /* scan job */
    int job;
    char *out_dir;
    char **files;
    int nfiles, next_file, next_sheet, page_seq;
    int back_pending, back_w, back_h;
} g = { .set = { MODE_COLOR, SIZE_AUTO, RES_300, SIDE_SIMPLEX } };

static volatile int g_cancel; /* set by cancel() from any thread */
static volatile int g_state;  /* getState() */

static pthread_mutex_t g_lock;
static pthread_once_t g_once = PTHREAD_ONCE_INIT;

static void init_lock(void)
{
    pthread_mutexattr_t a;
    pthread_mutexattr_init(&a);
    pthread_mutexattr_settype(&a, PTHREAD_MUTEX_RECURSIVE);
    pthread_mutex_init(&g_lock, &a);
    pthread_mutexattr_destroy(&a);
}
static void lock(void) { pthread_once(&g_once, init_lock); pthread_mutex_lock(&g_lock); }
static void unlock(void) { pthread_mutex_unlock(&g_lock); }

static void logf_(int level, const char *fmt, ...)
{
    va_list ap;
    if (level > g.log_level) return;
    va_start(ap, fmt);
    fputs("Driver(stand-in): ", stderr);
    vfprintf(stderr, fmt, ap);
    fputc('\n', stderr);
    va_end(ap);
}
#define LOGE(...) logf_(1, __VA_ARGS__)
#define LOGD(...) logf_(3, __VA_ARGS__)

static char *xstrdup(const char *s) { return s ? strdup(s) : NULL; }
static void set_str(char **dst, const char *s) { free(*dst); *dst = xstrdup(s); }

static int errno_code(int e)
{
    switch (e) {
    case ENOSPC:
#ifdef EDQUOT
    case EDQUOT:
#endif
        return EC_DISCFULL;
    case EACCES: case EPERM: case EROFS: return EC_FILEPERMISSION;
    case ENOMEM: return EC_NOMEMORY;
    default: return EC_SOFTERROR;
    }
}

/* ---------------------------------------------------------------- JNI helpers */
static char *jstr(JNIEnv *env, jstring s)
{
    const char *c;
    char *r;
    if (!s) return NULL;
    c = (*env)->GetStringUTFChars(env, s, NULL);
    if (!c) return NULL;
    r = strdup(c);
    (*env)->ReleaseStringUTFChars(env, s, c);
    return r;
}

/* Finds a method on the object's class; NULL (exception cleared) if there is none. */
static jmethodID method(JNIEnv *env, jobject thiz, const char *name, const char *sig)
{
    jclass cls = (*env)->GetObjectClass(env, thiz);
    jmethodID m = (*env)->GetMethodID(env, cls, name, sig);
    (*env)->DeleteLocalRef(env, cls);
    if (!m) (*env)->ExceptionClear(env);
    return m;
}

/* A Java exception from an upcall is printed, cleared and reported as NODEVICE. */
static int upcall_result(JNIEnv *env, jint r)
{
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
        return EC_NODEVICE;
    }
    return r;
}

static int call_load(JNIEnv *env, jobject thiz, const char *search, const char *uniq, int missing)
{
    jmethodID m = method(env, thiz, "onExecLoad", "(Ljava/lang/String;Ljava/lang/String;)I");
    jstring a, b;
    jint r;
    if (!m) return missing;
    a = (*env)->NewStringUTF(env, search ? search : "");
    b = (*env)->NewStringUTF(env, uniq ? uniq : "");
    r = (*env)->CallIntMethod(env, thiz, m, a, b);
    (*env)->DeleteLocalRef(env, a);
    (*env)->DeleteLocalRef(env, b);
    return upcall_result(env, r);
}

static int call_unload(JNIEnv *env, jobject thiz)
{
    jmethodID m = method(env, thiz, "onExecUnload", "()I");
    if (!m) return EC_SUCCESS;
    return upcall_result(env, (*env)->CallIntMethod(env, thiz, m));
}

enum { DIR_NONE, DIR_READ, DIR_WRITE };

/*
 * One device command: a 12-byte big-endian CDB (opcode in byte 0, transfer length in bytes 6..9)
 * and, for DIR_READ/DIR_WRITE, a data buffer of exactly len bytes, both as direct ByteBuffers.
 */
static int dev_exec(JNIEnv *env, jobject thiz, int op, int dir, unsigned char *data, size_t len)
{
    unsigned char cdb[CDB_LEN];
    jobject setup, buf = NULL;
    jmethodID m;
    jint r;

    memset(cdb, 0, sizeof cdb);
    cdb[0] = (unsigned char)op;
    if (dir != DIR_NONE) {
        cdb[6] = (unsigned char)(len >> 24);
        cdb[7] = (unsigned char)(len >> 16);
        cdb[8] = (unsigned char)(len >> 8);
        cdb[9] = (unsigned char)len;
    }
    if (dir == DIR_NONE) m = method(env, thiz, "onExecNone", "(Ljava/nio/ByteBuffer;)I");
    else if (dir == DIR_READ)
        m = method(env, thiz, "onExecRead", "(Ljava/nio/ByteBuffer;Ljava/nio/ByteBuffer;)I");
    else m = method(env, thiz, "onExecWrite", "(Ljava/nio/ByteBuffer;Ljava/nio/ByteBuffer;)I");
    if (!m) return EC_NODEVICE;

    setup = (*env)->NewDirectByteBuffer(env, cdb, CDB_LEN);
    if (!setup) { (*env)->ExceptionClear(env); return EC_NOMEMORY; }
    if (dir != DIR_NONE) {
        buf = (*env)->NewDirectByteBuffer(env, data, (jlong)len);
        if (!buf) { (*env)->ExceptionClear(env); (*env)->DeleteLocalRef(env, setup); return EC_NOMEMORY; }
        r = (*env)->CallIntMethod(env, thiz, m, setup, buf);
    } else {
        r = (*env)->CallIntMethod(env, thiz, m, setup);
    }
    r = upcall_result(env, r);
    (*env)->DeleteLocalRef(env, setup);
    if (buf) (*env)->DeleteLocalRef(env, buf);
    return r;
}

static int be32(const unsigned char *p)
{
    return (int)(((unsigned)p[0] << 24) | ((unsigned)p[1] << 16) | ((unsigned)p[2] << 8) | p[3]);
}

/* dev_exec, and on a plain SOFTERROR status asks REQUEST SENSE for the detailed code. */
static int dev_cmd(JNIEnv *env, jobject thiz, int op, int dir, unsigned char *data, size_t len)
{
    int r = dev_exec(env, thiz, op, dir, data, len);
    if (r == EC_SOFTERROR) {
        unsigned char s[SENSE_LEN] = { 0 };
        if (dev_exec(env, thiz, OP_REQUEST_SENSE, DIR_READ, s, SENSE_LEN) == EC_SUCCESS && be32(s) < 0)
            r = be32(s);
    }
    if (r != EC_SUCCESS) LOGD("device op 0x%02x -> %d", op, r);
    return r;
}

/* ---------------------------------------------------------------- JPEG (libjpeg) */
struct jerr { struct jpeg_error_mgr pub; jmp_buf jb; };
static void jerr_exit(j_common_ptr c)
{
    char msg[JMSG_LENGTH_MAX];
    (*c->err->format_message)(c, msg);
    LOGE("libjpeg: %s", msg);
    longjmp(((struct jerr *)c->err)->jb, 1);
}
static void jerr_output(j_common_ptr c) { (void)c; }

enum { WANT_KEEP, WANT_RGB, WANT_GRAY };

/* Decodes a JPEG file into pg (RGB or gray), scaled by num/denom (libjpeg's M/8 steps). */
static int decode_jpeg(const char *path, int want, int num, int denom, page_t *pg, int *dpi)
{
    struct jpeg_decompress_struct ci;
    struct jerr je;
    unsigned char *volatile px = NULL;
    FILE *f = fopen(path, "rb");
    size_t stride;

    if (!f) return errno == EACCES ? EC_FILEPERMISSION : EC_SOFTERROR;
    ci.err = jpeg_std_error(&je.pub);
    je.pub.error_exit = jerr_exit;
    je.pub.output_message = jerr_output;
    if (setjmp(je.jb)) {
        jpeg_destroy_decompress(&ci);
        fclose(f);
        free(px);
        return EC_SOFTERROR;
    }
    jpeg_create_decompress(&ci);
    jpeg_stdio_src(&ci, f);
    jpeg_read_header(&ci, TRUE);
    if (ci.jpeg_color_space == JCS_CMYK || ci.jpeg_color_space == JCS_YCCK) {
        LOGE("%s: CMYK JPEG not supported", path);
        jpeg_destroy_decompress(&ci);
        fclose(f);
        return EC_SOFTERROR;
    }
    if (want == WANT_KEEP) want = ci.jpeg_color_space == JCS_GRAYSCALE ? WANT_GRAY : WANT_RGB;
    ci.out_color_space = want == WANT_GRAY ? JCS_GRAYSCALE : JCS_RGB;
    ci.scale_num = num;
    ci.scale_denom = denom;
    jpeg_start_decompress(&ci);
    stride = (size_t)ci.output_width * ci.output_components;
    px = malloc(stride * ci.output_height);
    if (!px) {
        jpeg_destroy_decompress(&ci);
        fclose(f);
        return EC_NOMEMORY;
    }
    while (ci.output_scanline < ci.output_height) {
        JSAMPROW row = px + (size_t)ci.output_scanline * stride;
        jpeg_read_scanlines(&ci, &row, 1);
    }
    pg->px = px;
    pg->w = (int)ci.output_width;
    pg->h = (int)ci.output_height;
    pg->ch = ci.output_components;
    if (dpi) *dpi = ci.density_unit == 1 ? ci.X_density
                  : ci.density_unit == 2 ? (int)(ci.X_density * 2.54 + 0.5) : 0;
    jpeg_finish_decompress(&ci);
    jpeg_destroy_decompress(&ci);
    fclose(f);
    return EC_SUCCESS;
}

/* Reads only the header: size and density (dots per inch, 0 if unknown). */
static int jpeg_info(const char *path, int *w, int *h, double *xdpi, double *ydpi)
{
    struct jpeg_decompress_struct ci;
    struct jerr je;
    FILE *f = fopen(path, "rb");
    if (!f) return errno == EACCES ? EC_FILEPERMISSION : EC_SOFTERROR;
    ci.err = jpeg_std_error(&je.pub);
    je.pub.error_exit = jerr_exit;
    je.pub.output_message = jerr_output;
    if (setjmp(je.jb)) {
        jpeg_destroy_decompress(&ci);
        fclose(f);
        return EC_SOFTERROR;
    }
    jpeg_create_decompress(&ci);
    jpeg_stdio_src(&ci, f);
    jpeg_read_header(&ci, TRUE);
    *w = (int)ci.image_width;
    *h = (int)ci.image_height;
    *xdpi = *ydpi = 0;
    if (ci.density_unit == 1) { *xdpi = ci.X_density; *ydpi = ci.Y_density; }
    else if (ci.density_unit == 2) { *xdpi = ci.X_density * 2.54; *ydpi = ci.Y_density * 2.54; }
    jpeg_destroy_decompress(&ci);
    fclose(f);
    return EC_SUCCESS;
}

/* Encodes pg (1 channel = grayscale, 3 = RGB) into f and closes f. */
static int encode_jpeg(FILE *f, const page_t *pg, int xdpi, int ydpi, int quality)
{
    struct jpeg_compress_struct ci;
    struct jerr je;
    size_t stride = (size_t)pg->w * pg->ch;
    int e;

    ci.err = jpeg_std_error(&je.pub);
    je.pub.error_exit = jerr_exit;
    je.pub.output_message = jerr_output;
    if (setjmp(je.jb)) {
        e = errno;
        jpeg_destroy_compress(&ci);
        fclose(f);
        return e ? errno_code(e) : EC_SOFTERROR;
    }
    jpeg_create_compress(&ci);
    jpeg_stdio_dest(&ci, f);
    ci.image_width = (JDIMENSION)pg->w;
    ci.image_height = (JDIMENSION)pg->h;
    ci.input_components = pg->ch;
    ci.in_color_space = pg->ch == 1 ? JCS_GRAYSCALE : JCS_RGB;
    jpeg_set_defaults(&ci);
    jpeg_set_quality(&ci, quality, TRUE);
    ci.write_JFIF_header = TRUE;
    ci.density_unit = 1;
    ci.X_density = (UINT16)xdpi;
    ci.Y_density = (UINT16)ydpi;
    errno = 0;
    jpeg_start_compress(&ci, TRUE);
    while (ci.next_scanline < ci.image_height) {
        JSAMPROW row = pg->px + (size_t)ci.next_scanline * stride;
        jpeg_write_scanlines(&ci, &row, 1);
    }
    jpeg_finish_compress(&ci);
    jpeg_destroy_compress(&ci);
    if (fflush(f) != 0 || ferror(f)) { e = errno; fclose(f); return errno_code(e); }
    if (fclose(f) != 0) return errno_code(errno);
    return EC_SUCCESS;
}

/* ---------------------------------------------------------------- page processing */
static int luma(const unsigned char *p) { return (p[0] * 299 + p[1] * 587 + p[2] * 114) / 1000; }

/* Converts to the mode: Color keeps what it has, Gray -> 1 channel, Binary -> 1 channel 0/255. */
static void apply_mode(page_t *pg, int mode)
{
    size_t i, n = (size_t)pg->w * pg->h;
    if (mode == MODE_COLOR) return;
    if (pg->ch == 3) {
        for (i = 0; i < n; i++) pg->px[i] = (unsigned char)luma(pg->px + i * 3);
        pg->ch = 1;
    }
    if (mode == MODE_BINARY)
        for (i = 0; i < n; i++) pg->px[i] = pg->px[i] < 128 ? 0 : 255;
}

/* Blank: at most 0.1% of the pixels darker than 160. */
static int is_blank(const page_t *pg)
{
    size_t i, n = (size_t)pg->w * pg->h, dark = 0;
    for (i = 0; i < n; i++) {
        int v = pg->ch == 3 ? luma(pg->px + i * 3) : pg->px[i];
        if (v < 160) dark++;
    }
    return dark * 1000 <= n;
}

/* A4/LETTER: pad with white or crop at the right and bottom to the paper size. */
static int apply_size(page_t *pg, int size, int dpi)
{
    int w, h, y, cw;
    unsigned char *px;
    if (size == SIZE_A4) { w = (int)(210.0 * dpi / 25.4 + 0.5); h = (int)(297.0 * dpi / 25.4 + 0.5); }
    else if (size == SIZE_LETTER) { w = (int)(8.5 * dpi + 0.5); h = 11 * dpi; }
    else return EC_SUCCESS;
    if (w == pg->w && h == pg->h) return EC_SUCCESS;
    px = malloc((size_t)w * h * pg->ch);
    if (!px) return EC_NOMEMORY;
    memset(px, 255, (size_t)w * h * pg->ch);
    cw = (w < pg->w ? w : pg->w) * pg->ch;
    for (y = 0; y < h && y < pg->h; y++)
        memcpy(px + (size_t)y * w * pg->ch, pg->px + (size_t)y * pg->w * pg->ch, (size_t)cw);
    free(pg->px);
    pg->px = px;
    pg->w = w;
    pg->h = h;
    return EC_SUCCESS;
}

static int white_page(page_t *pg, int w, int h, int ch)
{
    pg->px = malloc((size_t)w * h * ch);
    if (!pg->px) return EC_NOMEMORY;
    memset(pg->px, 255, (size_t)w * h * ch);
    pg->w = w;
    pg->h = h;
    pg->ch = ch;
    return EC_SUCCESS;
}

static void fill_rect(page_t *pg, int x0, int y0, int x1, int y1, int r, int gr, int b)
{
    int x, y;
    for (y = y0 < 0 ? 0 : y0; y < y1 && y < pg->h; y++)
        for (x = x0 < 0 ? 0 : x0; x < x1 && x < pg->w; x++) {
            unsigned char *p = pg->px + ((size_t)y * pg->w + x) * 3;
            p[0] = (unsigned char)r; p[1] = (unsigned char)gr; p[2] = (unsigned char)b;
        }
}

/* Dummy sheet n (0 or 1): white A4 with a dark frame, one text-like bar per sheet number and a
 * coloured block, top-left on sheet 0 and bottom-right on sheet 1. */
static int synth_page(page_t *pg, int n, int dpi)
{
    int w = (int)(210.0 * dpi / 25.4 + 0.5), h = (int)(297.0 * dpi / 25.4 + 0.5);
    int m = dpi / 4, t = dpi / 20, b = dpi, i, bx, by;
    if (white_page(pg, w, h, 3) != EC_SUCCESS) return EC_NOMEMORY;
    fill_rect(pg, m, m, w - m, m + t, 32, 32, 32);
    fill_rect(pg, m, h - m - t, w - m, h - m, 32, 32, 32);
    fill_rect(pg, m, m, m + t, h - m, 32, 32, 32);
    fill_rect(pg, w - m - t, m, w - m, h - m, 32, 32, 32);
    for (i = 0; i <= n; i++)
        fill_rect(pg, 2 * m, 2 * m + i * dpi / 6, w / 2, 2 * m + i * dpi / 6 + dpi / 15, 0, 0, 0);
    bx = n == 0 ? w / 4 - b / 2 : 3 * w / 4 - b / 2;
    by = n == 0 ? h / 4 - b / 2 : 3 * h / 4 - b / 2;
    if (n == 0) fill_rect(pg, bx, by, bx + b, by + b, 30, 60, 200);
    else fill_rect(pg, bx, by, bx + b, by + b, 200, 40, 40);
    return EC_SUCCESS;
}

/* Rotates clockwise by deg (0, 90, 180, 270). */
static int rotate_page(page_t *pg, int deg)
{
    int x, y, c, w = pg->w, h = pg->h, ch = pg->ch, nw = deg % 180 ? h : w, nh = deg % 180 ? w : h;
    unsigned char *px;
    if (deg == 0) return EC_SUCCESS;
    px = malloc((size_t)w * h * ch);
    if (!px) return EC_NOMEMORY;
    for (y = 0; y < h; y++)
        for (x = 0; x < w; x++) {
            int dx, dy;
            if (deg == 90) { dx = h - 1 - y; dy = x; }
            else if (deg == 180) { dx = w - 1 - x; dy = h - 1 - y; }
            else { dx = y; dy = w - 1 - x; }
            for (c = 0; c < ch; c++)
                px[((size_t)dy * nw + dx) * ch + c] = pg->px[((size_t)y * w + x) * ch + c];
        }
    free(pg->px);
    pg->px = px;
    pg->w = nw;
    pg->h = nh;
    return EC_SUCCESS;
}

/* Writes the page as <out_dir>/yyyyMMddHHmmss_NNN.jpg (NNN = page number in the job, bumped
 * while the name exists). */
static int write_page(const page_t *pg, int dpi, char **out_path)
{
    char stamp[32], *path;
    size_t dlen = strlen(g.out_dir), len = dlen + 64;
    const char *sep = dlen > 0 && g.out_dir[dlen - 1] == '/' ? "" : "/";
    time_t now = time(NULL);
    struct tm tm;
    int fd = -1, tries, r;
    FILE *f;

    localtime_r(&now, &tm);
    strftime(stamp, sizeof stamp, "%Y%m%d%H%M%S", &tm);
    path = malloc(len);
    if (!path) return EC_NOMEMORY;
    for (tries = 0; tries < 100000; tries++) {
        snprintf(path, len, "%s%s%s_%03d.jpg", g.out_dir, sep, stamp, ++g.page_seq);
        fd = open(path, O_WRONLY | O_CREAT | O_EXCL, 0644);
        if (fd >= 0 || errno != EEXIST) break;
    }
    if (fd < 0) { r = errno_code(errno); free(path); return r; }
    f = fdopen(fd, "wb");
    if (!f) { close(fd); unlink(path); free(path); return EC_NOMEMORY; }
    r = encode_jpeg(f, pg, dpi, dpi, 90);
    if (r != EC_SUCCESS) { unlink(path); free(path); return r; }
    *out_path = path;
    return EC_SUCCESS;
}

/* ---------------------------------------------------------------- scan job */
static void free_files(void)
{
    int i;
    for (i = 0; i < g.nfiles; i++) free(g.files[i]);
    free(g.files);
    g.files = NULL;
    g.nfiles = g.next_file = 0;
}

static void end_job(void)
{
    g.job = 0;
    g.back_pending = 0;
    free_files();
    g_cancel = 0;
    g_state = g.loaded ? ST_LOADED : ST_IDLE;
}

static int cmp_str(const void *a, const void *b) { return strcmp(*(char *const *)a, *(char *const *)b); }

static int has_jpeg_ext(const char *n)
{
    const char *d = strrchr(n, '.');
    return d && (strcasecmp(d, ".jpg") == 0 || strcasecmp(d, ".jpeg") == 0);
}

/* The folder's JPEG files, sorted by name. */
static int list_sheets(const char *folder)
{
    DIR *d = opendir(folder);
    struct dirent *e;
    int cap = 0;
    if (!d) return errno_code(errno) == EC_FILEPERMISSION ? EC_FILEPERMISSION : EC_NODEVICE;
    while ((e = readdir(d)) != NULL) {
        char *p;
        struct stat st;
        if (e->d_name[0] == '.' || !has_jpeg_ext(e->d_name)) continue;
        p = malloc(strlen(folder) + strlen(e->d_name) + 2);
        if (!p) break;
        sprintf(p, "%s%s%s", folder, folder[strlen(folder) - 1] == '/' ? "" : "/", e->d_name);
        if (stat(p, &st) != 0 || !S_ISREG(st.st_mode)) { free(p); continue; }
        if (g.nfiles == cap) {
            char **n = realloc(g.files, sizeof(char *) * (cap = cap ? cap * 2 : 16));
            if (!n) { free(p); break; }
            g.files = n;
        }
        g.files[g.nfiles++] = p;
    }
    closedir(d);
    if (g.nfiles) qsort(g.files, (size_t)g.nfiles, sizeof(char *), cmp_str);
    return EC_SUCCESS;
}

/* Next page side from the FileIO folder or the dummy scanner, in the current Mode/Resolution. */
static int next_side_fileio(page_t *pg)
{
    int dpi = RES_DPI[g.set[K_RES]], mode = g.set[K_MODE], r;
    if (g.back_pending) {
        g.back_pending = 0;
        return white_page(pg, g.back_w, g.back_h, mode == MODE_COLOR ? 3 : 1);
    }
    if (g.is_dummy) {
        if (g.next_sheet >= 2) return EC_NOPAPER;
        r = synth_page(pg, g.next_sheet++, dpi);
    } else {
        if (g.next_file >= g.nfiles) return EC_NOPAPER;
        r = decode_jpeg(g.files[g.next_file++], mode == MODE_COLOR ? WANT_RGB : WANT_GRAY,
                        dpi, 300, pg, NULL);
    }
    if (r != EC_SUCCESS) return r;
    apply_mode(pg, mode);
    if (g.set[K_SIDE] != SIDE_SIMPLEX) {
        g.back_pending = 1;
        g.back_w = pg->w;
        g.back_h = pg->h;
    }
    return EC_SUCCESS;
}

/* Next page side from a device: START PAGE, PAGE INFO, READ in chunks (cancel checked between). */
static int next_side_device(JNIEnv *env, jobject thiz, page_t *pg)
{
    unsigned char info[PAGE_INFO_LEN] = { 0 };
    size_t total, off;
    int r = dev_cmd(env, thiz, OP_START_PAGE, DIR_NONE, NULL, 0);
    if (r != EC_SUCCESS) return r;
    r = dev_cmd(env, thiz, OP_PAGE_INFO, DIR_READ, info, PAGE_INFO_LEN);
    if (r != EC_SUCCESS) return r;
    pg->w = be32(info);
    pg->h = be32(info + 4);
    pg->ch = be32(info + 8);
    if (pg->w <= 0 || pg->h <= 0 || (pg->ch != 1 && pg->ch != 3) || pg->w > 65500 || pg->h > 65500)
        return EC_HARDERROR;
    total = (size_t)pg->w * pg->h * pg->ch;
    pg->px = malloc(total);
    if (!pg->px) return EC_NOMEMORY;
    for (off = 0; off < total; off += READ_CHUNK) {
        size_t n = total - off < READ_CHUNK ? total - off : READ_CHUNK;
        if (g_cancel) return EC_NOPAPER;
        r = dev_cmd(env, thiz, OP_READ, DIR_READ, pg->px + off, n);
        if (r != EC_SUCCESS) return r;
    }
    apply_mode(pg, g.set[K_MODE]);
    return EC_SUCCESS;
}

/* ---------------------------------------------------------------- settings text */
static void window_text(char *buf, size_t n)
{
    snprintf(buf, n, "Mode=%s;Size=%s;Resolution=%s;Side=%s",
             KEY_VALUES[K_MODE][g.set[K_MODE]], KEY_VALUES[K_SIZE][g.set[K_SIZE]],
             KEY_VALUES[K_RES][g.set[K_RES]], KEY_VALUES[K_SIDE][g.set[K_SIDE]]);
}

static int key_index(const char *k, size_t n)
{
    int i;
    for (i = 0; i < K_COUNT; i++)
        if (strlen(KEY_NAMES[i]) == n && strncmp(KEY_NAMES[i], k, n) == 0) return i;
    return -1;
}

static int value_index(int key, const char *v, size_t n)
{
    int i;
    for (i = 0; KEY_VALUES[key][i]; i++)
        if (strlen(KEY_VALUES[key][i]) == n && strncmp(KEY_VALUES[key][i], v, n) == 0) return i;
    return -1;
}

/* ---------------------------------------------------------------- JNI entry points */
#define JNIFN(ret, name) JNIEXPORT ret JNICALL Java_jp_co_garmevia_cotm_driver_NativeDriver_##name

static void init_store(const char *products)
{
    int i;
    for (i = 0; i < K_COUNT; i++) g.set[i] = DEFAULTS[i];
    if (products) {
        size_t n = strcspn(products, ";");
        free(g.fileio_product);
        g.fileio_product = strndup(products, n);
    }
    g.created = 1;
}

JNIFN(jint, create)(JNIEnv *env, jobject thiz)
{
    (void)env; (void)thiz;
    lock();
    init_store(NULL);
    unlock();
    return EC_SUCCESS;
}

JNIFN(jint, createWithFileIO)(JNIEnv *env, jobject thiz, jstring target)
{
    char *t = jstr(env, target);
    (void)thiz;
    lock();
    init_store(t ? t : "");
    unlock();
    free(t);
    return EC_SUCCESS;
}

static void drop_loaded(void)
{
    g.loaded = g.is_fileio = g.is_dummy = 0;
    set_str(&g.uniqname, NULL);
    set_str(&g.product, NULL);
    set_str(&g.folder, NULL);
    g.shading_done = 0;
}

static int do_unload(JNIEnv *env, jobject thiz)
{
    int r;
    if (g.job) end_job();
    if (!g.loaded) return EC_SUCCESS;
    r = call_unload(env, thiz);
    drop_loaded();
    g_state = ST_IDLE;
    return r;
}

JNIFN(jint, destroy)(JNIEnv *env, jobject thiz)
{
    lock();
    do_unload(env, thiz);
    set_str(&g.fileio_product, NULL);
    set_str(&g.selected, NULL);
    set_str(&g.out_dir, NULL);
    g.created = 0;
    unlock();
    return EC_SUCCESS;
}

static const char *fileio_product(void)
{
    return g.fileio_product && *g.fileio_product ? g.fileio_product : "FileIO";
}

JNIFN(jstring, probe)(JNIEnv *env, jobject thiz, jstring target)
{
    char *t = jstr(env, target), *out;
    jstring r;
    (void)thiz;
    if (!t || strncmp(t, "FileIO:", 7) != 0) { free(t); return (*env)->NewStringUTF(env, ""); }
    lock();
    /* The device name repeats the device id, as for Wi-Fi scanners (ScannerInfoEx.createWifi). */
    out = malloc(2 * strlen(t) + strlen(fileio_product()) + 32);
    if (out) sprintf(out, "%s,%s,,%s,,;", fileio_product(), t, t);
    unlock();
    r = (*env)->NewStringUTF(env, out ? out : "");
    free(out);
    free(t);
    return r;
}

/* Finds "FileIO:<folder>" at the start of the id or in one of its comma-separated fields. */
static int parse_fileio(const char *id, char **folder)
{
    const char *p = id;
    for (;;) {
        if (strncmp(p, "FileIO:", 7) == 0) {
            p += 7;
            *folder = strndup(p, strcspn(p, ",;"));
            return 1;
        }
        p = strchr(p, ',');
        if (!p) return 0;
        p++;
    }
}

JNIFN(jint, load)(JNIEnv *env, jobject thiz, jstring juniq, jstring jsearch)
{
    char *uniq = jstr(env, juniq), *search = jstr(env, jsearch), *folder = NULL;
    int r, fileio;

    if (!uniq) { free(search); return EC_NODEVICE; }
    lock();
    if (g.job) { r = EC_DRIVERBUSY; goto out; }
    do_unload(env, thiz);
    fileio = parse_fileio(uniq, &folder);
    r = call_load(env, thiz, search, uniq, fileio ? EC_SUCCESS : EC_NODEVICE);
    if (r != EC_SUCCESS) goto out;
    if (fileio) {
        struct stat st;
        if (*folder && (stat(folder, &st) != 0 || !S_ISDIR(st.st_mode) || access(folder, R_OK | X_OK) != 0)) {
            LOGE("FileIO folder %s not usable", folder);
            call_unload(env, thiz);
            r = EC_NODEVICE;
            goto out;
        }
        g.is_fileio = 1;
        g.is_dummy = *folder == 0;
        g.folder = folder;
        folder = NULL;
        g.product = strdup(search && *search ? search : fileio_product());
    } else {
        unsigned char inq[INQUIRY_LEN + 1];
        memset(inq, 0, sizeof inq);
        r = dev_cmd(env, thiz, OP_TEST_UNIT_READY, DIR_NONE, NULL, 0);
        if (r == EC_SUCCESS) r = dev_cmd(env, thiz, OP_INQUIRY, DIR_READ, inq, INQUIRY_LEN);
        if (r != EC_SUCCESS) { call_unload(env, thiz); goto out; }
        g.product = strdup(search && *search ? search : (char *)inq);
    }
    g.uniqname = uniq;
    uniq = NULL;
    g.loaded = 1;
    g_state = ST_LOADED;
    LOGD("loaded %s (%s)", g.uniqname, g.product);
out:
    unlock();
    free(uniq);
    free(search);
    free(folder);
    return r;
}

JNIFN(jint, unload)(JNIEnv *env, jobject thiz)
{
    int r;
    lock();
    r = do_unload(env, thiz);
    unlock();
    return r;
}

JNIFN(void, cancel)(JNIEnv *env, jobject thiz)
{
    (void)env; (void)thiz;
    g_cancel = 1;
}

JNIFN(jint, select)(JNIEnv *env, jobject thiz, jstring id)
{
    char *s = jstr(env, id);
    (void)thiz;
    lock();
    free(g.selected);
    g.selected = s;
    unlock();
    return EC_SUCCESS;
}

JNIFN(jint, scan)(JNIEnv *env, jobject thiz, jstring target)
{
    char *dir = jstr(env, target);
    struct stat st;
    int r = EC_SUCCESS;

    lock();
    if (!g.loaded) { r = EC_NODEVICE; goto out; }
    if (g.job) { r = EC_DRIVERBUSY; goto out; }
    if (!dir || !*dir) { r = EC_SOFTERROR; goto out; }
    if (stat(dir, &st) != 0 && mkdir(dir, 0755) != 0) { r = errno_code(errno); goto out; }
    if (access(dir, W_OK | X_OK) != 0) { r = EC_FILEPERMISSION; goto out; }
    g.next_sheet = 0;
    g.back_pending = 0;
    if (g.is_fileio) {
        if (!g.is_dummy && (r = list_sheets(g.folder)) != EC_SUCCESS) goto out;
    } else {
        char win[128];
        window_text(win, sizeof win);
        r = dev_cmd(env, thiz, OP_SET_WINDOW, DIR_WRITE, (unsigned char *)win, strlen(win));
        if (r != EC_SUCCESS) goto out;
    }
    set_str(&g.out_dir, dir);
    g.page_seq = 0;
    g.job = 1;
    g_cancel = 0;
    g_state = ST_SCANNING;
out:
    unlock();
    free(dir);
    return r;
}

JNIFN(jint, read)(JNIEnv *env, jobject thiz, jobjectArray path)
{
    int r;
    if (!path || (*env)->GetArrayLength(env, path) < 1) return EC_SOFTERROR;
    lock();
    for (;;) {
        page_t pg = { NULL, 0, 0, 0 };
        char *file = NULL;
        if (!g.job || g_cancel) { r = EC_NOPAPER; break; }
        r = g.is_fileio ? next_side_fileio(&pg) : next_side_device(env, thiz, &pg);
        if (r == EC_SUCCESS && g_cancel) r = EC_NOPAPER;
        if (r == EC_SUCCESS && g.set[K_SIDE] == SIDE_BLANKSKIP && is_blank(&pg)) {
            LOGD("blank page skipped");
            free(pg.px);
            continue;
        }
        if (r == EC_SUCCESS) r = apply_size(&pg, g.set[K_SIZE], RES_DPI[g.set[K_RES]]);
        if (r == EC_SUCCESS) r = write_page(&pg, RES_DPI[g.set[K_RES]], &file);
        free(pg.px);
        if (r == EC_SUCCESS) {
            jstring s = (*env)->NewStringUTF(env, file);
            (*env)->SetObjectArrayElement(env, path, 0, s);
            (*env)->DeleteLocalRef(env, s);
            free(file);
            g.total_count++;
            g.roller_count++;
            g.pad_count++;
            unlock();
            return EC_SUCCESS;
        }
        break;
    }
    /* NOPAPER (feeder empty or cancelled) and any error end the job. */
    if (g.job) end_job();
    g_cancel = 0;
    unlock();
    return r;
}

JNIFN(jint, rotateJpg)(JNIEnv *env, jobject thiz, jstring jsrc, jstring jdst, jstring cmd, jint angle)
{
    char *src = jstr(env, jsrc), *dst = jstr(env, jdst), *tmp = NULL;
    page_t pg = { NULL, 0, 0, 0 };
    int deg = ((angle % 360) + 360) % 360, dpi = 0, r, fd;
    FILE *f;
    (void)thiz; (void)cmd;

    if (!src || !dst || deg % 90 != 0) { r = EC_SOFTERROR; goto out; }
    if (deg == 0 && strcmp(src, dst) == 0) { r = access(src, R_OK) == 0 ? EC_SUCCESS : EC_SOFTERROR; goto out; }
    r = decode_jpeg(src, WANT_KEEP, 1, 1, &pg, &dpi);
    if (r != EC_SUCCESS) goto out;
    if ((r = rotate_page(&pg, deg)) != EC_SUCCESS) goto out;
    tmp = malloc(strlen(dst) + 16);
    if (!tmp) { r = EC_NOMEMORY; goto out; }
    sprintf(tmp, "%s.rotXXXXXX", dst);
    fd = mkstemp(tmp);
    if (fd < 0) { r = errno_code(errno); goto out; }
    f = fdopen(fd, "wb");
    if (!f) { close(fd); unlink(tmp); r = EC_NOMEMORY; goto out; }
    r = encode_jpeg(f, &pg, dpi > 0 ? dpi : 72, dpi > 0 ? dpi : 72, 90);
    if (r == EC_SUCCESS) {
        chmod(tmp, 0644);
        if (rename(tmp, dst) != 0) r = errno_code(errno);
    }
    if (r != EC_SUCCESS) unlink(tmp);
out:
    free(pg.px);
    free(src);
    free(dst);
    free(tmp);
    return r;
}

static void pdf_error(HPDF_STATUS err, HPDF_STATUS detail, void *user)
{
    (void)user;
    LOGE("libharu error 0x%04X detail %u", (unsigned)err, (unsigned)detail);
}

JNIFN(jint, createPdf)(JNIEnv *env, jobject thiz, jstring jdest, jstring tmpDir, jobjectArray paths, jint pageSize)
{
    char *dest = jstr(env, jdest);
    HPDF_Doc pdf = NULL;
    jsize i, n = paths ? (*env)->GetArrayLength(env, paths) : 0;
    int r = EC_SUCCESS, existed;
    FILE *probe;
    (void)thiz; (void)tmpDir; (void)pageSize;

    if (!dest || n < 1) { r = EC_SOFTERROR; goto out; }
    existed = access(dest, F_OK) == 0;
    probe = fopen(dest, "ab");
    if (!probe) { r = errno_code(errno); goto out; }
    fclose(probe);
    pdf = HPDF_New(pdf_error, NULL);
    if (!pdf) { r = EC_NOMEMORY; goto out; }
    for (i = 0; i < n && r == EC_SUCCESS; i++) {
        jstring js = (jstring)(*env)->GetObjectArrayElement(env, paths, i);
        char *p = jstr(env, js);
        int w, h;
        double xdpi, ydpi, pw, ph;
        HPDF_Image img;
        HPDF_Page page;
        (*env)->DeleteLocalRef(env, js);
        if (!p || (r = jpeg_info(p, &w, &h, &xdpi, &ydpi)) != EC_SUCCESS) { r = r ? r : EC_SOFTERROR; free(p); break; }
        img = HPDF_LoadJpegImageFromFile(pdf, p);
        free(p);
        if (!img) { r = EC_SOFTERROR; break; }
        /* Page fits the image: its physical size from the JFIF density, else 1 pixel = 1 pt. */
        pw = xdpi > 1 ? w * 72.0 / xdpi : w;
        ph = ydpi > 1 ? h * 72.0 / ydpi : h;
        if (pw < 3) pw = 3;
        if (ph < 3) ph = 3;
        if (pw > 14400) pw = 14400;
        if (ph > 14400) ph = 14400;
        page = HPDF_AddPage(pdf);
        if (!page || HPDF_Page_SetWidth(page, (HPDF_REAL)pw) != HPDF_OK ||
            HPDF_Page_SetHeight(page, (HPDF_REAL)ph) != HPDF_OK ||
            HPDF_Page_DrawImage(page, img, 0, 0, (HPDF_REAL)pw, (HPDF_REAL)ph) != HPDF_OK)
            r = EC_SOFTERROR;
    }
    if (r == EC_SUCCESS) {
        errno = 0;
        if (HPDF_SaveToFile(pdf, dest) != HPDF_OK) r = errno ? errno_code(errno) : EC_FILEPERMISSION;
    }
    if (r != EC_SUCCESS && !existed) unlink(dest);
out:
    if (pdf) HPDF_Free(pdf);
    free(dest);
    return r;
}

JNIFN(jint, shading)(JNIEnv *env, jobject thiz)
{
    int r = EC_SUCCESS;
    (void)env; (void)thiz;
    lock();
    if (!g.loaded) r = EC_NODEVICE;
    else if (g.job) r = EC_DRIVERBUSY;
    else g.shading_done = 1;
    unlock();
    return r;
}

JNIFN(jint, waitShadingDone)(JNIEnv *env, jobject thiz)
{
    int r;
    (void)env; (void)thiz;
    lock();
    r = g.shading_done ? EC_SUCCESS : EC_SOFTERROR;
    unlock();
    return r;
}

JNIFN(jint, clearShadingData)(JNIEnv *env, jobject thiz)
{
    (void)env; (void)thiz;
    lock();
    g.shading_done = 0;
    unlock();
    return EC_SUCCESS;
}

JNIFN(jint, getState)(JNIEnv *env, jobject thiz)
{
    (void)env; (void)thiz;
    return g_state;
}

JNIFN(jint, changeLogLevel)(JNIEnv *env, jobject thiz, jint level)
{
    (void)env; (void)thiz;
    g.log_level = level;
    return EC_SUCCESS;
}

JNIFN(jstring, getValue)(JNIEnv *env, jobject thiz, jstring jkey)
{
    char *key = jstr(env, jkey), buf[512];
    size_t n;
    int i;
    (void)thiz;
    buf[0] = 0;
    lock();
    if (!key) {
        /* null key: "" */
    } else if (!*key) {
        snprintf(buf, sizeof buf, "TotalCount=%ld;RollerCount=%ld;PadCount=%ld",
                 g.total_count, g.roller_count, g.pad_count);
    } else if (!strcmp(key, "#")) {
        snprintf(buf, sizeof buf, "%s;%s;%s;%s", KEY_NAMES[0], KEY_NAMES[1], KEY_NAMES[2], KEY_NAMES[3]);
    } else if (!strcmp(key, "#*")) {
        window_text(buf, sizeof buf);
    } else if ((n = strlen(key)) > 1 && (key[n - 1] == '#' || key[n - 1] == '*')
               && (i = key_index(key, n - 1)) >= 0) {
        if (key[n - 1] == '*') {
            snprintf(buf, sizeof buf, "%s", KEY_VALUES[i][g.set[i]]);
        } else {
            int j;
            strcpy(buf, "<");
            for (j = 0; KEY_VALUES[i][j]; j++) {
                if (j) strcat(buf, ",");
                strcat(buf, KEY_VALUES[i][j]);
            }
            strcat(buf, ">");
        }
    } else if (!strcmp(key, "Product*")) {
        snprintf(buf, sizeof buf, "%s", g.product ? g.product : "");
    } else if (!strcmp(key, "ScannerId*")) {
        snprintf(buf, sizeof buf, "%s", g.uniqname ? g.uniqname : "");
    } else if (!strcmp(key, "TotalCount*")) {
        snprintf(buf, sizeof buf, "%ld", g.total_count);
    } else if (!strcmp(key, "RollerCount*")) {
        snprintf(buf, sizeof buf, "%ld", g.roller_count);
    } else if (!strcmp(key, "PadCount*")) {
        snprintf(buf, sizeof buf, "%ld", g.pad_count);
    } else if (!strcmp(key, "FeedMode*")) {
        strcpy(buf, "Continuous");
    }
    unlock();
    free(key);
    return (*env)->NewStringUTF(env, buf);
}

/* "k=v;k=v" (a trailing ';' is fine); all pairs are checked before any is applied. */
JNIFN(jboolean, setValue)(JNIEnv *env, jobject thiz, jstring jkv)
{
    char *kv = jstr(env, jkv), *p;
    int next[K_COUNT], i, ok = 1;
    (void)thiz;
    if (!kv) return JNI_FALSE;
    lock();
    for (i = 0; i < K_COUNT; i++) next[i] = g.set[i];
    for (p = kv; *p && ok;) {
        size_t len = strcspn(p, ";");
        char *eq = memchr(p, '=', len);
        if (len > 0) {
            if (!eq) ok = 0;
            else if (!strncmp(p, "FeedMode=", 9)) ok = (size_t)(p + len - eq - 1) == 10 && !strncmp(eq + 1, "Continuous", 10);
            else if ((i = key_index(p, (size_t)(eq - p))) < 0) ok = 0;
            else if ((next[i] = value_index(i, eq + 1, (size_t)(p + len - eq - 1))) < 0) ok = 0;
        }
        p += len;
        if (*p == ';') p++;
    }
    if (ok) for (i = 0; i < K_COUNT; i++) g.set[i] = next[i];
    unlock();
    free(kv);
    return ok ? JNI_TRUE : JNI_FALSE;
}

JNIFN(jstring, getErrorString)(JNIEnv *env, jobject thiz, jint code)
{
    static const char *const MSG[] = {
        "Success.",
        "An error occurred in the driver.",
        "The driver is busy.",
        "No scanner is connected.",
        "The scanner is being used by another device.",
        "The scanner cannot be used because its automatic start is on.",
        "There is no paper in the feeder.",
        "No SD card is available.",
        "The scanner is not ready.",
        "Out of memory.",
        "A paper jam occurred.",
        "A hardware error occurred in the scanner.",
        "The file cannot be accessed (permission denied).",
        "A paper feed error occurred.",
        "A multi-feed (double feed) was detected.",
        "The disk is full.",
        "The scanner cover is open.",
    };
    char buf[64];
    (void)thiz;
    if (code <= 0 && code >= -16) return (*env)->NewStringUTF(env, MSG[-code]);
    snprintf(buf, sizeof buf, "Unknown error (%d).", (int)code);
    return (*env)->NewStringUTF(env, buf);
}
