/*
 * main splits its arguments into rows and an optional condition. write then commits the rows,
 * inputFormat wraps the table and the parsed filters, and read runs a Flink job over HoodieSource
 * and collects the text rows. FIELDS and TYPES are shared: condition resolves columns against
 * them, and read builds the row type from them. CopyOnWriteHoodieInputFormat is driven as
 * createInputSplits, then open per split, then reachedEnd and nextRecord alternately, then close.
 * It holds one record ahead so that reachedEnd can answer.
 */
package com.huawei.hudi.hst.source;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.avro.Schema;
import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericRecord;
import org.apache.flink.api.common.eventtime.WatermarkStrategy;
import org.apache.flink.api.common.io.statistics.BaseStatistics;
import org.apache.flink.api.common.typeinfo.TypeInformation;
import org.apache.flink.api.connector.source.Source;
import org.apache.flink.configuration.Configuration;
import org.apache.flink.core.fs.FileInputSplit;
import org.apache.flink.core.fs.Path;
import org.apache.flink.api.common.io.DefaultInputSplitAssigner;
import org.apache.flink.core.io.InputSplitAssigner;
import org.apache.flink.streaming.api.environment.StreamExecutionEnvironment;
import org.apache.flink.table.api.DataTypes;
import org.apache.flink.table.data.GenericRowData;
import org.apache.flink.table.data.RowData;
import org.apache.flink.table.data.StringData;
import org.apache.flink.table.expressions.CallExpression;
import org.apache.flink.table.expressions.FieldReferenceExpression;
import org.apache.flink.table.expressions.ResolvedExpression;
import org.apache.flink.table.expressions.ValueLiteralExpression;
import org.apache.flink.table.functions.BuiltInFunctionDefinition;
import org.apache.flink.table.functions.BuiltInFunctionDefinitions;
import org.apache.flink.table.types.DataType;
import org.apache.flink.table.types.logical.LogicalTypeRoot;
import org.apache.flink.table.types.logical.RowType;
import org.apache.flink.table.runtime.typeutils.InternalTypeInfo;
import org.apache.flink.util.CloseableIterator;
import org.apache.hudi.client.HoodieJavaWriteClient;
import org.apache.hudi.client.common.HoodieJavaEngineContext;
import org.apache.hudi.common.config.HoodieMetadataConfig;
import org.apache.hudi.common.model.HoodieAvroPayload;
import org.apache.hudi.common.model.HoodieAvroRecord;
import org.apache.hudi.common.model.HoodieCommitMetadata;
import org.apache.hudi.common.model.HoodieKey;
import org.apache.hudi.common.model.HoodieRecord;
import org.apache.hudi.common.model.HoodieTableType;
import org.apache.hudi.common.table.HoodieTableMetaClient;
import org.apache.hudi.common.table.timeline.HoodieInstant;
import org.apache.hudi.common.table.timeline.HoodieTimeline;
import org.apache.hudi.common.util.Option;
import org.apache.hudi.config.HoodieWriteConfig;
import org.apache.hudi.hadoop.fs.HadoopFSUtils;
import org.apache.hudi.source.filters.FilterExpression;
import org.apache.hudi.source.filters.FilterExpressionParser;
import org.apache.hudi.storage.StorageConfiguration;
import org.apache.hudi.table.format.HoodieInputFormat;
import org.apache.hudi.table.format.cow.LatestFileFilter;
import org.apache.parquet.avro.AvroParquetReader;
import org.apache.parquet.filter2.compat.FilterCompat;
import org.apache.parquet.filter2.predicate.FilterApi;
import org.apache.parquet.filter2.predicate.FilterPredicate;
import org.apache.parquet.hadoop.ParquetReader;
import org.apache.parquet.hadoop.util.HadoopInputFile;

/**
 * Start of the Hudi source: writes the rows given ("id,name,ts") to a copy-on-write table at the path given,
 * then reads the table back in a local Flink job through {@link HoodieSource} and prints the rows. A condition
 * "--where column op value" (op one of = &lt;&gt; &lt; &lt;= &gt; &gt;=) is pushed down to the Parquet reader through
 * {@link FilterExpressionParser}.
 * <pre>HoodieSourceExample /tmp/hudi_t 1,alice,10 2,bob,20 --where ts '&gt;' 15</pre>
 */
public class HoodieSourceExample {
  /**
   * Parallel arrays: position i gives a column's name and Flink type. The order must match SCHEMA
   * and the positions nextRecord fills.
   */
  static final String[] FIELDS = {"id", "name", "ts"};
  static final DataType[] TYPES = {DataTypes.STRING(), DataTypes.STRING(), DataTypes.BIGINT()};
  /**
   * The same three columns in the same order; the Avro long of ts corresponds to BIGINT.
   */
  private static final Schema SCHEMA = new Schema.Parser().parse("{\"type\":\"record\",\"name\":\"row\",\"fields\":["
      + "{\"name\":\"id\",\"type\":\"string\"},{\"name\":\"name\",\"type\":\"string\"},{\"name\":\"ts\",\"type\":\"long\"}]}");

  public static void main(String[] args) throws Exception {
    String basePath = args[0];
    // The copy into an ArrayList is needed because the subList(...).clear() below changes the
    // list's size, which a list from Arrays.asList rejects.
    List<String> rows = new ArrayList<>(Arrays.asList(args).subList(1, args.length));
    List<ResolvedExpression> filters = new ArrayList<>();
    // "--where" must be followed by three tokens, or get throws. Example: rows [1,a,10, --where,
    // ts, >, 15] gives where = 1, builds ts > 15, and clears indices 1 to 4, leaving [1,a,10].
    int where = rows.indexOf("--where");
    if (where >= 0) {
      filters.add(condition(rows.get(where + 1), rows.get(where + 2), rows.get(where + 3)));
      rows.subList(where, where + 4).clear();
    }
    // No extra commit metadata is needed for a plain read.
    write(basePath, rows, Collections.emptyMap());
    // Parallelism 1 runs the job in one local task.
    for (String row : read(HoodieSource.common(inputFormat(basePath, filters)), 1)) {
      System.out.println(row);
    }
  }

  /**
   * Writes one commit of the given "id,name,ts" rows with Hudi's Java client, with the extra metadata given (a hybrid
   * source needs the Kafka offsets under "commitKafkaMetadata").
   */
  static void write(String basePath, List<String> rows, Map<String, String> extraMetadata) throws IOException {
    StorageConfiguration<org.apache.hadoop.conf.Configuration> conf =
        HadoopFSUtils.getStorageConf(new org.apache.hadoop.conf.Configuration());
    // The table is initialised only when the local path has no ".hoodie" folder yet, so a rerun on
    // the same path adds another commit.
    if (!new File(basePath, ".hoodie").exists()) {
      // No partition fields are set, and id is the record key.
      HoodieTableMetaClient.withPropertyBuilder().setTableType(HoodieTableType.COPY_ON_WRITE)
          .setTableName("hudi_source_example").setRecordKeyFields("id").initTable(conf, basePath);
    }
    // With auto-commit off, insert only writes files; the explicit commit below records the
    // instant together with the extra metadata. The metadata table and the embedded timeline
    // server are disabled.
    HoodieWriteConfig config = HoodieWriteConfig.newBuilder().withPath(basePath).withSchema(SCHEMA.toString())
        .forTable("hudi_source_example").withParallelism(1, 1).withEmbeddedTimelineServerEnabled(false)
        .withMetadataConfig(HoodieMetadataConfig.newBuilder().enable(false).build()).withAutoCommit(false).build();
    List<HoodieRecord<HoodieAvroPayload>> records = new ArrayList<>();
    for (String row : rows) {
      // The fields are used by position: fewer than three values throws
      // ArrayIndexOutOfBoundsException, and a non-numeric ts throws NumberFormatException.
      String[] values = row.split(",");
      GenericRecord record = new GenericData.Record(SCHEMA);
      record.put("id", values[0]);
      record.put("name", values[1]);
      record.put("ts", Long.parseLong(values[2]));
      // An empty partition path puts every record at the table's top level, which is where
      // createInputSplits looks for files.
      records.add(new HoodieAvroRecord<>(new HoodieKey(values[0], ""), new HoodieAvroPayload(Option.of(record))));
    }
    try (HoodieJavaWriteClient<HoodieAvroPayload> client = new HoodieJavaWriteClient<>(new HoodieJavaEngineContext(conf), config)) {
      String instant = client.startCommit();
      // The write statuses returned by insert are passed straight to commit for the same instant.
      client.commit(instant, client.insert(records, instant), Option.of(extraMetadata));
    }
  }

  /** Runs the source in a local environment of the parallelism given and gives the rows read as "id,name,ts". */
  static List<String> read(Source<RowData, ?, ?> source, int parallelism) throws Exception {
    StreamExecutionEnvironment env = StreamExecutionEnvironment.createLocalEnvironment(parallelism);
    // The row type is built from FIELDS and TYPES, so the map below can read positions 0 and 1 as
    // strings and 2 as a long.
    TypeInformation<RowData> type = InternalTypeInfo.of((RowType) DataTypes.ROW(
        DataTypes.FIELD(FIELDS[0], TYPES[0]), DataTypes.FIELD(FIELDS[1], TYPES[1]), DataTypes.FIELD(FIELDS[2], TYPES[2]))
        .getLogicalType());
    List<String> rows = new ArrayList<>();
    // executeAndCollect runs the job and streams its results; the try block closes the iterator.
    try (CloseableIterator<String> it = env.fromSource(source, WatermarkStrategy.noWatermarks(), "hudi_source", type)
        .map(r -> r.getString(0) + "," + r.getString(1) + "," + r.getLong(2)).executeAndCollect()) {
      it.forEachRemaining(rows::add);
    }
    return rows;
  }

  /** A condition "column op value" on the table's columns, as the planner resolves it. */
  static ResolvedExpression condition(String column, String op, String value) {
    // indexOf gives -1 for an unknown column name.
    int index = Arrays.asList(FIELDS).indexOf(column);
    BuiltInFunctionDefinition function = OPERATORS.get(op);
    // Rejects unknown columns and any operator token that is not a key of OPERATORS.
    if (index < 0 || function == null) {
      throw new IllegalArgumentException("Unknown column or operator: " + column + " " + op);
    }
    // Input 0 is the only input; the field index is the column's position in FIELDS.
    FieldReferenceExpression field = new FieldReferenceExpression(column, TYPES[index], 0, index);
    // Only BIGINT columns get a Long literal: ("ts", "15") gives 15L, while ("id", "1") keeps the
    // string "1".
    Object literal = TYPES[index].getLogicalType().getTypeRoot() == LogicalTypeRoot.BIGINT ? (Object) Long.parseLong(value) : value;
    return CallExpression.permanent(function, Arrays.asList(field, new ValueLiteralExpression(literal)), DataTypes.BOOLEAN());
  }

  /**
   * Maps each accepted operator token to Flink's built-in comparison.
   */
  private static final Map<String, BuiltInFunctionDefinition> OPERATORS = new HashMap<>();

  static {
    OPERATORS.put("=", BuiltInFunctionDefinitions.EQUALS);
    OPERATORS.put("<>", BuiltInFunctionDefinitions.NOT_EQUALS);
    OPERATORS.put("<", BuiltInFunctionDefinitions.LESS_THAN);
    OPERATORS.put("<=", BuiltInFunctionDefinitions.LESS_THAN_OR_EQUAL);
    OPERATORS.put(">", BuiltInFunctionDefinitions.GREATER_THAN);
    OPERATORS.put(">=", BuiltInFunctionDefinitions.GREATER_THAN_OR_EQUAL);
  }

  /**
   * The table's latest base files, read with parquet-avro, with the metadata of its commits; the filters that
   * {@link FilterExpressionParser} takes are pushed down to the Parquet reader.
   */
  static HoodieInputFormat<FileInputSplit> inputFormat(String basePath, List<ResolvedExpression> filters) {
    // The resolved expressions are turned into Hudi filter expressions once, here on the client,
    // and stored in the format.
    return new CopyOnWriteHoodieInputFormat(basePath, FilterExpressionParser.parse(filters));
  }

  /**
   * A Hudi input format of a non-partitioned copy-on-write table, as a user's program hands it to {@link HoodieSource}:
   * one split a base file that {@link LatestFileFilter} keeps.
   */
  static class CopyOnWriteHoodieInputFormat implements HoodieInputFormat<FileInputSplit> {
    /**
     * The path and filters are the only state set at construction.
     */
    private final String basePath;
    private final List<FilterExpression> filters;
    /**
     * The reader and the look-ahead record are transient and set by open. next is null once the
     * split is exhausted.
     */
    private transient ParquetReader<GenericRecord> reader;
    private transient GenericRecord next;

    CopyOnWriteHoodieInputFormat(String basePath, List<FilterExpression> filters) {
      this.basePath = basePath;
      this.filters = filters;
    }

    @Override
    public List<HoodieCommitMetadata> getCommitsMetadata() {
      // A fresh meta client is built on each call, so the commit list reflects the timeline at
      // call time.
      HoodieTableMetaClient metaClient = HoodieTableMetaClient.builder().setBasePath(basePath)
          .setConf(HadoopFSUtils.getStorageConf(new org.apache.hadoop.conf.Configuration())).build();
      HoodieTimeline commits = metaClient.getCommitsTimeline().filterCompletedInstants();
      List<HoodieCommitMetadata> metadata = new ArrayList<>();
      // Each completed commit's stored details are parsed into commit metadata, in timeline order.
      // A read failure is rethrown unchecked, naming the instant.
      for (HoodieInstant instant : commits.getInstants()) {
        try {
          metadata.add(HoodieCommitMetadata.fromBytes(commits.getInstantDetails(instant).get(), HoodieCommitMetadata.class));
        } catch (IOException e) {
          throw new IllegalStateException("Cannot read the metadata of commit " + instant, e);
        }
      }
      return metadata;
    }

    /**
     * Nothing is configured; every setting comes from the constructor.
     */
    @Override
    public void configure(Configuration parameters) {
    }

    @Override
    public BaseStatistics getStatistics(BaseStatistics cachedStatistics) {
      return cachedStatistics;
    }

    @Override
    public FileInputSplit[] createInputSplits(int minNumSplits) {
      LatestFileFilter filter = new LatestFileFilter(new org.apache.hadoop.conf.Configuration());
      List<FileInputSplit> splits = new ArrayList<>();
      // Only top-level ".parquet" files are listed. listFiles returns null when the path is not a
      // directory, which yields no splits.
      File[] files = new File(basePath).listFiles((dir, name) -> name.endsWith(".parquet"));
      for (File file : files == null ? new File[0] : files) {
        Path path = new Path(file.toURI());
        // A file for which filterPath returns true is left out.
        if (!filter.filterPath(path)) {
          // Split numbers come from the list size, so they run 0, 1, 2 without gaps even when
          // files are skipped. Each split covers a whole file and names no hosts.
          splits.add(new FileInputSplit(splits.size(), path, 0, file.length(), null));
        }
      }
      return splits.toArray(new FileInputSplit[0]);
    }

    @Override
    public InputSplitAssigner getInputSplitAssigner(FileInputSplit[] inputSplits) {
      return new DefaultInputSplitAssigner(inputSplits);
    }

    @Override
    public void open(FileInputSplit split) throws IOException {
      // ANDs together every filter that converts to a Parquet predicate, skipping those that
      // convert to null. If none converts, the NOOP filter reads every record.
      FilterPredicate predicate = null;
      for (FilterExpression filter : filters) {
        FilterPredicate converted = filter.convert();
        if (converted != null) {
          predicate = predicate == null ? converted : FilterApi.and(predicate, converted);
        }
      }
      reader = AvroParquetReader.<GenericRecord>builder(HadoopInputFile.fromPath(
          new org.apache.hadoop.fs.Path(split.getPath().toUri()), new org.apache.hadoop.conf.Configuration()))
          .withFilter(predicate == null ? FilterCompat.NOOP : FilterCompat.get(predicate)).build();
      // The first record is read ahead so that reachedEnd can answer; it is null if the file is
      // empty or every record was filtered out.
      next = reader.read();
    }

    @Override
    public boolean reachedEnd() {
      return next == null;
    }

    @Override
    public RowData nextRecord(RowData reuse) throws IOException {
      // Must only be called while reachedEnd is false. The reuse object is ignored; a new row is
      // built from the look-ahead record before the reader advances.
      RowData row = GenericRowData.of(StringData.fromString(next.get("id").toString()),
          StringData.fromString(next.get("name").toString()), next.get("ts"));
      next = reader.read();
      return row;
    }

    @Override
    public void close() throws IOException {
      // The reader is nulled after closing, so a second close does nothing.
      if (reader != null) {
        reader.close();
        reader = null;
      }
    }
  }
}
