/*
 * Builds a deletion vector file, turns it into its DTO, writes that as JSON with a plain Jackson
 * ObjectMapper, reads it back and converts it to a deletion vector file again. It then checks that
 * the path info, path, size, cardinality and version all come through unchanged.
 */
package org.apache.hudi.common.table.timeline.dto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Collections;

import com.fasterxml.jackson.databind.ObjectMapper;
import org.apache.hudi.common.deletionvector.DeletionVectorFile;
import org.apache.hudi.storage.StoragePath;
import org.apache.hudi.storage.StoragePathInfo;
import org.junit.jupiter.api.Test;

/**
 * A deletion vector file goes to JSON and back as the file-system view's DTOs travel.
 */
class TestDeletionVectorFileDTO {

  @Test
  void deletionVectorFileTravelsAsJson() throws Exception {
    String path = "file:/tmp/t/p1/f1_1-0-1_001_002";
    StoragePathInfo pathInfo = new StoragePathInfo(new StoragePath(path), 42L, false, (short) 1, 1024L, 7L);
    DeletionVectorFile file = new DeletionVectorFile(pathInfo, path, 42, 3L, "002", Collections.singleton("002"));

    ObjectMapper mapper = new ObjectMapper();
    // Serialization goes through the DTO, not through the deletion vector file itself.
    String json = mapper.writeValueAsString(DeletionVectorFileDTO.fromHoodieDeletionVectorFile(file));
    DeletionVectorFile back = DeletionVectorFileDTO.toHoodieDeletionVectorFile(mapper.readValue(json, DeletionVectorFileDTO.class));

    assertEquals(pathInfo, back.pathInfo());
    assertEquals(file.path(), back.path());
    assertEquals(42, back.sizeInBytes());
    assertEquals(3L, back.cardinality());
    assertEquals("002", back.version());
    // A null DTO converts to null rather than failing.
    assertNull(DeletionVectorFileDTO.toHoodieDeletionVectorFile(null));
  }
}
