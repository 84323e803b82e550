/*
 * Places and moves regions so that each region's replicas are spread over availability zones in
 * configured proportions, and leaves the choice of a server inside a zone to a configurable
 * internal balancer. roundRobinAssignment and randomAssignment first pick a zone for each region
 * through generateAZWiseAssignments. Where block locality allows, a region is paired directly with
 * a server; otherwise the internal balancer is called once per zone group. balanceCluster first
 * uses correctAssignments to find replicas that exceed a zone's optimal count, plans them off with
 * a null destination, and then balances each zone on its own. Favored nodes of each primary are
 * collected in a map and pushed to the AZManager's favored nodes plan, and initialize must run
 * first because it creates the AZManager and the internal balancer.
 */
package org.apache.hadoop.hbase.master.balancer;

import edu.umd.cs.findbugs.annotations.NonNull;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.ClusterMetrics;
import org.apache.hadoop.hbase.HBaseIOException;
import org.apache.hadoop.hbase.ServerName;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.RegionInfo;
import org.apache.hadoop.hbase.client.RegionReplicaUtil;
import org.apache.hadoop.hbase.client.TableDescriptor;
import org.apache.hadoop.hbase.constraint.ConstraintException;
import org.apache.hadoop.hbase.master.AZInfo;
import org.apache.hadoop.hbase.master.AZManager;
import org.apache.hadoop.hbase.master.LoadBalancer;
import org.apache.hadoop.hbase.master.MasterServices;
import org.apache.hadoop.hbase.master.RegionPlan;
import org.apache.hadoop.hbase.security.visibility.ParseException;
import org.apache.hadoop.hbase.util.Pair;
import org.apache.hadoop.util.ReflectionUtils;
import org.apache.hbase.thirdparty.com.google.common.annotations.VisibleForTesting;
import org.apache.hbase.thirdparty.com.google.common.collect.ArrayListMultimap;
import org.apache.hbase.thirdparty.com.google.common.collect.ListMultimap;
import org.apache.hbase.thirdparty.com.google.common.collect.Lists;
import org.apache.hbase.thirdparty.com.google.common.collect.Maps;
import org.apache.hbase.thirdparty.com.google.common.collect.Sets;
import org.apache.yetus.audience.InterfaceAudience;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * AZ (Availability Zone) aware load balancer for hbase. Regions and servers are grouped by AZ
 * and the balancing inside each AZ is delegated to an internal balancer.
 */
@InterfaceAudience.Private
public class AZAwareBalancer extends BaseLoadBalancer implements AZGroupableBalancer {
  private static final Logger LOG = LoggerFactory.getLogger(AZAwareBalancer.class);
  /**
   * Tolerance, in percentage points, within which findValidAZs treats two zone fill percentages as
   * equal, so that both zones stay candidates.
   */
  public static final double EPSILON = 0.1;

  /**
   * Kept here and also passed to the superclass; initialize reads it to build the AZManager and to
   * choose the internal balancer class.
   */
  private Configuration config;
 
  /**
   * Chooses servers within a single zone. It is null until initialize creates it, which is why the
   * setters below check for null before forwarding to it.
   */
  private LoadBalancer internalBalancer;

  /**
   * Zone key for regions whose current server is unknown or is one of the bogus servers; such
   * regions are grouped under this key and routed to BOGUS_SERVER_NAME.
   */
  private static final String BOGUS_AZ = "BOGUS_AZ";

  /**
   * Runs replica unassign tasks one at a time, off the caller's thread; stop shuts it down.
   */
  private ExecutorService executor = Executors.newSingleThreadExecutor();

  @Override
  public Configuration getConf() {
    return config;
  }

  @Override
  public void setConf(Configuration conf) {
    this.config = conf;
    super.setConf(conf);
    // Before initialize the internal balancer does not exist yet; initialize later builds it from
    // the stored config instead.
    if (internalBalancer != null) {
      internalBalancer.setConf(conf);
    }
  }

  @Override
  synchronized public void setClusterMetrics(ClusterMetrics sm) {
    super.setClusterMetrics(sm);
    // The metrics are also kept in clusterStatus so that initialize can hand them to an internal
    // balancer created later.
    this.clusterStatus = sm;
    if (internalBalancer != null) {
      internalBalancer.setClusterMetrics(sm);
    }
  }

  @Override
  public void setMasterServices(MasterServices masterServices) {
    super.setMasterServices(masterServices);
    if (this.internalBalancer != null) {
      this.internalBalancer.setMasterServices(masterServices);
    }
  }

  /**
   * The table name is ignored, and zone grouping works on the whole assignment map it is given.
   */
  @Override
  public List<RegionPlan> balanceCluster(TableName tableName, Map<ServerName, List<RegionInfo>> clusterState)
      throws HBaseIOException {
    return balanceCluster(clusterState);
  }

  @Override
  public List<RegionPlan> balanceCluster(Map<ServerName, List<RegionInfo>> existingAssignments) throws HBaseIOException {
    // isOnline only checks that initialize created the AZManager; the zone lookups below cannot
    // run without it.
    if (!isOnline()) {
      throw new ConstraintException(getClass().getName() + " is not online, unable to perform balance");
    }

    if (LOG.isTraceEnabled()) {
      LOG.trace("balanceCluster() called. Existing assignments : {} ", existingAssignments);
    }

    //For each entry in cluster, extract all region infos and add to a list. Use this list to
    //create the cluster object.
    List<RegionInfo> regionList = new ArrayList<>();
    // Regions of all servers are flattened into one list so the cluster model can count the
    // replicas of each region per zone.
    for (Map.Entry<ServerName, List<RegionInfo>> assignments : existingAssignments.entrySet()) {
      regionList.addAll(assignments.getValue());
    }

    Cluster cluster = createCluster(new ArrayList<>(existingAssignments.keySet()), regionList,
        this.azManager, true);

    if (LOG.isTraceEnabled()) {
      LOG.trace(cluster.toString());
    }

    // correctAssignments returns, under the BOGUS_SERVER_NAME key, every assigned replica that
    // pushes its zone above the optimal count. It has already subtracted those replicas from the
    // cluster's per-region replica counts and location sets.
    Map<ServerName, List<RegionInfo>> correctedState = correctAssignments(cluster, regionList);
    List<RegionPlan> regionPlans = new ArrayList<>();
    // Misplaced replicas become plans with a null destination. The list is returned so that the
    // zone grouping can leave these replicas out of per-zone balancing.
    List<RegionInfo> misplacedRegions  =
        addMisplacedRegionsToRegionPlans(cluster, correctedState, regionPlans);

    // One map per zone index, each holding only that zone's servers, so the internal balancer is
    // never asked to move a region across zones.
    Map<ServerName, List<RegionInfo>>[] assignmentsToRebalance =
        groupAssignmentsAZWise(existingAssignments, cluster, misplacedRegions, regionPlans);
 
    //Balance each AZ wise group with the internal balancer.
    for (Map<ServerName, List<RegionInfo>> azWiseState : assignmentsToRebalance) {
      // A slot stays null when no server of that zone appeared in existingAssignments.
      if (null != azWiseState) {
        List<RegionPlan> groupPlans = this.internalBalancer.balanceCluster(azWiseState);
        if (groupPlans != null) {
          regionPlans.addAll(groupPlans); 
        }
      }
    }

    if (LOG.isTraceEnabled()) {
      LOG.trace("Region Plans identified by AZAwareBalancer : ");
      for (RegionPlan regionPlan : regionPlans) {
        LOG.trace(regionPlan.toString());
      }
    }

    // Favored nodes are kept up to date only when a region finder is present, the same as in the
    // assignment paths.
    if (null != this.regionFinder) {
      updateFavoredNodesOfPrimaries(cluster, regionPlans);
    }

    return regionPlans;
  }

  /**
   * Splits existingAssignments into one map per zone index of the cluster. Servers whose zone name
   * is "default" get a plan with a null destination for every region they hold, so those regions
   * are moved off and not balanced. For other servers, misplaced replicas are removed from the
   * server's list. That list is the object held in existingAssignments, so the caller's map
   * changes too. If the same server appears again, its regions are appended to the existing entry.
   */
  @NotNull
  private Map<ServerName, List<RegionInfo>>[] groupAssignmentsAZWise(Map<ServerName, List<RegionInfo>> existingAssignments,
      Cluster cluster, List<RegionInfo> misplacedRegions, List<RegionPlan> regionPlans) {
    //Group existing assignments by AZ
    Map<ServerName, List<RegionInfo>>[] assignmentsToRebalance = new HashMap[cluster.azs.length];
    for (Map.Entry<ServerName, List<RegionInfo>> entry : existingAssignments.entrySet()) {
      String azName = this.azManager.getAZName(entry.getKey().getAddress().getHostname());
      if ("default".equals(azName)) {
        entry.getValue().forEach(
            regionInfo -> regionPlans.add(new RegionPlan(regionInfo, entry.getKey(), null)));
      } else {
        Integer azIndex = cluster.azsToIndex.get(azName);
        if (assignmentsToRebalance[azIndex] == null) {
          assignmentsToRebalance[azIndex] = new HashMap<>();
        }
        List<RegionInfo> regionInfoList = entry.getValue();
        regionInfoList.removeAll(misplacedRegions);
        if (assignmentsToRebalance[azIndex].containsKey(entry.getKey())) {
          assignmentsToRebalance[azIndex].get(entry.getKey()).addAll(regionInfoList);
        } else {
          assignmentsToRebalance[azIndex].put(entry.getKey(), regionInfoList);
        }
      }
    }
    return assignmentsToRebalance;
  }

  /**
   * For each region touched by the balancer, the favored nodes of its primary are computed from
   * the current replica locations held by the cluster, the source server of the plan is replaced
   * by its destination, and the resulting favored nodes are pushed to the favored nodes plan.
   */
  private void updateFavoredNodesOfPrimaries(Cluster cluster, List<RegionPlan> regionPlans) {
    Map<RegionInfo, Set<ServerName>> regionToFavoredNodes = new HashMap<>();
    for (RegionPlan regionPlan : regionPlans) {
      RegionInfo currentRegion = regionPlan.getRegionInfo();
      String uniqueKey = createUniqueKey(currentRegion);
      Integer regionIndex = cluster.regionsToIndex.get(currentRegion);
      RegionInfo primaryRegionInfo;
      // When the region is not in the cluster model, or has no primary index there, the primary is
      // derived from the region's own replica id.
      if (regionIndex == null || cluster.regionIndexToPrimaryIndex[regionIndex] < 0) {
        primaryRegionInfo = RegionReplicaUtil.getRegionInfoForDefaultReplica(currentRegion);
      } else {
        primaryRegionInfo = cluster.regions[cluster.regionIndexToPrimaryIndex[regionIndex]];
      }
      // Seeds the primary's favored set with every server currently holding a replica of this
      // region, as recorded in the cluster under its unique key. correctAssignments has already
      // removed misplaced replicas from that set, so servers they are leaving are not included.
      computeFavoredNodesFromReplicaLocations(cluster, regionToFavoredNodes, uniqueKey,
          primaryRegionInfo);

      // The set exists here because the previous call created it if it was missing. Removing the
      // source reflects that the replica is leaving that server; a null source has nothing to
      // remove.
      if (null != regionPlan.getSource()) {
        regionToFavoredNodes.get(primaryRegionInfo).remove(regionPlan.getSource());
      }
      // A null destination, as in the misplaced plans, adds no server, but a secondary is still
      // reported as moved.
      addFavoredNodeForRegion(currentRegion, regionPlan.getDestination(), regionToFavoredNodes);
      trackRegionsHavingReplicaLessThanAZNum(currentRegion, regionToFavoredNodes);
    }
    // All primaries are pushed after the loop, so each set reflects every plan for its region.
    updateFavoredNodeForRegion(regionToFavoredNodes);
  }

  /**
   * Reads the misplaced list that correctAssignments always puts under BOGUS_SERVER_NAME, so the
   * lookup does not return null. correctAssignments only lists regions that have a cluster index
   * and a server, so each current-server lookup below resolves.
   */
  private List<RegionInfo> addMisplacedRegionsToRegionPlans(Cluster cluster,
      Map<ServerName, List<RegionInfo>> correctedState, List<RegionPlan> regionPlans) {
    List<RegionInfo> misplacedRegions = correctedState.get(BOGUS_SERVER_NAME);
    for (RegionInfo regionInfo : misplacedRegions) {
      ServerName serverName = cluster.servers[cluster.regionIndexToServerIndex[
          cluster.regionsToIndex.get(regionInfo)]];
      regionPlans.add(new RegionPlan(regionInfo, serverName, null));
    }
    return misplacedRegions;
  }

  @Override
  public Map<ServerName, List<RegionInfo>> roundRobinAssignment(List<RegionInfo> regions,
      List<ServerName> servers) throws HBaseIOException {
    // Shuffles the caller's list in place, so the order in which replicas claim zones in
    // generateAZWiseAssignments changes from call to call.
    Collections.shuffle(regions);
    if (LOG.isTraceEnabled()) {
      LOG.trace("roundRobinAssignment() called. Regions : {} ; Servers : {}", regions, servers);
    }
    Map<RegionInfo, Set<ServerName>> regionToFavoredNodes = new HashMap<>();
    Map<ServerName, List<RegionInfo>> assignments  = Maps.newHashMap();
    List<Pair<RegionInfo, ServerName>> directPairsBasedOnLocality = Lists.newArrayList();
    List<Pair<List<RegionInfo>, List<ServerName>>> azWiseGroupedAssignments =
        Lists.newArrayList();
    // Fills three outputs. The first is the region-server pairs chosen by block locality. The
    // second is one regions-and-servers group per zone plus the bogus groups. The third is a
    // favored-node set per primary, seeded from current replica locations.
    generateAZWiseAssignments(regions, servers, directPairsBasedOnLocality, regionToFavoredNodes,
        azWiseGroupedAssignments);
    
    LOG.trace("Pairs generated by AZAwareBalancer : ");
    for (Pair<RegionInfo, ServerName> pair : directPairsBasedOnLocality) {
      // Locality pairs are entered first and bypass the internal balancer entirely.
      assignments.computeIfAbsent(pair.getSecond(), s -> Lists.newArrayList()).add(pair.getFirst());
    }
    for (Pair<List<RegionInfo>, List<ServerName>> pair : azWiseGroupedAssignments) {
      if (LOG.isTraceEnabled()) {
        LOG.trace("Regions : {} ; Servers : {}", pair.getFirst(), pair.getSecond());
      }

      // The group of replicas displaced by primaries or left without a zone is parked on
      // BOGUS_UNHEALTHY_AZ_SERVER instead of going to the internal balancer. This group is always
      // appended, even when it has no regions, so the result map always gets a
      // BOGUS_UNHEALTHY_AZ_SERVER key, possibly with an empty list.
      if (pair.getSecond().size() == 1 && AZManager.BOGUS_UNHEALTHY_AZ_SERVER.equals(pair.getSecond().get(0))) {
          assignments.computeIfAbsent(AZManager.BOGUS_UNHEALTHY_AZ_SERVER,
            s -> Lists.newArrayList()).addAll(pair.getFirst());
          LOG.trace("No valid servers identified for roundRobinAssignment(), using " +
            "BOGUS_UNHEALTHY_AZ_SERVER for the regions : {}", pair.getFirst());
      } else {
        // Each zone group, and the BOGUS_AZ group whose only server is BOGUS_SERVER_NAME, goes to
        // the internal balancer with just that group's servers. Results are merged, appending when
        // a server already has regions.
        Map<ServerName, List<RegionInfo>> result =
          this.internalBalancer.roundRobinAssignment(pair.getFirst(), pair.getSecond());
        result.forEach((server, regionInfos) -> {
          assignments.computeIfAbsent(server, s -> Lists.newArrayList()).addAll(regionInfos);
          LOG.trace("Assignments identified by internalBalancer's roundRobinAssignment() : " +
            "{} -> {}", server, regionInfos);
        });
      }
    }
    LOG.trace("Pairs generated by AZAwareBalancer based on locality: {}", directPairsBasedOnLocality);

    // Every final placement, including parked ones, is recorded against its primary.
    // addFavoredNodeForRegion skips bogus servers but still marks secondaries as moved.
    if (null != this.regionFinder) {
      for (Map.Entry<ServerName, List<RegionInfo>> entry : assignments.entrySet()) {
        for (RegionInfo regionInfo : entry.getValue()) {
          addFavoredNodeForRegion(regionInfo, entry.getKey(), regionToFavoredNodes);
          trackRegionsHavingReplicaLessThanAZNum(regionInfo, regionToFavoredNodes);
        }
      }
      updateFavoredNodeForRegion(regionToFavoredNodes);
    }
    return assignments;
  }

  /**
   * Records a primary in the AZManager when its table has fewer replicas than there are zones and
   * its favored set is still smaller than the zone count. Every caller runs
   * addFavoredNodeForRegion first, which creates the set looked up here. Example: with 3 zones and
   * replication 2, a primary whose set holds 2 servers is recorded. A failure to read the
   * replication is only logged, and assignment continues without tracking.
   */
  private void trackRegionsHavingReplicaLessThanAZNum(RegionInfo regionInfo,
      Map<RegionInfo, Set<ServerName>> regionToFavoredNodes) {
    RegionInfo regionInfoForDefaultReplica =
      RegionReplicaUtil.getRegionInfoForDefaultReplica(regionInfo);
    try {
      if (getRegionReplication(regionInfoForDefaultReplica) < azManager.getAZCount() &&
            regionToFavoredNodes.get(regionInfoForDefaultReplica).size() < azManager.getAZCount()) {
          azManager.addToRegionsSetHavingReplicaLessThanAZNum(regionInfoForDefaultReplica);
      }
    } catch (IOException e) {
      LOG.warn("Error while fetching region replication of region : {}, will not be tracked " +
        "for favored node updation", regionInfo, e);
    }
  }

  /**
   * Reads the replica count from the table descriptor, and a missing descriptor becomes an
   * IOException. populateAZToRegionMap wraps and rethrows that exception, while correctAssignments
   * and trackRegionsHavingReplicaLessThanAZNum only log it.
   */
  protected int getRegionReplication(RegionInfo regionInfo) throws IOException {
    TableDescriptor htd = services.getTableDescriptors().get(regionInfo.getTable());
    if (htd == null) {
      throw new IOException("Error retrieving table descriptor from FileSystem");
    }
    return htd.getRegionReplication();
  }

  /**
   * Keeps each region in the zone of the server the AssignmentManager currently records for it,
   * not the server given in the regions map; that map only supplies the hint passed to the
   * internal balancer. For each zone, the only servers offered are those both in the servers list
   * and in that zone's AZInfo. A zone with no such server sends all its regions to
   * BOGUS_SERVER_NAME. If any region's server has no zone, getAZForRegion throws and the whole
   * call fails.
   */
  @Override
  @NonNull
  public Map<ServerName, List<RegionInfo>> retainAssignment(Map<RegionInfo,
      ServerName> regions, List<ServerName> servers) throws HBaseIOException {
    if (LOG.isTraceEnabled()) {
      LOG.trace("retainAssignment() called. Regions : {} ; Servers : {}", regions, servers);
    }
    Map<ServerName, List<RegionInfo>> assignments = new TreeMap<>();
    ListMultimap<String, RegionInfo> multimap = ArrayListMultimap.create();

    for (RegionInfo region : regions.keySet()) {
      String az = getAZForRegion(region);
      multimap.put(az, region);
    }

    for (String az : multimap.keySet()) {
      Map<RegionInfo, ServerName> currentAssignmentMap = new TreeMap<>();
      List<RegionInfo> regionList = multimap.get(az);
      // If getAZInfo returns null for a zone, filterOfflineServers yields an empty list, and that
      // zone's regions are parked below.
      List<ServerName> serverOnlineInCurrentAZ = filterOfflineServers(
          azManager.getAZInfo(az), servers);
      for (RegionInfo region : regionList) {
        currentAssignmentMap.put(region, regions.get(region));
      }
      if (LOG.isTraceEnabled()) {
        LOG.trace("InternalBalancer's retainAssignment called with currentAssignmentMap = {} ; Servers = {}",
          currentAssignmentMap, serverOnlineInCurrentAZ);
      }
      if (serverOnlineInCurrentAZ.size() > 0 ) {
        Map<ServerName, List<RegionInfo>> result =
          this.internalBalancer.retainAssignment(currentAssignmentMap, serverOnlineInCurrentAZ);
        if (LOG.isTraceEnabled()) {
          LOG.trace("Assignments identified by internalBalancer's retainAssignment() : {}", result);
        }
        result.forEach((serverName, regionInfos) ->
          assignments.computeIfAbsent(serverName, s -> new ArrayList<>()).addAll(regionInfos));
      } else {
        if (LOG.isDebugEnabled()) {
          LOG.debug("No available servers for az {} to assign regions: {}", az,
            RegionInfo.getShortNameToLog(regionList));
        }
        assignments.computeIfAbsent(BOGUS_SERVER_NAME, s -> new ArrayList<>()).addAll(regionList);
      }
    }

    if (LOG.isTraceEnabled()) {
      LOG.trace("Assignments identified by retainAssignment() : {}", assignments);
    }
    return assignments; 
  }

  /**
   * Returns BOGUS_AZ when the region has no recorded server or sits on either bogus server,
   * compared by hostname. Otherwise the hostname is matched to a zone ignoring case, and a
   * hostname with no zone raises an error instead of falling back.
   */
  private String getAZForRegion(RegionInfo region) throws HBaseIOException {
    ServerName serverName = services.getAssignmentManager().getRegionStates().getRegionAssignments()
      .get(region);
    String az ;
    if (null != serverName && !BOGUS_SERVER_NAME.getHostname().equals(
        serverName.getAddress().getHostname()) && !AZManager.BOGUS_UNHEALTHY_AZ_SERVER.getHostname()
        .equals(serverName.getAddress().getHostname())) {
      az = azManager.getAZNameIgnoringCase(serverName.getAddress().getHostname());
      if (az == null) {
        throw new HBaseIOException("No AZ identified for this server, ensure this server " +
            serverName.getAddress().getHostname() + " has an entry in the script");
      }
    } else {
      az = BOGUS_AZ;
    }
    return az;
  }

  @Override
  public ServerName randomAssignment(RegionInfo region, List<ServerName> servers)
      throws HBaseIOException {
    if (LOG.isTraceEnabled()) {
      LOG.trace("randomAssignment() called. Region : {} ; Servers : {}", region, servers);
    }
    Map<RegionInfo, Set<ServerName>> regionToFavoredNodes = new HashMap<>();
    List<Pair<RegionInfo, ServerName>> directPairsBasedOnLocality = Lists.newArrayList();
    List<Pair<List<RegionInfo>, List<ServerName>>> azWiseGroupedAssignments =
        Lists.newArrayList();
    // The single region goes through the same zone logic as a batch, so its zone reflects the
    // replicas of it already counted in the cluster built from these servers.
    generateAZWiseAssignments(Lists.newArrayList(region), servers, directPairsBasedOnLocality,
        regionToFavoredNodes, azWiseGroupedAssignments);

    if (LOG.isTraceEnabled()) {
      LOG.trace("Pairs generated by AZAwareBalancer : ");
      for (Pair<List<RegionInfo>, List<ServerName>> pair : azWiseGroupedAssignments) {
        LOG.trace("Regions : {} ; Servers : {}", pair.getFirst(), pair.getSecond());
      }
    }

    // If there were locality based pairing, simply return it as we would have regionToFavoredNodes
    // as well, but, if we don't get that, we need to evaluate further using the logic below.
    if (!directPairsBasedOnLocality.isEmpty()) {
      // Only one region was passed in, so the first pair is its pair. It may come from block
      // locality or from taking over a secondary's server in getAZByReplacingAnySecondary.
      ServerName targetServer = directPairsBasedOnLocality.get(0).getSecond();
      if (null != this.regionFinder) {
        addFavoredNodeForRegion(region, targetServer, regionToFavoredNodes);
        trackRegionsHavingReplicaLessThanAZNum(region, regionToFavoredNodes);
        updateFavoredNodeForRegion(regionToFavoredNodes);
      }
      return targetServer;
    }

    // The list is never empty, because generateAZWiseAssignments always appends the unhealthy
    // group last. With a single region, the first group is the one holding it: its zone group, the
    // BOGUS_AZ group, or, for a secondary with no zone, the unhealthy group itself.
    List<ServerName> filteredServers = azWiseGroupedAssignments.iterator().next().getSecond();
    ServerName serverName;
    // In that last case BOGUS_UNHEALTHY_AZ_SERVER is returned without asking the internal
    // balancer.
    if (filteredServers.size() == 1 && filteredServers.get(0).equals(AZManager.BOGUS_UNHEALTHY_AZ_SERVER)) {
      serverName = AZManager.BOGUS_UNHEALTHY_AZ_SERVER;
      LOG.trace("No valid servers identified for randomAssignment(), using " +
        "BOGUS_UNHEALTHY_AZ_SERVER for the region : {}", region);
    } else {
      serverName = this.internalBalancer.randomAssignment(region, filteredServers);
      LOG.trace("Server identified by internalBalancer's randomAssignment() : {}", serverName);
    }
    if (null != this.regionFinder) {
      addFavoredNodeForRegion(region, serverName, regionToFavoredNodes);
      trackRegionsHavingReplicaLessThanAZNum(region, regionToFavoredNodes);
      updateFavoredNodeForRegion(regionToFavoredNodes);
    }
    return serverName;
  }

  /**
   * Keys favored nodes by the default replica, so all replicas of a region share one set. Any
   * non-default replica passing through is reported to the AZManager as a moved secondary, even
   * when the target is null or bogus. Only real servers are added to the set.
   */
  private void addFavoredNodeForRegion(RegionInfo region, ServerName targetServer,
      Map<RegionInfo, Set<ServerName>> regionToFavoredNodes) {
    RegionInfo primaryRegion = RegionReplicaUtil.getRegionInfoForDefaultReplica(region);
    Set<ServerName> favoredNodes = regionToFavoredNodes.get(primaryRegion);
    if (null == favoredNodes) {
      favoredNodes = Sets.newHashSet();
      regionToFavoredNodes.put(primaryRegion, favoredNodes);
    }
    if (!RegionReplicaUtil.isDefaultReplica(region)) {
      this.azManager.addToSecondaryMovedRegionsSet(primaryRegion);
    }
    if (null != targetServer && !BOGUS_SERVER_NAME.equals(targetServer) &&
        !AZManager.BOGUS_UNHEALTHY_AZ_SERVER.equals(targetServer)) {
      favoredNodes.add(targetServer);
    }
  }

  /**
   * Pushes every collected set into the AZManager's favored nodes plan as a list, keyed by the
   * default replica. A set may be empty when all of its targets were bogus.
   */
  private void updateFavoredNodeForRegion(Map<RegionInfo, Set<ServerName>> regionToFavoredNodes) {
    for (Map.Entry<RegionInfo, Set<ServerName>> entry : regionToFavoredNodes.entrySet()) {
      azManager.getFavoredNodesPlan().updateFavoredNodesMap(
          RegionReplicaUtil.getRegionInfoForDefaultReplica(entry.getKey()),
          Lists.newArrayList(entry.getValue()));
    }
  }

  /**
   * Builds a cluster model from the given servers and regions, the configured zone proportions and
   * the online servers per zone, then lets populateAZToRegionMap decide a zone for each region.
   * Groups are emitted in the AZManager's zone order, each with that zone's online servers. They
   * are followed by a BOGUS_AZ group if any region got no zone, and always by the group to be
   * parked on BOGUS_UNHEALTHY_AZ_SERVER.
   */
  private void generateAZWiseAssignments(List<RegionInfo> regions,
      List<ServerName> servers,
      List<Pair<RegionInfo, ServerName>> directPairsBasedOnLocality,
      Map<RegionInfo, Set<ServerName>> regionToFavoredNodes,
      List<Pair<List<RegionInfo>, List<ServerName>>> azWiseGroupedAssignments) throws HBaseIOException {

    ListMultimap<String, RegionInfo> azToRegionInfosWithoutLocality =
      ArrayListMultimap.create();
    ListMultimap<String, ServerName> azToServerMap  = ArrayListMultimap.create();
    Cluster cluster = createCluster(servers, regions, this.azManager, false);
    if (LOG.isTraceEnabled()) {
      LOG.trace(cluster.toString());
    }
    double[] allowedProportionPerAZ = calculateAllowedProportionPerAZ(cluster);

    if (LOG.isTraceEnabled()) {
      LOG.trace("Maximum allowed replicas :");
      for (int i = 0; i < allowedProportionPerAZ.length; i++) {
        LOG.trace(cluster.azs[i] + " : " + allowedProportionPerAZ[i]);
      }
    }

    populateAZToServerMap(azToServerMap, servers);

    if (LOG.isTraceEnabled()) {
      LOG.trace("Servers identified per AZ :");
      for (Map.Entry<String,ServerName> entry : azToServerMap.entries()) {
        LOG.trace("AZ : {} ; Servers : {}", entry.getKey(), entry.getValue());
      }
    }

    List<RegionInfo> regionsToBeReplacedByPrimary = Lists.newArrayList();
    populateAZToRegionMap(regions, azToRegionInfosWithoutLocality, cluster, allowedProportionPerAZ,
        azToServerMap, regionToFavoredNodes, directPairsBasedOnLocality, regionsToBeReplacedByPrimary);

    if (LOG.isTraceEnabled()) {
      LOG.trace("Regions identified to be assigned per AZ :");
      for (Map.Entry<String,RegionInfo> entry : azToRegionInfosWithoutLocality.entries()) {
        LOG.trace("AZ : {} ; Regions : {}", entry.getKey(), entry.getValue());
      }
    }
    // Only zones that received regions without a locality pair produce a group; regions with a
    // locality pair are already in directPairsBasedOnLocality.
    for (String azKey: this.azManager.getAzToNodeMapping().keySet()) {
      if(!azToRegionInfosWithoutLocality.get(azKey).isEmpty()) {
        azWiseGroupedAssignments.add(Pair.newPair(
            azToRegionInfosWithoutLocality.get(azKey), azToServerMap.get(azKey)));
      }
    }
    List<RegionInfo> regionsOnBogusAZ = azToRegionInfosWithoutLocality.get(BOGUS_AZ);

    if (regionsOnBogusAZ.size() > 0) {
      azWiseGroupedAssignments.add(Pair.newPair(regionsOnBogusAZ,
          Lists.newArrayList(BOGUS_SERVER_NAME)));
    }

    // Appended unconditionally, so callers can rely on at least one group being present.
    azWiseGroupedAssignments.add(Pair.newPair(regionsToBeReplacedByPrimary,
        Lists.newArrayList(AZManager.BOGUS_UNHEALTHY_AZ_SERVER)));

    if (LOG.isTraceEnabled()) {
      LOG.trace("Generated AZ wise assignments {}", azWiseGroupedAssignments);
    }
  }

  /**
   * Decides a zone for each region in list order. Each region's per-zone replica count is one
   * array shared by all its replicas, so each placement increments it and later replicas of that
   * region see the change. loadPerAz is also incremented per placement, so zones fill in line with
   * existing load. reginToAZIndexMap remembers which zone each replica got in this pass, so that a
   * primary arriving later can take a zone from one of its secondaries.
   */
  private void populateAZToRegionMap(List<RegionInfo> regions,
                                     ListMultimap<String, RegionInfo> azToRegionInfosWithoutLocality,
                                     Cluster cluster,
                                     double[] allowedProportionPerAZ,
                                     ListMultimap<String, ServerName> azToServerMap,
                                     Map<RegionInfo, Set<ServerName>> regionToFavoredNodes,
                                     List<Pair<RegionInfo, ServerName>> directPairsBasedOnLocality,
                                     List<RegionInfo> regionsToBeReplacedByPrimary) throws HBaseIOException {
    Map<RegionInfo, Integer> reginToAZIndexMap = new HashMap<>();
    int[] loadPerAz = calculateRegionLoad(cluster);
    for (RegionInfo currentRegion : regions) {
      boolean serverFoundBasedOnLocality = false;
      String uniqueKey = createUniqueKey(currentRegion);
      // Replicas already present per zone for this region, keyed by its unique key; this array is
      // changed in place below.
      int[] currentReplicaCountPerAZ = cluster.regionToReplicaCountPerAZAndRegionLocations
        .get(uniqueKey).getFirst();
      int tableReplication;
      try {
        // Here a table descriptor failure aborts the whole assignment, unlike in
        // correctAssignments.
        tableReplication = getRegionReplication(currentRegion);
      } catch (IOException e) {
        throw new HBaseIOException(e);
      }

      int indexOfAZToBeFilled = getIndexOfAZToBeFilled(cluster, allowedProportionPerAZ,
          loadPerAz, currentReplicaCountPerAZ, tableReplication, azToServerMap);
      // No zone is left for this replica, either because the region already has its full replica
      // count in healthy zones or because the chosen zone has no online server. A primary must
      // still be placed, so it takes a secondary's zone or server; a secondary is set aside to be
      // parked on BOGUS_UNHEALTHY_AZ_SERVER.
      if (indexOfAZToBeFilled == -1 || azToServerMap.get(cluster.azs[indexOfAZToBeFilled]).size() == 0) {
        if (RegionReplicaUtil.isDefaultReplica(currentRegion)) {
          getAZByReplacingAnySecondary(azToRegionInfosWithoutLocality, cluster, directPairsBasedOnLocality,
            regionsToBeReplacedByPrimary, reginToAZIndexMap, currentRegion, tableReplication);
        } else {
          regionsToBeReplacedByPrimary.add(currentRegion);
        }
        continue;
      }
      loadPerAz[indexOfAZToBeFilled] += 1;
      String az = cluster.azs[indexOfAZToBeFilled];
      Integer regionIndex = cluster.regionsToIndex.get(currentRegion);
      // The primary is taken from the cluster model when the model knows it, otherwise derived
      // from the replica id, so locality lookup and favored nodes always work on a primary.
      RegionInfo primaryRegionInfo =
          (regionIndex != null && cluster.regionIndexToPrimaryIndex[regionIndex] != -1) ?
          cluster.regions[cluster.regionIndexToPrimaryIndex[regionIndex]] : null;
      if (null == primaryRegionInfo) {
        primaryRegionInfo = RegionReplicaUtil.getRegionInfoForDefaultReplica(currentRegion);
      }
      // If a high-locality server in the chosen zone holds no replica of this region, the region
      // is paired with it directly and skips the internal balancer.
      serverFoundBasedOnLocality = findServerBasedOnLocality(cluster, directPairsBasedOnLocality,
          currentRegion, serverFoundBasedOnLocality, uniqueKey, az, primaryRegionInfo);
      if (!serverFoundBasedOnLocality) {
        if (azToRegionInfosWithoutLocality.containsKey(az)) {
          azToRegionInfosWithoutLocality.get(az).add(currentRegion);
        } else {
          azToRegionInfosWithoutLocality.put(az, currentRegion);
        }
      }
      // Counted even for locality pairs, so the next replica of this region in this pass sees the
      // zone as taken.
      currentReplicaCountPerAZ[indexOfAZToBeFilled] += 1;
      reginToAZIndexMap.put(currentRegion, indexOfAZToBeFilled);
      if (null != this.regionFinder) {
        computeFavoredNodesFromReplicaLocations(cluster, regionToFavoredNodes, uniqueKey,
          primaryRegionInfo);
      }
    }
  }

 /**
  * Picks the zone for the next replica of a region, or returns -1 when none should get it. Zones
  * that are unhealthy or have no online server get proportion 0, and the replicas their base
  * placement would hold are subtracted from the replication. The base placement is then recomputed
  * over the healthy zones. Example: proportions {0.5, 0.3, 0.2}, replication 3 and zone 2 down
  * give base {1, 1, 1}, one compromised replica, and a health-based base of {1, 1, 0} for 2
  * replicas.
  */
 private int getIndexOfAZToBeFilled(Cluster cluster, double[] allowedProportionPerAZ,
      int[] loadPerAz, int[] currentReplicaCountPerAZ, int tableReplication,
      ListMultimap<String, ServerName> azToServerMap) {
    int compromisedReliability = 0;
    boolean areAllAZHealthy = true;
    int[] currentBasePlacements = calculateBasePlacements(allowedProportionPerAZ, tableReplication);
    List<Integer> healthyAZIndices = new ArrayList<>();
    double[] allowedProportionBasedOnHealth = new double[allowedProportionPerAZ.length];
    for (AZInfo azInfo : this.azManager.listAZInfos()) {
      Integer currAZIndex = cluster.azsToIndex.get(azInfo.getName());
      if (!azInfo.isHealthy() || (azToServerMap.get(azInfo.getName()).size() == 0)) {
        allowedProportionBasedOnHealth[currAZIndex] = 0;
        compromisedReliability += currentBasePlacements[currAZIndex];
        areAllAZHealthy = false;
      } else {
        healthyAZIndices.add(currAZIndex);
        allowedProportionBasedOnHealth[currAZIndex] = allowedProportionPerAZ[currAZIndex];
      }
    }

    int[] currentBasePlacementsBasedOnHealth;
    if (!areAllAZHealthy) {
      // overwrite the current base placements
      currentBasePlacementsBasedOnHealth = calculateBasePlacements(allowedProportionBasedOnHealth,
          tableReplication - compromisedReliability);
    } else {
      currentBasePlacementsBasedOnHealth = currentBasePlacements;
    }

    int currentReplicaCount = Arrays.stream(currentReplicaCountPerAZ).sum();
    int indexOfAZToBeFilled;

    // Only a fully replicated region with every zone healthy stops here. If any zone is down, the
    // decision goes to identifyNextAZForRegionPlacement, which may still return -1.
    if (tableReplication <= currentReplicaCount && areAllAZHealthy) {
      //all the replicas placed fine and all az's are healthy
      indexOfAZToBeFilled = -1;
    } else {
      indexOfAZToBeFilled = identifyNextAZForRegionPlacement(allowedProportionBasedOnHealth,
          currentReplicaCountPerAZ, tableReplication - compromisedReliability, loadPerAz,
          currentBasePlacementsBasedOnHealth, healthyAZIndices);
    }
    return indexOfAZToBeFilled;
  }

  /**
   * Walks the primary's top block locations from the region finder cache in order. It takes the
   * first server that is in the cluster model, resolves to the chosen zone and holds no replica of
   * this region. That server is added to the region's shared location set, so another replica of
   * the same region cannot be paired with it. Without a region finder, the flag passed in is
   * returned unchanged.
   */
  private boolean findServerBasedOnLocality(Cluster cluster,
                                            List<Pair<RegionInfo, ServerName>> directPairsBasedOnLocality,
                                            RegionInfo currentRegion, boolean serverFoundBasedOnLocality,
                                            String uniqueKey, String az, RegionInfo primaryRegionInfo) {
    if (null != this.regionFinder) {
      List<ServerName> topBlockLocations =
        this.regionFinder.getTopBlockLocationsFromCache(primaryRegionInfo);
      for (int i = 0; i < topBlockLocations.size(); i++) {
        Set<ServerName> favoredNodesFromCluster = cluster.regionToReplicaCountPerAZAndRegionLocations
          .get(uniqueKey).getSecond();
        ServerName topLocalityServer = topBlockLocations.get(i);
        if (cluster.serversToIndex.get(topLocalityServer.getAddress().toString()) != null &&
          az.equals(this.azManager.getAZName(topLocalityServer.getHostname())) &&
          !favoredNodesFromCluster.contains(topLocalityServer)) {
          directPairsBasedOnLocality.add(Pair.newPair(currentRegion, topLocalityServer));
          favoredNodesFromCluster.add(topLocalityServer);
          serverFoundBasedOnLocality = true;
          break;
        }
      }
    }
    return serverFoundBasedOnLocality;
  }

 /**
  * Counts the regions reported in each online server's metrics per zone index, leaving out servers
  * that resolve to the "default" zone. The result serves as the load signal when choosing among
  * candidate zones.
  */
 private int[] calculateRegionLoad(Cluster cluster) {
    int[] loadPerAz = new int[this.azManager.getAZCount()];
    services.getServerManager().getOnlineServers().forEach((serverName, serverMetrics) -> {
      String azName = this.azManager.getAZName(serverName.getHostname());
      if (!"default".equals(azName)) {
        loadPerAz[cluster.azsToIndex.get(azName)] += serverMetrics.getRegionMetrics().size();
      }
    });

    return loadPerAz;
  }

  /**
   * Unassigns a replica on the single-thread executor so the balancer call does not wait. The
   * replica is added to the AZ RIT queue in the finally block, so it is queued whether or not the
   * unassign call succeeded.
   */
  private void offlineReplicaRegionIfAssigned(final RegionInfo replicaRegionInfoToUnassign) {
    executor.submit(new Runnable() {
      @Override
      public void run() {
        try {
          services.getAssignmentManager().unassign(replicaRegionInfoToUnassign);
          LOG.info("Unassigning region {} is successful. It will be tracked by AZ RIT queue",
            replicaRegionInfoToUnassign);
        } catch (IOException e) {
          LOG.warn("Failed while unassigning region {}", replicaRegionInfoToUnassign, e);
        } finally {
          azManager.addToAzRitQueue(replicaRegionInfoToUnassign);
        }
      }
    });
  }

  /**
   * Finds room for a primary that got no zone, in three steps. First it looks through
   * reginToAZIndexMap for a replica that already received a zone earlier in this pass. The primary
   * takes over that zone, replacing the replica in the zone's list and dropping any locality pair,
   * and the replica is set aside for BOGUS_UNHEALTHY_AZ_SERVER. Failing that, it takes the server
   * of a replica already assigned in the cluster, pairing with it directly and unassigning that
   * replica asynchronously. Otherwise the primary goes to BOGUS_AZ.
   */
  private void getAZByReplacingAnySecondary(
    ListMultimap<String, RegionInfo> azToRegionInfosWithoutLocality, Cluster cluster,
    List<Pair<RegionInfo, ServerName>> directPairsBasedOnLocality,
    List<RegionInfo> regionsToBeReplacedByPrimary, Map<RegionInfo, Integer> reginToAZIndexMap,
    RegionInfo currentRegion, int tableReplication) {
    for(int i = 0; i < tableReplication; i++) {
      RegionInfo replicaRegionInfoToUnassign =
        RegionReplicaUtil.getRegionInfoForReplica(currentRegion, i);
      Integer indexOfAZForReplicaToBeRemoved =
        reginToAZIndexMap.remove(replicaRegionInfoToUnassign);
      if (indexOfAZForReplicaToBeRemoved != null) {
        regionsToBeReplacedByPrimary.add(replicaRegionInfoToUnassign);
        reginToAZIndexMap.put(currentRegion, indexOfAZForReplicaToBeRemoved);
        // get returns a live view of the multimap, so the remove and add change the zone's group
        // directly. The remove does nothing when the replica was placed by locality instead.
        azToRegionInfosWithoutLocality.get(cluster.azs[indexOfAZForReplicaToBeRemoved])
          .remove(replicaRegionInfoToUnassign);
        azToRegionInfosWithoutLocality.get(cluster.azs[indexOfAZForReplicaToBeRemoved])
          .add(currentRegion);
        directPairsBasedOnLocality.removeIf(
          pair -> pair.getFirst().equals(replicaRegionInfoToUnassign));
        return;
      }
    }
    for(int i = 0; i < tableReplication; i++) {
      RegionInfo replicaRegionInfoToUnassign =
        RegionReplicaUtil.getRegionInfoForReplica(currentRegion, i);
      Integer regionIndex = cluster.regionsToIndex.get(replicaRegionInfoToUnassign);
      // Only a replica that the cluster model shows on a server can give up its place.
      if (regionIndex != null && cluster.regionIndexToServerIndex[regionIndex] != -1) {
        ServerName serverName = cluster.servers[cluster.regionIndexToServerIndex[regionIndex]];
        directPairsBasedOnLocality.add(Pair.newPair(currentRegion, serverName));
        LOG.info("Unassigning the region {} to make place for primary", replicaRegionInfoToUnassign);
        offlineReplicaRegionIfAssigned(replicaRegionInfoToUnassign);
        // Remembers, keyed by the primary, the zone of the server that was taken over.
        reginToAZIndexMap.put(currentRegion, cluster.getAZForRegion(regionIndex));
        return;
      }
    }
    azToRegionInfosWithoutLocality.put(BOGUS_AZ, currentRegion);
    LOG.error("There is no secondary replica present, can not find any " +
      "replacement for primary {}", currentRegion);
 }

  /**
   * Adds every server holding a replica of the region, taken from the cluster model's location set
   * for the unique key, to the primary's favored set, creating the set on first use.
   */
  private void computeFavoredNodesFromReplicaLocations(Cluster cluster,
                                                       Map<RegionInfo, Set<ServerName>> regionToFavoredNodes,
                                                       String uniqueKey, RegionInfo primaryRegionInfo) {
    Set<ServerName> favoredNodesForPrimary = regionToFavoredNodes.get(primaryRegionInfo);
    if (null == favoredNodesForPrimary) {
      favoredNodesForPrimary = Sets.newHashSet();
      regionToFavoredNodes.put(primaryRegionInfo,
        favoredNodesForPrimary);
    }
    favoredNodesForPrimary.addAll(cluster.regionToReplicaCountPerAZAndRegionLocations
      .get(uniqueKey).getSecond());
  }

  /**
   * Returns the candidate zone index for the next replica, or -1. When the base placement sums to
   * less than the replication and the region already has at least the base count, the extra
   * replicas may go to any zone with a positive proportion. Otherwise only the zones with the
   * lowest fill of their base count are candidates. Candidates are then limited to
   * healthyAZIndices, and among several the zone least loaded relative to its proportion wins.
   */
  @VisibleForTesting
  public static int identifyNextAZForRegionPlacement(double[] allowedProportionPerAZ,
                                               int[] currentReplicaCountPerAz,
                                               int tableReplication, int[] loadPerAz,
                                               int[] currentBasePlacements,
                                               List<Integer> healthyAZIndices) {
    List<Integer> validAZs = new ArrayList<>();
    int baseReplicaCount = Arrays.stream(currentBasePlacements).sum();
    int currentReplicaCount = Arrays.stream(currentReplicaCountPerAz).sum();

    // Example: base {2, 1, 1} with replication 5 sums to 4, so once 4 replicas exist the fifth may
    // go to any zone with a positive proportion.
    if ((tableReplication - baseReplicaCount > 0) && ( currentReplicaCount >= baseReplicaCount)) {
      for (int azIndex = 0; azIndex < currentReplicaCountPerAz.length; azIndex++) {
        if (allowedProportionPerAZ[azIndex] > 0) {
          validAZs.add(azIndex);
        }
      }
    } else {
      findValidAZs(currentReplicaCountPerAz, currentBasePlacements, validAZs);
    }
    //we have all the valid AZs at this point, keep only the healthy ones
    validAZs = validAZs.stream().filter(az -> healthyAZIndices.contains(az)).collect(Collectors.toList());
    if (validAZs.size() == 0) {
      return -1;
    }
    if(validAZs.size() == 1) {
      // means that there is only one option
      return validAZs.get(0);
    }
    return calculateNextOptimalAZ(allowedProportionPerAZ, loadPerAz, validAZs);
  }


 /**
  * Collects the zones whose replica count, as a percentage of their base count, is lowest among
  * those below 100 percent. Zones with base 0 count as 100 percent, and full or over-full zones
  * are never chosen. Example: base {2, 1, 1} and counts {1, 0, 1} give 50, 0 and 100 percent. Zone
  * 0 is taken at 50, then replaced by zone 1 at 0, so only zone 1 remains.
  */
 private static void findValidAZs(int[] currentReplicaCountPerAz, int[] currentBasePlacements,
   List<Integer> validAZs) {
    float minReplicaPercentage = 100;
    //take arithmetic percentage
    float currentAZAllocationPercentage;
    for (int i = 0; i < currentBasePlacements.length; i++) {
      if (currentBasePlacements[i] == 0) {
        currentAZAllocationPercentage = 100;
      } else {
        currentAZAllocationPercentage =
          ((float) currentReplicaCountPerAz[i] / currentBasePlacements[i]) * 100;
      }
      //epsilon is used when there are multiple AZ's having the same allocation percentage
      if (currentAZAllocationPercentage >= 0 && currentAZAllocationPercentage < 100) {
        // A zone within EPSILON of the current minimum is added as a tie without moving the
        // minimum.
        if (Math.abs(currentAZAllocationPercentage - minReplicaPercentage) < EPSILON) {
          validAZs.add(i);
        } else if (currentAZAllocationPercentage < minReplicaPercentage) {
          minReplicaPercentage = currentAZAllocationPercentage;
          validAZs.clear();
          validAZs.add(i);
        }
      }
    }
  }

  /**
   * Scores each candidate as its share of the total load divided by its allowed proportion, and
   * returns the lowest, keeping the earlier one on equal scores. Example: loads {60, 40} with
   * proportions {0.5, 0.5} score 1.2 and 0.8, so zone 1 wins. Candidates with proportion 0 are
   * skipped, which leaves -1 when none remain.
   */
  private static int calculateNextOptimalAZ(double[] allowedProportionPerAZ, int[] loadPerAz,
      List<Integer> validAZs) {
    double currentLoad;
    double minLoad = Double.MAX_VALUE;
    int minLoadedAz = -1;
    int totalRegions = Arrays.stream(loadPerAz).sum();
    // With no load at all every score would be 0, so a random candidate is chosen instead.
    if (totalRegions == 0) {
      // no load yet, pick any of the valid AZs
      int position = (int)(Math.random() * validAZs.size());
      return validAZs.isEmpty() ? position : validAZs.get(position);
    }
    int currentAzIndex;
    for (Integer integer : validAZs) {
      currentAzIndex = integer;
      if (allowedProportionPerAZ[currentAzIndex] > 0) {
        currentLoad =
            (((double) loadPerAz[currentAzIndex] / totalRegions) / allowedProportionPerAZ[currentAzIndex]);
        if (currentLoad < minLoad) {
          minLoadedAz = currentAzIndex;
          minLoad = currentLoad;
        }
      }
    }
    return minLoadedAz;
  }

  /**
   * Gives each zone with a positive proportion one replica, then adds the floor of its proportion
   * times the replicas left after that first pass. Example: proportions {0.5, 0.3, 0.2} and
   * replication 5 start at {1, 1, 1}, which leaves 2. Adding floors 1, 0 and 0 gives {2, 1, 1},
   * summing to 4, and callers handle the remainder as extra replicas. When the replication is
   * below the number of positive zones, each still gets one, so the sum can exceed the
   * replication.
   */
  @VisibleForTesting
  public static int[] calculateBasePlacements(double[] allowedProportionPerAZ, int tableReplication) {
    int replicaCount = 0;
    int[] currentBasePlacements = new int[allowedProportionPerAZ.length];

    for (int i = 0; i < allowedProportionPerAZ.length; i++) {
      if (allowedProportionPerAZ[i] > 0) {
        currentBasePlacements[i] = 1;
        replicaCount++;
      }
    }
    for (int i = 0; i < allowedProportionPerAZ.length; i++) {
      if (tableReplication - replicaCount > 0 && allowedProportionPerAZ[i] > 0) {
        int floor = (int) Math.floor(allowedProportionPerAZ[i] * (tableReplication - replicaCount));
        currentBasePlacements[i] += floor;
      }
    }
    return currentBasePlacements;
  }

  /**
   * True only when the zone holds strictly more replicas of the region than its optimal count.
   */
  @VisibleForTesting
  public static boolean needsBalance(int[] currentOptimalPlacements,
      int[] currentReplicaCountPerAz, int azIndex) {
    if (currentReplicaCountPerAz[azIndex] > currentOptimalPlacements[azIndex]) {
      return true;
    }
    return false;
  }

 /**
  * Maps each zone known to the AZManager to the given servers whose hostname is listed for that
  * zone. For a zone with no online server, get later returns an empty list.
  */
 private void populateAZToServerMap(ListMultimap<String, ServerName> serverMap,
      List<ServerName> onlineServers) {
    for (String azKey: this.azManager.getAzToNodeMapping().keySet()) {
      AZInfo info = this.azManager.getAZInfo(azKey);
      serverMap.putAll(azKey, filterOfflineServers(info, onlineServers));
    }
  }

 private List<ServerName> filterOfflineServers(AZInfo azInfo, List<ServerName> onlineServers) {
    if (azInfo != null) {
      return filterServers(azInfo.getServers(), onlineServers);
    } else {
      LOG.warn("AZ Information found to be null. Some regions might be unassigned.");
      return Collections.emptyList();
    }
  }

  /**
   * Matches hostnames ignoring case and keeps the order of onlineServers. A server is added once
   * for each listed name it matches.
   */
  private List<ServerName> filterServers(Set<String> servers, List<ServerName> onlineServers) {
    ArrayList<ServerName> finalList = new ArrayList<>();
    for (ServerName onlineServer : onlineServers) {
      for (String server : servers) {
        if (server.compareToIgnoreCase(onlineServer.getAddress().getHostname()) == 0) {
          finalList.add(onlineServer);
        }
      }
    }
    return finalList; 
  }

  /**
   * Finds the replicas that push their zone above its optimal count and lists them under
   * BOGUS_SERVER_NAME. Regions without an index or server in the cluster, or whose table
   * replication cannot be read, are skipped. Each removed replica is also subtracted from its
   * region's shared per-zone count and location set, and from the zone load. A later replica of
   * the same region in the same zone is therefore judged against the reduced count, so only the
   * excess is removed.
   */
  private Map<ServerName, List<RegionInfo>> correctAssignments(Cluster cluster, List<RegionInfo> regionList) {
    Map<ServerName, List<RegionInfo>> correctAssignments =  new TreeMap<>();
    correctAssignments.put(BOGUS_SERVER_NAME, new LinkedList<>());
    double[] allowedProportionPerAZ = calculateAllowedProportionPerAZ(cluster);
    int[] regionLoad = calculateRegionLoad(cluster);
    for (RegionInfo regionInfo : regionList) {
      Integer regionIndex = cluster.regionsToIndex.get(regionInfo);
      String uniqueKey = createUniqueKey(regionInfo); 
      if (null == regionIndex || cluster.regionIndexToServerIndex[regionIndex] == -1) {
        continue;
      }
      int tableReplication;
      try {
        tableReplication = getRegionReplication(regionInfo);
      } catch (IOException e) {
        LOG.warn("Exception occurred while getting the table replication ", e);
        continue;
      }

      //Deducing current base placements is easy, what takes time to deduce is the extra
      // replicas that have been placed. Lets try to deduce them below.
      int[] currentBasePlacements = calculateBasePlacements(allowedProportionPerAZ, tableReplication);
      int compromisedReliability = 0;
      boolean areAllAZHealthy = true;
      double[] allowedProportionBasedOnHealth = new double[allowedProportionPerAZ.length];
      for (AZInfo azInfo : this.azManager.listAZInfos()) {
        Integer currAZIndex = cluster.azsToIndex.get(azInfo.getName());
        // Unlike getIndexOfAZToBeFilled, here a healthy zone with no online server keeps its
        // proportion.
        if (!azInfo.isHealthy()) {
          allowedProportionBasedOnHealth[currAZIndex] = 0;
          compromisedReliability += currentBasePlacements[currAZIndex];
          areAllAZHealthy = false;
        } else {
          allowedProportionBasedOnHealth[currAZIndex] = allowedProportionPerAZ[currAZIndex];
        }
      }
      int[] currentBasePlacementsBasedOnHealth;
      if (!areAllAZHealthy) {
        // overwrite the current base placements
        currentBasePlacementsBasedOnHealth = calculateBasePlacements(allowedProportionBasedOnHealth,
            tableReplication - compromisedReliability);
      } else {
        currentBasePlacementsBasedOnHealth = currentBasePlacements;
      }

      // Replicas not covered by the health-based base placement. Example: proportions {0.5, 0.3,
      // 0.2}, replication 5 and all zones healthy give base {2, 1, 1}, so 1 replica is left over
      // for the least loaded zone.
      int leftoverReplicasFromBase =
        tableReplication - compromisedReliability -  Arrays.stream(currentBasePlacementsBasedOnHealth).sum();

      // Every zone index of the cluster is a candidate for leftover replicas;
      // calculateNextOptimalAZ then skips zones with proportion 0.
      List<Integer> validAZs = new ArrayList<>(cluster.azsToIndex.values());
      int[] currentPlacements = cluster.regionToReplicaCountPerAZAndRegionLocations
        .get(uniqueKey).getFirst();
        
      // The load is copied and this region's own replicas are subtracted, so the zones where the
      // region already sits are not penalised when leftovers are placed.
      int[] tempLoad = new int[regionLoad.length];
      System.arraycopy(regionLoad, 0, tempLoad, 0, regionLoad.length);
      for (int azIndex = 0; azIndex < this.azManager.getAZCount(); azIndex++) {
	tempLoad[azIndex] -= currentPlacements[azIndex];
      }

      int[] optimalPlacement = getLoadAndHealthBasedOptimalPlacements(allowedProportionPerAZ,
          currentBasePlacements, allowedProportionBasedOnHealth,
          currentBasePlacementsBasedOnHealth, leftoverReplicasFromBase, validAZs, tempLoad);

      int azIndexForRegion = cluster.getAZForRegion(regionIndex);
      // The shared counts are decremented at once, so with two excess replicas in one zone the
      // second is checked against the reduced count.
      if (needsBalance(optimalPlacement, currentPlacements, azIndexForRegion)) {
	regionLoad[azIndexForRegion] -= 1;
        correctAssignments.get(BOGUS_SERVER_NAME).add(regionInfo);
        cluster.regionToReplicaCountPerAZAndRegionLocations.get(uniqueKey)
          .getFirst()[azIndexForRegion] -= 1;
        ServerName serverName = cluster.servers[cluster.regionIndexToServerIndex[regionIndex]];
        cluster.regionToReplicaCountPerAZAndRegionLocations.get(uniqueKey)
          .getSecond().remove(serverName);
      }
    }

    LOG.trace("correctAssignments : {}", correctAssignments);
    return correctAssignments;
  }

  /**
   * Starts from the health-based base. A zone with a configured proportion but a health-based base
   * of 0, which only happens when it is unhealthy, keeps its full base count, so replicas already
   * there are not treated as excess. Leftover replicas are then placed one at a time on the least
   * loaded healthy zone, and tempLoad is incremented each time so consecutive leftovers can
   * spread.
   */
  private int[] getLoadAndHealthBasedOptimalPlacements(double[] allowedProportionPerAZ,
      int[] currentBasePlacements, double[] allowedProportionBasedOnHealth,
      int[] currentBasePlacementsBasedOnHealth,
      int leftoverReplicasFromBase, List<Integer> validAZs, int[] tempLoad) {
        
    int[] optimalPlacement = new int[currentBasePlacementsBasedOnHealth.length];
    
    for (int i = 0; i < currentBasePlacementsBasedOnHealth.length; i++) {
      if (allowedProportionPerAZ[i] > 0 && currentBasePlacementsBasedOnHealth[i] == 0) { 
        optimalPlacement[i] = currentBasePlacements[i];
      } else {
        optimalPlacement[i] = currentBasePlacementsBasedOnHealth[i];
      }
    }
    
    for (int extraReplicas = 0; extraReplicas < leftoverReplicasFromBase; extraReplicas++) {
      int AZIndex = calculateNextOptimalAZ(allowedProportionBasedOnHealth, tempLoad, validAZs);
      optimalPlacement[AZIndex] += 1;
      tempLoad[AZIndex] += 1;
    }
    return optimalPlacement;
  }

  /**
   * The array is sized by the expression map and indexed by the cluster's zone index. Proportions
   * are the expression map values read as Double, and zones the cluster does not know stay 0, so
   * they never get replicas.
   */
  private double[] calculateAllowedProportionPerAZ(Cluster cluster) {
    double[] allowedProportionPerAZ = new double[this.azManager.getAzExpressionMap().size()];
    for (Map.Entry entry : this.azManager.getAzExpressionMap().entrySet()) {
      Integer azIndex = cluster.azsToIndex.get(entry.getKey());
      if (null != azIndex) {
        allowedProportionPerAZ[azIndex] = (Double) entry.getValue();
      }
    }
    return allowedProportionPerAZ;
  }

  /**
   * Creating the AZManager is what makes the balancer online. The zone to server mapping is then
   * loaded and the zone expression parsed, and a parse failure is rethrown as HBaseIOException.
   * The internal balancer class comes from hbase.az.grouploadbalancer.class, defaulting to
   * StochasticLoadBalancer. It is given the services, initialized and handed the stored cluster
   * metrics before super.initialize runs.
   */
  @Override
  public void initialize() throws HBaseIOException {
    this.azManager = new AZManager(config, this.rackManager, this.services);
    try {
      this.azManager.initAzServerMap();
      this.azManager.refreshCache(this.azManager.getAzExpression());
    } catch (ParseException e) {
      throw new HBaseIOException(e);
    }
    //initialize the internal balancer
    Class<? extends LoadBalancer> balancerClass =
        config.getClass("hbase.az.grouploadbalancer.class", StochasticLoadBalancer.class, LoadBalancer.class);
    // isAssignableFrom also matches subclasses of this balancer, and any of them is replaced by
    // the default load balancer class.
    if (this.getClass().isAssignableFrom(balancerClass)) {
      LOG.warn("The internal balancer of AZAwareBalancer cannot be itself, falling back to the default LoadBalancer class");
      balancerClass = LoadBalancerFactory.getDefaultLoadBalancerClass();
    }
    this.internalBalancer = ReflectionUtils.newInstance(balancerClass, config);
    this.internalBalancer.setMasterServices(this.services);
    this.internalBalancer.initialize();
    // clusterStatus may already have been set by setClusterMetrics before initialize; this passes
    // it on.
    this.internalBalancer.setClusterMetrics(this.clusterStatus);
    // Reuse the metrics balancer of the internal balancer when it has one.
    if (null != this.internalBalancer.getMetricsBalancer()) {
      this.metricsBalancer = this.internalBalancer.getMetricsBalancer();
    }
    super.initialize();
  }

  /**
   * Becomes true as soon as initialize has created the AZManager; balanceCluster refuses to run
   * before then.
   */
  public boolean isOnline() {
    return this.azManager != null;
  }

  @Override
  public void onConfigurationChange(Configuration conf) {
    super.onConfigurationChange(conf);
    this.config = conf;

    if (this.internalBalancer != null) {
      this.internalBalancer.onConfigurationChange(conf);
    }

    // azManager is used without a null check, so this requires initialize to have run. The new
    // configuration is passed to the AZManager's zone expression.
    this.azManager.updateAZExpression(conf);
  }

  @Override
  public void postMasterStartupInitialize() {
    super.postMasterStartupInitialize();
    internalBalancer.postMasterStartupInitialize();
    // Population of the AZ RIT queue in the AZManager is switched on only after master startup.
    azManager.setPopulateRitQueueFlag(true);
  }

  @Override
  public LoadBalancer getInternalBalancer() {
    return internalBalancer;
  }

  @Override
  public void updateBalancerStatus(boolean status) {
    super.updateBalancerStatus(status);
    // Requires initialize to have created the internal balancer.
    this.internalBalancer.updateBalancerStatus(status);
  }

  @Override
  public void stop(String why) {
    super.stop(why);
    LOG.info("AZAwareBalancer stop requested: {}", why);
    // Stops the replica unassign executor; shutdown still lets tasks already submitted run to
    // completion.
    if (executor != null) {
      executor.shutdown();
    }
    if (this.azManager != null) {
      azManager.shutdownExecutor();
    }
  }
}
