/*
 * Stand-in for the native library hudi_native_rs (no registry serves it), which the program loads
 * through org.apache.hudi.nativeio.common.JnrLoader and binds with HoodieNativeLib. The build
 * compiles this file for the machine's architecture into the stubs jar, in the folder JnrLoader
 * looks in. It exposes every function HoodieNativeLib declares, plus JnrLoader's JNI hook.
 *
 * What it does:
 * - Execution contexts record their kind (local, HDFS, OBS) and endpoint. This stand-in reaches no
 *   remote store: every context writes to the local file system at the path it is given.
 * - The writer does the real work: it takes Arrow C-data batches of flat columns (boolean,
 *   int8/16/32/64, float, double, utf8, binary, fixed-size binary, date32, timestamp[ms|us],
 *   decimal128) and writes them to a Parquet file, one row group per batch, PLAIN encoded and
 *   uncompressed whatever codec is asked for.
 * - The native sort-merge (base file, log blocks and delete blocks merged into Arrow batches) is
 *   out of reach here: the builder records what it is given, and the iterator it builds yields no
 *   batch. Draining it into a writer gives a Parquet file with the schema and no rows.
 */
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

struct ArrowSchema {
  const char *format;
  const char *name;
  const char *metadata;
  int64_t flags;
  int64_t n_children;
  struct ArrowSchema **children;
  struct ArrowSchema *dictionary;
  void (*release)(struct ArrowSchema *);
  void *private_data;
};

struct ArrowArray {
  int64_t length;
  int64_t null_count;
  int64_t offset;
  int64_t n_buffers;
  int64_t n_children;
  const void **buffers;
  struct ArrowArray **children;
  struct ArrowArray *dictionary;
  void (*release)(struct ArrowArray *);
  void *private_data;
};

#define ARROW_FLAG_NULLABLE 2

static void fail(const char *what, const char *detail) {
  fprintf(stderr, "hudi_native_rs stand-in: %s%s%s\n", what, detail ? ": " : "", detail ? detail : "");
}

/* ---------------- growable byte buffer and Thrift compact protocol ---------------- */

typedef struct {
  unsigned char *data;
  size_t len, cap;
} buf_t;

static void buf_put(buf_t *b, const void *p, size_t n) {
  if (b->len + n > b->cap) {
    size_t cap = b->cap ? b->cap : 256;
    while (cap < b->len + n) cap *= 2;
    b->data = realloc(b->data, cap);
    b->cap = cap;
  }
  memcpy(b->data + b->len, p, n);
  b->len += n;
}

static void buf_byte(buf_t *b, unsigned char c) { buf_put(b, &c, 1); }

static void buf_le32(buf_t *b, uint32_t v) {
  unsigned char x[4] = {v, v >> 8, v >> 16, v >> 24};
  buf_put(b, x, 4);
}

static void varint(buf_t *b, uint64_t v) {
  while (v >= 0x80) {
    buf_byte(b, (unsigned char) (v | 0x80));
    v >>= 7;
  }
  buf_byte(b, (unsigned char) v);
}

static uint64_t zigzag(int64_t v) { return ((uint64_t) v << 1) ^ (uint64_t) (v >> 63); }

enum { T_I32 = 5, T_I64 = 6, T_BINARY = 8, T_LIST = 9, T_STRUCT = 12 };

/* A struct being written: the last field id, for the compact protocol's field deltas. */
typedef struct {
  buf_t *b;
  int last;
} tstruct;

static void t_field(tstruct *s, int id, int type) {
  int delta = id - s->last;
  if (delta > 0 && delta <= 15) {
    buf_byte(s->b, (unsigned char) ((delta << 4) | type));
  } else {
    buf_byte(s->b, (unsigned char) type);
    varint(s->b, zigzag(id));
  }
  s->last = id;
}

static void t_i32(tstruct *s, int id, int32_t v) { t_field(s, id, T_I32); varint(s->b, zigzag(v)); }
static void t_i64(tstruct *s, int id, int64_t v) { t_field(s, id, T_I64); varint(s->b, zigzag(v)); }

static void t_string(buf_t *b, const char *v) {
  size_t n = strlen(v);
  varint(b, n);
  buf_put(b, v, n);
}

static void t_list_header(buf_t *b, int size, int elem_type) {
  if (size < 15) {
    buf_byte(b, (unsigned char) ((size << 4) | elem_type));
  } else {
    buf_byte(b, (unsigned char) (0xF0 | elem_type));
    varint(b, size);
  }
}

static void t_stop(tstruct *s) { buf_byte(s->b, 0); }

/* ---------------- Parquet writer ---------------- */

enum { P_BOOLEAN = 0, P_INT32 = 1, P_INT64 = 2, P_FLOAT = 4, P_DOUBLE = 5, P_BYTE_ARRAY = 6, P_FIXED = 7 };
enum { C_NONE = -1, C_UTF8 = 0, C_DECIMAL = 5, C_DATE = 6, C_TS_MILLIS = 9, C_TS_MICROS = 10, C_INT_8 = 15, C_INT_16 = 16 };

typedef struct {
  char *name;
  int optional;
  int ptype;
  int converted;
  int type_length;   /* fixed-size binary and decimal */
  int precision, scale;
  int width;         /* bytes of one value in the Arrow data buffer, 0 for variable width */
  int arrow_kind;    /* 'b' bool, 'v' variable width, 'd' decimal128, 'f' fixed width copy, 'w' fixed-size binary, 'c' int8, 's' int16 */
} column_t;

typedef struct {
  int64_t num_rows;
  int64_t *offsets;     /* per column: file offset of its page */
  int64_t *sizes;       /* per column: bytes of page header plus page */
  int64_t *num_values;
} row_group_t;

typedef struct {
  int kind; /* 0 local, 1 hdfs, 2 obs */
  char *endpoint;
  char *user;
} context_t;

typedef struct {
  int64_t max_blocking_threads, max_worker_threads;
} context_builder_t;

typedef struct {
  FILE *file;
  char *path;
  int64_t written;
  int ncols;
  column_t *cols;
  row_group_t *groups;
  int ngroups;
  int64_t num_rows;
} writer_t;

static int parse_column(struct ArrowSchema *s, column_t *c) {
  const char *f = s->format;
  memset(c, 0, sizeof(*c));
  c->name = strdup(s->name ? s->name : "");
  c->optional = (s->flags & ARROW_FLAG_NULLABLE) != 0;
  c->converted = C_NONE;
  if (!strcmp(f, "b")) { c->ptype = P_BOOLEAN; c->arrow_kind = 'b'; }
  else if (!strcmp(f, "c")) { c->ptype = P_INT32; c->converted = C_INT_8; c->arrow_kind = 'c'; c->width = 1; }
  else if (!strcmp(f, "s")) { c->ptype = P_INT32; c->converted = C_INT_16; c->arrow_kind = 's'; c->width = 2; }
  else if (!strcmp(f, "i")) { c->ptype = P_INT32; c->arrow_kind = 'f'; c->width = 4; }
  else if (!strcmp(f, "l")) { c->ptype = P_INT64; c->arrow_kind = 'f'; c->width = 8; }
  else if (!strcmp(f, "f")) { c->ptype = P_FLOAT; c->arrow_kind = 'f'; c->width = 4; }
  else if (!strcmp(f, "g")) { c->ptype = P_DOUBLE; c->arrow_kind = 'f'; c->width = 8; }
  else if (!strcmp(f, "tdD")) { c->ptype = P_INT32; c->converted = C_DATE; c->arrow_kind = 'f'; c->width = 4; }
  else if (!strncmp(f, "tsm:", 4)) { c->ptype = P_INT64; c->converted = C_TS_MILLIS; c->arrow_kind = 'f'; c->width = 8; }
  else if (!strncmp(f, "tsu:", 4)) { c->ptype = P_INT64; c->converted = C_TS_MICROS; c->arrow_kind = 'f'; c->width = 8; }
  else if (!strcmp(f, "u")) { c->ptype = P_BYTE_ARRAY; c->converted = C_UTF8; c->arrow_kind = 'v'; }
  else if (!strcmp(f, "z")) { c->ptype = P_BYTE_ARRAY; c->arrow_kind = 'v'; }
  else if (!strncmp(f, "w:", 2)) { c->ptype = P_FIXED; c->type_length = atoi(f + 2); c->arrow_kind = 'w'; c->width = c->type_length; }
  else if (!strncmp(f, "d:", 2)) {
    int bits = 128;
    if (sscanf(f + 2, "%d,%d,%d", &c->precision, &c->scale, &bits) < 2 || bits != 128) return -1;
    c->ptype = P_FIXED; c->converted = C_DECIMAL; c->type_length = 16; c->arrow_kind = 'd'; c->width = 16;
  } else {
    return -1;
  }
  return 0;
}

static int is_valid(struct ArrowArray *a, int64_t i) {
  const unsigned char *validity = a->buffers[0];
  if (validity == NULL) return 1;
  int64_t j = a->offset + i;
  return (validity[j >> 3] >> (j & 7)) & 1;
}

/* Encodes one column of a batch as a data page (v1), returns the page body. */
static void encode_page(column_t *c, struct ArrowArray *a, buf_t *page, int64_t *non_null) {
  int64_t n = a->length, i;
  *non_null = 0;
  if (c->optional) {
    /* definition levels: bit-packed runs of width 1, behind a 4-byte length */
    buf_t levels = {0};
    int64_t groups = (n + 7) / 8;
    varint(&levels, (uint64_t) (groups << 1) | 1);
    for (int64_t g = 0; g < groups; g++) {
      unsigned char byte = 0;
      for (int k = 0; k < 8 && g * 8 + k < n; k++) {
        if (is_valid(a, g * 8 + k)) byte |= (unsigned char) (1 << k);
      }
      buf_byte(&levels, byte);
    }
    buf_le32(page, (uint32_t) levels.len);
    buf_put(page, levels.data, levels.len);
    free(levels.data);
  }
  unsigned char bits = 0;
  int nbits = 0;
  for (i = 0; i < n; i++) {
    if (!is_valid(a, i)) {
      if (!c->optional) fail("null value in a required column", c->name);
      continue;
    }
    (*non_null)++;
    int64_t j = a->offset + i;
    switch (c->arrow_kind) {
      case 'b': {
        const unsigned char *data = a->buffers[1];
        if ((data[j >> 3] >> (j & 7)) & 1) bits |= (unsigned char) (1 << nbits);
        if (++nbits == 8) { buf_byte(page, bits); bits = 0; nbits = 0; }
        break;
      }
      case 'c': { int32_t v = ((const int8_t *) a->buffers[1])[j]; buf_put(page, &v, 4); break; }
      case 's': { int32_t v = ((const int16_t *) a->buffers[1])[j]; buf_put(page, &v, 4); break; }
      case 'f':
      case 'w':
        buf_put(page, (const unsigned char *) a->buffers[1] + j * c->width, c->width);
        break;
      case 'd': {
        /* Arrow keeps decimal128 little-endian, Parquet wants the two's complement big-endian */
        const unsigned char *v = (const unsigned char *) a->buffers[1] + j * 16;
        for (int k = 15; k >= 0; k--) buf_byte(page, v[k]);
        break;
      }
      case 'v': {
        const int32_t *offs = a->buffers[1];
        const unsigned char *data = a->buffers[2];
        uint32_t len = (uint32_t) (offs[j + 1] - offs[j]);
        buf_le32(page, len);
        if (len) buf_put(page, data + offs[j], len);
        break;
      }
    }
  }
  if (nbits) buf_byte(page, bits);
}

static void file_put(writer_t *w, const void *p, size_t n) {
  fwrite(p, 1, n, w->file);
  w->written += (int64_t) n;
}

static void write_row_group(writer_t *w, struct ArrowArray **arrays) {
  int64_t rows = arrays[0]->length;
  row_group_t *g;
  w->groups = realloc(w->groups, sizeof(row_group_t) * (w->ngroups + 1));
  g = &w->groups[w->ngroups++];
  g->num_rows = rows;
  g->offsets = calloc(w->ncols, sizeof(int64_t));
  g->sizes = calloc(w->ncols, sizeof(int64_t));
  g->num_values = calloc(w->ncols, sizeof(int64_t));
  for (int c = 0; c < w->ncols; c++) {
    buf_t page = {0}, header = {0};
    int64_t non_null;
    encode_page(&w->cols[c], arrays[c], &page, &non_null);
    tstruct ph = {&header, 0};
    t_i32(&ph, 1, 0); /* DATA_PAGE */
    t_i32(&ph, 2, (int32_t) page.len);
    t_i32(&ph, 3, (int32_t) page.len);
    t_field(&ph, 5, T_STRUCT);
    tstruct dph = {&header, 0};
    t_i32(&dph, 1, (int32_t) rows);
    t_i32(&dph, 2, 0); /* PLAIN */
    t_i32(&dph, 3, 3); /* RLE */
    t_i32(&dph, 4, 3);
    t_stop(&dph);
    t_stop(&ph);
    g->offsets[c] = w->written;
    g->sizes[c] = (int64_t) (header.len + page.len);
    g->num_values[c] = rows;
    file_put(w, header.data, header.len);
    if (page.len) file_put(w, page.data, page.len);
    free(header.data);
    free(page.data);
  }
  w->num_rows += rows;
}

static void write_footer(writer_t *w) {
  buf_t meta = {0};
  tstruct fm = {&meta, 0};
  t_i32(&fm, 1, 1);
  t_field(&fm, 2, T_LIST);
  t_list_header(&meta, w->ncols + 1, T_STRUCT);
  {
    tstruct root = {&meta, 0};
    t_field(&root, 4, T_BINARY);
    t_string(&meta, "schema");
    t_i32(&root, 5, w->ncols);
    t_stop(&root);
  }
  for (int c = 0; c < w->ncols; c++) {
    column_t *col = &w->cols[c];
    tstruct se = {&meta, 0};
    t_i32(&se, 1, col->ptype);
    if (col->type_length) t_i32(&se, 2, col->type_length);
    t_i32(&se, 3, col->optional ? 1 : 0);
    t_field(&se, 4, T_BINARY);
    t_string(&meta, col->name);
    if (col->converted != C_NONE) t_i32(&se, 6, col->converted);
    if (col->converted == C_DECIMAL) {
      t_i32(&se, 7, col->scale);
      t_i32(&se, 8, col->precision);
    }
    t_stop(&se);
  }
  t_i64(&fm, 3, w->num_rows);
  t_field(&fm, 4, T_LIST);
  t_list_header(&meta, w->ngroups, T_STRUCT);
  for (int r = 0; r < w->ngroups; r++) {
    row_group_t *g = &w->groups[r];
    int64_t total = 0;
    tstruct rg = {&meta, 0};
    t_field(&rg, 1, T_LIST);
    t_list_header(&meta, w->ncols, T_STRUCT);
    for (int c = 0; c < w->ncols; c++) {
      tstruct cc = {&meta, 0};
      t_i64(&cc, 2, g->offsets[c]);
      t_field(&cc, 3, T_STRUCT);
      tstruct cm = {&meta, 0};
      t_i32(&cm, 1, w->cols[c].ptype);
      t_field(&cm, 2, T_LIST);
      t_list_header(&meta, 2, T_I32);
      varint(&meta, zigzag(0)); /* PLAIN */
      varint(&meta, zigzag(3)); /* RLE */
      t_field(&cm, 3, T_LIST);
      t_list_header(&meta, 1, T_BINARY);
      t_string(&meta, w->cols[c].name);
      t_i32(&cm, 4, 0); /* UNCOMPRESSED */
      t_i64(&cm, 5, g->num_values[c]);
      t_i64(&cm, 6, g->sizes[c]);
      t_i64(&cm, 7, g->sizes[c]);
      t_i64(&cm, 9, g->offsets[c]);
      t_stop(&cm);
      t_stop(&cc);
      total += g->sizes[c];
    }
    t_i64(&rg, 2, total);
    t_i64(&rg, 3, g->num_rows);
    t_stop(&rg);
  }
  t_field(&fm, 6, T_BINARY);
  t_string(&meta, "hudi_native_rs stand-in");
  t_stop(&fm);
  file_put(w, meta.data, meta.len);
  unsigned char len[4] = {meta.len, meta.len >> 8, meta.len >> 16, meta.len >> 24};
  file_put(w, len, 4);
  file_put(w, "PAR1", 4);
  free(meta.data);
}

static void free_writer(writer_t *w) {
  if (w == NULL) return;
  if (w->file) fclose(w->file);
  for (int c = 0; c < w->ncols; c++) free(w->cols[c].name);
  for (int r = 0; r < w->ngroups; r++) {
    free(w->groups[r].offsets);
    free(w->groups[r].sizes);
    free(w->groups[r].num_values);
  }
  free(w->cols);
  free(w->groups);
  free(w->path);
  free(w);
}

/* Writes the footer and closes the file; the writer stays allocated until destroy_writer. */
static void finish_writer(writer_t *w) {
  if (w == NULL || w->file == NULL) return;
  write_footer(w);
  fclose(w->file);
  w->file = NULL;
}

/* ---------------- functions of HoodieNativeLib ---------------- */

void Java_org_apache_hudi_nativeio_common_JnrLoader_initNativeLibrary(void *env, void *clazz) {
  (void) env;
  (void) clazz;
}

void *create_execution_context_builder(int64_t max_blocking_threads, int64_t max_worker_threads) {
  context_builder_t *b = calloc(1, sizeof(*b));
  b->max_blocking_threads = max_blocking_threads;
  b->max_worker_threads = max_worker_threads;
  return b;
}

static context_t *new_context(int kind, const char *endpoint, const char *user) {
  context_t *c = calloc(1, sizeof(*c));
  c->kind = kind;
  c->endpoint = endpoint ? strdup(endpoint) : NULL;
  c->user = user ? strdup(user) : NULL;
  return c;
}

void *build_execution_context_with_local(void *builder) {
  (void) builder;
  return new_context(0, NULL, NULL);
}

void *build_execution_context_with_hdfs(void *builder, const char *url, const char *user) {
  (void) builder;
  return new_context(1, url, user);
}

void *build_execution_context_with_obs(void *builder, const char *endpoint, const char *ak, const char *sk,
                                       const char *mode, const char *region_name) {
  (void) builder; (void) ak; (void) sk; (void) mode; (void) region_name;
  return new_context(2, endpoint, NULL);
}

void destroy_execution_context(void *builder, void *context) {
  context_t *c = context;
  if (c) {
    free(c->endpoint);
    free(c->user);
    free(c);
  }
  free(builder);
}

void *init_writer(void *context, const char *path, const int64_t *schema, int32_t schema_size, const char *codec) {
  (void) context; (void) codec;
  writer_t *w = calloc(1, sizeof(*w));
  w->ncols = schema_size;
  w->cols = calloc(schema_size > 0 ? schema_size : 1, sizeof(column_t));
  for (int c = 0; c < schema_size; c++) {
    struct ArrowSchema *s = (struct ArrowSchema *) (intptr_t) schema[c];
    if (parse_column(s, &w->cols[c]) != 0) {
      fail("unsupported Arrow format", s->format);
      w->ncols = c;
      free_writer(w);
      return NULL;
    }
  }
  w->path = strdup(path);
  w->file = fopen(path, "wb");
  if (w->file == NULL) {
    fail("cannot open", path);
    free_writer(w);
    return NULL;
  }
  file_put(w, "PAR1", 4);
  return w;
}

void write_batch_multicol(void *writer, const int64_t *arrays, int32_t num_columns) {
  writer_t *w = writer;
  struct ArrowArray **batch;
  if (w == NULL || w->file == NULL) {
    fail("write on a writer that is not open", NULL);
    return;
  }
  if (num_columns != w->ncols) {
    fail("batch width differs from the schema", w->path);
    return;
  }
  batch = calloc(num_columns > 0 ? num_columns : 1, sizeof(*batch));
  for (int c = 0; c < num_columns; c++) batch[c] = (struct ArrowArray *) (intptr_t) arrays[c];
  if (num_columns > 0 && batch[0]->length > 0) write_row_group(w, batch);
  /* consumed: release the imported arrays */
  for (int c = 0; c < num_columns; c++) {
    if (batch[c]->release) batch[c]->release(batch[c]);
  }
  free(batch);
}

void close_writer(void *writer) { finish_writer(writer); }

void destroy_writer(void *writer) { free_writer(writer); }

/* ---------------- merge iterator (stand-in: records its inputs, yields nothing) ---------------- */

typedef struct {
  int merge_type;
  int num_columns;
  int num_sources;
  char *precombine_field;
} merge_builder_t;

typedef struct {
  merge_builder_t settings;
} merge_iterator_t;

void *create_merge_iterator_builder(void) { return calloc(1, sizeof(merge_builder_t)); }

void with_precombine_field(void *builder, const char *field) {
  merge_builder_t *b = builder;
  free(b->precombine_field);
  b->precombine_field = field ? strdup(field) : NULL;
}

void with_schema(void *builder, const int64_t *schema, int32_t num_columns) {
  (void) schema;
  ((merge_builder_t *) builder)->num_columns = num_columns;
}

void with_merge_type(void *builder, int32_t merge_type) { ((merge_builder_t *) builder)->merge_type = merge_type; }

void with_sequence_group_conf(void *builder, const char *conf) { (void) builder; (void) conf; }

void with_latest_id_mapping(void *builder, const char *mapping) { (void) builder; (void) mapping; }

void merge_with_base_file(void *builder, int64_t id, const char *path, const char *mapping) {
  (void) id; (void) path; (void) mapping;
  ((merge_builder_t *) builder)->num_sources++;
}

void merge_with_log_block(void *builder, int64_t id, const char *path, int64_t start, int64_t size,
                          int32_t all_partition_columns, const char *mapping) {
  (void) id; (void) path; (void) start; (void) size; (void) all_partition_columns; (void) mapping;
  ((merge_builder_t *) builder)->num_sources++;
}

void merge_with_delete_block(void *builder, int64_t id, const int64_t *arrays, const int64_t *schemas) {
  (void) id; (void) arrays; (void) schemas;
  ((merge_builder_t *) builder)->num_sources++;
}

void *build_merge_iterator(void *builder, void *context) {
  (void) context;
  merge_iterator_t *it = calloc(1, sizeof(*it));
  it->settings = *(merge_builder_t *) builder;
  it->settings.precombine_field = NULL;
  return it;
}

void close_merger_iterator_builder(void *builder) {
  merge_builder_t *b = builder;
  if (b) free(b->precombine_field);
  free(b);
}

/* Fills no ArrowArray: a row count of 0 tells the caller the iterator is exhausted. */
const char *merger_iterator_next(void *iterator, int64_t array_address, int32_t *row_count) {
  (void) iterator; (void) array_address;
  *row_count = 0;
  return NULL;
}

const char *close_merger_iterator(void *iterator) {
  free(iterator);
  return NULL;
}

/* Drains the iterator into the writer, finishes the file and frees the writer. */
void write_merge_iterator(void *writer, void *iterator, int64_t *stats) {
  writer_t *w = writer;
  (void) iterator;
  finish_writer(w);
  stats[0] = w ? w->num_rows : 0;
  stats[1] = w ? w->written : 0;
  free_writer(w);
}
