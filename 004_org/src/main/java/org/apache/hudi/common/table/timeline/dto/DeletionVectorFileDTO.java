/*
 * Converts deletion vector file items to and from a Jackson-mapped form.
 * fromHoodieDeletionVectorFile copies each item field into the DTO, and toHoodieDeletionVectorFile
 * rebuilds the item from the same five fields. The path info goes through FileStatusDTO in both
 * directions.
 */
package org.apache.hudi.common.table.timeline.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.apache.hudi.common.deletionvector.DeletionVectorFileItem;
import org.apache.hudi.storage.StoragePathInfo;

/**
 * Serializable form of {@link DeletionVectorFileItem}; it has to be kept in line with that class.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DeletionVectorFileDTO {

  /**
   * These JSON keys are the wire names, so renaming one stops data written under the old key from
   * being read back. Unknown keys in incoming JSON are skipped because of ignoreUnknown.
   */
  @JsonProperty("fileStatus")
  private FileStatusDTO fileStatus;

  @JsonProperty("path")
  private String pathStr;

  @JsonProperty("len")
  private int fileLen;

  @JsonProperty("cardinality")
  private long cardinality;

  @JsonProperty("updateTime")
  private String updateTime;

  public static DeletionVectorFileItem toHoodieDeletionVectorFile(DeletionVectorFileDTO dto) {
    StoragePathInfo pathInfo = FileStatusDTO.toStoragePathInfo(dto.fileStatus);
    return new DeletionVectorFileItem(pathInfo, dto.pathStr, dto.fileLen, dto.cardinality, dto.updateTime);
  }

  public static DeletionVectorFileDTO fromHoodieDeletionVectorFile(DeletionVectorFileItem dataFile) {
    DeletionVectorFileDTO dvFile = new DeletionVectorFileDTO();
    dvFile.fileLen = dataFile.sizeInBytes();
    dvFile.pathStr = dataFile.path().toString();
    dvFile.fileStatus = FileStatusDTO.fromStoragePathInfo(dataFile.pathInfo());
    dvFile.cardinality = dataFile.cardinality();
    dvFile.updateTime = dataFile.updateTime();
    return dvFile;
  }
}
