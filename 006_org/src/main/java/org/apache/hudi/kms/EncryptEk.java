/*
 * Holds a version name, IV and key material that travel as one "##"-joined string. The string
 * constructor splits that form and toString rebuilds it, so the two round-trip when no part
 * contains "##".
 */
package org.apache.hudi.kms;

import org.apache.hudi.common.util.StringUtils;
import org.apache.hudi.exception.HoodieException;

public class EncryptEk {
  private String versionName;
  private String iv;
  private String material;

  public EncryptEk(String encryptString) {
    if (StringUtils.isNullOrEmpty(encryptString)) {
      throw new HoodieException("failed to create encryptEk");
    }
    // split drops trailing empty parts, so "v##iv##" gives two parts and the next lines throw
    // ArrayIndexOutOfBoundsException; parts after the third are ignored.
    String[] splits = encryptString.split("##");
    this.versionName = splits[0];
    this.iv = splits[1];
    this.material = splits[2];
  }

  public EncryptEk(String versionName, String iv, String material) {
    this.versionName = versionName;
    this.iv = iv;
    this.material = material;
  }

  public String getVersionName() {
    return versionName;
  }

  public String getIv() {
    return iv;
  }

  public String getMaterial() {
    return material;
  }

  @Override
  public String toString() {
    return versionName + "##" + iv + "##" + material;
  }
}
