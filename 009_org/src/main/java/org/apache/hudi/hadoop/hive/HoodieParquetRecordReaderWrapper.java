/*
 * Reads Hive rows from a Parquet split of a Hudi table and, after each row, hands it to
 * HoodieInputFormatUtils.updateDefaultValue together with the split's column names and the table
 * schema fields selected by Hive's projected columns. The column-name set is gathered once, while
 * the object is built, from the column paths of the filtered row-group blocks. init builds the
 * id-to-field map from the table's Avro schema, resolved through a meta client for the table that
 * holds the split. init must run before next, since next uses that map.
 */
package org.apache.hudi.hadoop.hive;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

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
import org.apache.hudi.common.util.Option;
import org.apache.hudi.common.util.TablePathUtils;
import org.apache.hudi.exception.HoodieException;
import org.apache.hudi.hadoop.SchemaEvolutionContext;
import org.apache.hudi.hadoop.fs.HadoopFSUtils;
import org.apache.hudi.hadoop.utils.HoodieInputFormatUtils;
import org.apache.avro.Schema;
import org.apache.hudi.storage.HoodieStorage;
import org.apache.hudi.storage.StoragePath;
import org.apache.hudi.storage.hadoop.HoodieHadoopStorage;
import org.apache.parquet.hadoop.ParquetInputFormat;
import org.apache.parquet.hadoop.metadata.ColumnPath;

public class HoodieParquetRecordReaderWrapper extends ParquetRecordReaderWrapper {

    /**
     * Maps a Hive column id to the table schema field of the same name; null until init runs, and
     * holds only projected columns found in the schema.
     */
    private Map<Integer, org.apache.avro.Schema.Field> orderSchemaFields;
    /**
     * Field initializers run after the superclass constructor returns, so getFiltedBlocks is
     * called once that constructor has finished.
     */
    private Set<String> currentSplitFileColumns = getParquetSplitFileCols();

    public HoodieParquetRecordReaderWrapper(ParquetInputFormat<ArrayWritable> newInputFormat, InputSplit oldSplit, JobConf oldJobConf, Reporter reporter)
            throws IOException, InterruptedException {
        super(newInputFormat, oldSplit, oldJobConf, reporter);
    }

    public HoodieParquetRecordReaderWrapper(ParquetInputFormat<ArrayWritable> newInputFormat,  InputSplit oldSplit, JobConf oldJobConf, Reporter reporter, ProjectionPusher pusher)
            throws IOException, InterruptedException {
        super(newInputFormat, oldSplit, oldJobConf, reporter, pusher);
    }

    /**
     * Must be called before next. Any failure, such as absent read-column settings or id and name
     * lists of different lengths, is rethrown as HoodieException naming the split path.
     */
    public void init(SchemaEvolutionContext schemaEvolutionContext, FileSplit split, JobConf jobConf) {
        try {
            Path inputPath = split.getPath();
            FileSystem fs = inputPath.getFileSystem(jobConf);
            HoodieStorage storage = new HoodieHadoopStorage(fs);
            // The resolved path is used as the table base path for the meta client below.
            Option<StoragePath> tablePath = TablePathUtils.getTablePath(storage, HadoopFSUtils.convertToStoragePath(inputPath));

            HoodieTableMetaClient metaClient = HoodieTableMetaClient.builder()
                    .setConf(HadoopFSUtils.getStorageConf(jobConf))
                    .setBasePath(tablePath.get().toString())
                    .build();
            Schema readerSchema = new TableSchemaResolver(metaClient).getTableAvroSchema();

            String ids = jobConf.get("hive.io.file.readcolumn.ids");
            String names = jobConf.get("hive.io.file.readcolumn.names");
            // Hive gives ids and names as parallel comma-separated lists, so position i of each
            // describes one column: ids "0,3" with names "a,d" map 0 to field a and 3 to field d.
            String[] idList = ids.split(",");
            String[] nameList = names.split(",");

            List<org.apache.avro.Schema.Field> fields = readerSchema.getFields();
            orderSchemaFields = new HashMap<>();
            // Matching is exact and case-sensitive; a schema field that is not projected, or a
            // projected name not in the schema, adds no entry.
            for (org.apache.avro.Schema.Field field : fields) {
                for (int i = 0; i < nameList.length; i++) {
                    if (field.name().equals(nameList[i])) {
                        orderSchemaFields.put(Integer.valueOf(idList[i]), field);
                        break;
                    }
                }
            }
        } catch (Exception e) {
            throw new HoodieException("Could not create HoodieParquetRecordReaderWrapper on path " + split.getPath(), e);
        }
    }

    /**
     * Collects every segment of every column chunk path in the filtered row groups, so a nested
     * column a.b adds both a and b; with no filtered blocks the set is empty.
     */
    private Set<String> getParquetSplitFileCols() {
        if (null == getFiltedBlocks()) {
            return new HashSet<>();
        }

        Set<String> res = new HashSet<>();
        // 获取所有列的路径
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
        // The superclass fills value first; the call below runs even when no row was read, and
        // needs orderSchemaFields already set by init.
        boolean next = super.next(key, value);
        HoodieInputFormatUtils.updateDefaultValue(currentSplitFileColumns, orderSchemaFields, value);
        return next;
    }
}
