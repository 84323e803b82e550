/*
 * Holds one cleanData run's metadata as a Properties set and moves it through three files in the
 * run folder: request, then inflight, then commit. Each step reads the previous file into the
 * shared props, overlays the given entries and saves the result under the next name. Later files
 * therefore carry earlier entries unless those are overridden. Every file is written through a
 * temporary file that is then renamed.
 */
package org.apache.hudi.common.model;

import java.io.IOException;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import javax.annotation.concurrent.NotThreadSafe;

import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hudi.common.table.HoodieTableMetaClient;
import org.apache.hudi.exception.HoodieException;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

@NotThreadSafe
public class CleanDataMetaData {
  private static final Logger LOG = LogManager.getLogger(CleanDataMetaData.class);
  public static final String CLEAN_DATA_REQUEST = "meta.request";
  public static final String CLEAN_DATA_INFLIGHT = "meta.inflight";
  public static final String CLEAN_DATA_COMMIT = "meta.commit";

  /**
   * The folder that holds the table's cleanData runs, one sub-folder per run: {@code <meta path>/.cleanData}.
   */
  public static String getCleanDataPath(HoodieTableMetaClient metaClient) {
    return metaClient.getMetaPath() + "/.cleanData";
  }
  /**
   * Shared by all reads and writes and never cleared, so each load or setProps adds to or
   * overrides earlier entries.
   */
  private Properties props;
  private final FileSystem fs;
  private final Path cleanDataMetaPath;

  public CleanDataMetaData(FileSystem fs, Path cleanDataMetaPath) {
    this.fs = fs;
    this.cleanDataMetaPath = cleanDataMetaPath;
    this.props = new Properties();
  }

  public void setProps(Map<String, String> props) {
    props.entrySet().forEach(entry -> this.props.setProperty(entry.getKey(), entry.getValue()));
  }

  public Properties getProps() {
    return props;
  }

  public Path getCleanDataMetaPath() {
    return cleanDataMetaPath;
  }

  /**
   * Saves the current props as the request file; if that file already exists it returns true
   * without rewriting it.
   */
  public boolean createRequestCleanData() {
    return trySave(new Path(cleanDataMetaPath, CLEAN_DATA_REQUEST));
  }

  /**
   * Reloads the request file first, so the inflight file holds the request entries overridden by
   * params.
   */
  public boolean transitionRequestToInflight(Map<String, String> params) {
    if (readMetaData()) {
      setProps(params);
    } else {
      return false;
    }
    // metaData is already in requested state, which represents a successful request.
    Path inflightPath = new Path(cleanDataMetaPath, CLEAN_DATA_INFLIGHT);
    try {
      if (fs.exists(inflightPath)) {
        // previous create inflight failed
        // rename it
        fs.rename(inflightPath, new Path(inflightPath.getParent(),
                  inflightPath.getName() + UUID.randomUUID()));
      }
    } catch (IOException e) {
      throw new HoodieException("failed to back inflight metaData", e);
    }
    return trySave(inflightPath);
  }

  /**
   * Returns false if the inflight file is missing or cannot be read; otherwise it writes the
   * commit file from the inflight entries overlaid with params.
   */
  public boolean transitionInflightToComplete(Map<String, String> params) {
    try {
      if (!fs.exists(new Path(cleanDataMetaPath, CLEAN_DATA_INFLIGHT))) {
        return false;
      }
      if (readMetaData(new Path(cleanDataMetaPath, CLEAN_DATA_INFLIGHT))) {
        setProps(params);
      } else {
        return false;
      }
      return trySave(new Path(cleanDataMetaPath, CLEAN_DATA_COMMIT));
    } catch (IOException e) {
      LOG.error("failed to finish completed cleanDataMedata", e);
      return false;
    }
  }

  private boolean trySave(Path path) {
    // The temporary file sits beside the target, so the target name only appears once the full
    // content has been written and renamed into place.
    Path tempPath = new Path(path.getParent(), path.getName() + UUID.randomUUID());
    try {
      boolean metafileExists = fs.exists(path);
      // An existing target is left untouched and counts as success, so repeating a save does not
      // rewrite it.
      if (!metafileExists) {
        writeMetaData(tempPath);
        // A failed rename removes the temp file and returns false.
        if (!fs.rename(tempPath, path)) {
          fs.delete(tempPath, false);
          return false;
        }
      }
      return true;
    } catch (IOException ioe) {
      LOG.warn(String.format("failed to save cleanData on path %s", path));
    }
    return false;
  }

  private void writeMetaData(Path path) throws IOException {
    try (FSDataOutputStream os = fs.create(path, true)) {
      props.store(os, "partition metadata");
      // hsync asks the file system to persist the bytes before the rename exposes the file under
      // its final name.
      os.hsync();
      os.hflush();
    }
  }

  public boolean readMetaData(Path path) {
    try (FSDataInputStream is = fs.open(path)) {
      props.load(is);
      return true;
    } catch (Throwable t) {
      LOG.error("Unable to read clean meta properties file for path: " + path);
    }
    return false;
  }

  public boolean readMetaData() {
    Path path = new Path(cleanDataMetaPath, CLEAN_DATA_REQUEST);
    return readMetaData(path);
  }



}
