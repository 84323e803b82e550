package com.huawei.hudi.hst.source;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.flink.core.fs.FileInputSplit;
import org.apache.flink.table.api.DataTypes;
import org.apache.flink.table.expressions.CallExpression;
import org.apache.flink.table.expressions.ResolvedExpression;
import org.apache.flink.table.functions.BuiltInFunctionDefinitions;
import org.apache.flink.util.ExceptionUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HoodieSourceTest {

  @TempDir
  Path dir;

  @Test
  void readsTheLatestRowsOfTheTable() throws Exception {
    String basePath = dir.resolve("t").toString();
    HoodieSourceExample.write(basePath, Arrays.asList("1,alice,10", "2,bob,20"), Collections.emptyMap());
    HoodieSourceExample.write(basePath, Collections.singletonList("3,carol,30"), Collections.emptyMap());
    List<String> rows = HoodieSourceExample.read(HoodieSource.common(HoodieSourceExample.inputFormat(basePath, Collections.emptyList())));
    Collections.sort(rows);
    assertEquals(Arrays.asList("1,alice,10", "2,bob,20", "3,carol,30"), rows);
  }

  @Test
  void pushesFiltersDownToTheParquetReader() throws Exception {
    String basePath = dir.resolve("f").toString();
    HoodieSourceExample.write(basePath, Arrays.asList("1,alice,10", "2,bob,20", "3,carol,30", "4,dave,40"), Collections.emptyMap());
    List<ResolvedExpression> filters = Arrays.asList(HoodieSourceExample.condition("ts", ">", "15"),
        CallExpression.permanent(BuiltInFunctionDefinitions.NOT,
            Collections.singletonList(HoodieSourceExample.condition("name", "=", "carol")), DataTypes.BOOLEAN()));
    List<String> rows = HoodieSourceExample.read(HoodieSource.common(HoodieSourceExample.inputFormat(basePath, filters)));
    Collections.sort(rows);
    assertEquals(Arrays.asList("2,bob,20", "4,dave,40"), rows);
  }

  @Test
  void hybridSourceNeedsKafkaOffsetsInTheLastCommit() throws Exception {
    String basePath = dir.resolve("h").toString();
    HoodieSourceExample.write(basePath, Collections.singletonList("1,alice,10"),
        Collections.singletonMap("commitKafkaMetadata", "{\"0\":42}"));
    assertEquals(Collections.singletonList("1,alice,10"),
        HoodieSourceExample.read(HoodieSource.hybrid(HoodieSourceExample.inputFormat(basePath, Collections.emptyList()))));
    HoodieSourceExample.write(basePath, Collections.singletonList("2,bob,20"), Collections.emptyMap());
    Exception e = assertThrows(Exception.class,
        () -> HoodieSourceExample.read(HoodieSource.hybrid(HoodieSourceExample.inputFormat(basePath, Collections.emptyList()))));
    assertTrue(ExceptionUtils.findThrowableWithMessage(e, "requires Kafka offsets").isPresent());
    assertEquals(Collections.emptyList(), HoodieSourceExample.read(HoodieSource.<FileInputSplit>hybridStub()));
  }
}
