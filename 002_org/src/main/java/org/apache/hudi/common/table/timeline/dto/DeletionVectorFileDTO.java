/*
 * Converts a DeletionVectorFile to and from a Jackson-serializable form that holds its file
 * status, path string, length, cardinality and version. toHoodieDeletionVectorFile rebuilds the
 * file from the fields that fromHoodieDeletionVectorFile fills, and unknown JSON properties are
 * ignored when reading.
 */
package org.apache.hudi.common.table.timeline.dto;

import java.util.Collections;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import org.apache.hudi.common.deletionvector.DeletionVectorFile;
import org.apache.hudi.storage.StoragePathInfo;

@JsonIgnoreProperties(ignoreUnknown = true)
public class DeletionVectorFileDTO {
  @JsonProperty("fileStatus")
  private FileStatusDTO fileStatus;

  @JsonProperty("path")
  private String pathStr;

  @JsonProperty("len")
  private int fileLen;

  @JsonProperty("cardinality")
  private long cardinality;

  @JsonProperty("version")
  private String version;

  /**
   * A null DTO maps back to null, so absent entries stay absent. The storage path info is rebuilt
   * through FileStatusDTO before the constructor is called.
   */
  public static DeletionVectorFile toHoodieDeletionVectorFile(DeletionVectorFileDTO dto) {
    if (null == dto) {
      return null;
    }

    // The version field is carried back: the rebuilt file gets the stored version and an empty
    // set.
    final StoragePathInfo pathInfo = FileStatusDTO.toStoragePathInfo(dto.fileStatus);
    return new DeletionVectorFile(pathInfo, dto.pathStr, dto.fileLen, dto.cardinality, dto.version, Collections.emptySet());
  }

  public static DeletionVectorFileDTO fromHoodieDeletionVectorFile(DeletionVectorFile dataFile) {
    DeletionVectorFileDTO dvFile = new DeletionVectorFileDTO();
    dvFile.fileLen = dataFile.sizeInBytes();
    // The path is stored as its string form, separately from the file status.
    dvFile.pathStr = dataFile.path().toString();
    dvFile.fileStatus = FileStatusDTO.fromStoragePathInfo(dataFile.pathInfo());
    dvFile.cardinality = dataFile.cardinality();
    dvFile.version = dataFile.version();
    return dvFile;
  }
}
