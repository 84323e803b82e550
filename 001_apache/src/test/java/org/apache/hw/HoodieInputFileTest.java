/*
 * Writes a 100-record Parquet file with the Avro writer, then hands one HoodieInputFile to two
 * readers in turn. A ParquetFileReader checks the footer's record count and schema width. An Avro
 * ParquetReader reads every record so their values can be summed.
 */
package org.apache.hw;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;

import org.apache.avro.Schema;
import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericRecord;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.parquet.avro.AvroParquetReader;
import org.apache.parquet.avro.AvroParquetWriter;
import org.apache.parquet.hadoop.ParquetFileReader;
import org.apache.parquet.hadoop.ParquetReader;
import org.apache.parquet.hadoop.ParquetWriter;
import org.junit.jupiter.api.Test;

/**
 * Parquet reads a file through the in-memory input file: footer, row groups and records.
 */
class HoodieInputFileTest {

  @Test
  void parquetReadsTheFileFromMemory() throws Exception {
    Schema schema = new Schema.Parser().parse("{\"type\":\"record\",\"name\":\"rec\",\"fields\":["
        + "{\"name\":\"key\",\"type\":\"string\"},{\"name\":\"n\",\"type\":\"long\"}]}");
    Configuration conf = new Configuration();
    Path path = new Path(Files.createTempDirectory("input-file").resolve("f.parquet").toUri());
    try (ParquetWriter<GenericRecord> writer = AvroParquetWriter.<GenericRecord>builder(path)
        .withSchema(schema).withConf(conf).build()) {
      // n runs from 0 to 99, so the sum checked below is 99·100/2 = 4950.
      for (long i = 0; i < 100; i++) {
        GenericRecord rec = new GenericData.Record(schema);
        rec.put("key", "k" + i);
        rec.put("n", i);
        writer.write(rec);
      }
    }

    // The same input file object serves both readers, each opened and closed before the next.
    HoodieInputFile input = HoodieInputFile.fromPath(path, conf);
    try (ParquetFileReader reader = ParquetFileReader.open(input)) {
      assertEquals(100, reader.getRecordCount());
      // The schema has two fields: key and n.
      assertEquals(2, reader.getFooter().getFileMetaData().getSchema().getFieldCount());
    }
    long sum = 0;
    try (ParquetReader<GenericRecord> reader = AvroParquetReader.<GenericRecord>builder(input).withConf(conf).build()) {
      // read() returns null after the last record, which ends the loop.
      for (GenericRecord rec = reader.read(); rec != null; rec = reader.read()) {
        sum += (Long) rec.get("n");
      }
    }
    assertEquals(4950, sum);
  }
}
