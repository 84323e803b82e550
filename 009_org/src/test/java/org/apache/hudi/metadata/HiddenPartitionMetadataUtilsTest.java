/*
 * Tests HiddenPartitionMetadataUtils, which keeps a global file in the table's metadata folder
 * mapping each hidden-partitioning rule to the partition paths recorded under it. Helpers create a
 * copy-on-write table, put the enabled flag and rule into the table config, and read the
 * rule-to-partitions map back. The tests check three things: added paths go to the rule in force,
 * deletes apply across rules, and nothing is written when no rule is set. They also check that a
 * backup file wins over a partially written main file.
 */
package org.apache.hudi.metadata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.hadoop.conf.Configuration;
import org.apache.hudi.common.model.HoodieTableType;
import org.apache.hudi.common.partition.utils.HiddenPartitionUtils;
import org.apache.hudi.common.table.HoodieTableConfig;
import org.apache.hudi.common.table.HoodieTableMetaClient;
import org.apache.hudi.storage.HoodieStorage;
import org.apache.hudi.storage.HoodieStorageUtils;
import org.apache.hudi.storage.StorageConfiguration;
import org.apache.hudi.storage.StoragePath;
import org.apache.hudi.storage.hadoop.HadoopStorageConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HiddenPartitionMetadataUtilsTest {

  /**
   * A null rule leaves hidden partitioning unconfigured, which the second test relies on to see
   * addPaths write nothing.
   */
  private static HoodieStorage newTable(Path dir, String rule) throws IOException {
    StorageConfiguration<?> conf = new HadoopStorageConfiguration(new Configuration());
    HoodieTableMetaClient.withPropertyBuilder().setTableType(HoodieTableType.COPY_ON_WRITE).setTableName("t")
        .initTable(conf, dir.toString());
    HoodieStorage storage = HoodieStorageUtils.getStorage(dir.toString(), conf);
    if (rule != null) {
      setRule(storage, dir, rule);
    }
    return storage;
  }

  private static void setRule(HoodieStorage storage, Path dir, String rule) {
    Properties props = new Properties();
    props.setProperty(HiddenPartitionUtils.HIDDEN_PARTITIONING_ENABLED.key(), "true");
    props.setProperty(HiddenPartitionUtils.HIDDEN_PARTITIONING_RULE.key(), rule);
    // The flag and rule go through HoodieTableConfig.update into the same folder that holds the
    // partition metadata file, so later calls pick up the new rule.
    HoodieTableConfig.update(storage, HiddenPartitionMetadataUtils.getMetadataFolderPath(dir.toString()), props);
  }

  private static Map<String, Set<String>> read(HoodieStorage storage, Path dir) throws IOException {
    return HiddenPartitionMetadataUtils.getPartitionMetadata(storage,
        HiddenPartitionMetadataUtils.getMetadataFolderPath(dir.toString())).getRuleToPartitions();
  }

  private static Set<String> set(String... values) {
    return new HashSet<>(Arrays.asList(values));
  }

  @Test
  void writesMetadataFileUnderHoodieAndReadsItBack(@TempDir Path dir) throws IOException {
    HoodieStorage storage = newTable(dir, "year(ts)");
    StoragePath base = new StoragePath(dir.toString());
    // Both paths are recorded under year(ts), the rule in force at this point.
    HiddenPartitionMetadataUtils.addPaths(storage, base, Arrays.asList("2024", "2025"));
    assertTrue(HiddenPartitionMetadataUtils.isHiddenPartitionMetadataAvailable(storage, base));

    // Switching the rule keeps the year(ts) entries, and 650 is then recorded under month(ts).
    setRule(storage, dir, "month(ts)");
    HiddenPartitionMetadataUtils.addPaths(storage, base, Collections.singletonList("650"));
    // Deletes apply across rules: 2024 leaves year(ts) and 650 leaves month(ts). month(ts) remains
    // as an empty set rather than disappearing.
    HiddenPartitionMetadataUtils.deletePaths(storage, base, Arrays.asList("2024", "650"));

    Map<String, Set<String>> expected = new HashMap<>();
    expected.put("year(ts)", set("2025"));
    expected.put("month(ts)", set());
    assertEquals(expected, read(storage, dir));
  }

  @Test
  void writesNothingWhenDisabledAndRestoresAnInterruptedWrite(@TempDir Path dir) throws IOException {
    HoodieStorage storage = newTable(dir, null);
    StoragePath base = new StoragePath(dir.toString());
    HiddenPartitionMetadataUtils.addPaths(storage, base, Collections.singletonList("2024"));
    // With no rule configured, addPaths leaves no metadata file behind.
    assertFalse(HiddenPartitionMetadataUtils.isHiddenPartitionMetadataAvailable(storage, base));
    assertFalse(storage.exists(new StoragePath(HiddenPartitionMetadataUtils.getMetadataFolderPath(dir.toString()),
        HiddenPartitionMetadataUtils.GLOBAL_PARTITION_METADATA_FILE_NAME)));

    // a write that stopped after moving the old file to the backup leaves a partial file: the backup wins
    StoragePath metaFolder = HiddenPartitionMetadataUtils.getMetadataFolderPath(dir.toString());
    // The main file holds truncated JSON that cannot be parsed, while the backup holds a complete
    // map.
    write(storage, new StoragePath(metaFolder, HiddenPartitionMetadataUtils.GLOBAL_PARTITION_METADATA_FILE_NAME), "{\"ruleTo");
    write(storage, new StoragePath(metaFolder, HiddenPartitionMetadataUtils.GLOBAL_PARTITION_METADATA_FILE_NAME_BACKUP),
        "{\"ruleToPartitions\":{\"year(ts)\":[\"2023\"]}}");
    // Reading returns the backup's map, and the backup file no longer exists afterwards.
    assertEquals(Collections.singletonMap("year(ts)", set("2023")), read(storage, dir));
    assertFalse(storage.exists(new StoragePath(metaFolder, HiddenPartitionMetadataUtils.GLOBAL_PARTITION_METADATA_FILE_NAME_BACKUP)));
  }

  private static void write(HoodieStorage storage, StoragePath path, String text) throws IOException {
    // Passing true to create overwrites any file already at the path.
    try (OutputStream out = storage.create(path, true)) {
      out.write(text.getBytes(StandardCharsets.UTF_8));
    }
  }
}
