/*
 * Wraps Hive's Parquet record reader so that each row it returns is passed, together with the
 * columns physically present in the split and the projected reader-schema fields, to
 * HoodieInputFormatUtils.updateDefaultValue. The column set is gathered once, when the object is
 * built, from the row groups the superclass kept for the split. The id-to-field map is filled only
 * by init, which resolves the reader schema either from the schema evolution context or from the
 * table metadata found above the split's file. init must therefore run before next.
 */
package org.apache.hudi.hadoop.hive;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.avro.Schema;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hive.ql.io.parquet.ProjectionPusher;
import org.apache.hadoop.hive.ql.io.parquet.read.ParquetRecordReaderWrapper;
import org.apache.hadoop.io.ArrayWritable;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.mapred.FileSplit;
import org.apache.hadoop.mapred.InputSplit;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.Reporter;
import org.apache.hudi.common.table.HoodieTableMetaClient;
import org.apache.hudi.common.table.TableSchemaResolver;
import org.apache.hudi.exception.HoodieException;
import org.apache.hudi.hadoop.SchemaEvolutionContext;
import org.apache.hudi.hadoop.fs.HadoopFSUtils;
import org.apache.hudi.hadoop.utils.HoodieInputFormatUtils;
import org.apache.parquet.hadoop.ParquetInputFormat;
import org.apache.parquet.hadoop.metadata.ColumnPath;

public class HoodieParquetRecordReaderWrapper extends ParquetRecordReaderWrapper {

  /**
   * Keyed by Hive projected column id; only fields whose name appears in the projection get an
   * entry, and it stays null until init runs.
   */
  private Map<Integer, Schema.Field> orderSchemaFields;
  /**
   * Field initializers run after the superclass constructor returns, so the filtered blocks read
   * here are already set.
   */
  private Set<String> currentSplitFileColumns = getParquetSplitFileCols();

  public HoodieParquetRecordReaderWrapper(ParquetInputFormat<ArrayWritable> newInputFormat,
                                          InputSplit oldSplit,
                                          JobConf oldJobConf,
                                          Reporter reporter) throws IOException, InterruptedException {
    super(newInputFormat, oldSplit, oldJobConf, reporter);
  }

  public HoodieParquetRecordReaderWrapper(ParquetInputFormat<ArrayWritable> newInputFormat,
                                          InputSplit oldSplit,
                                          JobConf oldJobConf,
                                          Reporter reporter,
                                          ProjectionPusher pusher) throws IOException, InterruptedException {
    super(newInputFormat, oldSplit, oldJobConf, reporter, pusher);
  }

  public void init(SchemaEvolutionContext context, FileSplit fileSplit, JobConf job) {
    try {
      Schema readerSchema;
      if (context.internalSchemaOption.isPresent()) {
        readerSchema = context.getReaderSchemaForParquetFormat();
      } else {
        HoodieTableMetaClient metaClient = HoodieTableMetaClient.builder()
            .setConf(HadoopFSUtils.getStorageConf(jobConf))
            .setBasePath(getTableBasePath(fileSplit.getPath(), job))
            .build();
        TableSchemaResolver schemaUtil = new TableSchemaResolver(metaClient);
        readerSchema = schemaUtil.getTableAvroSchema();
      }
      // The two lists are parallel: the i-th id belongs to the i-th name, e.g. ids "0,2" and names
      // "a,b" mean column b has id 2.
      String ids = job.get("hive.io.file.readcolumn.ids");
      String names = job.get("hive.io.file.readcolumn.names");
      String[] idList = ids.split(",");
      String[] nameList = names.split(",");
      List<Schema.Field> fields = readerSchema.getFields();
      // map each projected column id to its field in the reader schema
      orderSchemaFields = new HashMap<>();
      // With the example above, reader field b matches nameList[1] and is stored under key 2; a
      // reader field not in the projection is skipped.
      for (Schema.Field field : fields) {
        for (int i = 0; i < nameList.length; i++) {
          if (field.name().equals(nameList[i])) {
            orderSchemaFields.put(Integer.valueOf(idList[i]), field);
            // If a name is repeated in the projection, only its first id is used.
            break;
          }
        }
      }
    } catch (Exception e) {
      throw new HoodieException("Could not create HoodieParquetRecordReaderWrapper on path " + fileSplit.getPath(), e);
    }
  }

  /**
   * Walks up from the file's parent directory until one holds the metadata folder, e.g.
   * /t/p=1/f.parquet checks /t/p=1 and then /t; returns null if no ancestor has it.
   */
  private static String getTableBasePath(Path filePath, JobConf job) throws IOException {
    Path dir = filePath.getParent();
    FileSystem fs = filePath.getFileSystem(job);
    while (dir != null && !fs.exists(new Path(dir, HoodieTableMetaClient.METAFOLDER_NAME))) {
      dir = dir.getParent();
    }
    return dir == null ? null : dir.toString();
  }

  /**
   * Adds every segment of every column path, so a nested column a.b contributes both "a" and "b";
   * an empty set is returned when no blocks were kept.
   */
  private Set<String> getParquetSplitFileCols() {
    if (null == getFiltedBlocks()) {
      return new HashSet<>();
    }
    Set<String> res = new HashSet<>();
    getFiltedBlocks().forEach(block -> block.getColumns().forEach(columnChunkMetaData -> {
      ColumnPath columnPath = columnChunkMetaData.getPath();
      Iterator<String> iter = columnPath.iterator();
      while (iter.hasNext()) {
        String columnName = iter.next();
        res.add(columnName);
      }
    }));
    return res;
  }
  @Override
  public boolean next(NullWritable key, ArrayWritable value) throws IOException {
    // The superclass fills value first; the post-processing runs even when no row was read, and
    // the superclass's result is returned unchanged.
    boolean next = super.next(key, value);
    HoodieInputFormatUtils.updateDefaultValue(currentSplitFileColumns, orderSchemaFields, value);
    return next;
  }
}
