/*
 * Builds hindex protobuf messages and checks how they behave on the wire. An add-index procedure
 * state carrying two index specifications must survive a serialize/parse round trip unchanged.
 * Messages missing required fields must be refused by the strict parsers while the partial parser
 * still reads them. The spec helper supplies the nested specification used by the round trip.
 */
package org.apache.hudi.org.apache.hadoop.hbase.hindex.global.shaded.protobuf.generated;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.apache.hudi.org.apache.hadoop.hbase.shaded.protobuf.generated.HBaseProtos;
import org.apache.hudi.org.apache.hadoop.hbase.shaded.protobuf.generated.RPCProtos;
import org.apache.hudi.org.apache.hbase.thirdparty.com.google.protobuf.ByteString;
import org.apache.hudi.org.apache.hbase.thirdparty.com.google.protobuf.InvalidProtocolBufferException;
import org.junit.jupiter.api.Test;

class HIndexProtosTest {

  /**
   * Fills each repeated part of a specification once: one LONG-typed indexed column cf:q, one
   * split key and one covered family. The round trip therefore exercises nested and repeated
   * fields. The column's max value length is left unset, which the default check below relies on.
   */
  private static HIndexProtos.HIndexSpecification spec(String name) {
    return HIndexProtos.HIndexSpecification.newBuilder()
        .setName(ByteString.copyFromUtf8(name))
        .addIndexedColumns(HIndexProtos.ColumnQualifier.newBuilder()
            .setColFamily(ByteString.copyFromUtf8("cf")).setColQualifier(ByteString.copyFromUtf8("q"))
            .setValueType(HIndexProtos.ColumnQualifier.ValueType.LONG))
        .addSplitKeys(ByteString.copyFromUtf8("m"))
        .addCoveredFamilies("cf2")
        .build();
  }

  @Test
  void addIndexProcedureStateRoundTripsWithItsTableIndices() throws Exception {
    HBaseProtos.TableName table = HBaseProtos.TableName.newBuilder()
        .setNamespace(ByteString.copyFromUtf8("default")).setQualifier(ByteString.copyFromUtf8("t1")).build();
    HIndexProtos.AddTableIndexStateData state = HIndexProtos.AddTableIndexStateData.newBuilder()
        .setTableName(table)
        .setUserInfo(RPCProtos.UserInformation.newBuilder().setEffectiveUser("hbase"))
        .setWithoutData(false)
        .setTableIndices(HIndexProtos.TableIndices.newBuilder().addIndices(spec("i1")).addIndices(spec("i2")))
        .setAddCoprocessor(true)
        .setIsEmptyTable(false)
        .addIndexTableAdded(table)
        .addIndexAdded("i1")
        .build();

    // Parsing with the strict parser also confirms that every required field set above is present,
    // since parseFrom throws otherwise.
    HIndexProtos.AddTableIndexStateData back =
        HIndexProtos.AddTableIndexStateData.parseFrom(state.toByteArray());

    assertEquals(state, back);
    assertEquals(2, back.getTableIndices().getIndicesCount());
    assertEquals(HIndexProtos.ColumnQualifier.ValueType.LONG,
        back.getTableIndices().getIndices(1).getIndexedColumns(0).getValueType());
    // maxValueLength was never set in spec, so the parsed message reports the field's default,
    // Integer.MAX_VALUE.
    assertEquals(Integer.MAX_VALUE, back.getTableIndices().getIndices(1).getIndexedColumns(0).getMaxValueLength());
    assertEquals("i1", back.getIndexAdded(0));
  }

  @Test
  void missingRequiredFieldsFailParsingButNotPartialParsing() throws Exception {
    // buildPartial skips the required-field check, so these bytes carry a family but no qualifier.
    byte[] noQualifier = HIndexProtos.ColumnQualifier.newBuilder()
        .setColFamily(ByteString.copyFromUtf8("cf")).buildPartial().toByteArray();

    assertThrows(InvalidProtocolBufferException.class, () -> HIndexProtos.ColumnQualifier.parseFrom(noQualifier));
    assertFalse(HIndexProtos.ColumnQualifier.parser().parsePartialFrom(noQualifier).hasColQualifier());
    // An alter-index state holding only an index name also lacks a required field, so strict
    // parsing throws.
    assertThrows(InvalidProtocolBufferException.class, () -> HIndexProtos.AlterTableIndexStateData.parseFrom(
        HIndexProtos.AlterTableIndexStateData.newBuilder().addIndexName(ByteString.copyFromUtf8("i"))
            .buildPartial().toByteArray()));
  }
}
