/*
 * A plain stand-in for the host program's native side, built into libsfihost.so. It is not the
 * host program: it keeps a little state (macros, variables, value label sets) and serves the
 * natives of com.fendanex.sfi and com.fendanex.sfi.embedded.Stata on that one state, so that the
 * project's code, its tests and examples can run.
 */
#include <jni.h>
#include <ctype.h>
#include <limits.h>
#include <stdlib.h>
#include <stdio.h>
#include <string.h>
#include <sys/utsname.h>
#include <unistd.h>

#define FN(type, cls, name) JNIEXPORT type JNICALL Java_com_fendanex_sfi_##cls##_##name
#define J(f, ...) (*env)->f(env, __VA_ARGS__)

/* one list serves macros (name, text), variables (name, attached label set in text), label sets
 * (name, pairs in kids) and their value-label pairs (value, text) */
typedef struct Node {
  char *name, *text;
  int value;
  struct Node *next, *kids;
} Node;

static Node *macros, *vars, *sets, *queue;
static int breakasked, tempno, running, echo = 1;
static char *buf; /* the output buffer: the newest bufmax bytes shown */
static size_t buflen, bufmax = 1 << 20;

/* the link to the node with this name (or, with no name, this value), or the list's end */
static Node **find(Node **l, const char *name, int value) {
  while (*l && (name ? strcmp((*l)->name, name) != 0 : (*l)->value != value)) l = &(*l)->next;
  return l;
}

static void settext(Node *n, const char *text) {
  free(n->text);
  n->text = strdup(text);
}

/* appends a new node at the end of the list */
static Node *add(Node **l, const char *name, int value) {
  while (*l) l = &(*l)->next;
  *l = calloc(1, sizeof(Node));
  (*l)->name = name ? strdup(name) : NULL;
  (*l)->value = value;
  return *l;
}

static void put(Node **l, const char *name, int value, const char *text) {
  Node *n = *find(l, name, value);
  settext(n ? n : add(l, name, value), text);
}

static void drop(Node **l) {
  Node *n = *l;
  if (!n) return;
  *l = n->next;
  while (n->kids) drop(&n->kids);
  free(n->name);
  free(n->text);
  free(n);
}

static int count(Node *l) {
  int n = 0;
  for (; l; l = l->next) n++;
  return n;
}

static const char *get(const char *name) {
  Node *n = *find(&macros, name, 0);
  return n && n->text ? n->text : "";
}

/* answers 1 (RC_BREAK) once a break has been asked for, and clears it */
static int takebreak(void) {
  int b = breakasked;
  breakasked = 0;
  return b;
}

/* the variable with index ivar, or NULL */
static Node *var(int ivar) {
  Node *v = ivar >= 0 ? vars : NULL;
  for (int i = 0; v && i < ivar; i++) v = v->next;
  return v;
}

static int on(const char *name) { return strcmp(get(name), "on") == 0; }

/* a C copy of a Java string, valid until four more calls */
static char *cs(JNIEnv *env, jstring js) {
  static char *ring[4];
  static int i;
  const char *u = J(GetStringUTFChars, js, NULL);
  i = (i + 1) % 4;
  free(ring[i]);
  ring[i] = strdup(u);
  J(ReleaseStringUTFChars, js, u);
  return ring[i];
}

static jstring js(JNIEnv *env, const char *s) { return J(NewStringUTF, s ? s : ""); }

/* appends to the output buffer, keeping its newest bufmax bytes */
static void keep(const char *s) {
  size_t n = strlen(s), len = buflen + n;
  buf = realloc(buf, len + 1);
  memcpy(buf + buflen, s, n + 1);
  if (len > bufmax) memmove(buf, buf + len - bufmax, bufmax + 1), len = bufmax;
  buflen = len;
}

/* shows text as the host does: into the output buffer and, while echo is on, results on
 * System.out and errors on System.err */
static void show(JNIEnv *env, const char *s, int err) {
  keep(s);
  if (!echo) return;
  jclass sys = J(FindClass, "java/lang/System");
  jobject out = J(GetStaticObjectField, sys,
                  J(GetStaticFieldID, sys, err ? "err" : "out", "Ljava/io/PrintStream;"));
  jclass ps = J(GetObjectClass, out);
  J(CallVoidMethod, out, J(GetMethodID, ps, "print", "(Ljava/lang/String;)V"), js(env, s));
  J(CallVoidMethod, out, J(GetMethodID, ps, "flush", "()V"));
}

static int validname(const char *s) {
  size_t n = strlen(s);
  if (n < 1 || n > 32 || !(isalpha((unsigned char)*s) || *s == '_')) return 0;
  for (; *s; s++)
    if (!(isalnum((unsigned char)*s) || *s == '_')) return 0;
  return 1;
}

enum { QUIET, DOTS, LOUD };

/* runs one command line and returns its return code */
static int run(JNIEnv *env, char *line, int mode) {
  char *cmd = line + strspn(line, " \t\r"), *arg = cmd + strcspn(cmd, " \t\r"), *value;
  if (!*cmd) return 0;
  if (takebreak()) return 1;
  if (*arg) *arg++ = 0;
  arg += strspn(arg, " \t");
  if (mode == DOTS) show(env, ".", 0);
  if (strcmp(cmd, "display") == 0) {
    size_t n = strlen(arg);
    if (n >= 2 && arg[0] == '"' && arg[n - 1] == '"') arg[n - 1] = 0, arg++;
    if (mode == LOUD) show(env, arg, 0), show(env, "\n", 0);
  } else if (strcmp(cmd, "set") == 0 || strcmp(cmd, "global") == 0) {
    char key[PATH_MAX];
    value = arg + strcspn(arg, " \t");
    if (*value) *value++ = 0;
    snprintf(key, sizeof key, *cmd == 's' ? "c(%s)" : "%s", arg);
    put(&macros, key, 0, value + strspn(value, " \t"));
  } else if (strcmp(cmd, "generate") == 0) {
    if (!validname(arg)) return 198;
    if (*find(&vars, arg, 0)) return 110;
    add(&vars, arg, 0);
  } else {
    return 199;
  }
  return 0;
}

/* runs each line in turn; stops at the first that fails and returns its code */
static int runlines(JNIEnv *env, char *lines, int mode) {
  int rc = 0;
  for (char *line = strtok(lines, "\n"); line && !rc; line = strtok(NULL, "\n"))
    rc = run(env, line, mode);
  return rc;
}

/* runs a command as the host's command line does: echoed, its output shown, a failure's code too */
static int execute(JNIEnv *env, char *command, int echoed) {
  char r[32];
  if (echoed) show(env, ". ", 0), show(env, command, 0), show(env, "\n", 0);
  int rc = runlines(env, command, LOUD);
  if (rc) snprintf(r, sizeof r, "r(%d);\n", rc), show(env, r, 1);
  return rc;
}

FN(jstring, Macro, getGlobal)(JNIEnv *env, jclass c, jstring name) {
  return js(env, get(cs(env, name)));
}

FN(void, SFIToolkit, display)(JNIEnv *env, jclass c, jstring s, jboolean asis) {
  show(env, cs(env, s), 0);
}

FN(jint, SFIToolkit, error__I)(JNIEnv *env, jclass c, jint rc) { return rc; }

FN(void, SFIToolkit, error__Ljava_lang_String_2Z)(JNIEnv *env, jclass c, jstring s, jboolean asis) {
  show(env, cs(env, s), 1);
}

FN(jboolean, SFIToolkit, errorDebug)(JNIEnv *env, jclass c, jstring s, jboolean ret) {
  if (!on("c(trace)")) return !ret;
  show(env, cs(env, s), 1);
  return ret;
}

FN(jint, SFIToolkit, executeCommand)(JNIEnv *env, jclass c, jstring cmdline, jboolean dots) {
  return runlines(env, cs(env, cmdline), dots ? DOTS : QUIET);
}

FN(jstring, SFIToolkit, formatValue)(JNIEnv *env, jclass c, jdouble x, jstring format) {
  char out[512] = "", *f = cs(env, format), *p = f + (*f == '%');
  if (*p == '-') p++;
  p += strspn(p, "0123456789");
  if (*p == '.') p += 1 + strspn(p + 1, "0123456789");
  if (*f == '%' && *p && strchr("feg", *p) && !p[1]) snprintf(out, sizeof out, f, x);
  return js(env, out);
}

FN(jstring, SFIToolkit, getAgent)(JNIEnv *env, jclass c) {
  char agent[256];
  struct utsname u;
  uname(&u);
  snprintf(agent, sizeof agent, "User-Agent: sfihost/1.0 (%s)\r\n", u.sysname);
  return js(env, agent);
}

FN(jdouble, SFIToolkit, getCallerVersion)(JNIEnv *env, jclass c) { return 1.0; }

FN(jboolean, SFIToolkit, getProxyAuthEnabled)(JNIEnv *env, jclass c) { return on("c(httpproxyauth)"); }

FN(jboolean, SFIToolkit, getProxyEnabled)(JNIEnv *env, jclass c) { return on("c(httpproxy)"); }

FN(jstring, SFIToolkit, getProxyHost)(JNIEnv *env, jclass c) { return js(env, get("c(httpproxyhost)")); }

FN(jstring, SFIToolkit, getProxyPasswd)(JNIEnv *env, jclass c) { return js(env, get("c(httpproxypw)")); }

FN(jint, SFIToolkit, getProxyPort)(JNIEnv *env, jclass c) { return atoi(get("c(httpproxyport)")); }

FN(jstring, SFIToolkit, getProxyUser)(JNIEnv *env, jclass c) { return js(env, get("c(httpproxyuser)")); }

FN(jstring, SFIToolkit, getTempFile)(JNIEnv *env, jclass c) {
  char path[PATH_MAX];
  const char *dir = getenv("TMPDIR");
  snprintf(path, sizeof path, "%s/ST_XXXXXX", dir ? dir : "/tmp");
  int fd = mkstemp(path);
  if (fd < 0) return js(env, "");
  close(fd);
  return js(env, path);
}

FN(jstring, SFIToolkit, getTempName)(JNIEnv *env, jclass c) {
  char name[16];
  snprintf(name, sizeof name, "__%06d", tempno++ % 1000000);
  return js(env, name);
}

FN(jstring, SFIToolkit, getWorkingDir)(JNIEnv *env, jclass c) {
  char dir[PATH_MAX];
  return js(env, getcwd(dir, sizeof dir));
}

FN(jboolean, SFIToolkit, isValidName)(JNIEnv *env, jclass c, jstring s) { return validname(cs(env, s)); }

FN(jint, SFIToolkit, pollnow)(JNIEnv *env, jclass c) { return takebreak(); }

FN(jint, SFIToolkit, pollstd)(JNIEnv *env, jclass c) { return takebreak(); }

FN(jstring, SFIToolkit, processTildePath)(JNIEnv *env, jclass c, jstring filename) {
  char path[PATH_MAX], *f = cs(env, filename);
  const char *home = getenv("HOME");
  if (f[0] != '~' || (f[1] && f[1] != '/')) return js(env, f);
  snprintf(path, sizeof path, "%s%s", home ? home : "", f + 1);
  return js(env, path);
}

static Node *set(JNIEnv *env, jstring name) { return *find(&sets, cs(env, name), 0); }

FN(jint, ValueLabel, createLabel)(JNIEnv *env, jclass c, jstring name) {
  char *s = cs(env, name);
  if (!validname(s)) return 198;
  if (*find(&sets, s, 0)) return 110;
  add(&sets, s, 0);
  return 0;
}

FN(jstring, ValueLabel, getLabel)(JNIEnv *env, jclass c, jstring name, jint value) {
  Node *l = set(env, name), *pair = l ? *find(&l->kids, NULL, value) : NULL;
  return js(env, pair ? pair->text : "");
}

static jobjectArray strings(JNIEnv *env, Node *l, int labels) {
  jobjectArray a = J(NewObjectArray, count(l), J(FindClass, "java/lang/String"), NULL);
  for (int i = 0; l; l = l->next) J(SetObjectArrayElement, a, i++, js(env, labels ? l->text : l->name));
  return a;
}

FN(jobjectArray, ValueLabel, getLabels)(JNIEnv *env, jclass c, jstring name) {
  Node *l = set(env, name);
  return l ? strings(env, l->kids, 1) : NULL;
}

FN(jobjectArray, ValueLabel, getNames)(JNIEnv *env, jclass c) { return strings(env, sets, 0); }

FN(jintArray, ValueLabel, getValues)(JNIEnv *env, jclass c, jstring name) {
  Node *l = set(env, name);
  if (!l) return NULL;
  jintArray a = J(NewIntArray, count(l->kids));
  int i = 0;
  for (Node *pair = l->kids; pair; pair = pair->next) J(SetIntArrayRegion, a, i++, 1, &pair->value);
  return a;
}

FN(jstring, ValueLabel, getVarValueLabel)(JNIEnv *env, jclass c, jint ivar) {
  Node *v = var(ivar);
  return js(env, v ? v->text : "");
}

FN(jint, ValueLabel, removeLabel)(JNIEnv *env, jclass c, jstring name) {
  Node **l = find(&sets, cs(env, name), 0);
  if (!*l) return 111;
  drop(l);
  return 0;
}

FN(jint, ValueLabel, removeLabelValue)(JNIEnv *env, jclass c, jstring name, jint value) {
  Node *l = set(env, name);
  if (!l) return 111;
  drop(find(&l->kids, NULL, value));
  return 0;
}

FN(jint, ValueLabel, setLabelValue)(JNIEnv *env, jclass c, jstring name, jint value, jstring label) {
  Node *l = set(env, name);
  if (!l) return 111;
  put(&l->kids, NULL, value, cs(env, label));
  return 0;
}

FN(jint, ValueLabel, setVarValueLabel)(JNIEnv *env, jclass c, jint ivar, jstring name) {
  Node *v = var(ivar);
  if (!v) return 111;
  settext(v, cs(env, name));
  return 0;
}

FN(jint, embedded_Stata, Main)(JNIEnv *env, jclass c, jobjectArray args) {
  if (running) return 0;
  return running = 1;
}

FN(void, embedded_Stata, EchoStdout)(JNIEnv *env, jclass c, jboolean b) { echo = b; }

FN(void, embedded_Stata, ClearOutputBuffer)(JNIEnv *env, jclass c) {
  buflen = 0;
  keep("");
}

FN(jstring, embedded_Stata, GetOutputBuffer)(JNIEnv *env, jclass c) { return js(env, buf); }

FN(void, embedded_Stata, SetOutputBufferSz)(JNIEnv *env, jclass c, jlong bytes) {
  bufmax = bytes;
  keep("");
}

FN(void, embedded_Stata, SetOutputBufferSzK)(JNIEnv *env, jclass c, jlong k) {
  Java_com_fendanex_sfi_embedded_Stata_SetOutputBufferSz(env, c, k * 1024);
}

FN(void, embedded_Stata, SetOutputBufferSzM)(JNIEnv *env, jclass c, jlong m) {
  Java_com_fendanex_sfi_embedded_Stata_SetOutputBufferSz(env, c, m * 1024 * 1024);
}

FN(jint, embedded_Stata, Execute)(JNIEnv *env, jclass c, jstring command, jboolean echoed) {
  return execute(env, cs(env, command), echoed);
}

FN(void, embedded_Stata, Shutdown)(JNIEnv *env, jclass c) { running = 0; }

FN(void, embedded_Stata, SetBreak)(JNIEnv *env, jclass c) { breakasked = 1; }

FN(void, embedded_Stata, QueueInteractiveCommand)(JNIEnv *env, jclass c, jstring cmd, jboolean echoed) {
  add(&queue, cs(env, cmd), echoed);
}

FN(void, embedded_Stata, RunInteractiveLoop)(JNIEnv *env, jclass c) {
  for (; queue; drop(&queue)) execute(env, queue->name, queue->value);
}
