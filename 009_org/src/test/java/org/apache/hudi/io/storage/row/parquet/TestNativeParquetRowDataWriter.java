/*
 * Writes Flink rows through NativeParquetRowDataWriter, then reads the file back with the
 * parquet-hadoop example reader to check row groups, values and nulls. It also checks that the
 * shared native execution context and the Avro-based batch writer refuse an endpoint or storage
 * they cannot serve. The row writer gets the row type, the factory's allocator and snappy Arrow
 * writer, an endpoint, the file path, a batch size and a flag.
 */
package org.apache.hudi.io.storage.row.parquet;

import java.io.File;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;

import org.apache.avro.SchemaBuilder;
import org.apache.flink.table.data.DecimalData;
import org.apache.flink.table.data.GenericRowData;
import org.apache.flink.table.data.StringData;
import org.apache.flink.table.data.TimestampData;
import org.apache.flink.table.types.logical.BigIntType;
import org.apache.flink.table.types.logical.BooleanType;
import org.apache.flink.table.types.logical.DateType;
import org.apache.flink.table.types.logical.DecimalType;
import org.apache.flink.table.types.logical.DoubleType;
import org.apache.flink.table.types.logical.IntType;
import org.apache.flink.table.types.logical.LogicalType;
import org.apache.flink.table.types.logical.RowType;
import org.apache.flink.table.types.logical.TimestampType;
import org.apache.flink.table.types.logical.VarCharType;
import org.apache.hadoop.conf.Configuration;
import org.apache.hudi.common.config.TypedProperties;
import org.apache.hudi.exception.HoodieException;
import org.apache.hudi.io.hadoop.NativeParquetArrowBatchWriter;
import org.apache.hudi.nativeio.exception.HoodieNativeException;
import org.apache.hudi.nativeio.parquet.NativeExecutionContextFactory;
import org.apache.hudi.nativeio.parquet.NativeParquetWriterFactory;
import org.apache.hudi.storage.StoragePath;
import org.apache.hudi.storage.hadoop.HadoopStorageConfiguration;
import org.apache.parquet.example.data.Group;
import org.apache.parquet.hadoop.ParquetFileReader;
import org.apache.parquet.hadoop.ParquetReader;
import org.apache.parquet.hadoop.example.GroupReadSupport;
import org.apache.parquet.hadoop.util.HadoopInputFile;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * Flink rows through the Arrow field writers and the native Parquet writer, which JnrLoader loads
 * (the stubs' stand-in, which writes every store's paths to the local file system).
 */
class TestNativeParquetRowDataWriter {

  /**
   * Endpoint of the first HDFS execution context; the second test shows that a different endpoint
   * is then refused.
   */
  private static final String ENDPOINT = "hdfs://localhost:8020";

  @TempDir
  Path tempDir;

  @Test
  void writesRowsInBatchesToParquet() throws Exception {
    // id is declared non-null and name nullable. TimestampType(3) selects the millisecond
    // timestamp column, and DecimalType(10, 2) fixes the scale used when decoding below.
    RowType rowType = RowType.of(
        new LogicalType[] {new IntType(false), new VarCharType(true, 20), new DecimalType(10, 2),
            new TimestampType(3), new BooleanType(), new DateType(), new DoubleType(), new BigIntType()},
        new String[] {"id", "name", "price", "ts", "flag", "day", "score", "big"});
    String file = tempDir.resolve("rows.parquet").toString();
    NativeParquetWriterFactory factory = new NativeParquetWriterFactory();
    NativeParquetRowDataWriter writer = NativeParquetRowDataWriter.getInstanceHdfs(
        rowType, factory.getBufferAllocator(), factory.createArrowWriter("snappy"), ENDPOINT, file, 2, true);
    LocalDateTime time = LocalDateTime.of(2024, 5, 6, 7, 8, 9, 123_000_000);
    for (int i = 0; i < 3; i++) {
      // Row 1 has a null name. Prices are 12.50, 12.51 and 12.52 at scale 2, the date is given as
      // epoch days, and big exceeds the int range, so it needs 64-bit storage.
      writer.writeRow(GenericRowData.of(i, i == 1 ? null : StringData.fromString("n" + i),
          DecimalData.fromBigDecimal(new BigDecimal("12.5" + i), 10, 2), TimestampData.fromLocalDateTime(time.plusDays(i)),
          i % 2 == 0, (int) LocalDate.of(2024, 1, 1).plusDays(i).toEpochDay(), i * 1.5, 10_000_000_000L + i));
    }
    // close must run before the file is read back, since the last row is written by it.
    writer.close();

    org.apache.hadoop.fs.Path path = new org.apache.hadoop.fs.Path(file);
    try (ParquetFileReader reader = ParquetFileReader.open(HadoopInputFile.fromPath(path, new Configuration()))) {
      // a batch of two rows, then the last row when the writer closes
      assertEquals(2, reader.getRowGroups().size());
    }
    List<Group> rows = new ArrayList<>();
    try (ParquetReader<Group> reader = ParquetReader.builder(new GroupReadSupport(), path).build()) {
      for (Group g = reader.read(); g != null; g = reader.read()) {
        rows.add(g);
      }
    }
    assertEquals(3, rows.size());
    for (int i = 0; i < 3; i++) {
      Group row = rows.get(i);
      assertEquals(i, row.getInteger("id", 0));
      // Parquet keeps a null optional value as zero repetitions, so row 1 counts 0 and the others
      // 1.
      assertEquals(i == 1 ? 0 : 1, row.getFieldRepetitionCount("name"));
      if (i != 1) {
        assertEquals("n" + i, row.getString("name", 0));
      }
      // The decimal is stored as unscaled two's-complement bytes. BigInteger decodes them and
      // scale 2 restores the value, so 1251 becomes 12.51.
      assertEquals(new BigDecimal("12.5" + i), new BigDecimal(new BigInteger(row.getBinary("price", 0).getBytes()), 2));
      // The local timestamp is stored as epoch milliseconds taken as UTC, keeping its 123 ms
      // fraction.
      assertEquals(time.plusDays(i).toInstant(ZoneOffset.UTC).toEpochMilli(), row.getLong("ts", 0));
      assertEquals(i % 2 == 0, row.getBoolean("flag", 0));
      // The date column holds epoch days as an int.
      assertEquals(LocalDate.of(2024, 1, 1).plusDays(i).toEpochDay(), row.getInteger("day", 0));
      assertEquals(i * 1.5, row.getDouble("score", 0));
      assertEquals(10_000_000_000L + i, row.getLong("big", 0));
    }
  }

  @Test
  void rejectsAnotherEndpointAndUnsupportedStorage() {
    // The factory is a single shared instance. Once an HDFS context exists for ENDPOINT, asking
    // for another endpoint throws.
    NativeExecutionContextFactory contexts = NativeExecutionContextFactory.getInstance();
    contexts.buildExecutionContextWithHdfs(ENDPOINT);
    assertThrows(HoodieNativeException.class, () -> contexts.buildExecutionContextWithHdfs("hdfs://otherhost:8020"));

    org.apache.avro.Schema schema = SchemaBuilder.record("r").fields().requiredInt("id").endRecord();
    // An s3a path is refused: the writer's constructor wraps an UnsupportedOperationException in a
    // HoodieException. The test then checks that no f.parquet was left in the temporary directory.
    HoodieException e = assertThrows(HoodieException.class, () -> new NativeParquetArrowBatchWriter(schema,
        new StoragePath("s3a://bucket/t/f.parquet"), new TypedProperties(),
        new HadoopStorageConfiguration(new Configuration()), "snappy"));
    assertInstanceOf(UnsupportedOperationException.class, e.getCause());
    assertEquals(false, new File(tempDir.toFile(), "f.parquet").exists());
  }
}
