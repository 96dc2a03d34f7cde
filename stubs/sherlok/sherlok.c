/*
 * Stand-in for the native profiling engine "sherlok" (libsherlok.so). It is not the engine: it
 * works from the calls it is given and from the running JVM (JVMTI heap walks), with no canned
 * rows. Loads through System.loadLibrary or as an agent (-Xrunsherlok:ProfileStart=yes).
 */
#include <jni.h>
#include <jvmti.h>
#include <dirent.h>
#include <pthread.h>
#include <regex.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <time.h>

enum { ST_MONITOR = 1, ST_LOGGER, ST_DEBUG, ST_JARM };
enum { T_MEMORY = 0, T_DEL = 1, T_LEAK = 2, T_METHODS = 3, T_HISTORY = 4, T_REF = 8, T_FILES = 10, T_MAX = 18 };

typedef struct { char *name; jlong count, bytes; } ClassCount;
typedef struct { int n; ClassCount *c; } Snapshot;
typedef struct { char *cls, *method; jlong calls, elapsed, cpu; } Context;
typedef struct { char id[128]; char text[512]; } Row;
typedef struct { char header[512]; int cols, n, pos; Row *rows; } Table;
typedef struct { int ctx; jlong wall, cpu; } Frame;

static jvmtiEnv *jvmti;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static int status[5];
static char traces[256];
static FILE *logFile;
static Context *contexts;
static int nContexts;
static Snapshot *snapshots;
static int nSnapshots;
static Table tables[T_MAX];
static __thread Frame stack[256];
static __thread int depth;

/* options as MonitorState.setOptions builds them */
typedef struct { jlong min, calls, elapsed; char filter[256], sort[64]; } Options;

static jlong usec(clockid_t aClock) {
	struct timespec t;
	clock_gettime(aClock, &t);
	return (jlong) t.tv_sec * 1000000 + t.tv_nsec / 1000;
}

static void initJvmti(JavaVM *vm) {
	jvmtiCapabilities caps;
	if (jvmti != NULL || (*vm)->GetEnv(vm, (void **) &jvmti, JVMTI_VERSION_1_2) != JNI_OK) {
		return;
	}
	memset(&caps, 0, sizeof(caps));
	caps.can_tag_objects = 1;
	(*jvmti)->AddCapabilities(jvmti, &caps);
}

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
	initJvmti(vm);
	return JNI_VERSION_1_8;
}

JNIEXPORT jint JNICALL Agent_OnLoad(JavaVM *vm, char *options, void *reserved) {
	initJvmti(vm);
	if (options != NULL && strstr(options, "ProfileStart=yes") != NULL) {
		status[ST_MONITOR] = 1;
	}
	return JNI_OK;
}

/* A Java string as C text, cut at its first NUL char (the row-id buffers are passed whole). */
static char *cstr(JNIEnv *env, jstring s) {
	const char *u;
	char *r, *nul;
	if (s == NULL) {
		return NULL;
	}
	u = (*env)->GetStringUTFChars(env, s, NULL);
	r = strdup(u);
	(*env)->ReleaseStringUTFChars(env, s, u);
	if ((nul = strstr(r, "\xC0\x80")) != NULL) {
		*nul = 0;
	}
	return r;
}

static void toJava(JNIEnv *env, jcharArray a, const char *s) {
	jsize n = (*env)->GetArrayLength(env, a), i;
	jchar *buf = calloc(n, sizeof(jchar));
	for (i = 0; i < n - 1 && s[i]; i++) {
		buf[i] = (unsigned char) s[i];
	}
	(*env)->SetCharArrayRegion(env, a, 0, n, buf);
	free(buf);
}

static int same(const char *a, const char *b) {
	return (a == NULL && b == NULL) || (a != NULL && b != NULL && strcmp(a, b) == 0);
}

/* ---------------- contexts ---------------- */

static void enter(JNIEnv *env, jstring aClass, jstring aMethod, int aFlag) {
	char *c, *m;
	int i;
	if (!status[aFlag] || depth >= 256) {
		return;
	}
	c = cstr(env, aClass);
	m = cstr(env, aMethod);
	pthread_mutex_lock(&lock);
	for (i = 0; i < nContexts && !(same(contexts[i].cls, c) && same(contexts[i].method, m)); i++);
	if (i == nContexts) {
		contexts = realloc(contexts, (nContexts + 1) * sizeof(Context));
		memset(&contexts[i], 0, sizeof(Context));
		contexts[i].cls = c ? c : strdup("");
		contexts[i].method = m;
		nContexts++;
	} else {
		free(c);
		free(m);
	}
	if (status[ST_DEBUG] && strstr(traces, " method")) {
		printf("sherlok: enter %s.%s\n", contexts[i].cls, contexts[i].method ? contexts[i].method : "<init>");
		fflush(stdout);
	}
	pthread_mutex_unlock(&lock);
	stack[depth].ctx = i;
	stack[depth].cpu = usec(CLOCK_THREAD_CPUTIME_ID);
	stack[depth++].wall = usec(CLOCK_MONOTONIC);
}

/* Returns the elapsed microseconds of the matching enter on this thread, else 0. */
static jlong leave(JNIEnv *env, jstring aClass, jstring aMethod) {
	char *c = cstr(env, aClass), *m = cstr(env, aMethod);
	jlong elapsed = 0;
	int d;
	pthread_mutex_lock(&lock);
	for (d = depth - 1; d >= 0; d--) {
		Context *x = &contexts[stack[d].ctx];
		if (stack[d].ctx < nContexts && same(x->cls, c ? c : "") && same(x->method, m)) {
			elapsed = usec(CLOCK_MONOTONIC) - stack[d].wall;
			x->calls++;
			x->elapsed += elapsed;
			x->cpu += usec(CLOCK_THREAD_CPUTIME_ID) - stack[d].cpu;
			depth = d;
			if (logFile != NULL) {
				fprintf(logFile, "%s,%s,%lld\n", x->cls, x->method ? x->method : "", (long long) elapsed);
			}
			if (status[ST_DEBUG] && strstr(traces, " method")) {
				printf("sherlok: exit %s.%s %lld us\n", x->cls, x->method ? x->method : "<init>", (long long) elapsed);
				fflush(stdout);
			}
			break;
		}
	}
	pthread_mutex_unlock(&lock);
	free(c);
	free(m);
	return elapsed;
}

#define CONTEXT_CALLS(CLASS, FLAG) \
JNIEXPORT void JNICALL Java_com_sap_portals_runtime_profiler_##CLASS##_enterContext(JNIEnv *env, jclass k, jstring c, jstring m) { \
	enter(env, c, m, FLAG); \
} \
JNIEXPORT jlong JNICALL Java_com_sap_portals_runtime_profiler_##CLASS##_exitContext(JNIEnv *env, jclass k, jstring c, jstring m) { \
	return leave(env, c, m); \
}
CONTEXT_CALLS(SherlokTable, ST_MONITOR)
CONTEXT_CALLS(SherlokAts, ST_MONITOR)
CONTEXT_CALLS(SherlokJarm, ST_JARM)

/* ---------------- heap ---------------- */

static jint JNICALL countObject(jlong classTag, jlong size, jlong *tag, jint length, void *data) {
	if (classTag > 0) {
		((ClassCount *) data)[classTag - 1].count++;
		((ClassCount *) data)[classTag - 1].bytes += size;
	}
	return 0;
}

typedef struct { jlong target; ClassCount *c; } RefData;

static jint JNICALL countReference(jvmtiHeapReferenceKind kind, const jvmtiHeapReferenceInfo *info, jlong classTag,
		jlong referrerClassTag, jlong size, jlong *tag, jlong *referrerTag, jint length, void *data) {
	RefData *r = (RefData *) data;
	if (classTag == r->target && referrerClassTag > 0) {
		r->c[referrerClassTag - 1].count++;
	}
	return JVMTI_VISIT_OBJECTS;
}

/* Tags every loaded class with its index + 1 and returns their names; the caller frees them. */
static ClassCount *tagClasses(JNIEnv *env, int *n) {
	jint count, i;
	jclass *classes;
	ClassCount *c;
	if (jvmti == NULL || (*jvmti)->GetLoadedClasses(jvmti, &count, &classes) != JVMTI_ERROR_NONE) {
		*n = 0;
		return NULL;
	}
	c = calloc(count + 1, sizeof(ClassCount));
	for (i = 0; i < count; i++) {
		char *sig, *p;
		(*jvmti)->GetClassSignature(jvmti, classes[i], &sig, NULL);
		p = sig[0] == 'L' ? sig + 1 : sig;
		c[i].name = strdup(p);
		if (sig[0] == 'L') {
			c[i].name[strlen(p) - 1] = 0;
		}
		for (p = c[i].name; *p; p++) {
			if (*p == '/') *p = '.';
		}
		(*jvmti)->Deallocate(jvmti, (unsigned char *) sig);
		(*jvmti)->SetTag(jvmti, classes[i], i + 1);
		(*env)->DeleteLocalRef(env, classes[i]);
	}
	(*jvmti)->Deallocate(jvmti, (unsigned char *) classes);
	*n = count;
	return c;
}

static Snapshot countHeap(JNIEnv *env) {
	Snapshot s;
	jvmtiHeapCallbacks cb;
	s.c = tagClasses(env, &s.n);
	memset(&cb, 0, sizeof(cb));
	cb.heap_iteration_callback = countObject;
	if (s.c != NULL) {
		(*jvmti)->IterateThroughHeap(jvmti, 0, NULL, &cb, s.c);
	}
	return s;
}

static void freeCounts(ClassCount *c, int n) {
	int i;
	for (i = 0; i < n; i++) {
		free(c[i].name);
	}
	free(c);
}

static jlong countOf(Snapshot *s, const char *name, jlong *bytes) {
	int i;
	for (i = 0; i < s->n; i++) {
		if (strcmp(s->c[i].name, name) == 0) {
			*bytes = s->c[i].bytes;
			return s->c[i].count;
		}
	}
	*bytes = 0;
	return 0;
}

/* ---------------- tables ---------------- */

static void addRow(Table *t, const char *id, const char *text) {
	t->rows = realloc(t->rows, (t->n + 1) * sizeof(Row));
	snprintf(t->rows[t->n].id, sizeof(t->rows[0].id), "%s", id);
	snprintf(t->rows[t->n].text, sizeof(t->rows[0].text), "%s", text);
	t->n++;
}

static int sortColumn;

static const char *field(const char *s, int k) {
	while (k-- > 0 && (s = strchr(s, ',')) != NULL) {
		s++;
	}
	return s ? s : "";
}

/* Numbers sort largest first, text in ascending order. */
static int compareRows(const void *a, const void *b) {
	const char *x = field(((Row *) a)->text, sortColumn), *y = field(((Row *) b)->text, sortColumn);
	if (*x >= '0' && *x <= '9' && *y >= '0' && *y <= '9') {
		double d = atof(y) - atof(x);
		return d > 0 ? 1 : (d < 0 ? -1 : 0);
	}
	return strcmp(x, y);
}

static void parseOptions(const char *s, Options *o) {
	char *copy = strdup(s ? s : ""), *save, *tok;
	memset(o, 0, sizeof(*o));
	strcpy(o->filter, ".");
	for (tok = strtok_r(copy, " ", &save); tok != NULL; tok = strtok_r(NULL, " ", &save)) {
		if (tok[0] != '-' || tok[1] == 0) continue;
		switch (tok[1]) {
			case 'm': o->min = atoll(tok + 2); break;
			case 'n': o->calls = atoll(tok + 2); break;
			case 'e': o->elapsed = atoll(tok + 2); break;
			case 'f': snprintf(o->filter, sizeof(o->filter), "%s", tok[2] ? tok + 2 : "."); break;
			case 's': snprintf(o->sort, sizeof(o->sort), "%s", tok + 2); break;
		}
	}
	free(copy);
}

/* Memory: every class of now. Growing: classes of now whose count rose since before. Deleted:
 * classes of before whose count fell by now (now and before given the other way round). */
static void classRows(Table *t, Snapshot *base, Snapshot *other, int aTable, Options *o, regex_t *re) {
	int i;
	char text[512];
	for (i = 0; i < base->n; i++) {
		ClassCount *c = &base->c[i];
		jlong bytes = c->bytes, count = c->count, was = 0, otherBytes;
		if (aTable == T_LEAK) {
			was = countOf(other, c->name, &otherBytes);
		} else if (aTable == T_DEL) {
			was = count;
			count = countOf(other, c->name, &bytes);
		}
		if ((aTable == T_LEAK && count <= was) || (aTable == T_DEL && count >= was)
				|| llabs(count - was) < o->min || regexec(re, c->name, 0, NULL, 0) != 0) {
			continue;
		}
		if (aTable == T_MEMORY) {
			snprintf(text, sizeof(text), "%s,%lld,%lld", c->name, (long long) count, (long long) bytes);
		} else {
			snprintf(text, sizeof(text), "%s,%lld,%lld,%lld", c->name, (long long) count, (long long) bytes,
					(long long) (count - was));
		}
		addRow(t, c->name, text);
	}
}

static void build(JNIEnv *env, Table *t, int aTable, const char *id, Options *o, regex_t *re, char *error) {
	char text[512];
	int i;
	switch (aTable) {
		case T_MEMORY: {
			Snapshot s = countHeap(env);
			strcpy(t->header, "Class,Instances,Bytes");
			classRows(t, &s, NULL, T_MEMORY, o, re);
			freeCounts(s.c, s.n);
			break;
		}
		case T_DEL:
		case T_LEAK:
			strcpy(t->header, "Class,Instances,Bytes,Change");
			if (nSnapshots >= 2) {
				classRows(t, &snapshots[nSnapshots - (aTable == T_LEAK ? 1 : 2)],
						&snapshots[nSnapshots - (aTable == T_LEAK ? 2 : 1)], aTable, o, re);
			}
			break;
		case T_HISTORY:
			strcpy(t->header, "Snapshot,Instances,Bytes");
			for (i = 0; id != NULL && i < nSnapshots; i++) {
				jlong bytes, count = countOf(&snapshots[i], id, &bytes);
				snprintf(text, sizeof(text), "%d,%lld,%lld", i + 1, (long long) count, (long long) bytes);
				addRow(t, id, text);
			}
			break;
		case T_METHODS:
			strcpy(t->header, "Class,Method,Calls,Elapsed,CPU");
			for (i = 0; i < nContexts; i++) {
				Context *c = &contexts[i];
				snprintf(text, sizeof(text), "%s.%s", c->cls, c->method ? c->method : "<init>");
				if ((id != NULL && *id && strcmp(id, c->cls) != 0) || c->calls < o->calls || c->cpu < o->min
						|| c->elapsed < o->elapsed || regexec(re, text, 0, NULL, 0) != 0) {
					continue;
				}
				snprintf(text, sizeof(text), "%s,%s,%lld,%lld,%lld", c->cls, c->method ? c->method : "<init>",
						(long long) c->calls, (long long) c->elapsed, (long long) c->cpu);
				addRow(t, c->cls, text);
			}
			break;
		case T_REF: {
			RefData r;
			jvmtiHeapCallbacks cb;
			int n;
			strcpy(t->header, "Class,References");
			r.c = tagClasses(env, &n);
			for (r.target = 0, i = 0; id != NULL && i < n; i++) {
				if (strcmp(r.c[i].name, id) == 0) r.target = i + 1;
			}
			memset(&cb, 0, sizeof(cb));
			cb.heap_reference_callback = countReference;
			if (r.target > 0) {
				(*jvmti)->FollowReferences(jvmti, 0, NULL, NULL, &cb, &r);
			}
			for (i = 0; i < n; i++) {
				if (r.c[i].count > 0 && regexec(re, r.c[i].name, 0, NULL, 0) == 0) {
					snprintf(text, sizeof(text), "%s,%lld", r.c[i].name, (long long) r.c[i].count);
					addRow(t, r.c[i].name, text);
				}
			}
			freeCounts(r.c, n);
			break;
		}
		case T_FILES: {
			DIR *d = opendir(".");
			struct dirent *e;
			struct stat st;
			strcpy(t->header, "Name,Size,Modified");
			while (d != NULL && (e = readdir(d)) != NULL) {
				size_t len = strlen(e->d_name);
				if (len > 4 && strcmp(e->d_name + len - 4, ".scp") == 0 && stat(e->d_name, &st) == 0
						&& (id == NULL || strcmp(id, e->d_name) == 0)) {
					char when[32];
					strftime(when, sizeof(when), "%Y-%m-%d %H:%M:%S", localtime(&st.st_mtime));
					snprintf(text, sizeof(text), "%s,%lld,%s", e->d_name, (long long) st.st_size, when);
					addRow(t, e->d_name, text);
					if (id != NULL) {
						snprintf(t->header, sizeof(t->header), "Scan pass %s: %lld bytes of %s", id,
								(long long) st.st_size, when);
					}
				}
			}
			if (d != NULL) closedir(d);
			if (id != NULL && t->n == 0) {
				snprintf(t->header, sizeof(t->header), "Scan pass %s: not found", id);
			}
			break;
		}
		default:
			snprintf(error, 128, "unknown table %d", aTable);
			t->header[0] = 0;
			return;
	}
	for (t->cols = 1, i = 0; t->header[i]; i++) {
		if (t->header[i] == ',') t->cols++;
	}
	if (id != NULL && aTable == T_FILES) {
		t->cols = 1;
	}
	/* the sort column is named by the first word of its title */
	for (sortColumn = -1, i = 0; o->sort[0] && i < t->cols; i++) {
		const char *title = field(t->header, i);
		if (strncasecmp(title, o->sort, strlen(o->sort)) == 0) {
			sortColumn = i;
		}
	}
	if (sortColumn >= 0) {
		qsort(t->rows, t->n, sizeof(Row), compareRows);
	}
}

JNIEXPORT jint JNICALL Java_com_sap_portals_runtime_profiler_SherlokTable_jniSelect(JNIEnv *env, jobject self,
		jint aTable, jstring aObjectID, jstring aOptions, jcharArray aError) {
	char error[128] = "", *id = cstr(env, aObjectID), *opt = cstr(env, aOptions);
	Options o;
	regex_t re;
	Table *t = &tables[aTable >= 0 && aTable < T_MAX ? aTable : T_MAX - 1];
	parseOptions(opt, &o);
	if (regcomp(&re, o.filter, REG_EXTENDED | REG_NOSUB) != 0) {
		regcomp(&re, ".", REG_NOSUB);
	}
	pthread_mutex_lock(&lock);
	free(t->rows);
	memset(t, 0, sizeof(*t));
	if (aTable < 0 || aTable >= T_MAX) {
		snprintf(error, sizeof(error), "unknown table %d", aTable);
	} else {
		build(env, t, aTable, id, &o, &re, error);
	}
	pthread_mutex_unlock(&lock);
	regfree(&re);
	free(id);
	free(opt);
	toJava(env, aError, error);
	return t->n;
}

JNIEXPORT jint JNICALL Java_com_sap_portals_runtime_profiler_SherlokTable_jniGetHeader(JNIEnv *env, jobject self,
		jint aTable, jcharArray aHeader) {
	Table *t = &tables[aTable >= 0 && aTable < T_MAX ? aTable : T_MAX - 1];
	toJava(env, aHeader, t->header);
	return t->header[0] ? t->cols : 0;
}

JNIEXPORT jint JNICALL Java_com_sap_portals_runtime_profiler_SherlokTable_jniNextRow(JNIEnv *env, jobject self,
		jint aTable, jcharArray aRowID, jcharArray aRow) {
	Table *t = &tables[aTable >= 0 && aTable < T_MAX ? aTable : T_MAX - 1];
	if (t->pos >= t->n) {
		return 0;
	}
	toJava(env, aRowID, t->rows[t->pos].id);
	toJava(env, aRow, t->rows[t->pos].text);
	t->pos++;
	return t->n - t->pos + 1;
}

/* Positions outside the table are held at its ends; a negative position counts from the end. */
static void setPos(jint aTable, jint aPos) {
	Table *t = &tables[aTable >= 0 && aTable < T_MAX ? aTable : T_MAX - 1];
	t->pos = aPos < 0 ? t->n + 1 + aPos : aPos;
	t->pos = t->pos < 0 ? 0 : (t->pos > t->n ? t->n : t->pos);
}

JNIEXPORT void JNICALL Java_com_sap_portals_runtime_profiler_SherlokTable_jniSeekPos(JNIEnv *env, jobject self,
		jint aTable, jint aOffset) {
	Table *t = &tables[aTable >= 0 && aTable < T_MAX ? aTable : T_MAX - 1];
	setPos(aTable, t->pos + aOffset < 0 ? 0 : t->pos + aOffset);
}

JNIEXPORT void JNICALL Java_com_sap_portals_runtime_profiler_SherlokTable_jniSetPos(JNIEnv *env, jobject self,
		jint aTable, jint aPos) {
	setPos(aTable, aPos);
}

/* ---------------- commands ---------------- */

/* Writes a snapshot as a scan pass in the working directory, a line a class: name,instances,bytes. */
static void writeScanPass(Snapshot *s) {
	static int written;
	char name[64];
	time_t now = time(NULL);
	FILE *f;
	int i;
	strftime(name, sizeof(name), "scan-%Y%m%d-%H%M%S", localtime(&now));
	snprintf(name + strlen(name), sizeof(name) - strlen(name), "-%d.scp", ++written);
	if ((f = fopen(name, "w")) == NULL) {
		return;
	}
	for (i = 0; i < s->n; i++) {
		fprintf(f, "%s,%lld,%lld\n", s->c[i].name, (long long) s->c[i].count, (long long) s->c[i].bytes);
	}
	fclose(f);
}

JNIEXPORT jboolean JNICALL Java_com_sap_portals_runtime_profiler_SherlokTable_jniCommand(JNIEnv *env, jclass k,
		jstring aCommand) {
	char *cmd = cstr(env, aCommand);
	int ok = 1, i;
	pthread_mutex_lock(&lock);
	if (cmd == NULL) {
		ok = 0;
	} else if (strcmp(cmd, "start monitor") == 0 || strcmp(cmd, "stop monitor") == 0) {
		status[ST_MONITOR] = cmd[2] == 'a';
	} else if (strcmp(cmd, "start jarm") == 0 || strcmp(cmd, "stop jarm") == 0) {
		status[ST_JARM] = cmd[2] == 'a';
	} else if (strcmp(cmd, "start trace") == 0 || strcmp(cmd, "stop trace") == 0) {
		status[ST_DEBUG] = cmd[2] == 'a';
		traces[0] = 0;
	} else if (strncmp(cmd, "trace add ", 10) == 0 && strlen(traces) + strlen(cmd) < sizeof(traces)) {
		strcat(strcat(traces, " "), cmd + 10);
	} else if (strcmp(cmd, "start logger") == 0 || strcmp(cmd, "start log") == 0) {
		if (logFile == NULL) logFile = fopen("sherlok.log", "w");
		status[ST_LOGGER] = logFile != NULL;
	} else if (strcmp(cmd, "stop logger") == 0 || strcmp(cmd, "stop log") == 0) {
		if (logFile != NULL) fclose(logFile);
		logFile = NULL;
		status[ST_LOGGER] = 0;
	} else if (strcmp(cmd, "gc") == 0) {
		if (jvmti != NULL) (*jvmti)->ForceGarbageCollection(jvmti);
		snapshots = realloc(snapshots, (nSnapshots + 1) * sizeof(Snapshot));
		snapshots[nSnapshots++] = countHeap(env);
		writeScanPass(&snapshots[nSnapshots - 1]);
		if (strstr(traces, " gc")) {
			printf("sherlok: gc, snapshot %d\n", nSnapshots);
			fflush(stdout);
		}
	} else if (strcmp(cmd, "reset") == 0) {
		for (i = 0; i < nContexts; i++) {
			free(contexts[i].cls);
			free(contexts[i].method);
		}
		for (i = 0; i < nSnapshots; i++) {
			freeCounts(snapshots[i].c, snapshots[i].n);
		}
		nContexts = nSnapshots = 0;
	} else {
		ok = 0;
	}
	pthread_mutex_unlock(&lock);
	free(cmd);
	return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_sap_portals_runtime_profiler_SherlokTable_jniStatus(JNIEnv *env, jclass k,
		jint aFlag) {
	return aFlag >= ST_MONITOR && aFlag <= ST_JARM && status[aFlag] ? JNI_TRUE : JNI_FALSE;
}
