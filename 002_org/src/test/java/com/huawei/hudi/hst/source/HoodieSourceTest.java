/*
 * Runs the Hudi Flink source end to end on tables written to a temporary directory. The common
 * source reads the latest rows and pushes filters down to Parquet. The hybrid source needs Kafka
 * offsets in the last commit and can hand over to a following source in a HybridSource. The
 * enumerator checkpoint must survive a serialize and deserialize round trip. Results are sorted
 * before comparing because the order of rows across splits is not fixed.
 */
package com.huawei.hudi.hst.source;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeout;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.huawei.hudi.hst.source.reader.HoodieSourceReader;
import com.huawei.hudi.hst.source.split.HoodieSourceSplit;

import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.flink.api.connector.source.SourceReaderContext;
import org.apache.flink.connector.base.source.hybrid.HybridSource;
import org.apache.flink.core.io.SimpleVersionedSerializer;
import org.apache.flink.core.fs.FileInputSplit;
import org.apache.flink.core.io.InputStatus;
import org.apache.flink.table.api.DataTypes;
import org.apache.flink.table.expressions.CallExpression;
import org.apache.flink.table.expressions.ResolvedExpression;
import org.apache.flink.table.functions.BuiltInFunctionDefinitions;
import org.apache.flink.util.ExceptionUtils;
import org.apache.hudi.table.format.HoodieInputFormat;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HoodieSourceTest {

  @TempDir
  Path dir;

  @Test
  void readsTheLatestRowsOfTheTable() throws Exception {
    String basePath = dir.resolve("t").toString();
    HoodieSourceExample.write(basePath, Arrays.asList("1,alice,10", "2,bob,20"), Collections.emptyMap());
    // The second commit adds a row, and the read is expected to return the rows of both commits.
    HoodieSourceExample.write(basePath, Collections.singletonList("3,carol,30"), Collections.emptyMap());
    List<String> rows = HoodieSourceExample.read(HoodieSource.common(HoodieSourceExample.inputFormat(basePath, Collections.emptyList())), 1);
    Collections.sort(rows);
    assertEquals(Arrays.asList("1,alice,10", "2,bob,20", "3,carol,30"), rows);
  }

  @Test
  void pushesFiltersDownToTheParquetReader() throws Exception {
    String basePath = dir.resolve("f").toString();
    HoodieSourceExample.write(basePath, Arrays.asList("1,alice,10", "2,bob,20", "3,carol,30", "4,dave,40"), Collections.emptyMap());
    // ts > 15 drops alice, and NOT(name = carol) drops carol, which leaves bob and dave.
    List<ResolvedExpression> filters = Arrays.asList(HoodieSourceExample.condition("ts", ">", "15"),
        CallExpression.permanent(BuiltInFunctionDefinitions.NOT,
            Collections.singletonList(HoodieSourceExample.condition("name", "=", "carol")), DataTypes.BOOLEAN()));
    List<String> rows = HoodieSourceExample.read(HoodieSource.common(HoodieSourceExample.inputFormat(basePath, filters)), 1);
    Collections.sort(rows);
    assertEquals(Arrays.asList("2,bob,20", "4,dave,40"), rows);
  }

  @Test
  void theEnumeratorIsRestoredFromItsCheckpoint() throws Exception {
    SimpleVersionedSerializer<Collection<HoodieSourceSplit<FileInputSplit>>> serializer =
        HoodieSource.<FileInputSplit>hybridStub().getEnumeratorCheckpointSerializer();
    // The split is created with number 3, and that number is what the restored split reports as
    // its id.
    FileInputSplit split = new FileInputSplit(3, new org.apache.flink.core.fs.Path("/t/f.parquet"), 0, 10, null);
    Collection<HoodieSourceSplit<FileInputSplit>> restored = serializer.deserialize(serializer.getVersion(),
        serializer.serialize(Collections.singletonList(new HoodieSourceSplit<>(split))));
    assertEquals("3", restored.iterator().next().splitId());
  }

  @Test
  void hybridSourceNeedsKafkaOffsetsInTheLastCommit() throws Exception {
    String basePath = dir.resolve("h").toString();
    // The first commit carries Kafka offsets in its metadata, so a hybrid read of it succeeds.
    HoodieSourceExample.write(basePath, Collections.singletonList("1,alice,10"),
        Collections.singletonMap("commitKafkaMetadata", "{\"0\":42}"));
    assertEquals(Collections.singletonList("1,alice,10"),
        HoodieSourceExample.read(HoodieSource.hybrid(HoodieSourceExample.inputFormat(basePath, Collections.emptyList())), 1));
    // This commit has no offsets, and because it is now the latest, the hybrid source fails with
    // the message checked below.
    HoodieSourceExample.write(basePath, Collections.singletonList("2,bob,20"), Collections.emptyMap());
    Exception e = assertThrows(Exception.class,
        () -> HoodieSourceExample.read(HoodieSource.hybrid(HoodieSourceExample.inputFormat(basePath, Collections.emptyList())), 1));
    assertTrue(ExceptionUtils.findThrowableWithMessage(e, "requires Kafka offsets").isPresent());
    // The stub source has no table behind it and yields no rows, rather than failing.
    assertEquals(Collections.emptyList(), HoodieSourceExample.read(HoodieSource.<FileInputSplit>hybridStub(), 1));
  }

  @Test
  void hybridSourceReportsItsEndOnceAndHandsOverToTheNextSource() throws Exception {
    String basePath = dir.resolve("n").toString();
    HoodieSourceExample.write(basePath, Arrays.asList("1,alice,10", "2,bob,20"),
        Collections.singletonMap("commitKafkaMetadata", "{\"0\":42}"));
    HoodieInputFormat<FileInputSplit> format = HoodieSourceExample.inputFormat(basePath, Collections.emptyList());
    // The hybrid and common sources read the same table one after the other, so every row appears
    // twice. The timeout catches a hybrid source that never signals its end, which would stop the
    // hand-over.
    List<String> rows = assertTimeout(Duration.ofSeconds(60), () -> HoodieSourceExample.read(
        HybridSource.builder(HoodieSource.hybrid(format)).addSource(HoodieSource.common(format)).build(), 2));
    Collections.sort(rows);
    assertEquals(Arrays.asList("1,alice,10", "1,alice,10", "2,bob,20", "2,bob,20"), rows);
    // The proxy context answers every call with null, which is enough to build a reader outside a
    // running job.
    HoodieSourceReader<FileInputSplit> reader = HoodieSource.hybrid(format).createReader((SourceReaderContext)
        Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {SourceReaderContext.class}, (p, m, a) -> null));
    reader.notifyNoMoreSplits();
    assertEquals(InputStatus.END_OF_INPUT, reader.pollNext(null));
    // After reporting END_OF_INPUT, the availability future stays incomplete, so the reader does
    // not wake the task again.
    assertFalse(reader.isAvailable().isDone());
  }
}
