/*
 * Native engine stand-in.
 *
 * The maker's native engine cannot be had, so this small library takes its
 * place for desktop runs.  It does not render maps: a tile is one solid
 * colour (beige when a map file is open, grey when not).  The licence check
 * always refuses.  Everything else works on the app data in an SQLite file
 * (schema in stubs/sample.sql): meters, POIs, notes and tags, questionnaire
 * answers, signatures and search history.  Replies are built with SQLite's
 * JSON functions; all values are bound as SQL parameters.
 */
#include <jni.h>
#include <sqlite3.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <sys/stat.h>

static pthread_mutex_t g_mx = PTHREAD_MUTEX_INITIALIZER;
static char *g_dbf, *g_dnote, *g_maps;      /* folders from setup() */
static char *g_map, *g_app, *g_tiles;       /* names from init() */
static sqlite3 *g_db;                       /* app data, opened lazily */

#define MAX_HANDLES 8
static struct { int used; char *text; char *links; } g_h[MAX_HANDLES];

/* ---- helpers (call with g_mx held) ----------------------------------- */

static char *sdup(const char *s) { return s ? sqlite3_mprintf("%s", s) : NULL; }

static char *jdup(JNIEnv *env, jstring js)
{
    const char *u;
    char *r;
    if (!js) return NULL;
    u = (*env)->GetStringUTFChars(env, js, NULL);
    if (!u) return NULL;
    r = sdup(u);
    (*env)->ReleaseStringUTFChars(env, js, u);
    return r;
}

/* Returns the string and frees it (sqlite3_free). */
static jstring reply(JNIEnv *env, char *s)
{
    jstring r = (*env)->NewStringUTF(env, s ? s : "");
    sqlite3_free(s);
    return r;
}

static char *app_path(void)
{
    const char *dir;
    if (!g_app || !*g_app) return NULL;
    dir = strcasecmp(g_app, "dnote.db") == 0 ? g_dnote : g_dbf;
    return dir ? sqlite3_mprintf("%s%s", dir, g_app) : NULL;
}

static int map_open(void)
{
    struct stat st;
    char *p;
    int ok;
    if (!g_map || !*g_map || !g_maps) return 0;
    p = sqlite3_mprintf("%s%s", g_maps, g_map);
    ok = p && stat(p, &st) == 0;
    sqlite3_free(p);
    return ok;
}

static void db_close(void)
{
    if (g_db) sqlite3_close(g_db);
    g_db = NULL;
}

/* The app data named by the last setup()/init(), or NULL. */
static sqlite3 *db(void)
{
    char *path;
    if (g_db) return g_db;
    path = app_path();
    if (!path) return NULL;
    if (sqlite3_open_v2(path, &g_db, SQLITE_OPEN_READWRITE, NULL) != SQLITE_OK)
        db_close();
    else {
        sqlite3_busy_timeout(g_db, 2000);
        /* working set of the questionnaire (Query.loadQValues..saveQValues) */
        sqlite3_exec(g_db, "create temp table if not exists qwork(query_id int,"
                     " question_id int, value text, primary key(query_id, question_id))",
                     NULL, NULL, NULL);
    }
    sqlite3_free(path);
    return g_db;
}

/*
 * Runs one statement with parameters described by types ('i' int,
 * 'd' double, 't' text) taken from the varargs, and returns a copy of the
 * first column of the first row (NULL if no row or an SQL NULL).  On an
 * error, *err is set and the error message is returned.  Without app data,
 * *err is set and NULL is returned.
 */
static char *sql1(int *err, const char *sql, const char *types, ...)
{
    sqlite3 *d = db();
    sqlite3_stmt *st = NULL;
    char *r = NULL;
    va_list ap;
    int i, rc;

    *err = 1;
    if (!d) return NULL;
    if (sqlite3_prepare_v2(d, sql, -1, &st, NULL) != SQLITE_OK)
        return sdup(sqlite3_errmsg(d));
    va_start(ap, types);
    for (i = 0; types[i]; i++) {
        if (types[i] == 'i') sqlite3_bind_int(st, i + 1, va_arg(ap, int));
        else if (types[i] == 'd') sqlite3_bind_double(st, i + 1, va_arg(ap, double));
        else sqlite3_bind_text(st, i + 1, va_arg(ap, const char *), -1, SQLITE_TRANSIENT);
    }
    va_end(ap);
    rc = sqlite3_step(st);
    if (rc == SQLITE_ROW) {
        r = sdup((const char *)sqlite3_column_text(st, 0));
        while ((rc = sqlite3_step(st)) == SQLITE_ROW) {}
    }
    if (rc != SQLITE_DONE) {
        sqlite3_free(r);
        r = sdup(sqlite3_errmsg(d));
        sqlite3_finalize(st);
        return r;
    }
    sqlite3_finalize(st);
    *err = 0;
    return r;
}

/* r (a result of sql1) or, when there is none (no row, no data), the fallback */
static char *or_else(const char *fallback, char *r)
{
    return r ? r : sdup(fallback);
}
#define SQL_OR(fb, ...) or_else(fb, sql1(&err, __VA_ARGS__))

static char *about_text(void)
{
    int err;
    char *path = app_path(), *m, *data, *r;
    if (db()) {
        m = SQL_OR("?", "select count(*) || ' meters, ' || (select count(*) from pois)"
                   " || ' POIs' from meters", "");
        data = sqlite3_mprintf("%s (%s)", path, m);
        sqlite3_free(m);
    } else if (path)
        data = sqlite3_mprintf("none (cannot open %s)", path);
    else
        data = sdup("none");
    r = sqlite3_mprintf("Map engine stand-in (the native engine is not available;"
                        " tiles are plain colour).\n"
                        "Map: %s\nApp data: %s\nTiles: %s",
                        map_open() ? g_map : "no map open", data,
                        g_tiles && *g_tiles ? g_tiles : "none");
    sqlite3_free(path);
    sqlite3_free(data);
    return r;
}

#define LOCK pthread_mutex_lock(&g_mx)
#define UNLOCK pthread_mutex_unlock(&g_mx)
#define NDK(f) Java_com_meltanix_dtrack_NDK_##f
#define SH(c, f) Java_com_meltanix_shared_##c##_##f

/* ---- class NDK ---- */

JNIEXPORT void JNICALL NDK(setup)(JNIEnv *env, jclass c, jstring dbf, jstring dnote, jstring maps)
{
    char *a = jdup(env, dbf), *b = jdup(env, dnote), *m = jdup(env, maps);
    (void)c;
    LOCK;
    sqlite3_free(g_dbf); sqlite3_free(g_dnote); sqlite3_free(g_maps);
    g_dbf = a; g_dnote = b; g_maps = m;
    UNLOCK;
}

JNIEXPORT void JNICALL NDK(init)(JNIEnv *env, jclass c, jstring map, jstring app, jstring tiles)
{
    char *m = jdup(env, map), *a = jdup(env, app), *t = jdup(env, tiles);
    (void)c;
    LOCK;
    db_close();
    sqlite3_free(g_map); sqlite3_free(g_app); sqlite3_free(g_tiles);
    g_map = m; g_app = a; g_tiles = t;
    UNLOCK;
}

JNIEXPORT void JNICALL NDK(destroy)(JNIEnv *env, jclass c)
{
    (void)env; (void)c;
    LOCK;
    db_close();
    UNLOCK;
}

JNIEXPORT void JNICALL NDK(tile)(JNIEnv *env, jclass c, jint x, jint y, jint zoom,
                                 jboolean houseNr, jbyteArray buf)
{
    unsigned rgb;
    jsize n, i;
    jbyte *p;
    (void)c; (void)x; (void)y; (void)zoom; (void)houseNr;
    if (!buf) return;
    LOCK;
    rgb = map_open() ? 0xF2EFE9 : 0xC8C8C8;
    UNLOCK;
    n = (*env)->GetArrayLength(env, buf);
    p = (*env)->GetByteArrayElements(env, buf, NULL);
    if (!p) return;
    for (i = 0; i + 3 < n; i += 4) {          /* R, G, B, A */
        p[i] = (jbyte)(rgb >> 16);
        p[i + 1] = (jbyte)(rgb >> 8);
        p[i + 2] = (jbyte)rgb;
        p[i + 3] = (jbyte)0xFF;
    }
    for (; i < n; i++) p[i] = (jbyte)0xFF;
    (*env)->ReleaseByteArrayElements(env, buf, p, 0);
}

JNIEXPORT jstring JNICALL NDK(meters)(JNIEnv *env, jclass c, jdouble lat1, jdouble lon1,
                                      jdouble lat2, jdouble lon2)
{
    int err;
    char *r;
    (void)c;
    LOCK;
    r = SQL_OR("[]",
        "select json_group_array(json_object('id', id, 'title', coalesce(name, ''),"
        " 'type', type, 'aart', aart, 'lat', lat, 'lon', lon)) from (select * from meters"
        " where lat between min(?1, ?3) and max(?1, ?3)"
        " and lon between min(?2, ?4) and max(?2, ?4) order by id)",
        "dddd", lat1, lon1, lat2, lon2);
    UNLOCK;
    return reply(env, r);
}

JNIEXPORT jint JNICALL NDK(metersCount)(JNIEnv *env, jclass c, jdouble lat1, jdouble lon1,
                                        jdouble lat2, jdouble lon2)
{
    int err, n = 0;
    char *r;
    (void)env; (void)c;
    LOCK;
    r = sql1(&err, "select count(*) from meters where lat between min(?1, ?3) and max(?1, ?3)"
             " and lon between min(?2, ?4) and max(?2, ?4)", "dddd", lat1, lon1, lat2, lon2);
    if (r && !err) n = atoi(r);
    sqlite3_free(r);
    UNLOCK;
    return n;
}

JNIEXPORT jstring JNICALL NDK(dist)(JNIEnv *env, jclass c, jboolean byDue, jdouble lat, jdouble lon,
                                    jdouble lat1, jdouble lon1, jdouble lat2, jdouble lon2)
{
    int err;
    char *r;
    (void)c;
    LOCK;
    r = SQL_OR("[]",
        "with b as (select min(?3, ?5) la1, max(?3, ?5) la2, min(?4, ?6) lo1, max(?4, ?6) lo2,"
        "   (?3 = 0 and ?4 = 0 and ?5 = 0 and ?6 = 0) nobox),"
        " m as (select meters.* from meters, b where nobox"
        "   or (lat between la1 and la2 and lon between lo1 and lo2)),"
        " g as (select kdnr, min(id) first, count(*) n, max(isnew) bnew,"
        "   max(coalesce(notes, '') <> '') bnotiz, min(due) due from m group by kdnr),"
        " r as (select g.kdnr id, g.first rid, f.name name, coalesce(f.notes, '') name2,"
        "   g.n count, g.bnew bnew, g.bnotiz bnotiz, f.lat lat, f.lon lon, g.due due, null ptype"
        "   from g join meters f on f.id = g.first"
        "  union all select 'poi' || id, id, name, '', 1, 0, 0, lat, lon, null, type"
        "   from pois, b where nobox or (lat between la1 and la2 and lon between lo1 and lo2)),"
        " d as (select r.*, 2 * 6371000 * asin(min(1, sqrt(pow(sin(radians(lat - ?1) / 2), 2)"
        "   + cos(radians(?1)) * cos(radians(lat)) * pow(sin(radians(lon - ?2) / 2), 2)))) dist"
        "   from r),"
        " o as (select json_object('id', id, 'rowid', rid, 'name', coalesce(name, ''),"
        "   'name2', name2, 'count', count, 'bNew', bnew, 'bNotiz', bnotiz, 'lat', lat,"
        "   'lon', lon, 'dist', dist) j, ptype, due, dist from d),"
        " s as (select case when ptype is null then j else json_insert(j, '$.poiType', ptype) end j"
        "   from o order by ?7 and due is null, case when ?7 then due end, dist)"
        " select json_group_array(json(j)) from s",
        "ddddddi", lat, lon, lat1, lon1, lat2, lon2, (int)(byDue != 0));
    UNLOCK;
    return reply(env, r);
}

JNIEXPORT jstring JNICALL NDK(poiType2Text)(JNIEnv *env, jclass c, jint type)
{
    int err;
    char *r;
    (void)c;
    LOCK;
    r = sql1(&err, "select text from poi_types where type = ?", "i", (int)type);
    if (err) { sqlite3_free(r); r = NULL; }
    UNLOCK;
    return reply(env, r);
}

JNIEXPORT jstring JNICALL NDK(about)(JNIEnv *env, jclass c)
{
    char *r;
    (void)c;
    LOCK;
    r = about_text();
    UNLOCK;
    return reply(env, r);
}

JNIEXPORT jstring JNICALL NDK(resetPosition)(JNIEnv *env, jclass c, jint minZoom, jint maxZoom,
                                             jint width, jint height)
{
    int err;
    char *r;
    (void)c;
    LOCK;
    /* bounding box in Web Mercator units (0..1), largest zoom that fits */
    r = SQL_OR("{}",
        "with recursive"
        " p as (select lat, lon from meters where lat is not null and lon is not null"
        "   union all select lat, lon from pois where lat is not null and lon is not null),"
        " b as (select count(*) n, min(lat) la1, max(lat) la2, min(lon) lo1, max(lon) lo2 from p),"
        " m as (select n, (lo1 + 180) / 360.0 x1, (lo2 + 180) / 360.0 x2,"
        "   (1 - ln(tan(radians(la2)) + 1 / cos(radians(la2))) / pi()) / 2 y1,"
        "   (1 - ln(tan(radians(la1)) + 1 / cos(radians(la1))) / pi()) / 2 y2 from b),"
        " z(z) as (select ?1 union all select z + 1 from z where z < ?2),"
        " f as (select max(z) z from z, m where (x2 - x1) * 256 * pow(2, z) <= ?3"
        "   and (y2 - y1) * 256 * pow(2, z) <= ?4)"
        " select case when n = 0 or ?3 <= 0 or ?4 <= 0 then '{}' else"
        "   json_object('lat', degrees(atan(sinh(pi() * (1 - (y1 + y2))))),"
        "   'lon', (x1 + x2) / 2 * 360 - 180, 'zoom', coalesce(f.z, ?1)) end from m, f",
        "iiii", (int)minZoom, (int)maxZoom, (int)width, (int)height);
    UNLOCK;
    return reply(env, r);
}

/* ---- class Note ---- */

JNIEXPORT jstring JNICALL SH(Note, loadNotes)(JNIEnv *env, jclass c, jint row)
{
    int err;
    char *r;
    (void)c;
    LOCK;
    r = sql1(&err,
        "select json_object('notes', coalesce(notes, ''), 'kdnr', coalesce(kdnr, ''),"
        " 'znr', coalesce(znr, ''), 'items', json((select json_group_array(tag) from"
        " (select tag from tags where meter_id = m.id order by rowid)))) from meters m where id = ?",
        "i", (int)row);
    if (!r) r = db() ? sqlite3_mprintf("Meter %d does not exist.", (int)row)
                     : sdup("No app data is open.");
    UNLOCK;
    return reply(env, r);
}

JNIEXPORT jstring JNICALL SH(Note, saveNotes)(JNIEnv *env, jclass c, jint row, jstring text)
{
    int err;
    char *t = jdup(env, text), *r;
    (void)c;
    LOCK;
    r = sql1(&err, "update meters set notes = ? where id = ?", "ti", t ? t : "", (int)row);
    if (!err)
        r = sqlite3_changes(g_db) > 0 ? sdup("Notes saved.")
                                      : sqlite3_mprintf("Meter %d does not exist.", (int)row);
    else if (!r)
        r = sdup("No app data is open.");
    UNLOCK;
    sqlite3_free(t);
    return reply(env, r);
}

/* ---- class Query ---- */

JNIEXPORT void JNICALL SH(Query, loadQValues)(JNIEnv *env, jclass c, jint row)
{
    int err;
    (void)env; (void)c;
    LOCK;
    sqlite3_free(sql1(&err, "delete from temp.qwork", ""));
    sqlite3_free(sql1(&err, "insert into temp.qwork select query_id, question_id, value"
                      " from answers where row_id = ?", "i", (int)row));
    UNLOCK;
}

JNIEXPORT jstring JNICALL SH(Query, listQuestions)(JNIEnv *env, jclass c, jint query)
{
    int err;
    char *r;
    (void)c;
    LOCK;
    r = SQL_OR("[]",
        "select json_group_array(json_object('id', id, 'type', type, 'title', coalesce(title, ''),"
        " 'items', coalesce(items, ''))) from (select * from questions where query_id = ?"
        " order by sort, id)", "i", (int)query);
    UNLOCK;
    return reply(env, r);
}

JNIEXPORT jstring JNICALL SH(Query, getQValue)(JNIEnv *env, jclass c, jint query, jint question)
{
    int err;
    char *r;
    (void)c;
    LOCK;
    r = sql1(&err, "select value from temp.qwork where query_id = ? and question_id = ?",
             "ii", (int)query, (int)question);
    if (err) { sqlite3_free(r); r = NULL; }
    UNLOCK;
    return reply(env, r);
}

JNIEXPORT void JNICALL SH(Query, setQValue)(JNIEnv *env, jclass c, jint query, jint question,
                                            jstring value)
{
    int err;
    char *v = jdup(env, value);
    (void)c;
    LOCK;
    sqlite3_free(sql1(&err, "insert or replace into temp.qwork values(?, ?, ?)", "iit",
                      (int)query, (int)question, v ? v : ""));
    UNLOCK;
    sqlite3_free(v);
}

JNIEXPORT jstring JNICALL SH(Query, getQueryHistory)(JNIEnv *env, jclass c, jint query, jint question)
{
    int err;
    char *r;
    (void)c;
    LOCK;
    r = SQL_OR("[]",
        "select json_group_array(value) from (select value from answers where query_id = ?"
        " and question_id = ? and coalesce(value, '') <> '' group by value order by max(rowid) desc)",
        "ii", (int)query, (int)question);
    UNLOCK;
    return reply(env, r);
}

JNIEXPORT jstring JNICALL SH(Query, saveQValues)(JNIEnv *env, jclass c, jint row)
{
    int err;
    char *r;
    (void)c;
    LOCK;
    r = sql1(&err, "insert or replace into answers(row_id, query_id, question_id, value)"
             " select ?, query_id, question_id, value from temp.qwork", "i", (int)row);
    if (!err)
        r = sqlite3_mprintf("%d answers saved.", sqlite3_changes(g_db));
    else if (!r)
        r = sdup("No app data is open.");
    UNLOCK;
    return reply(env, r);
}

/* ---- class SearchActivity ---- */

JNIEXPORT jstring JNICALL SH(SearchActivity, search)(JNIEnv *env, jclass c, jstring s)
{
    int err;
    char *t = jdup(env, s), *r;
    (void)c;
    LOCK;
    if (t && *t) {
        r = sql1(&err, "insert or replace into search_history(text) values(?)", "t", t);
        if (err && r) goto done;            /* SQLite error: reply its message */
        sqlite3_free(r);
    }
    r = SQL_OR("[]",
        "select json_group_array(json_object('rowid', id, 'text1', coalesce(name, ''),"
        " 'text2', 'KdNr ' || coalesce(kdnr, '') || ' / ZNr ' || coalesce(znr, ''),"
        " 'text3', coalesce(notes, ''))) from (select meters.* from meters,"
        " (select '%' || ?1 || '%' p) where name like p or kdnr like p or znr like p"
        " or notes like p order by name, id)",
        "t", t ? t : "");
done:
    UNLOCK;
    sqlite3_free(t);
    return reply(env, r);
}

JNIEXPORT jstring JNICALL SH(SearchActivity, getSearchHistory)(JNIEnv *env, jclass c)
{
    int err;
    char *r;
    (void)c;
    LOCK;
    r = SQL_OR("[]", "select json_group_array(text) from"
               " (select text from search_history order by id desc)", "");
    UNLOCK;
    return reply(env, r);
}

/* ---- class Signature ---- */

JNIEXPORT jstring JNICALL SH(Signature, getSignatureTitle)(JNIEnv *env, jclass c, jint row)
{
    int err;
    char *r;
    (void)c;
    LOCK;
    r = SQL_OR("[]",
        "select json_array(json_array('Kunde', coalesce(name, '')),"
        " json_array('KdNr', coalesce(kdnr, '')), json_array('ZNr', coalesce(znr, '')))"
        " from meters where id = ?", "i", (int)row);
    UNLOCK;
    return reply(env, r);
}

JNIEXPORT jstring JNICALL SH(Signature, getSignature)(JNIEnv *env, jclass c, jint row)
{
    int err;
    char *r;
    (void)c;
    LOCK;
    r = SQL_OR("{\"kunde\":\"\",\"monteur\":\"\"}",
        "select json_object('kunde', coalesce((select kunde from signatures where row_id = ?1), ''),"
        " 'monteur', coalesce((select monteur from signatures where row_id = ?1), ''))",
        "i", (int)row);
    UNLOCK;
    return reply(env, r);
}

JNIEXPORT jstring JNICALL SH(Signature, setSignature)(JNIEnv *env, jclass c, jint row,
                                                     jstring monteur, jstring kunde)
{
    int err;
    char *m = jdup(env, monteur), *k = jdup(env, kunde), *r;
    (void)c;
    LOCK;
    r = sql1(&err, "insert or replace into signatures(row_id, kunde, monteur) values(?, ?, ?)",
             "itt", (int)row, k ? k : "", m ? m : "");
    if (!err) r = sdup("ok");
    else if (!r) r = sdup("No app data is open.");
    UNLOCK;
    sqlite3_free(m);
    sqlite3_free(k);
    return reply(env, r);
}

/* ---- class JNI ---- */

JNIEXPORT jlong JNICALL SH(JNI, prepare)(JNIEnv *env, jclass c, jstring name)
{
    int err, i;
    char *n = jdup(env, name);
    jlong h = 0;
    (void)c;
    LOCK;
    for (i = 0; i < MAX_HANDLES && g_h[i].used; i++) {}
    if (i < MAX_HANDLES) {
        g_h[i].used = 1;
        h = i + 1;
        if (n && strcmp(n, "about") == 0) {
            g_h[i].text = about_text();
            g_h[i].links = sql1(&err, "select group_concat(url, char(10)) from"
                                " (select url from links order by rowid)", "");
            if (err) { sqlite3_free(g_h[i].links); g_h[i].links = NULL; }
        } else {
            g_h[i].text = sqlite3_mprintf("Unknown result: %s", n ? n : "(null)");
        }
    }
    UNLOCK;
    sqlite3_free(n);
    return h;
}

JNIEXPORT jstring JNICALL SH(JNI, getStr)(JNIEnv *env, jclass c, jlong h)
{
    char *r = NULL;
    (void)c;
    LOCK;
    if (h > 0 && h <= MAX_HANDLES && g_h[h - 1].used) r = sdup(g_h[h - 1].text);
    UNLOCK;
    return reply(env, r);
}

JNIEXPORT jstring JNICALL SH(JNI, finalize)(JNIEnv *env, jclass c, jlong h)
{
    char *r = NULL;
    (void)c;
    LOCK;
    if (h > 0 && h <= MAX_HANDLES && g_h[h - 1].used) {
        r = g_h[h - 1].links;
        sqlite3_free(g_h[h - 1].text);
        g_h[h - 1].text = g_h[h - 1].links = NULL;
        g_h[h - 1].used = 0;
    }
    UNLOCK;
    return reply(env, r);
}

/* ---- class License ---- */

JNIEXPORT jboolean JNICALL SH(License, checkLicense)(JNIEnv *env, jclass c, jstring acc, jstring lic)
{
    (void)env; (void)c; (void)acc; (void)lic;
    return JNI_FALSE;   /* the licence server stand-in always refuses */
}
