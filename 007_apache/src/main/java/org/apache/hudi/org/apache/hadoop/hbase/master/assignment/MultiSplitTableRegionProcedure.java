/*
 * Splits one region of a table into several child regions at a caller-supplied list of keys, as a
 * master state-machine procedure. The constructor runs the checks, sorts the keys and builds the
 * children array. executeFromState then closes the parent, checks that it holds no store files,
 * creates and commits the child directories, records the split in meta and opens the children.
 * That children array is shared by locking, serialization, the filesystem and meta steps and the
 * coprocessor hooks, and deserializeStateData rebuilds it on recovery. rollbackState undoes the
 * early states and throws for states from the meta update onward.
 */
package org.apache.hudi.org.apache.hadoop.hbase.master.assignment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hudi.org.apache.hadoop.hbase.DoNotRetryIOException;
import org.apache.hudi.org.apache.hadoop.hbase.HConstants;
import org.apache.hudi.org.apache.hadoop.hbase.TableName;
import org.apache.hudi.org.apache.hadoop.hbase.client.ColumnFamilyDescriptor;
import org.apache.hudi.org.apache.hadoop.hbase.client.Connection;
import org.apache.hudi.org.apache.hadoop.hbase.client.Mutation;
import org.apache.hudi.org.apache.hadoop.hbase.client.RegionInfo;
import org.apache.hudi.org.apache.hadoop.hbase.client.RegionInfoBuilder;
import org.apache.hudi.org.apache.hadoop.hbase.client.Result;
import org.apache.hudi.org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hudi.org.apache.hadoop.hbase.client.Scan;
import org.apache.hudi.org.apache.hadoop.hbase.client.Table;
import org.apache.hudi.org.apache.hadoop.hbase.client.TableDescriptor;
import org.apache.hudi.org.apache.hadoop.hbase.master.MasterCoprocessorHost;
import org.apache.hudi.org.apache.hadoop.hbase.master.MasterFileSystem;
import org.apache.hudi.org.apache.hadoop.hbase.master.normalizer.NormalizationPlan;
import org.apache.hudi.org.apache.hadoop.hbase.master.procedure.MasterProcedureEnv;
import org.apache.hudi.org.apache.hadoop.hbase.master.procedure.MasterProcedureUtil;
import org.apache.hudi.org.apache.hadoop.hbase.procedure2.Procedure;
import org.apache.hudi.org.apache.hadoop.hbase.procedure2.ProcedureStateSerializer;
import org.apache.hudi.org.apache.hadoop.hbase.procedure2.StateMachineProcedure;
import org.apache.hudi.org.apache.hadoop.hbase.quotas.QuotaExceededException;
import org.apache.hudi.org.apache.hadoop.hbase.regionserver.HRegionFileSystem;
import org.apache.hudi.org.apache.hadoop.hbase.regionserver.StoreFileInfo;
import org.apache.hudi.org.apache.hadoop.hbase.shaded.protobuf.ProtobufUtil;
import org.apache.hudi.org.apache.hadoop.hbase.shaded.protobuf.generated.MasterProcedureProtos;
import org.apache.hudi.org.apache.hadoop.hbase.util.Bytes;
import org.apache.hudi.org.apache.hadoop.hbase.util.CommonFSUtils;
import org.apache.hudi.org.apache.hadoop.hbase.util.HotColdUtils;
import org.apache.hudi.org.apache.hadoop.hbase.util.Pair;
import org.apache.hudi.org.apache.hadoop.hbase.util.Threads;
import org.apache.hudi.org.apache.hbase.thirdparty.com.google.common.collect.ImmutableList;
import org.apache.hudi.org.apache.hbase.thirdparty.com.google.common.util.concurrent.ThreadFactoryBuilder;
import org.apache.yetus.audience.InterfaceAudience;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The procedure to split a given region at a list of keys.
 */
@InterfaceAudience.Private
public class MultiSplitTableRegionProcedure
  extends SplitTableRegionProcedure {
  private static final Logger LOG = LoggerFactory.getLogger(MultiSplitTableRegionProcedure.class);
  /**
   * Configuration key for the size of the thread pool in createDaughterRegions; when it is unset,
   * the pool size is 10.
   */
  private static final String HBASE_MASTER_REGION_MULTISPLIT_THREADS
    = "hbase.master.region.multisplit.threads";

  // child regions created by the split
  private RegionInfo[] children = null;
  // keys to split
  private byte[][] splitPoints;

  /**
   * Leaves children and splitPoints null; deserializeStateData later fills children, but
   * splitPoints is never serialized and so stays null on this path.
   */
  public MultiSplitTableRegionProcedure() { }

  public byte[][] getSplitPoints() {
    // Returns the caller's own array, which checkSplittable sorted in place, so the coprocessor
    // hooks see the keys in ascending order.
    return this.splitPoints;
  }

  /**
   * constructor for split procedure
   */
  public MultiSplitTableRegionProcedure(final MasterProcedureEnv env,
    final RegionInfo regionToSplit, final byte[][] splitRows) throws IOException {
    super(env, regionToSplit);
    preflightChecks(env, true);
    checkOnline(env, regionToSplit);
    // Must be assigned before checkSplittable, which tests and sorts this.splitPoints but reads
    // the keys through its parameter; both refer to this same array.
    this.splitPoints = splitRows;
    checkSplittable(env, regionToSplit, splitPoints);

    // Update the region only if the table has hot/cold column families.
    if (MasterProcedureUtil.isTableHasHotColdColumnFamily(env, getTableName())) {
      MasterProcedureUtil.updateRegions(env, new RegionInfo[] {regionToSplit});
    }
    // n split keys give n + 1 children. For example, parent [a, z) with keys {c, m} gives children
    // [a, c), [c, m) and [m, z).
    this.children = new RegionInfo[splitPoints.length + 1];
    byte[] startKey = regionToSplit.getStartKey();
    byte[] endKey = regionToSplit.getEndKey();
    final TableName table = regionToSplit.getTable();
    // All children share the same region id.
    long rid = getDaughterRegionIdTimestamp(regionToSplit);
    // The first child takes the parent's start key and the last takes its end key, so an empty
    // parent end key (the table's last region) stays empty in the last child.
    for (int i = 0; i <= splitPoints.length; ++i) {
      this.children[i] = RegionInfoBuilder.newBuilder(table)
        .setStartKey(i == 0 ? startKey : splitPoints[i - 1])
        .setEndKey(i == splitPoints.length ? endKey : splitPoints[i])
        .setSplit(false)
        .setRegionId(rid)
        .build();
    }
  }

  @Override
  protected LockState acquireLock(final MasterProcedureEnv env) {
    // Locks every child plus the parent, which goes in the last slot, so that no other procedure
    // can act on any of these regions during the split.
    RegionInfo[] regions = new RegionInfo[children.length + 1];
    for (int i = 0; i <= children.length - 1; i++) {
      regions[i] = children[i];
    }
    regions[children.length] = getParentRegion();
    // A true result from waitRegions means the locks are not yet free, so the procedure reports
    // LOCK_EVENT_WAIT and is run again when woken.
    if (env.getProcedureScheduler().waitRegions(this, getTableName(), regions)) {
      try {
        LOG.debug("{} {}", LockState.LOCK_EVENT_WAIT, env.getProcedureScheduler().dumpLocks());
      } catch (IOException e) {
        // Ignore, just for logging
      }
      return LockState.LOCK_EVENT_WAIT;
    }
    return LockState.LOCK_ACQUIRED;
  }

  @Override
  protected void releaseLock(final MasterProcedureEnv env) {
    // Builds the same region set as acquireLock, so every region that was locked is also woken.
    RegionInfo[] regions = new RegionInfo[children.length + 1];
    for (int i = 0; i <= children.length - 1; i++) {
      regions[i] = children[i];
    }
    regions[children.length] = getParentRegion();
    env.getProcedureScheduler().wakeRegions(this, getTableName(), regions);
  }

  /**
   * Check split is allowed and split point is valid.
   */
  private void checkSplittable(final MasterProcedureEnv env,
      final RegionInfo regionToSplit, final byte[][] splits) throws IOException {
    // Only the default replica can be split this way; this check comes before the key checks.
    if(regionToSplit.getReplicaId() != RegionInfo.DEFAULT_REPLICA_ID) {
      throw new IllegalArgumentException ("Can't invoke split on non-default regions directly");
    }

    // keys is left at -1 only when splitPoints is null, and that case throws before keys is used.
    int keys = -1;
    // Check whether the region is splittable
    if (this.splitPoints == null || (keys = this.splitPoints.length) == 0) {
      // A null array and an empty one both end here; the message mentions null in either case.
      throw new DoNotRetryIOException("Region will not split because splitKeys = null ");
    } else {
      boolean splittable = true;
      // Sorts the caller's array in place, because the child boundaries in the constructor and the
      // range check below rely on ascending order. Duplicate keys are rejected below, since two
      // equal keys would give a child whose start and end key are the same.
      Arrays.sort(this.splitPoints, Bytes.BYTES_COMPARATOR);
      // Compares neighbours in the sorted array and does not stop early, so an error is logged for
      // each equal pair and the region is refused once at the end.
      for (int i = 1; i < keys; i++) {
        if (Bytes.equals(splits[i - 1], splits[i])) {
          splittable = false;
          LOG.error("Splitkeys contain duplicates. Aborting multisplit");
        }
      }
      byte[] startKey = regionToSplit.getStartKey();
      byte[] endKey = regionToSplit.getEndKey();
      // Because the keys are sorted, checking the first and last key is enough. Parent [b, k)
      // rejects keys {b, d} because b is not above the start, and {c, k} because k is not below
      // the end. An empty end key means no upper bound.
      if (Bytes.compareTo(splits[0], startKey) <= 0
        || (!Bytes.equals(endKey, HConstants.EMPTY_BYTE_ARRAY) &&
        Bytes.compareTo(splits[keys - 1], endKey) >= 0)) {
        splittable = false;
        LOG.error("Splitkeys are not inside parent region boundary. Aborting multisplit");
      }

      if (splittable) {
        // The remote scan runs only when the key checks have passed.
        splittable = checkRegionEmptyByScanning(env, regionToSplit);
      }
      if (!splittable) {
        // Any failure is a DoNotRetryIOException raised from the constructor, so no procedure is
        // created for an unsplittable region.
        IOException e = new DoNotRetryIOException(regionToSplit.getShortNameToLog() +
          " NOT splittable");
        throw e;
      }
    }
    return;
  }

  /**
   * Check whether the region has no rows by scanning it for a single row.
   */
  private boolean checkRegionEmptyByScanning(final MasterProcedureEnv env,
    RegionInfo regionToSplit) throws IOException{
    Connection conn = env.getMasterServices().getConnection();
    // One row in the parent's key range is enough to prove the region is not empty. An empty stop
    // row (the table's last region) scans to the end of the table.
    Scan scan = new Scan();
    scan.withStartRow(regionToSplit.getStartKey());
    scan.withStopRow(regionToSplit.getEndKey());
    scan.setLimit(1);
    // Try-with-resources closes both the scanner and the table handle, whatever the result.
    try(Table table = conn.getTable(regionToSplit.getTable());
        ResultScanner scanner = table.getScanner(scan)) {
      Result next = scanner.next();
      if (null == next) {
        return true;
      } else {
        LOG.error("REGION:{} is not empty! Aborting multisplit "
          + "without spawning the MultiSplit Procedure.", regionToSplit.getRegionNameAsString());
        return false;
      }
    }
  }

  @Override
  protected Flow executeFromState(final MasterProcedureEnv env,
      final MasterProcedureProtos.SplitTableRegionState state)
      throws InterruptedException {
    if (LOG.isTraceEnabled()) {
      LOG.trace(this + " execute state=" + state);
    }

    try {
      switch (state) {
        case SPLIT_TABLE_REGION_PREPARE:
          // When prepareSplitRegion returns false, the procedure ends at once and the parent is
          // never closed.
          if (prepareSplitRegion(env)) {
            setNextState(MasterProcedureProtos.SplitTableRegionState.SPLIT_TABLE_REGION_PRE_OPERATION);
            break;
          } else {
            return Flow.NO_MORE_STATE;
          }
        case SPLIT_TABLE_REGION_PRE_OPERATION:
          preSplitRegion(env);
          setNextState(MasterProcedureProtos.SplitTableRegionState.SPLIT_TABLE_REGION_CLOSE_PARENT_REGION);
          break;
        case SPLIT_TABLE_REGION_CLOSE_PARENT_REGION:
          // The unassign procedures close the parent; this procedure moves to the next state only
          // after those child procedures finish.
          addChildProcedure(createUnassignProcedures(env));
          setNextState(MasterProcedureProtos.SplitTableRegionState.SPLIT_TABLE_REGIONS_CHECK_CLOSED_REGIONS);
          break;
        case SPLIT_TABLE_REGIONS_CHECK_CLOSED_REGIONS:
          // Repeats the emptiness test on the closed parent's store files, including cold ones, in
          // addition to the row scan done at construction; a non-empty parent throws
          // DoNotRetryIOException here.
          validateRegionEmpty(env);
          checkClosedRegions(env);
          setNextState(MasterProcedureProtos.SplitTableRegionState.SPLIT_TABLE_REGION_CREATE_DAUGHTER_REGIONS);
          break;
        case SPLIT_TABLE_REGION_CREATE_DAUGHTER_REGIONS:
          removeNonDefaultReplicas(env);
          createDaughterRegions(env);
          setNextState(MasterProcedureProtos.SplitTableRegionState.SPLIT_TABLE_REGION_WRITE_MAX_SEQUENCE_ID_FILE);
          break;
        case SPLIT_TABLE_REGION_WRITE_MAX_SEQUENCE_ID_FILE:
          // No sequence id for both father and daughters for a multi-split procedure.
          LOG.debug("For multisplit maxSequenceId is not applicable as region is empty");
          setNextState(MasterProcedureProtos.SplitTableRegionState.SPLIT_TABLE_REGION_PRE_OPERATION_BEFORE_META);
          break;
        case SPLIT_TABLE_REGION_PRE_OPERATION_BEFORE_META:
          preSplitRegionBeforeMETA(env);
          setNextState(MasterProcedureProtos.SplitTableRegionState.SPLIT_TABLE_REGION_UPDATE_META);
          break;
        case SPLIT_TABLE_REGION_UPDATE_META:
          updateMeta(env);
          setNextState(MasterProcedureProtos.SplitTableRegionState.SPLIT_TABLE_REGION_PRE_OPERATION_AFTER_META);
          break;
        case SPLIT_TABLE_REGION_PRE_OPERATION_AFTER_META:
          preSplitRegionAfterMETA(env);
          setNextState(MasterProcedureProtos.SplitTableRegionState.SPLIT_TABLE_REGION_OPEN_CHILD_REGIONS);
          break;
        case SPLIT_TABLE_REGION_OPEN_CHILD_REGIONS:
          // Opens all children through assign procedures that get the table's region replication
          // and the parent's server name.
          addChildProcedure(createAssignProcedures(env));
          setNextState(MasterProcedureProtos.SplitTableRegionState.SPLIT_TABLE_REGION_POST_OPERATION);
          break;
        case SPLIT_TABLE_REGION_POST_OPERATION:
          postSplitRegion(env);
          return Flow.NO_MORE_STATE;
        default:
          // An unknown state throws an unchecked exception, which the IOException handler below
          // does not catch.
          throw new UnsupportedOperationException(this + " unhandled state=" + state);
      }
    } catch (IOException e) {
      // An IOException is thrown before setNextState runs, so unless handleError marks a failure,
      // the same state runs again on the next execution.
      handleError(state, e);
    }
    return Flow.HAS_MORE_STATE;
  }

  /**
   * A failure is recorded only for states where isRollbackSupported is true, which starts
   * rollback. For any other state the error is just logged and the step is retried.
   */
  private void handleError(final MasterProcedureProtos.SplitTableRegionState state, IOException e) {
    String msg = "Splitting " + getParentRegion().getEncodedName()
      + ", " + this;
    if (!isRollbackSupported(state)) {
      // We reach a state that cannot be rolled back. We just need to keep retry.
      LOG.warn(msg, e);
    } else {
      LOG.error(msg, e);
      setFailure("master-split-regions", e);
    }
  }

  private void validateRegionEmpty(final MasterProcedureEnv env) throws IOException {
    // A parent with store files in any family, hot or cold, stops the split; DoNotRetryIOException
    // marks the error as not worth retrying.
    if (!checkRegionEmpty(env, getParentRegion())) {
      throw new DoNotRetryIOException("REGION:" + getParentRegion().getRegionNameAsString()
          + " is not empty! Aborting multisplit .");
    }
  }

  @Override
  protected void rollbackState(final MasterProcedureEnv env,
      final MasterProcedureProtos.SplitTableRegionState state) throws IOException, InterruptedException {
    if (LOG.isTraceEnabled()) {
      LOG.trace(this + " rollback state=" + state);
    }

    try {
      switch (state) {
        case SPLIT_TABLE_REGION_PREPARE:
          // Undoing the prepare step re-enables cold data separation on the parent, but only for
          // tables that have hot/cold column families.
          if (MasterProcedureUtil.isTableHasHotColdColumnFamily(env, getTableName())) {
            MasterProcedureUtil.enableColdDataSeparation(env, new RegionInfo[]{getParentRegion()});
          }
          break;
        case SPLIT_TABLE_REGION_PRE_OPERATION:
          postRollBackSplitRegion(env);
          break;
        case SPLIT_TABLE_REGION_CLOSE_PARENT_REGION:
          // Reopens the parent that the unassign child procedures closed.
          openParentRegion(env);
          break;
        case SPLIT_TABLE_REGIONS_CHECK_CLOSED_REGIONS:
          break;
        case SPLIT_TABLE_REGION_CREATE_DAUGHTER_REGIONS:
          // Removes the directory of each child that createDaughterRegions may have created.
          deleteChildRegions(env);
          break;
        case SPLIT_TABLE_REGION_WRITE_MAX_SEQUENCE_ID_FILE:
        case SPLIT_TABLE_REGION_PRE_OPERATION_BEFORE_META:
          break;
        case SPLIT_TABLE_REGION_UPDATE_META:
        case SPLIT_TABLE_REGION_PRE_OPERATION_AFTER_META:
        case SPLIT_TABLE_REGION_OPEN_CHILD_REGIONS:
        case SPLIT_TABLE_REGION_POST_OPERATION:
          // Rollback is not possible once meta has been updated, so these states throw.
          throw new UnsupportedOperationException(this + " unhandled state=" + state);
        default:
          throw new UnsupportedOperationException(this + " unhandled state=" + state);
      }
    } catch (IOException e) {
      LOG.warn("pid={} failed rollback attempt step {} for splitting the region {} "
        + "in table {}", getProcId(), state, getParentRegion().getEncodedName(), getTableName(), e);
      // The failed rollback step is logged with the procedure id and then rethrown, so the
      // framework sees that it failed.
      throw e;
    }
  }

  @Override
  protected void serializeStateData(ProcedureStateSerializer serializer) throws IOException {
    // The superclass part is written first; deserializeStateData reads the superclass part first
    // in the same order.
    super.serializeStateData(serializer, true);

    final MasterProcedureProtos.SplitTableRegionStateData.Builder splitTableRegionMsg =
        MasterProcedureProtos.SplitTableRegionStateData.newBuilder()
          .setUserInfo(MasterProcedureUtil.toProtoUserInfo(getUser()))
          .setParentRegionInfo(ProtobufUtil.toRegionInfo(getRegion()));
    // Children are written in array order, which is key order; the split keys themselves are not
    // written.
    for (RegionInfo child: children) {
      splitTableRegionMsg.addChildRegionInfo(ProtobufUtil.toRegionInfo(child));
    }

    serializer.serialize(splitTableRegionMsg.build());
  }

  @Override
  protected void deserializeStateData(ProcedureStateSerializer serializer) throws IOException {
    super.deserializeStateData(serializer, true);
    final MasterProcedureProtos.SplitTableRegionStateData splitTableRegionsMsg =
        serializer.deserialize(MasterProcedureProtos.SplitTableRegionStateData.class);
    setUser(MasterProcedureUtil.toUserInfo(splitTableRegionsMsg.getUserInfo()));
    setRegion(ProtobufUtil.toRegionInfo(splitTableRegionsMsg.getParentRegionInfo()));
    // The array is sized from the count in the message, so after recovery it matches exactly what
    // serializeStateData wrote.
    this.children = new RegionInfo[splitTableRegionsMsg.getChildRegionInfoCount()];
    for (int i = 0; i < splitTableRegionsMsg.getChildRegionInfoCount(); i++) {
      this.children[i] = ProtobufUtil.toRegionInfo(splitTableRegionsMsg.getChildRegionInfo(i));
    }
  }

  @Override
  public void toStringClassDetails(StringBuilder sb) {
    sb.append(this.getClass().getSimpleName());
    sb.append(" table=");
    sb.append(getTableName());
    sb.append(", parent=");
    sb.append(getParentRegion().getShortNameToLog());
    // Children are numbered from 1 in the procedure's string form.
    int i = 1;
    for (RegionInfo child: children) {
      sb.append(", child" + i++ + "=");
      sb.append(child.getShortNameToLog());
    }
  }

  /**
   * Action before splitting region in a table.
   * @param env MasterProcedureEnv
   * @throws IOException
   * @throws InterruptedException
   */
  private void preSplitRegion(final MasterProcedureEnv env)
    throws IOException, InterruptedException {
    final MasterCoprocessorHost cpHost = env.getMasterCoprocessorHost();
    if (cpHost != null) {
      // The coprocessor pre-hook receives the sorted split keys and the requesting user.
      cpHost.preMultiSplitRegionAction(getTableName(), getSplitPoints(), getUser());
    }
    try {
      // The quota manager is told about the parent's split; if a quota is exceeded, the normalizer
      // records a skipped SPLIT plan and the exception is rethrown to handleError.
      env.getMasterServices().getMasterQuotaManager().onRegionSplit(this.getParentRegion());
    } catch (QuotaExceededException e) {
      env.getMasterServices().getRegionNormalizerManager().planSkipped(NormalizationPlan.PlanType.SPLIT);
      throw e;
    }
  }

  /**
   * Action after rollback a split table region action.
   * @param env MasterProcedureEnv
   * @throws IOException
   */
  private void postRollBackSplitRegion(final MasterProcedureEnv env) throws IOException {
    final MasterCoprocessorHost cpHost = env.getMasterCoprocessorHost();
    if (cpHost != null) {
      cpHost.postRollBackMultiSplitRegionAction(getUser());
    }
  }

  /**
   * Create daughter regions
   */
  @Override
  public void createDaughterRegions(final MasterProcedureEnv env) throws IOException {
    final MasterFileSystem mfs = env.getMasterServices().getMasterFileSystem();
    final Path tabledir = CommonFSUtils.getTableDir(mfs.getRootDir(), getTableName());
    final FileSystem fs = mfs.getFileSystem();
    // Opens the parent's region directory without creating it; createSplitsDir then prepares a
    // split directory for every child before any commit starts.
    HRegionFileSystem regionFs = HRegionFileSystem.openRegionFromFileSystem(
        env.getMasterConfiguration(), fs, tabledir, getParentRegion(), false);
    final TableDescriptor htd = env.getMasterServices().
      getTableDescriptors().get(getTableName());
    regionFs.createSplitsDir(Arrays.asList(children), htd);
    ThreadPoolExecutor threadPool = null;
    // One worker thread per task up to poolSize. The bounded queue of 10000 holds the rest, and
    // allowCoreThreadTimeOut lets idle daemon threads exit after 60 seconds.
    int poolSize = env.getMasterConfiguration()
      .getInt(HBASE_MASTER_REGION_MULTISPLIT_THREADS, 10);
    try {
      threadPool = new ThreadPoolExecutor(poolSize, poolSize, 60, TimeUnit.SECONDS,
        new LinkedBlockingQueue<Runnable>(10000),
        new ThreadFactoryBuilder().setDaemon(true)
          .setNameFormat("multi-split-region-thread-%d")
          .setUncaughtExceptionHandler(Threads.LOGGING_EXCEPTION_HANDLER).build());
      threadPool.allowCoreThreadTimeOut(true);

      List<Future<Pair<Path, Path>>> futures = new ArrayList<>(children.length);
      for (RegionInfo hri : children) {
        // Each child is committed with an empty file list, since the parent was checked to hold no
        // store files to share; commits run in parallel.
        Future<Pair<Path, Path>> future = threadPool.submit(() -> regionFs.commitDaughterRegion(hri, htd,
          ImmutableList.of(), env));
        futures.add(future);
      }
      for (Future<Pair<Path, Path>> future : futures) {
        // Waits for every commit in order; the first failing commit raises ExecutionException,
        // which is wrapped as IOException for handleError.
        future.get();
      }
    } catch (InterruptedException | ExecutionException e) {
      LOG.warn("Commit all daughter regions failed.", e);
      throw new IOException("Commit all daughter regions failed.", e);
    } finally {
      if (threadPool != null) {
        // shutdown stops new tasks but lets tasks already running finish; it runs whether or not a
        // commit failed.
        threadPool.shutdown();
      }
    }
    LOG.info("Daughter regions are committed to FS successfully.");
  }

  private void deleteChildRegions(final MasterProcedureEnv env) throws IOException {
    final MasterFileSystem mfs = env.getMasterServices().getMasterFileSystem();
    final Path tabledir = CommonFSUtils.getTableDir(mfs.getRootDir(), getTableName());
    for (RegionInfo child : children) {
      // Called once for each child, whether or not that child's directory was created.
      HRegionFileSystem.deleteRegionFromFileSystem(env.getMasterConfiguration(),
        mfs.getFileSystem(), tabledir, child);
    }
  }

  /**
   * Action before any real action of updating META is confirmed.
   */
  private void preSplitRegionBeforeMETA(final MasterProcedureEnv env)
    throws IOException, InterruptedException {
    final List<Mutation> metaEntries = new ArrayList<>();
    final MasterCoprocessorHost cpHost = env.getMasterCoprocessorHost();
    if (cpHost != null) {
      // The coprocessor may add mutations to metaEntries. Each row key must parse as a region
      // name, otherwise the IOException is logged and rethrown; the list is only checked here and
      // not applied.
      cpHost.preMultiSplitBeforeMETAAction(getSplitPoints(), metaEntries, getUser());
      try {
        for (Mutation p : metaEntries) {
          RegionInfo.parseRegionName(p.getRow());
        }
      } catch (IOException e) {
        LOG.error("pid={} row key of mutation from coprocessor not parsable as region name."
          + "Mutations from coprocessor should only for hbase:meta table.", getProcId());
        throw e;
      }
    }
  }

  /**
   * Add daughter regions to META
   */
  private void updateMeta(final MasterProcedureEnv env) throws IOException {
    // The assignment manager records the parent as split into all children, given the parent's
    // current server.
    env.getAssignmentManager().markRegionAsMultiSplit(getParentRegion(),
      getParentRegionServerName(env), children);
  }

  /**
   * Action after META is updated.
   * @param env MasterProcedureEnv
   * @throws IOException
   * @throws InterruptedException
   */
  private void preSplitRegionAfterMETA(final MasterProcedureEnv env)
    throws IOException, InterruptedException {
    final MasterCoprocessorHost cpHost = env.getMasterCoprocessorHost();
    if (cpHost != null) {
      cpHost.preMultiSplitAfterMETAAction(getUser());
    }
  }

  /**
   * Post split region actions.
   * @param env MasterProcedureEnv
   **/
  private void postSplitRegion(final MasterProcedureEnv env) throws IOException {
    final MasterCoprocessorHost cpHost = env.getMasterCoprocessorHost();
    if (cpHost != null) {
      cpHost.postCompletedMultiSplitRegionAction(children, getUser());
    }
  }

  private TransitRegionStateProcedure[] createAssignProcedures(final MasterProcedureEnv env)
    throws IOException {
    List<RegionInfo> daughterRegions = new ArrayList<>(children.length);
    // The list copy holds the children in key order; each is opened with the table's region
    // replication, using the parent's server name.
    daughterRegions.addAll(Arrays.asList(children));
    return AssignmentManagerUtil.
      createAssignProceduresForOpeningNewRegions(env, daughterRegions,
      getRegionReplication(env), getParentRegionServerName(env));
  }

  /**
   * Using HRegionFileSystem, check whether any store file, including cold store files,
   * exists for the parent region in any column family.
   */
  private boolean checkRegionEmpty(final MasterProcedureEnv env, RegionInfo regionInfo)
    throws IOException {
    TableName tableName = getTableName();
    MasterFileSystem mfs = env.getMasterServices().getMasterFileSystem();
    final Path tabledir = CommonFSUtils.getTableDir(mfs.getRootDir(), tableName);
    // Always opens the parent region's directory, in read mode without creating it.
    HRegionFileSystem regionFs = HRegionFileSystem.openRegionFromFileSystem(
      env.getMasterConfiguration(), mfs.getFileSystem(), tabledir, getParentRegion(), false);
    TableDescriptor htd = env.getMasterServices().getTableDescriptors().get(tableName);
    // get all column families
    for (ColumnFamilyDescriptor cfd : htd.getColumnFamilies()) {
      // Returns false as soon as any family has a store file; a null collection counts as empty.
      Collection<StoreFileInfo> sfis = regionFs.getStoreFiles(cfd.getNameAsString());
      if (null != sfis && !sfis.isEmpty()) {
        return false;
      }
      // Cold store files are checked only for families that have a cold boundary set.
      if (HotColdUtils.getColumnFamilyColdBoundaryAsLong(cfd) != null) {
        Collection<StoreFileInfo> sfisCold = regionFs.getColdStoreFiles(cfd.getNameAsString());
        if (null != sfisCold && !sfisCold.isEmpty()) {
          return false;
        }
      }
    }
    return true;
  }
}
