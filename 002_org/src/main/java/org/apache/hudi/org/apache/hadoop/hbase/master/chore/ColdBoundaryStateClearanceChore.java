/*
 * Runs periodically on the master to clear the cold-boundary reset flag on column families once
 * the family has no files left under the table's cold-storage path. chore() skips the run while in
 * maintenance mode, during cluster shutdown, or before meta is loaded, then calls doClear. doClear
 * walks every table descriptor, calls handleStateClear for each family marked for reset, and
 * collects the families with no cold files in a list. It then rewrites those families with the
 * flag off through modifyTable. An AtomicBoolean keeps two doClear passes from overlapping.
 */
package org.apache.hudi.org.apache.hadoop.hbase.master.chore;

import edu.umd.cs.findbugs.annotations.CheckForNull;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hudi.org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hudi.org.apache.hadoop.hbase.ScheduledChore;
import org.apache.hudi.org.apache.hadoop.hbase.StorageAccess;
import org.apache.hudi.org.apache.hadoop.hbase.TableDescriptors;
import org.apache.hudi.org.apache.hadoop.hbase.client.ColumnFamilyDescriptor;
import org.apache.hudi.org.apache.hadoop.hbase.client.ColumnFamilyDescriptorBuilder;
import org.apache.hudi.org.apache.hadoop.hbase.client.TableDescriptor;
import org.apache.hudi.org.apache.hadoop.hbase.client.TableDescriptorBuilder;
import org.apache.hudi.org.apache.hadoop.hbase.fs.HBaseFileSystemWrapper;
import org.apache.hudi.org.apache.hadoop.hbase.master.MasterFileSystem;
import org.apache.hudi.org.apache.hadoop.hbase.master.MasterServices;
import org.apache.hudi.org.apache.hadoop.hbase.master.assignment.AssignmentManager;
import org.apache.hudi.org.apache.hadoop.hbase.util.AbstractFileStatusFilter;
import org.apache.hudi.org.apache.hadoop.hbase.util.Bytes;
import org.apache.hudi.org.apache.hadoop.hbase.util.CommonFSUtils;
import org.apache.hudi.org.apache.hadoop.hbase.util.FSUtils;
import org.apache.hudi.org.apache.hadoop.hbase.util.HotColdUtils;
import org.apache.yetus.audience.InterfaceAudience;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@InterfaceAudience.Private
public class ColdBoundaryStateClearanceChore extends ScheduledChore {

  /**
   * Chore period in milliseconds, used when the configuration key below is unset.
   */
  public static final int DEFAULT_HBASE_COLD_BOUNDARY_STATE_CHORE_INTERVAL = 600000; // 10 min

  private static final Logger LOG = LoggerFactory.getLogger(ColdBoundaryStateClearanceChore.class.getName());

  public static final String CONFIG_HBASE_COLDBOUNDARY_RESET_STATE_CLEAR_INTERVAL =
      "hbase.coldboundary.reset.state.clear.interval";

  private final MasterServices masterServices;
  /**
   * Set by compareAndSet at the start of doClear and reset in its finally block, so only one pass
   * runs at a time.
   */
  private final AtomicBoolean alreadyRunning = new AtomicBoolean(false);
  private final Configuration conf;
  /**
   * Supplies the cold FileSystem and cold-storage existence checks used by handleStateClear.
   */
  private HBaseFileSystemWrapper fsWrapper;

  public ColdBoundaryStateClearanceChore(MasterServices services) {
    // The period is read once here, so a later change to the configuration key has no effect on an
    // existing chore.
    super("ColdBoundaryStateClearanceChore-" + services.getServerName().toShortString(), services,
        services.getConfiguration().getInt(CONFIG_HBASE_COLDBOUNDARY_RESET_STATE_CLEAR_INTERVAL,
            DEFAULT_HBASE_COLD_BOUNDARY_STATE_CHORE_INTERVAL));
    masterServices = services;
    conf = services.getConfiguration();
    fsWrapper = HBaseFileSystemWrapper.getInstance();
  }

  @Override
  protected void chore() {
    try {
      AssignmentManager am = masterServices.getAssignmentManager();
      // Regions in transition are only reported in the log below; they do not stop the run.
      if (masterServices.isInMaintenanceMode() || masterServices.getServerManager().isClusterShutdown()
          || !isMetaLoaded(am)) {
        LOG.warn("ColdBoundaryStateClearanceChore is maintenanceMode=" + masterServices.isInMaintenanceMode()
            + ", am=" + am + ", metaLoaded=" + isMetaLoaded(am) + ", hasRIT=" + isRIT(am) + " clusterShutDown="
            + masterServices.getServerManager().isClusterShutdown());
        return;
      }
      doClear();
    } catch (Throwable e) {
      LOG.warn("Error During execution of ColdBoundaryStateClearanceChore", e);
    }
  }

  private void doClear() throws IOException {
    // If another pass holds the flag, this call returns at once without touching any table.
    if (!alreadyRunning.compareAndSet(false, true)) {
      if (LOG.isDebugEnabled()) {
        LOG.debug("ColdBoundaryStateClearanceChore already running");
      }
      return;
    }
    LOG.info("ColdBoundaryStateClearanceChore Started");
    try {
      TableDescriptors tableDescriptors = masterServices.getTableDescriptors();
      MasterFileSystem mfs = masterServices.getMasterFileSystem();
      for (Map.Entry<String, TableDescriptor> entry : tableDescriptors.getAll().entrySet()) {
        TableDescriptor tableDescriptor = entry.getValue();
        // The per-table try means a failure on one table is logged and the loop goes on to the
        // next table.
        try {
          // Filled by handleStateClear as a side effect with the names of families that have no
          // cold files left.
          List<String> toModifyCfList = new ArrayList<>();
          if (tableDescriptor.hasColdBoundaryResetState()) {
            Path tableDir = CommonFSUtils.getTableDir(mfs.getRootDir(), tableDescriptor.getTableName());
            Set<byte[]> columnFamilyNames = tableDescriptor.getColumnFamilyNames();
            // Only families whose own reset flag is set are checked, even when the table as a
            // whole reports a reset state.
            columnFamilyNames.stream()
                .filter(cf -> tableDescriptor.getColumnFamily(cf).isColdBoundaryReset())
                .forEach(cf -> handleStateClear(tableDir, tableDescriptor, tableDescriptor.getColumnFamily(cf), toModifyCfList));
          }
          if (!toModifyCfList.isEmpty()) {
            // The builder starts from the current descriptor, so families not in the list and the
            // other table settings are kept as they are.
            TableDescriptorBuilder newTableDescriptorBuilder = TableDescriptorBuilder.newBuilder(tableDescriptor);
            for (String cfName: toModifyCfList) {
              newTableDescriptorBuilder.modifyColumnFamily(ColumnFamilyDescriptorBuilder.newBuilder(tableDescriptor.getColumnFamily(
                  Bytes.toBytes(cfName)))
                  .setColdBoundaryResetState(false)
                  .build());
            }
            TableDescriptor newTableDescriptor = newTableDescriptorBuilder.build();
            LOG.info("ColdBoundaryStateClearanceChore -- clearing COLD_BOUNDARY_DISABLED flag for the table descriptor:{}",
                newTableDescriptor);
            masterServices.modifyTable(tableDescriptor.getTableName(), newTableDescriptor, 0L, 0L);
          }
        } catch (Exception ex) {
          LOG.warn("Error during execution of ColdBoundaryStateClearanceChore for table:{}",
              tableDescriptor.getTableName().getNameAsString(), ex);
        }
      }
    } finally {
      // Runs even when the loop throws, so a failed pass does not block later passes.
      alreadyRunning.set(false);
      LOG.info("ColdBoundaryStateClearanceChore Finished");
    }
  }

  private void handleStateClear(Path tabledir, TableDescriptor tableDescriptor,
      ColumnFamilyDescriptor columnFamily, List<String> toModifyCfList) {
    // The cold-storage counterpart of the table directory; the family's files are searched below
    // it.
    Path coldTableDir = HotColdUtils.toColdPath(tabledir, conf);
    FileSystem coldFs = fsWrapper.getColdFileSystem();
    boolean coldFilesExists = false;
    try {
      // If the cold table directory does not exist, coldFilesExists stays false and the family is
      // queued for clearing.
      if (fsWrapper.exists(StorageAccess.COLD, coldTableDir)) {
        List<FileStatus> regionDirs = null;
        regionDirs = FSUtils.listStatusWithStatusFilter(coldFs, coldTableDir,
            new FSUtils.RegionDirFilter(coldFs));
        if (null != regionDirs) { // region directories present
          for (FileStatus rdFs : regionDirs) {
            Path regionDir = rdFs.getPath();
            // Within each region directory, only the subdirectory named exactly after this family
            // is listed.
            FileStatus[] cfDirs = coldFs.listStatus(regionDir,
                new FamilyDirFilter(coldFs, columnFamily.getName()));
            if (null != cfDirs) {
              for (FileStatus cfFs : cfDirs) {
                Path cfDir = cfFs.getPath();
                FileStatus[] cfHfiles = coldFs.listStatus(cfDir, new FileFilter(coldFs));
                // One non-empty file listing in any region is enough to keep the flag; the loops
                // still run to the end without breaking.
                if (null != cfHfiles && cfHfiles.length > 0) {
                  coldFilesExists = true;
                }
              }
            }
          }
        }
      }
    } catch (IOException e) {
      LOG.warn("Error while listing files for the table directory in cold path, coldTableDir:{}",
          coldTableDir, e);
      // A listing failure counts as files present, so the flag is kept and the family is checked
      // again on the next run.
      coldFilesExists = true;
    }

    if (!coldFilesExists) {
      // No files of this family remain in the cold path; clear the state.
      toModifyCfList.add(columnFamily.getNameAsString());
    }
  }

  /**
   * Accepts only entries that are not directories, so nested directories under a family directory
   * do not count as cold files.
   */
  private static class FileFilter extends AbstractFileStatusFilter {
    final FileSystem fs;

    public FileFilter(FileSystem fs) {
      this.fs = fs;
    }

    @Override
    protected boolean accept(Path p, @CheckForNull Boolean isDir) {
      try {
        return isFile(fs, isDir, p);
      } catch (IOException ioe) {
        // Maybe the file was moved or the fs was disconnected.
        LOG.warn("Skipping file {} due to IOException", p, ioe);
        return false;
      }
    }
  }

  /**
   * Accepts a path only when its name is a legal family name, it is a directory, and its name
   * bytes equal familyName. For example, with familyName "cf", a directory "cf" passes, while a
   * file "cf" or a directory "cf2" does not.
   */
  static class FamilyDirFilter extends AbstractFileStatusFilter {
    final FileSystem fs;
    final byte[] familyName;

    public FamilyDirFilter(FileSystem fs, byte[] familyName) {
      this.fs = fs;
      this.familyName = familyName;
    }

    @Override
    protected boolean accept(Path p, @CheckForNull Boolean isDir) {
      try {
        // throws IAE if invalid
        HColumnDescriptor.isLegalFamilyName(Bytes.toBytes(p.getName()));
      } catch (IllegalArgumentException iae) {
        // path name is an invalid family name and thus is excluded.
        return false;
      }
      try {
        return (isDirectory(fs, isDir, p) && Bytes.equals(Bytes.toBytes(p.getName()), familyName));
      } catch (IOException ioe) {
        // Maybe the file was moved or the fs was disconnected.
        LOG.warn("Skipping file {} due to IOException", p, ioe);
        return false;
      }
    }
  }

  private static boolean isMetaLoaded(AssignmentManager am) {
    return am != null && am.isMetaLoaded();
  }

  /**
   * Used only in the warning message of chore(); it returns false when meta is not loaded, without
   * asking the assignment manager.
   */
  private static boolean isRIT(AssignmentManager am) {
    return isMetaLoaded(am) && am.hasRegionsInTransition();
  }

}
