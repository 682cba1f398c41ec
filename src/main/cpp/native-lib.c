/*
 * SGF parser behind MainActivity.loadSGF. The whole collection is parsed first; only a well formed
 * text is then reported, node by node, through buildNode and once through messageMe.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

typedef struct { char *p; size_t n, cap; } Buf;

/* vals holds the JSON strings of a property, comma separated, ready to go between [ and ]. */
typedef struct { char key[16]; Buf vals; } Prop;

/* Node 0 is a virtual root whose children are the game roots. Index 0 also means "none". */
typedef struct { int par, kid, last, next, id, np; Prop *props; } Node;

static Node *nodes;
static int nnodes;

/* Point-list properties whose values may be compressed rectangles such as "aa:cc". */
static const char *pointLists = " AB AW AE MA TR CR SQ SL DD VW TB TW ";

static void put(Buf *b, const void *s, size_t n) {
    if (b->n + n > b->cap) {
        b->cap = (b->n + n) * 2 + 64;
        b->p = realloc(b->p, b->cap);
    }
    memcpy(b->p + b->n, s, n);
    b->n += n;
}

/* Bytes from 0x80 up pass through unchanged, so the Java side's charset decodes them. */
static void putEsc(Buf *b, const unsigned char *s, size_t n) {
    char t[8];
    for (size_t i = 0; i < n; i++) {
        unsigned char c = s[i];
        if (c == '"' || c == '\\') {
            t[0] = '\\';
            t[1] = (char)c;
            put(b, t, 2);
        } else if (c == '\n') {
            put(b, "\\n", 2);
        } else if (c == '\t') {
            put(b, "\\t", 2);
        } else if (c < 0x20) {
            sprintf(t, "\\u%04x", c);
            put(b, t, 6);
        } else {
            put(b, &c, 1);
        }
    }
}

/* A property repeated in a node appends its values to the first one. */
static void addValue(Node *nd, const char *key, const unsigned char *v, size_t n) {
    Prop *p = NULL;
    for (int i = 0; i < nd->np && !p; i++)
        if (!strcmp(nd->props[i].key, key)) p = &nd->props[i];
    if (!p) {
        nd->props = realloc(nd->props, (nd->np + 1) * sizeof(Prop));
        p = &nd->props[nd->np++];
        memset(p, 0, sizeof *p);
        strcpy(p->key, key);
    }
    if (p->vals.n) put(&p->vals, ",", 1);
    put(&p->vals, "\"", 1);
    putEsc(&p->vals, v, n);
    put(&p->vals, "\"", 1);
}

static void addProp(Node *nd, const char *key, const unsigned char *v, size_t n) {
    char k[20];
    sprintf(k, " %s ", key);
    if (n != 5 || v[2] != ':' || !strstr(pointLists, k)) {
        addValue(nd, key, v, n);
        return;
    }
    int x0 = v[0] < v[3] ? v[0] : v[3], x1 = v[0] < v[3] ? v[3] : v[0];
    int y0 = v[1] < v[4] ? v[1] : v[4], y1 = v[1] < v[4] ? v[4] : v[1];
    for (int x = x0; x <= x1; x++) {
        for (int y = y0; y <= y1; y++) {
            unsigned char pt[2] = { (unsigned char)x, (unsigned char)y };
            addValue(nd, key, pt, 2);
        }
    }
}

static int newNode(int par) {
    if (nnodes % 256 == 0) nodes = realloc(nodes, (nnodes + 256) * sizeof(Node));
    memset(&nodes[nnodes], 0, sizeof(Node));
    nodes[nnodes].par = par;
    if (par >= 0) {
        if (nodes[par].last) nodes[nodes[par].last].next = nnodes;
        else nodes[par].kid = nnodes;
        nodes[par].last = nnodes;
    }
    return nnodes++;
}

static void freeAll(void) {
    for (int i = 0; i < nnodes; i++) {
        for (int j = 0; j < nodes[i].np; j++) free(nodes[i].props[j].vals.p);
        free(nodes[i].props);
    }
    free(nodes);
    nodes = NULL;
    nnodes = 0;
}

/*
 * Builds the node tree in one pass. Nesting is kept on a heap stack, not by recursion, so deep
 * trees are safe. Returns 0, or -1 for an unclosed value or tree or a text without any node.
 */
static int parse(const unsigned char *s, int n) {
    int *stack = NULL, depth = 0, cur = 0, klen = 0, inkey = 0, err = 0, i;
    char key[16];
    Buf v = { 0 };
    newNode(-1);
    for (i = 0; i < n; i++) {
        unsigned char c = s[i];
        if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z')) {
            // Old FF[3] names such as "AddBlack" count by their capitals only.
            if (!inkey) klen = 0;
            if (c <= 'Z' && klen < 15) key[klen++] = (char)c;
            inkey = 1;
            continue;
        }
        inkey = 0;
        if (c == '(') {
            stack = realloc(stack, (depth + 1) * sizeof(int));
            stack[depth++] = cur;
            klen = 0;
        } else if (depth == 0) {
            // Text outside the game trees is ignored.
        } else if (c == ')') {
            cur = stack[--depth];
            klen = 0;
        } else if (c == ';') {
            cur = newNode(cur);
            klen = 0;
        } else if (c == '[') {
            v.n = 0;
            for (i++; i < n && s[i] != ']'; i++) {
                if (s[i] == '\\') {
                    if (++i >= n) break;
                    // A backslash before a line break (\n, \r, \r\n or \n\r) removes it.
                    if (s[i] == '\n' || s[i] == '\r') {
                        if (i + 1 < n && (s[i + 1] == '\n' || s[i + 1] == '\r') && s[i + 1] != s[i]) i++;
                        continue;
                    }
                }
                put(&v, s + i, 1);
            }
            if (i >= n) {
                err = 1;
                break;
            }
            if (klen && cur) {
                key[klen] = 0;
                addProp(&nodes[cur], key, (const unsigned char *)v.p, v.n);
            }
        }
    }
    free(stack);
    free(v.p);
    return err || depth || nnodes < 2 ? -1 : 0;
}

JNIEXPORT void JNICALL Java_com_galtator_kifu_MainActivity_freeSgf(JNIEnv *env, jobject thiz) {
    freeAll();
}

JNIEXPORT jstring JNICALL Java_com_galtator_kifu_MainActivity_loadSGF(JNIEnv *env, jobject thiz, jbyteArray bytes, jint len) {
    jsize max = (*env)->GetArrayLength(env, bytes);
    if (len > max) len = max;
    if (len < 0) len = 0;
    unsigned char *s = malloc(len + 1);
    (*env)->GetByteArrayRegion(env, bytes, 0, len, (jbyte *)s);
    freeAll();
    int err = parse(s, len);
    free(s);
    if (err) {
        freeAll();
        return (*env)->NewStringUTF(env, "error");
    }

    jclass cls = (*env)->GetObjectClass(env, thiz);
    jmethodID build = (*env)->GetMethodID(env, cls, "buildNode", "(IZZ[B)I");
    jmethodID msg = build ? (*env)->GetMethodID(env, cls, "messageMe", "(Ljava/lang/String;)V") : NULL;
    (*env)->DeleteLocalRef(env, cls);
    Buf b = { 0 };
    int n = msg ? nodes[0].kid : -1;
    // Walks the tree in file order without recursion; n becomes 0 after the last node.
    while (n > 0) {
        Node *nd = &nodes[n];
        int p = nd->par;
        jboolean other = n != nodes[p].kid;
        // A later child points at the first child, a later game root at the first root (id 0).
        int ref = p == 0 ? (other ? 0 : -1) : nodes[other ? nodes[p].kid : p].id;
        b.n = 0;
        put(&b, "{", 1);
        for (int j = 0; j < nd->np; j++) {
            if (j) put(&b, ",", 1);
            put(&b, "\"", 1);
            put(&b, nd->props[j].key, strlen(nd->props[j].key));
            put(&b, "\":[", 3);
            put(&b, nd->props[j].vals.p, nd->props[j].vals.n);
            put(&b, "]", 1);
        }
        put(&b, "}", 1);
        jbyteArray arr = (*env)->NewByteArray(env, (jsize)b.n);
        if (!arr) break;
        (*env)->SetByteArrayRegion(env, arr, 0, (jsize)b.n, (jbyte *)b.p);
        nd->id = (*env)->CallIntMethod(env, thiz, build, ref, nd->kid == 0, other, arr);
        (*env)->DeleteLocalRef(env, arr);
        if ((*env)->ExceptionCheck(env)) break;
        if (nd->kid) {
            n = nd->kid;
        } else {
            while (n && !nodes[n].next) n = nodes[n].par;
            if (n) n = nodes[n].next;
        }
    }
    free(b.p);
    if (n == 0) {
        // messageMe frees the parsed data itself (freeSgf), so nothing of it is used after this.
        jstring m = (*env)->NewStringUTF(env, "SGF loaded");
        if (m) (*env)->CallVoidMethod(env, thiz, msg, m);
        if (!(*env)->ExceptionCheck(env)) return (*env)->NewStringUTF(env, "ok");
    } else {
        freeAll();
    }
    // A Java exception stops the callbacks; it is printed and cleared so "error" can be returned.
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
    }
    return (*env)->NewStringUTF(env, "error");
}
