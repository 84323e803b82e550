/*
 * Extends Hive's Parquet record reader so that each returned row is post-processed against the
 * Hudi table schema. init resolves a reader schema, either from a schema string cached in the job
 * config or from the table metadata, and maps Hive's projected column ids to fields of that
 * schema. The set of column names physically present in the split's filtered row groups is
 * collected once at construction. next() hands both structures to
 * HoodieInputFormatUtils.updateDefaultValue after each row is read. orderSchemaFields stays null
 * until init runs, so init is expected before reading.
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
import org.apache.hudi.common.util.Option;
import org.apache.hudi.common.util.StringUtils;
import org.apache.hudi.common.util.TablePathUtils;
import org.apache.hudi.exception.HoodieException;
import org.apache.hudi.hadoop.SchemaEvolutionContext;
import org.apache.hudi.hadoop.fs.HadoopFSUtils;
import org.apache.hudi.hadoop.utils.HoodieInputFormatUtils;
import org.apache.hudi.storage.HoodieStorage;
import org.apache.hudi.storage.StoragePath;
import org.apache.hudi.storage.hadoop.HoodieHadoopStorage;
import org.apache.parquet.hadoop.ParquetInputFormat;
import org.apache.parquet.hadoop.metadata.ColumnPath;

public class HoodieParquetRecordReaderWrapper extends ParquetRecordReaderWrapper {
    /**
     * Hive projected column id mapped to the matching reader-schema field; filled only by init.
     */
    private Map<Integer, Schema.Field> orderSchemaFields;
    /**
     * A field initializer runs after the super constructor returns, so the parent's filtered
     * blocks are already available when this is computed.
     */
    private Set<String>  currentSplitFileColumns = getParquetSplitFileCols();
    public HoodieParquetRecordReaderWrapper(ParquetInputFormat<ArrayWritable> newInputFormat, InputSplit oldSplit, JobConf oldJobConf, Reporter reporter) throws IOException, InterruptedException {
        super(newInputFormat, oldSplit, oldJobConf, reporter);
    }

    public HoodieParquetRecordReaderWrapper(ParquetInputFormat<ArrayWritable> newInputFormat, InputSplit oldSplit, JobConf oldJobConf, Reporter reporter, ProjectionPusher pusher) throws IOException, InterruptedException {
        super(newInputFormat, oldSplit, oldJobConf, reporter, pusher);
    }

    public void init(SchemaEvolutionContext context, FileSplit fileSplit, JobConf job){
        try {
            Path inputPath = fileSplit.getPath();
            FileSystem fs = inputPath.getFileSystem(job);
            HoodieStorage storage = new HoodieHadoopStorage(fs);
            Option<StoragePath> tablePath = TablePathUtils.getTablePath(storage, HadoopFSUtils.convertToStoragePath(inputPath));
            // Fails with NoSuchElementException, wrapped below, if no table base path can be found
            // above the split path.
            HoodieTableMetaClient metaClient = HoodieTableMetaClient.builder().setConf(HadoopFSUtils.getStorageConf(job)).setBasePath(tablePath.get().toString()).build();
            // Schema caching is on unless the job sets this property to a value other than "true".
            Boolean useCacheSchema = Boolean.valueOf(job.get("hoodie.support.hive.cache.schema", "true"));
            Schema readerSchema;
            if (!useCacheSchema) {
                readerSchema = new TableSchemaResolver(metaClient).getTableAvroSchema();
            } else {
                // The explicit table schema property takes precedence over the per-table cache
                // entry keyed by the table base path. If neither is set, the value is empty and
                // the schema is resolved from table metadata instead.
                String avroSchemaStr = jobConf.get("hudi.table.avro.schema",
                        jobConf.get("hudi.hive.schema.cache.key.prefix." + tablePath.get().toString(), ""));
                if (StringUtils.isNullOrEmpty(avroSchemaStr)){
                    readerSchema = new TableSchemaResolver(metaClient).getTableAvroSchema();
                } else {
                    readerSchema = new Schema.Parser().parse(avroSchemaStr);
                }
            }
            // Hive passes the projection as two parallel comma-separated lists, where position i
            // of ids and names describes the same column. If either property is missing, split
            // throws, and that is wrapped into HoodieException.
            String ids = job.get("hive.io.file.readcolumn.ids");
            String names = job.get("hive.io.file.readcolumn.names");
            String[] idList = ids.split(",");
            String[] nameList = names.split(",");
            List<Schema.Field> fields = readerSchema.getFields();
            orderSchemaFields = new HashMap<>();
            // For each schema field, the first projected name equal to the field name, or to the
            // field name plus the evolution suffix, wins. Example: ids "0,2" with names "id,price"
            // maps 0 to id and 2 to price. Schema fields that are not projected get no entry.
            for (Schema.Field field : fields) {
                for (int i = 0; i < nameList.length; i++) {
                    if (field.name().equals(nameList[i]) || (field.name() + "hudi_evolution_field_name_suffix").equals(nameList[i])) {
                        orderSchemaFields.put(Integer.valueOf(idList[i]), field);
                        break;
                    }
                }
            }
        } catch (Exception e) {
            // Any failure in schema resolution or column mapping surfaces as HoodieException
            // naming the split path.
            throw new HoodieException("Could not create HoodieParquetRecordReaderWrapper on path " + fileSplit.getPath(), e);
        }
    }

    /**
     * Flattens every column chunk path of every filtered row group into a set of segments, so a
     * nested column a.b adds both "a" and "b". With no filtered blocks the set is empty.
     */
    private Set<String> getParquetSplitFileCols() {
        if (null == getFiltedBlocks())  {
            return new HashSet<>();
        }
        Set<String> res = new HashSet<>();
        getFiltedBlocks().forEach(block -> {
            block.getColumns().forEach(columnChunkMetaData -> {
                ColumnPath columnPath = columnChunkMetaData.getPath();
                Iterator<String> iter = columnPath.iterator();
                while (iter.hasNext()) {
                    String columnName = iter.next();
                    res.add(columnName);
                }
            });
        });
        return res;
    }

    @Override
    public boolean next(NullWritable key, ArrayWritable value) throws IOException {
        // The parent fills value first; the default-value adjustment then rewrites it in place,
        // and the parent's return value is passed through unchanged.
        boolean next = super.next(key, value);
        HoodieInputFormatUtils.updateDefaultValue(currentSplitFileColumns, orderSchemaFields, value);
        return next;
    }
}
