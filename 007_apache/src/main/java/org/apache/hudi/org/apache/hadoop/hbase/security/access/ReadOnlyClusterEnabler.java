/*
 * Coprocessor, loaded for both master and regions, that blocks writes, namespace changes, snapshot
 * restores and clones, and bulk loads unless the cluster is active. Each guarded hook calls
 * checkRequestValid. That method lets a request through if it is outside an RPC call, if the
 * region server reports the cluster active, or if the table still allows writes. Otherwise the
 * caller must be a super user and, unless the hook asks to skip it, the remote address must pass
 * either the replication IP validator or a host/IP match against region server origins and the
 * active master. start must run first, because it fills the server, region, table and tracker
 * fields that the checks read.
 */
package org.apache.hudi.org.apache.hadoop.hbase.security.access;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Optional;

import org.apache.hudi.com.google.protobuf.Message;
import org.apache.hudi.com.google.protobuf.Service;
import org.apache.commons.lang3.StringUtils;
import org.apache.hudi.org.apache.hadoop.hbase.CompareOperator;
import org.apache.hudi.org.apache.hadoop.hbase.CompoundConfiguration;
import org.apache.hudi.org.apache.hadoop.hbase.CoprocessorEnvironment;
import org.apache.hudi.org.apache.hadoop.hbase.NamespaceDescriptor;
import org.apache.hudi.org.apache.hadoop.hbase.Server;
import org.apache.hudi.org.apache.hadoop.hbase.ServerName;
import org.apache.hudi.org.apache.hadoop.hbase.TableName;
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
import org.apache.hudi.org.apache.hadoop.hbase.regionserver.Region;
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
 * Acts as its own region, master, endpoint and bulk-load observer; the observer getters return
 * this same instance, so each loaded instance keeps the fields set in start.
 */
@CoreCoprocessor
@InterfaceAudience.LimitedPrivate("Configuration")
public class ReadOnlyClusterEnabler implements MasterCoprocessor, RegionCoprocessor,
        RegionObserver, MasterObserver, EndpointObserver, BulkLoadObserver {

    private static final Logger LOG = LoggerFactory.getLogger(ReadOnlyClusterEnabler.class);

    /**
     * Built from the environment configuration in start; used only when no request user is bound
     * to the current RPC.
     */
    private UserProvider userProvider;
    /**
     * Master services or region server services, depending on the environment start received;
     * stays null if the environment exposes neither.
     */
    private Server server;
    /**
     * Set only when server is an HRegionServer; every cluster-state, table-state and origin check
     * goes through it.
     */
    private HRegionServer regionServer;
    /**
     * Source of the active master's address for the fallback origin check; when it is null, that
     * check returns false.
     */
    private MasterAddressTracker masterAddressTracker = null;
    /**
     * Set only in a region environment; while it is null, the per-table write check is skipped.
     */
    private TableName tableName;

    /**
     * Region this instance is loaded on; the bulk-load hooks read its flag to decide whether the
     * address check is skipped.
     */
    private Region region;

    @Override
    public void start(CoprocessorEnvironment env) throws IOException {

        CompoundConfiguration conf = new CompoundConfiguration();
        conf.add(env.getConfiguration());

        // Master environment: only server is set here, so region and tableName stay null.
        if (env instanceof MasterCoprocessorEnvironment) {
            MasterCoprocessorEnvironment mEnv = (MasterCoprocessorEnvironment) env;
            if (mEnv instanceof HasMasterServices) {
                this.server = ((HasMasterServices) mEnv).getMasterServices();
            }
        } else if (env instanceof RegionCoprocessorEnvironment) {
            RegionCoprocessorEnvironment regionEnv = (RegionCoprocessorEnvironment) env;
            region = regionEnv.getRegion();
            // add the table descriptor values to the configuration
            conf.addBytesMap(region.getTableDescriptor().getValues());

            if (regionEnv instanceof HasRegionServerServices) {
                this.server = ((HasRegionServerServices) regionEnv).getRegionServerServices();
            }

            this.tableName = region.getTableDescriptor().getTableName();
        }

        // regionServer and masterAddressTracker are set only when server is an HRegionServer;
        // otherwise both stay null.
        if (this.server instanceof HRegionServer) {
            this.regionServer = (HRegionServer) this.server;
            this.masterAddressTracker = regionServer.getMasterAddressTracker();
        }

        // Uses the environment's own configuration, not the compound one that also holds table
        // descriptor values.
        this.userProvider = UserProvider.instantiate(env.getConfiguration());
    }

    /**
     * Shorthand for the full check, including the remote-address test.
     */
    private void checkRequestValid() throws AccessDeniedException {
        checkRequestValid(false);
    }

    /*
     * Allows all requests while the cluster or the table is active.
     * Otherwise only super users are allowed, and unless skipped, only
     * from a trusted remote host or ip address.
     *
     * @param skipCheckIp skip the remote address check for super users
     *
     * @throws AccessDeniedException
     */
    private void checkRequestValid(boolean skipCheckIp) throws AccessDeniedException {

        // Work that is not running inside an RPC call passes with no check at all.
        if (!RpcServer.isInRpcCallContext()) return;
        // an active cluster allows all operations
        boolean isClusterActive = regionServer.isClusterStateActive();
        if (isClusterActive) {
            LOG.trace("Cluster state is Active allowing all operation.");
            return;
        }

        // With the cluster inactive, a region whose table still accepts writes passes; where
        // tableName is null this step is skipped.
        if ((tableName != null && regionServer.isWriteOpAllowed(tableName))) {
            LOG.trace("Table state is Active allowing all operation.");
            return;
        }

        // in standby state only super users are allowed
        boolean isSuperUser = false;
        User activeUser = null;
        // Any IOException while resolving the user or its super-user status becomes a denial, so a
        // failed lookup never lets the request through.
        try {
            activeUser = getActiveUser();
            isSuperUser = Superusers.isSuperUser(activeUser);
        } catch (IOException e) {
            LOG.warn("Error while checking user is hbase super user or not.", e);
            throw new AccessDeniedException("Not a hbase super user in Standby cluster, "
                    + "operation is not allowed.");
        }

        if (!isSuperUser) {
            throw new AccessDeniedException("User " + activeUser
                    + " not a hbase super user in Standby cluster, operation is not allowed.");
        }

        // Callers pass true for writes to the ACL table and for bulk loads when the region flag is
        // set; super users then need no address match.
        if (skipCheckIp) return;

        // super user requests must also come from a trusted host or ip address
        boolean requestOriginValid = isRemoteAddressCheckValid();

        if (!requestOriginValid) {
            LOG.error("Request came from restricted host or ip address operation not allowed");
            throw new AccessDeniedException("Standby cluster does not support operation for given "
                    + "remote client.");
        }
    }

    /*
    * Validate IP address against Master and RS
    *
    * @return {@code true} if IP address is valid and allow for the request or sub request,
    *         return {@code false} otherwise
    */
    private boolean validateRemoteAddressAgainstAllRSAndActiveMaster() {

        // Checks run in order and the first match wins: the client hostname against region server
        // origins, then the client IP against the same, then the hostname against the active
        // master's hostname, then the master hostname resolved to an IP against the client IP.
        // Example: client host rs5 is unknown to the region server and the master is m1; rs5
        // differs from m1, so m1 is resolved and its IP compared with the client's.
        InetAddress remoteAddr = getRemoteAddress();
        if (remoteAddr == null) {
            LOG.warn("Remote client address to be validated is null");
            return false;
        }

        boolean isValid = false;
        // If reverse lookup fails, InetAddress.getHostName returns the textual IP, and that is
        // what the first check compares.
        String clientHostName = remoteAddr.getHostName();

        if (LOG.isTraceEnabled()) {
            LOG.trace("Client hostName to check in standby cluster state={} against current "
                    + "set of allowed region servers={}", clientHostName, regionServer
                    .getOnlineServersFromRsTracker());
        }

        if (StringUtils.isNotBlank(clientHostName))
            isValid = regionServer.isTrustedRequestOrigin(clientHostName);

        // Falls back to the literal IP, so a client known by address but not by name still passes.
        if (!isValid) {
            String ipAddress = remoteAddr.getHostAddress();
            if (StringUtils.isNotBlank(ipAddress))
                isValid = regionServer.isTrustedRequestOrigin(ipAddress);
        }

        // Each missing piece of master information ends the check with false rather than counting
        // as a match.
        if (!isValid) {
            // Validate client hostname and IP against the active master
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
            // Exact, case-sensitive string comparison; a short name against a fully qualified one
            // fails here and moves on to the IP comparison.
            isValid = masterHostName.equals(clientHostName);

            if (!isValid) {
                // Get IP address of master from hostname and match against request IP address
                // If matches than we will allow request
                InetAddress ipAddressMaster = null;
                try {
                    // Forward lookup of the master's hostname; if it fails, the whole check
                    // returns false.
                    ipAddressMaster = InetAddress.getByName(masterHostName);
                } catch (UnknownHostException e) {
                    // ignore exception and set valid to false and return
                    LOG.warn("Could not get IP address for master hostName " + masterHostName);
                    return false;
                }

                String clientIpAddress = remoteAddr.getHostAddress();
                LOG.debug("Validating client IP address {} against master address {}",
                        clientIpAddress, ipAddressMaster);
                // A blank client IP leaves isValid false.
                if (StringUtils.isNotBlank(clientIpAddress)) {
                    isValid = clientIpAddress.equals(ipAddressMaster.getHostAddress());
                }
            }
        }

        return isValid;
    }

    /*
     * Validate IP address with the replication IP validator if enabled,
     * otherwise against Master and RS
     *
     * @return {@code true} if IP address is valid and allow for the request or sub request,
     *         return {@code false} otherwise
     */
    private boolean isRemoteAddressCheckValid() {

        // When the region server's replication IP validator is enabled, its matchIP result alone
        // decides and the region server/master matching is never tried. A null remote address or a
        // blank IP gives false.
        boolean requestOriginValid = false;
        if (regionServer.useWhilteListingIPValidatorForReplication()) {
            InetAddress remoteAddr = getRemoteAddress();
            if (remoteAddr != null) {
                String hostAddress = remoteAddr.getHostAddress();
                if (StringUtils.isNotBlank(hostAddress))
                    requestOriginValid = regionServer.getIPValidatorForReplication()
                            .matchIP(hostAddress);
                else LOG.warn("Could not resolve RemoteAdress to IP for ip validation.");
            } else LOG.warn("User request's RemoteAddress is null for ip validator.");

            return requestOriginValid;
        }

        // Validator disabled: fall back to host and IP matching against region servers and the
        // active master.
        return validateRemoteAddressAgainstAllRSAndActiveMaster();
    }

    private InetAddress getRemoteAddress() {

        // Prefers the address from the call's Optional and falls back to getRemoteIp; the result
        // can still be null, which callers treat as invalid.
        InetAddress remoteAddr = RpcServer.getRemoteAddress().orElse(null);
        if (remoteAddr == null) remoteAddr = RpcServer.getRemoteIp();

        LOG.trace("Request came from " + remoteAddr);
        return remoteAddr;
    }

    private User getActiveUser() throws IOException {
        // for non-rpc handling, fallback to system user
        Optional<User> optionalUser = RpcServer.getRequestUser();
        if (optionalUser.isPresent())
            return optionalUser.get();

        // Relies on start having set userProvider.
        return userProvider.getCurrent();
    }

    @Override
    public Optional<RegionObserver> getRegionObserver() {
        // The same instance is returned for every observer role.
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
     * Namespace deletion runs the full check, including the address test.
     */
    @Override
    public void preDeleteNamespace(ObserverContext<MasterCoprocessorEnvironment> ctx,
                                   String namespace) throws IOException {
        checkRequestValid();
    }

    @Override
    public void preModifyNamespace(ObserverContext<MasterCoprocessorEnvironment> ctx,
                                   NamespaceDescriptor ns) throws IOException {
        // Namespace modification gets the same full check as deletion.
        checkRequestValid();
    }

    @Override
    public void preRestoreSnapshot(ObserverContext<MasterCoprocessorEnvironment> ctx,
                                   SnapshotDescription snapshot, TableDescriptor tableDescriptor) throws IOException {
        // Snapshot restore and clone are both guarded by the full check.
        checkRequestValid();
    }

    @Override
    public void preCloneSnapshot(ObserverContext<MasterCoprocessorEnvironment> ctx,
                                 SnapshotDescription snapshot, TableDescriptor desc) throws IOException {
        checkRequestValid();
    }

    @Override
    public void prePut(ObserverContext<RegionCoprocessorEnvironment> e, Put put, WALEdit edit,
                       final Durability durability) throws IOException {
        // Puts to the ACL table skip the address check for super users; every other put gets the
        // full check.
        checkRequestValid(PermissionStorage.ACL_TABLE_NAME
                .equals(e.getEnvironment().getRegionInfo().getTable()));
    }

    @Override
    public void preDelete(ObserverContext<RegionCoprocessorEnvironment> e, final Delete delete,
                          final WALEdit edit, final Durability durability) throws IOException {
        // Deletes always get the full check, even on the ACL table.
        checkRequestValid();
    }

    @Override
    public void preBatchMutate(ObserverContext<RegionCoprocessorEnvironment> c,
                               MiniBatchOperationInProgress<Mutation> miniBatchOp) throws IOException {
        // A batch is judged by its region's table: a batch on the ACL table skips the address
        // check, like a single put.
        checkRequestValid(PermissionStorage.ACL_TABLE_NAME
                .equals(c.getEnvironment().getRegionInfo().getTable()));
    }

    @Override
    public boolean preCheckAndPut(ObserverContext<RegionCoprocessorEnvironment> c, byte[] row,
                                  byte[] family, byte[] qualifier, final CompareOperator op,
                                  final ByteArrayComparable comparator, final Put put, boolean result)
            throws IOException {
        checkRequestValid();
        // Returns the incoming result unchanged, so the check-and-put proceeds as usual once the
        // check passes; denial happens only through the thrown exception.
        return result;
    }

    @Override
    public boolean preCheckAndDelete(ObserverContext<RegionCoprocessorEnvironment> c, byte[] row,
                                     byte[] family, byte[] qualifier, final CompareOperator op, final ByteArrayComparable comparator,
                                     final Delete delete, boolean result) throws IOException {
        checkRequestValid();
        // Same pass-through of result as in preCheckAndPut.
        return result;
    }

    @Override
    public Result preAppend(final ObserverContext<RegionCoprocessorEnvironment> e,
                            final Append append) throws IOException {
        checkRequestValid();
        // Returning null lets the append proceed as usual; only the thrown exception stops it.
        return null;
    }

    @Override
    public Result preIncrement(final ObserverContext<RegionCoprocessorEnvironment> e,
                               final Increment increment) throws IOException {
        checkRequestValid();
        // Increments follow the same pattern as appends.
        return null;
    }

    @Override
    public void preBulkLoadHFile(ObserverContext<RegionCoprocessorEnvironment> ctx,
                                 List<Pair<byte[], String>> familyPaths) throws IOException {
        // The region's bulk-load flag decides whether super users skip the address check.
        checkRequestValid(region.isReadOnlyClusterBulkLoad());
    }

    @Override
    public void prePrepareBulkLoad(ObserverContext<RegionCoprocessorEnvironment> ctx)
            throws IOException {
        // Preparing a bulk load is gated the same way as loading the files.
        checkRequestValid(region.isReadOnlyClusterBulkLoad());
    }

    /**
     * Cleanup after a bulk load is never blocked.
     */
    @Override
    public void preCleanupBulkLoad(ObserverContext<RegionCoprocessorEnvironment> ctx)
            throws IOException {
    }

    @Override
    public Message preEndpointInvocation(ObserverContext<RegionCoprocessorEnvironment> ctx,
                                         Service service, String methodName, Message request) throws IOException {

        // Endpoint calls are passed through unchanged, with no check.
        return request;
    }

    /**
     * Endpoint responses are not altered afterwards.
     */
    @Override
    public void postEndpointInvocation(ObserverContext<RegionCoprocessorEnvironment> ctx,
                                       Service service, String methodName, Message request, Message.Builder responseBuilder)
            throws IOException {
    }

}
