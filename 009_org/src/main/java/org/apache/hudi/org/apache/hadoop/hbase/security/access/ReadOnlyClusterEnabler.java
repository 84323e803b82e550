/*
 * Guards writes, bulk loads, namespace changes and snapshot restore or clone while the cluster is
 * not in Active state. Each guarded pre-hook calls checkRequestValid. That method lets through
 * calls made outside an RPC and every call on an Active cluster. Otherwise it requires an HBase
 * superuser and, unless the hook skips it, a remote address accepted by either the replication IP
 * validator or the region-server and active-master comparison. start must run first, because it
 * sets the region server, the master address tracker and the user provider that these checks read.
 * A rejection is an AccessDeniedException thrown back to the caller.
 */
package org.apache.hudi.org.apache.hadoop.hbase.security.access;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.apache.hudi.com.google.protobuf.Message;
import org.apache.hudi.com.google.protobuf.Service;
import org.apache.hudi.org.apache.hadoop.hbase.CompareOperator;
import org.apache.hudi.org.apache.hadoop.hbase.CompoundConfiguration;
import org.apache.hudi.org.apache.hadoop.hbase.CoprocessorEnvironment;
import org.apache.hudi.org.apache.hadoop.hbase.NamespaceDescriptor;
import org.apache.hudi.org.apache.hadoop.hbase.Server;
import org.apache.hudi.org.apache.hadoop.hbase.ServerName;
import org.apache.hudi.org.apache.hadoop.hbase.client.Append;
import org.apache.hudi.org.apache.hadoop.hbase.client.Delete;
import org.apache.hudi.org.apache.hadoop.hbase.client.Durability;
import org.apache.hudi.org.apache.hadoop.hbase.client.Increment;
import org.apache.hudi.org.apache.hadoop.hbase.client.Mutation;
import org.apache.hudi.org.apache.hadoop.hbase.client.Put;
import org.apache.hudi.org.apache.hadoop.hbase.client.Result;
import org.apache.hudi.org.apache.hadoop.hbase.client.SnapshotDescription;
import org.apache.hudi.org.apache.hadoop.hbase.client.TableDescriptor;
import org.apache.hudi.org.apache.hadoop.hbase.coprocessor.BulkLoadObserver;
import org.apache.hudi.org.apache.hadoop.hbase.coprocessor.CoreCoprocessor;
import org.apache.hudi.org.apache.hadoop.hbase.coprocessor.EndpointObserver;
import org.apache.hudi.org.apache.hadoop.hbase.coprocessor.HasMasterServices;
import org.apache.hudi.org.apache.hadoop.hbase.coprocessor.HasRegionServerServices;
import org.apache.hudi.org.apache.hadoop.hbase.coprocessor.MasterCoprocessor;
import org.apache.hudi.org.apache.hadoop.hbase.coprocessor.MasterCoprocessorEnvironment;
import org.apache.hudi.org.apache.hadoop.hbase.coprocessor.MasterObserver;
import org.apache.hudi.org.apache.hadoop.hbase.coprocessor.ObserverContext;
import org.apache.hudi.org.apache.hadoop.hbase.coprocessor.RegionCoprocessor;
import org.apache.hudi.org.apache.hadoop.hbase.coprocessor.RegionCoprocessorEnvironment;
import org.apache.hudi.org.apache.hadoop.hbase.coprocessor.RegionObserver;
import org.apache.hudi.org.apache.hadoop.hbase.filter.ByteArrayComparable;
import org.apache.hudi.org.apache.hadoop.hbase.ipc.RpcServer;
import org.apache.hudi.org.apache.hadoop.hbase.regionserver.HRegionServer;
import org.apache.hudi.org.apache.hadoop.hbase.regionserver.MiniBatchOperationInProgress;
import org.apache.hudi.org.apache.hadoop.hbase.security.AccessDeniedException;
import org.apache.hudi.org.apache.hadoop.hbase.security.Superusers;
import org.apache.hudi.org.apache.hadoop.hbase.security.User;
import org.apache.hudi.org.apache.hadoop.hbase.security.UserProvider;
import org.apache.hudi.org.apache.hadoop.hbase.util.Pair;
import org.apache.hudi.org.apache.hadoop.hbase.wal.WALEdit;
import org.apache.hudi.org.apache.hadoop.hbase.zookeeper.MasterAddressTracker;
import org.apache.yetus.audience.InterfaceAudience;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Coprocessor for Active/ReadOnly (Standby) cluster operation.
 * When the cluster state is not Active, mutating operations are only allowed for hbase super
 * users, and (unless skipped) only from trusted remote clients.
 */

@CoreCoprocessor
@InterfaceAudience.LimitedPrivate("Configuration")
public class ReadOnlyClusterEnabler
    implements MasterCoprocessor, RegionCoprocessor, RegionObserver, MasterObserver,
    EndpointObserver, BulkLoadObserver {

  private static final Logger LOG = LoggerFactory.getLogger(ReadOnlyClusterEnabler.class);

  /**
   * Created in start from the environment configuration. It resolves the caller when the RPC
   * carries no request user.
   */
  private UserProvider userProvider;
  /**
   * Master or region server services taken from the environment. They are used here only to derive
   * regionServer and the tracker.
   */
  private Server server;
  // reference to the current region server instance
  private HRegionServer regionServer;
  // cached reference to the master servers tracker
  private MasterAddressTracker masterAddressTracker = null;

  @Override
  public void start(CoprocessorEnvironment env) throws IOException {
    CompoundConfiguration conf = new CompoundConfiguration();
    conf.add(env.getConfiguration());

    if (env instanceof MasterCoprocessorEnvironment) {
      MasterCoprocessorEnvironment mEnv = (MasterCoprocessorEnvironment) env;
      if (mEnv instanceof HasMasterServices) {
        server = ((HasMasterServices) mEnv).getMasterServices();
      }
    } else if (env instanceof RegionCoprocessorEnvironment) {
      RegionCoprocessorEnvironment regionEnv = (RegionCoprocessorEnvironment) env;
      conf.addBytesMap(regionEnv.getRegion().getTableDescriptor().getValues());
      if (regionEnv instanceof HasRegionServerServices) {
        server = ((HasRegionServerServices) regionEnv).getRegionServerServices();
      }
    }

    // regionServer and masterAddressTracker are set only when the services object is an
    // HRegionServer. Otherwise they keep their defaults.
    if (server instanceof HRegionServer) {
      regionServer = (HRegionServer) server;
      masterAddressTracker = regionServer.getMasterAddressTracker();
    }

    // set the user-provider.
    this.userProvider = UserProvider.instantiate(env.getConfiguration());
  }


  /**
   * The full check, including the remote-address test.
   */
  private void checkRequestValid() throws AccessDeniedException {
    checkRequestValid(false);
  }

  /**
   * Checks run from cheapest to costliest: nothing is checked outside an RPC or on an Active
   * cluster, then the caller must be a superuser, and only then, unless skipCheckIp is set, is the
   * remote address tested. For example, a non-superuser put on a standby cluster fails at the
   * superuser step, before any address lookup.
   */
  private void checkRequestValid(boolean skipCheckIp) throws AccessDeniedException {
    if (!RpcServer.isInRpcCallContext()) {
      return;
    }

    // The state is queried on each call rather than stored in this class.
    boolean isClusterActive = this.regionServer.isClusterStateActive();
    if (isClusterActive) {
      LOG.trace("Cluster state is Active allowing all operation.");
      return;
    }

    /** For cluster in Standby operations needs to be allowed by hbase super user */
    boolean isSuperUser = false;
    User activeUser = null;
    try {
      activeUser = getActiveUser();
      isSuperUser = Superusers.isSuperUser(activeUser);
    } catch (IOException e) {
      LOG.warn("Error while checking user is hbase super user or not.", e);
      throw new AccessDeniedException(
          "Not a hbase super user in Standby cluster, operation is not allowed.");
    }

    if (!isSuperUser) {
      throw new AccessDeniedException("User " + activeUser
          + " not a hbase super user in Standby cluster, operation is not allowed.");
    }

    // stop checking ip
    if (skipCheckIp) {
      return;
    }

    // Reached only by superusers on a non-Active cluster when the address test is not skipped.
    boolean requestOriginValid = isRemoteAddressCheckValid();
    /**
     * Standby clusters should not allow any requests from other clusters
     */
    if (!requestOriginValid) {
      LOG.error("Request came from restricted host or ip address operation not allowed");
      throw new AccessDeniedException(
          "Standby cluster does not support operation for given remote client.");
    }
  }

  /**
   * Validates if the remote client hostname or IP address is a trusted origin of the current
   * region server or if it matches the current master's address.
   *
   * @return true if remote client is trusted (matches region server or active master), false
   *         otherwise.
   */
  private boolean validateRemoteAddressAgainstAllRSAndActiveMaster() {
    // Retrieve the remote client's IP address
    InetAddress remoteAddr = getRemoteAddress();
    if (remoteAddr == null) {
      LOG.warn("Remote client address to be validated is null");
      return false;
    }

    // The client hostname, then its IP, is tried against isTrustedRequestOrigin. After that come
    // the active master's hostname and resolved IP. The first match wins, and missing master
    // information ends in false.
    boolean isValid = false;

    // First check the hostname against the trusted request origins
    String clientHostName = remoteAddr.getHostName();
    if (LOG.isTraceEnabled()) {
      LOG.trace(
          "Client hostName to check in standby cluster state={} against current set of allowed region servers={}",
          clientHostName, this.regionServer.getOnlineServersFromRsTracker());
    }
    if (StringUtils.isNotBlank(clientHostName)) {
      isValid = this.regionServer.isTrustedRequestOrigin(clientHostName);
    }

    // If hostname not found, try IP address
    if (!isValid) {
      String ipAddress = remoteAddr.getHostAddress();
      if (StringUtils.isNotBlank(ipAddress)) {
        isValid = this.regionServer.isTrustedRequestOrigin(ipAddress);
      }
    }

    // If still not valid, check against the active master
    if (!isValid) {
      if (masterAddressTracker == null) {
        LOG.warn("Master address tracker not available for validation");
        return false;
      }

      ServerName currActiveMaster = masterAddressTracker.getMasterAddress();
      if (currActiveMaster == null) {
        LOG.warn("Master ServerName is null, cannot validate against master");
        return false;
      }

      String masterHostName = currActiveMaster.getHostname();
      if (StringUtils.isBlank(masterHostName)) {
        LOG.warn("Master address is null or empty, cannot validate against master");
        return false;
      }

      LOG.debug("Validating client host {} against master address {}", clientHostName,
          masterHostName);
      // This is a plain string comparison, so a client known by a different host-name form than
      // the master's ServerName falls through to the IP comparison.
      isValid = masterHostName.equals(clientHostName);

      // Try IP address comparison for master
      if (!isValid) {
        InetAddress ipAddressMaster;
        try {
          // Resolves the master hostname through InetAddress. If resolution fails, the request is
          // denied instead of the check passing.
          ipAddressMaster = InetAddress.getByName(masterHostName);
        } catch (UnknownHostException e) {
          LOG.warn("Could not get IP address for master hostName " + masterHostName);
          return false;
        }
        String clientIpAddress = remoteAddr.getHostAddress();
        LOG.debug("Validating client IP address {} against master address {}", clientIpAddress,
            ipAddressMaster);

        if (StringUtils.isNotBlank(clientIpAddress)) {
          // Textual address comparison: the client matches only if its IP string equals the
          // master's resolved address string.
          isValid = clientIpAddress.equals(ipAddressMaster.getHostAddress());
        }
      }
    }

    return isValid;
  }

  /**
   * When the replication IP validator is enabled, it alone decides, and a missing or blank remote
   * address counts as invalid. Otherwise the region-server and master comparison is used. The two
   * paths are never combined.
   */
  private boolean isRemoteAddressCheckValid() {
    boolean requestOriginValid = false;
    if (this.regionServer.useWhilteListingIPValidatorForReplication()) {
      InetAddress remoteAddr = getRemoteAddress();
      if (remoteAddr != null) {
        String hostAddress = remoteAddr.getHostAddress();
        if (StringUtils.isNotBlank(hostAddress)) {
          requestOriginValid =
              this.regionServer.getIPValidatorForReplication().matchIP(hostAddress);
        } else {
          LOG.warn("Could not resolve RemoteAdress to IP for ip validation.");
        }
      } else {
        LOG.warn("User request's RemoteAddress is null for ip validator.");
      }
      return requestOriginValid;
    }
    // default fallback case
    return validateRemoteAddressAgainstAllRSAndActiveMaster();
  }

  private InetAddress getRemoteAddress() {
    // Prefers RpcServer.getRemoteAddress and falls back to getRemoteIp when it is empty. The
    // result can still be null, which both callers treat as invalid.
    InetAddress remoteAddr = RpcServer.getRemoteAddress().orElse(null);
    if (remoteAddr == null) {
      remoteAddr = RpcServer.getRemoteIp();
    }
    LOG.trace("Request came from " + remoteAddr);
    return remoteAddr;
  }

  /**
   * An IOException from here is turned into an AccessDeniedException by checkRequestValid.
   */
  private User getActiveUser() throws IOException {
    // without a request user, fall back to the current user
    Optional<User> optionalUser = RpcServer.getRequestUser();
    if (optionalUser.isPresent()) {
      return optionalUser.get();
    }
    return userProvider.getCurrent();
  }

  /**
   * Returning this for every observer type exposes all the hooks below through the one instance.
   */
  @Override
  public Optional<RegionObserver> getRegionObserver() {
    return Optional.of(this);
  }

  @Override
  public Optional<MasterObserver> getMasterObserver() {
    return Optional.of(this);
  }

  @Override
  public Optional<EndpointObserver> getEndpointObserver() {
    return Optional.of(this);
  }

  @Override
  public Optional<BulkLoadObserver> getBulkLoadObserver() {
    return Optional.of(this);
  }

  /**
   * Master hooks use the full check, including the remote-address test.
   */
  @Override
  public void preDeleteNamespace(ObserverContext<MasterCoprocessorEnvironment> ctx,
      String namespace) throws IOException {
    checkRequestValid();
  }

  @Override
  public void preModifyNamespace(ObserverContext<MasterCoprocessorEnvironment> ctx,
      NamespaceDescriptor ns) throws IOException {
    checkRequestValid();
  }

  @Override
  public void preRestoreSnapshot(ObserverContext<MasterCoprocessorEnvironment> ctx,
      SnapshotDescription snapshot, TableDescriptor tableDescriptor) throws IOException {
    checkRequestValid();
  }

  @Override
  public void preCloneSnapshot(ObserverContext<MasterCoprocessorEnvironment> ctx,
      SnapshotDescription snapshot, TableDescriptor desc) throws IOException {
    checkRequestValid();
  }

  @Override
  public void prePut(final ObserverContext<RegionCoprocessorEnvironment> e, final Put put,
      final WALEdit edit, final Durability durability) throws IOException {
    // Writes to the ACL table skip the address test but still need a superuser. On a standby
    // cluster, a superuser put into the ACL table passes from any host, while a put into another
    // table from an unaccepted host fails.
    checkRequestValid(
        PermissionStorage.ACL_TABLE_NAME.equals(e.getEnvironment().getRegionInfo().getTable()));
  }

  @Override
  public void preDelete(final ObserverContext<RegionCoprocessorEnvironment> e,
      final Delete delete, final WALEdit edit, final Durability durability) throws IOException {
    // Deletes always get the full check, even on the ACL table.
    checkRequestValid();
  }

  @Override
  public void preBatchMutate(ObserverContext<RegionCoprocessorEnvironment> c,
      MiniBatchOperationInProgress<Mutation> miniBatchOp) throws IOException {
    // Batched mutations follow the same ACL-table rule as prePut.
    checkRequestValid(
        PermissionStorage.ACL_TABLE_NAME.equals(c.getEnvironment().getRegionInfo().getTable()));
  }

  @Override
  public boolean preCheckAndPut(final ObserverContext<RegionCoprocessorEnvironment> c,
      final byte[] row, final byte[] family, final byte[] qualifier, final CompareOperator op,
      final ByteArrayComparable comparator, final Put put, final boolean result)
      throws IOException {
    checkRequestValid();
    // Returns the incoming result unchanged, so a passing check does not alter the checkAndPut
    // outcome.
    return result;
  }

  @Override
  public boolean preCheckAndDelete(final ObserverContext<RegionCoprocessorEnvironment> c,
      final byte[] row, final byte[] family, final byte[] qualifier, final CompareOperator op,
      final ByteArrayComparable comparator, final Delete delete, final boolean result)
      throws IOException {
    checkRequestValid();
    return result;
  }

  @Override
  public Result preAppend(final ObserverContext<RegionCoprocessorEnvironment> e,
      final Append append) throws IOException {
    checkRequestValid();
    // Returning null lets the append go ahead normally once the check passes.
    return null;
  }

  @Override
  public Result preIncrement(final ObserverContext<RegionCoprocessorEnvironment> e,
      final Increment increment) throws IOException {
    checkRequestValid();
    return null;
  }

  @Override
  public void preBulkLoadHFile(final ObserverContext<RegionCoprocessorEnvironment> ctx,
      List<Pair<byte[], String>> familyPaths) throws IOException {
    // Bulk-load hooks only require a superuser; the remote address is not checked.
    checkRequestValid(true);
  }

  @Override
  public void prePrepareBulkLoad(ObserverContext<RegionCoprocessorEnvironment> ctx)
      throws IOException {
    checkRequestValid(true);
  }

  /**
   * This class adds no check for cleanup.
   */
  @Override
  public void preCleanupBulkLoad(ObserverContext<RegionCoprocessorEnvironment> ctx)
      throws IOException {
    // nothing to do
  }

  @Override
  public Message preEndpointInvocation(ObserverContext<RegionCoprocessorEnvironment> ctx,
      Service service, String methodName, Message request) throws IOException {
    // Endpoint calls are not checked, and the request is returned as given so the invocation
    // proceeds unchanged.
    return request;
  }

  @Override
  public void postEndpointInvocation(ObserverContext<RegionCoprocessorEnvironment> ctx,
      Service service, String methodName, Message request, Message.Builder responseBuilder)
      throws IOException {

  }
}
