/*
 * Spreads region replicas across availability zones (AZs) by the per-AZ proportions held in the AZ
 * manager, and hands each AZ's share of regions and servers to an internal balancer. balanceTable
 * builds a cluster state for one table. correctAssignments then marks replicas that exceed the
 * optimal count for their AZ, and these get plans with no destination. groupAssignmentsAZWise
 * splits what remains by AZ, and each AZ's part goes to the internal balancer's balanceCluster.
 * roundRobinAssignment and randomAssignment go through generateAZWiseAssignments, which picks an
 * AZ for each replica, prefers high-locality servers and returns groups of regions and servers.
 * Favored nodes per primary are collected in a map and written to the AZ manager's favored-nodes
 * plan. initialize creates the AZ manager and the internal balancer, and the other paths depend on
 * both.
 */
package org.apache.hudi.org.apache.hadoop.hbase.master.balancer;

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
import org.apache.hadoop.util.ReflectionUtils;
import org.apache.hudi.org.apache.hadoop.hbase.ClusterMetrics;
import org.apache.hudi.org.apache.hadoop.hbase.HBaseIOException;
import org.apache.hudi.org.apache.hadoop.hbase.ServerName;
import org.apache.hudi.org.apache.hadoop.hbase.TableName;
import org.apache.hudi.org.apache.hadoop.hbase.client.RegionInfo;
import org.apache.hudi.org.apache.hadoop.hbase.client.RegionReplicaUtil;
import org.apache.hudi.org.apache.hadoop.hbase.client.TableDescriptor;
import org.apache.hudi.org.apache.hadoop.hbase.master.AZInfo;
import org.apache.hudi.org.apache.hadoop.hbase.master.AZManager;
import org.apache.hudi.org.apache.hadoop.hbase.master.LoadBalancer;
import org.apache.hudi.org.apache.hadoop.hbase.master.MasterServices;
import org.apache.hudi.org.apache.hadoop.hbase.master.RegionPlan;
import org.apache.hudi.org.apache.hadoop.hbase.security.visibility.ParseException;
import org.apache.hudi.org.apache.hadoop.hbase.util.Pair;
import org.apache.hudi.org.apache.hbase.thirdparty.com.google.common.collect.ArrayListMultimap;
import org.apache.hudi.org.apache.hbase.thirdparty.com.google.common.collect.ListMultimap;
import org.apache.hudi.org.apache.hbase.thirdparty.com.google.common.collect.Lists;
import org.apache.hudi.org.apache.hbase.thirdparty.com.google.common.collect.Maps;
import org.apache.hudi.org.apache.hbase.thirdparty.com.google.common.collect.Sets;
import org.apache.yetus.audience.InterfaceAudience;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@InterfaceAudience.Private
public class AZAwareBalancer extends BaseLoadBalancer implements AZGroupableBalancer {

  private static final Logger LOG = LoggerFactory.getLogger(AZAwareBalancer.class);
  /**
   * Tolerance used by findValidAZs: an AZ whose allocation percentage is within 0.1 of the current
   * minimum is added to the tied set instead of replacing it.
   */
  public static final double EPSILON = 0.1;
  /**
   * Set by loadConf and onConfigurationChange; initialize reads the internal balancer class from
   * it, so it must be loaded first.
   */
  private Configuration config;
  /**
   * Created by reflection in initialize; it receives one AZ's regions and servers at a time, and
   * configuration, metrics, master services and status calls are forwarded to it.
   */
  private LoadBalancer internalBalancer;
  /**
   * Key for regions whose current server is unknown or is a bogus placeholder, and for primaries
   * that found no secondary to replace; generateAZWiseAssignments pairs this key's regions with
   * BOGUS_SERVER_NAME.
   */
  private static final String BOGUS_AZ = "BOGUS_AZ";
  /**
   * A single thread, so the unassigns submitted by offlineReplicaRegionIfAssigned run one after
   * another, off the calling thread; stop shuts it down.
   */
  private ExecutorService executor = Executors.newSingleThreadExecutor();

  @Override
  public Configuration getConf() {
    return config;
  }

  @Override
  public void loadConf(Configuration conf) {
    // Stored before super.loadConf so getConf reflects the new configuration at once; the internal
    // balancer is null until initialize, hence the guard below.
    this.config = conf;
    super.loadConf(conf);
    if (internalBalancer != null) {
      internalBalancer.loadConf(conf);
    }
  }

  @Override
  public synchronized void updateClusterMetrics(ClusterMetrics sm) {
    super.updateClusterMetrics(sm);
    clusterStatus = sm;
    // The internal balancer only exists after initialize, so metrics arriving earlier update only
    // this balancer.
    if (internalBalancer != null) {
      internalBalancer.updateClusterMetrics(sm);
    }
  }

  @Override
  public void setMasterServices(MasterServices masterServices) {
    super.setMasterServices(masterServices);
    if (internalBalancer != null) {
      internalBalancer.setMasterServices(masterServices);
    }
  }

  @Override
  protected List<RegionPlan> balanceTable(TableName tableName,
      Map<ServerName, List<RegionInfo>> loadOfOneTable) {

    // isOnline is true only after initialize has built azManager, which every step below uses;
    // returning null means no plans for this table.
    if (!isOnline()) {
      LOG.error("{} is not online, unable to perform balance", this.getClass().getName());
      return null;
    }
    LOG.trace("balanceTable() called. Existing assignments : {} ", loadOfOneTable);
    // All regions of the table, across all servers, are flattened so the cluster state and
    // correctAssignments see every replica.
    List<RegionInfo> regionList = new ArrayList<>();
    for (Map.Entry<ServerName, List<RegionInfo>> assignments : loadOfOneTable.entrySet()) {
      regionList.addAll(assignments.getValue());
    }
    BalancerClusterState cluster = null;
    try {
      cluster = createCluster(new ArrayList<>(loadOfOneTable.keySet()),
        regionList, this.azManager, true);
    } catch (HBaseIOException e) {
      LOG.error("Create cluster error ",e);
      return null;
    }

    if (LOG.isTraceEnabled()) {
      LOG.trace(cluster.toString());
    }

    // correctAssignments also decrements the cluster's per-AZ replica counts and drops the servers
    // of replicas it marks misplaced, so later favored-node computation no longer counts those
    // locations.
    Map<ServerName, List<RegionInfo>> correctedState = correctAssignments(cluster, regionList);
    List<RegionPlan> regionPlans = new ArrayList<>();
    // Each misplaced replica gets a plan from its current server with no destination; the returned
    // list keeps them out of the per-AZ groups passed to the internal balancer.
    List<RegionInfo> misplacedRegions = addMisplacedRegionsToRegionPlans(cluster, correctedState,
      regionPlans);

    //Run internal balancer per group
    Map<ServerName, List<RegionInfo>>[] assignmentsToRebalance =
      groupAssignmentsAZWise(loadOfOneTable, cluster, misplacedRegions, regionPlans);

    try {
      // The same map and key are reused, each AZ's state overwriting the previous one, so every
      // balanceCluster call sees only that AZ's servers and regions.
      Map<TableName, Map<ServerName, List<RegionInfo>>> loadByTable = new HashMap<>();
      for (Map<ServerName, List<RegionInfo>> azWiseState : assignmentsToRebalance) {
        // Slots stay null for AZs that have none of this table's servers, and those are skipped.
        if (null != azWiseState) {
          loadByTable.put(tableName, azWiseState);
          // An IOException from any AZ aborts the whole call and discards plans already gathered,
          // including the misplaced ones, by returning null.
          List<RegionPlan> groupPlans = internalBalancer.balanceCluster(loadByTable);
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
    } catch (IOException e) {
      LOG.warn("Exception while balancing cluster.", e);
      return null;
    }

    // Favored nodes are maintained only when a region finder exists, since locality data comes
    // from it.
    if (null != this.regionFinder) {
      updateFavoredNodesOfPrimaries(cluster, regionPlans);
    }

    return regionPlans;
  }

  /**
   * Group assignments per AZ except the assignments that are already misplaced.
   * Regions on servers of the "default" AZ get a plan without destination.
   * @param existingAssignments
   * @param cluster
   * @param misplacedRegions
   * @param regionPlans
   * @return
   */
  private Map<ServerName, List<RegionInfo>>[] groupAssignmentsAZWise(
      Map<ServerName, List<RegionInfo>> existingAssignments, BalancerClusterState cluster,
      List<RegionInfo> misplacedRegions, List<RegionPlan> regionPlans) {

    //Array is indexed by the AZ index of the cluster
    Map<ServerName, List<RegionInfo>>[] assignmentsToRebalance =
        new HashMap[cluster.azs.length];
    // Results are indexed by the cluster's AZ index; servers in the "default" AZ are not grouped
    // at all.
    for (Map.Entry<ServerName, List<RegionInfo>> entry : existingAssignments.entrySet()) {
      String azName = azManager.getAZName(entry.getKey().getActualHostname());
      // Every region on a "default" AZ server gets a plan with no destination and is left out of
      // internal balancing.
      if ("default".equals(azName)) {
        entry.getValue()
            .forEach(regionInfo -> regionPlans.add(new RegionPlan(regionInfo, entry.getKey(), null)));
        continue;
      }
      // Looked up by name in the cluster's AZ index; a server whose AZ is missing from that index
      // would have no slot.
      Integer azIndex = cluster.azsToIndex.get(azName);
      if (assignmentsToRebalance[azIndex] == null) {
        assignmentsToRebalance[azIndex] = new HashMap<>();
      }
      List<RegionInfo> regionInfoList = entry.getValue();
      // The server's region list from existingAssignments is modified in place: misplaced
      // replicas, which already have plans, are removed so the internal balancer does not move
      // them again.
      regionInfoList.removeAll(misplacedRegions);
      if(assignmentsToRebalance[azIndex].containsKey(entry.getKey())){
        assignmentsToRebalance[azIndex].get(entry.getKey()).addAll(regionInfoList);
      }else {
        assignmentsToRebalance[azIndex].put(entry.getKey(), regionInfoList);
      }
    }

    return assignmentsToRebalance;
  }


  /**
   * For each plan, resolves the primary, seeds its favored set with the current replica locations
   * from the cluster, removes the plan's source, adds its destination and records under-replicated
   * primaries; the whole map is written to the favored-nodes plan at the end.
   */
  private void updateFavoredNodesOfPrimaries(BalancerClusterState cluster,
      List<RegionPlan> regionPlans) {

    Map<RegionInfo, Set<ServerName>> regionToFavoredNodes = new HashMap<>();

    for (RegionPlan regionPlan : regionPlans) {

      RegionInfo currentRegion = regionPlan.getRegionInfo();
      String uniqueKey = createUniqueKey(currentRegion);

      //Collect the current replica locations into the favored nodes of the primary
      Integer regionIndex = cluster.regionsToIndex.get(currentRegion);
      RegionInfo primaryRegionInfo;
      // A negative primary index or a region unknown to the cluster falls back to deriving the
      // default replica from the region itself.
      if (regionIndex != null && cluster.regionIndexToPrimaryIndex[regionIndex] >= 0) {
        primaryRegionInfo = cluster.regions[cluster.regionIndexToPrimaryIndex[regionIndex]];
      } else {
        primaryRegionInfo = RegionReplicaUtil.getRegionInfoForDefaultReplica(currentRegion);
      }
      computeFavoredNodesFromReplicaLocations(cluster, regionToFavoredNodes, uniqueKey,
          primaryRegionInfo);

      //The source of a move is no longer a favored node
      if (null != regionPlan.getSource()) {
        // Removal must follow the seeding above, because the source server is one of the replica
        // locations just added; doing it earlier would let addAll put it back.
        regionToFavoredNodes.get(primaryRegionInfo).remove(regionPlan.getSource());
      }

      // Misplaced regions have a null destination, which addFavoredNodeForRegion skips, so they
      // only lose their source here.
      addFavoredNodeForRegion(currentRegion, regionPlan.getDestination(), regionToFavoredNodes);
      trackRegionsHavingReplicaLessThanAZNum(currentRegion, regionToFavoredNodes);

    }

    updateFavoredNodeForRegion(regionToFavoredNodes);
  }

  private List<RegionInfo> addMisplacedRegionsToRegionPlans(BalancerClusterState cluster,
      Map<ServerName, List<RegionInfo>> correctedState, List<RegionPlan> regionPlans) {

    // The BOGUS_SERVER_NAME list always exists, since correctAssignments creates it before looking
    // at any region.
    List<RegionInfo> misplacedRegions = correctedState.get(LoadBalancer.BOGUS_SERVER_NAME);

    for (RegionInfo regionInfo : misplacedRegions) {
      // The index lookups rely on each misplaced region being known to the cluster and assigned,
      // which correctAssignments checks before marking it.
      ServerName serverName = cluster.servers[cluster.regionIndexToServerIndex[cluster.regionsToIndex
          .get(regionInfo)]];
      regionPlans.add(new RegionPlan(regionInfo, serverName, null));
    }

    return misplacedRegions;
  }

  /**
   * Assigns the regions AZ wise, delegating the per AZ assignment to the internal balancer.
   */
  @Override
  public Map<ServerName, List<RegionInfo>> roundRobinAssignment(List<RegionInfo> regions,
      List<ServerName> servers) throws HBaseIOException {
    // The caller's list is shuffled in place; the order decides which replicas claim AZ slots
    // first, because per-AZ load and replica counts grow as each region is placed.
    Collections.shuffle(regions);
    LOG.trace("roundRobinAssignment() called. Regions : {} ; Servers : {}", regions, servers);
    Map<RegionInfo, Set<ServerName>> regionToFavoredNodes = new HashMap<>();
    Map<ServerName, List<RegionInfo>> assignments = Maps.newHashMap();
    List<Pair<RegionInfo, ServerName>> directPairsBasedOnLocality = Lists.newArrayList();

    List<Pair<List<RegionInfo>, List<ServerName>>> azWiseGroupedAssignments =
        Lists.newArrayList();
    // Fills three outputs: direct region-to-server pairs from locality, favored nodes per primary,
    // and groups of regions with the servers they may use.
    generateAZWiseAssignments(regions, servers, directPairsBasedOnLocality, regionToFavoredNodes,
        azWiseGroupedAssignments);

    LOG.trace("Pairs generated by AZAwareBalancer : ");
    // Locality pairs bypass the internal balancer and go straight into the result.
    for (Pair<RegionInfo, ServerName> pair : directPairsBasedOnLocality) {
      assignments.computeIfAbsent(pair.getSecond(), s -> Lists.newArrayList()).add(pair.getFirst());
    }

    for (Pair<List<RegionInfo>, List<ServerName>> pair : azWiseGroupedAssignments) {
      LOG.trace("Regions : {} ; Servers : {}", pair.getFirst(), pair.getSecond());
      // A group whose only server is the unhealthy-AZ placeholder keeps its regions on that
      // placeholder. This includes the secondaries waiting for a primary, whose group
      // generateAZWiseAssignments always appends last, even when empty.
      if (pair.getSecond().size() == 1
          && AZManager.BOGUS_UNHEALTHY_AZ_SERVER.equals(pair.getSecond().get(0))) {
        assignments
            .computeIfAbsent(AZManager.BOGUS_UNHEALTHY_AZ_SERVER, s -> Lists.newArrayList())
            .addAll(pair.getFirst());
        LOG.trace(
            "No valid servers identified for roundRobinAssignment(), using BOGUS_UNHEALTHY_AZ_SERVER for the regions : {}",
            pair.getFirst());
        continue;
      }

      // All other groups, including the BOGUS_AZ group whose only server is BOGUS_SERVER_NAME, are
      // assigned by the internal balancer within their own server list.
      Map<ServerName, List<RegionInfo>> result =
          internalBalancer.roundRobinAssignment(pair.getFirst(), pair.getSecond());
      result.forEach((server, regionInfos) -> {
        assignments.computeIfAbsent(server, s -> Lists.newArrayList()).addAll(regionInfos);
        LOG.trace("Assignments identified by internalBalancer's roundRobinAssignment() : {} -> {}", server, regionInfos);
      });
    }

    LOG.trace("Pairs generated by AZAwareBalancer based on locality: {}", directPairsBasedOnLocality);
    if (null != this.regionFinder) {
      // Favored nodes are built from the final assignment, after the replica locations gathered
      // earlier; bogus servers are filtered out in addFavoredNodeForRegion.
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
   * Records the primary when the table has fewer replicas than there are AZs and its favored set
   * is still smaller than the AZ count, for example replication 2 with 3 AZs and 2 favored
   * servers. The favored set must already exist, which addFavoredNodeForRegion guarantees at every
   * call site.
   */
  private void trackRegionsHavingReplicaLessThanAZNum(RegionInfo regionInfo,
      Map<RegionInfo, Set<ServerName>> regionToFavoredNodes) {
    RegionInfo regionInfoForDefaultReplica =
        RegionReplicaUtil.getRegionInfoForDefaultReplica(regionInfo);
    try {
      if (getRegionReplication(regionInfoForDefaultReplica) < this.azManager.getAZCount()) {
        if (regionToFavoredNodes.get(regionInfoForDefaultReplica).size() < this.azManager
            .getAZCount()) {
          this.azManager.addToRegionsSetHavingReplicaLessThanAZNum(regionInfoForDefaultReplica);
        }
      }
    } catch (IOException e) {
      // A failed replication lookup only skips tracking; the assignment itself goes on.
      LOG.warn(
          "Error while fetching region replication of region : {}, will not be tracked for favored node updation",
          regionInfo, e);
    }
  }

  /**
   * Reads region replication from the table descriptor; a missing descriptor becomes an
   * IOException, which callers either wrap, skip or log.
   */
  protected int getRegionReplication(RegionInfo regionInfo) throws IOException {
    TableDescriptor htd =
        this.services.getTableDescriptors().get(regionInfo.getTable());
    if (htd == null) {
      throw new IOException("Error retrieving table descriptor from FileSystem");
    }
    return htd.getRegionReplication();
  }

  @Override
  @NonNull
  public Map<ServerName, List<RegionInfo>> retainAssignment(Map<RegionInfo, ServerName> regions,
      List<ServerName> servers) throws HBaseIOException {
    // Group all of the old assignments by their AZ.
    // Then, for each AZ, retain the assignments to best maintain data locality
    LOG.trace("retainAssignment() called. Regions : {} ; Servers : {}", regions, servers);
    // A TreeMap, so the result is ordered by ServerName.
    Map<ServerName, List<RegionInfo>> assignments = new TreeMap<>();

    ListMultimap<String, RegionInfo> azToRegion = ArrayListMultimap.create();
    // Build a list of regions by AZ
    for (RegionInfo region : regions.keySet()) {
      // Regions parked on the unhealthy-AZ placeholder stay there; every other region is grouped
      // by the AZ of the server the assignment manager currently records for it, not by the server
      // in the given map.
      if (regions.get(region).equals(AZManager.BOGUS_UNHEALTHY_AZ_SERVER)) {
        assignments.computeIfAbsent(AZManager.BOGUS_UNHEALTHY_AZ_SERVER,
            s -> new ArrayList<>())
            .add(region);
        continue;
      }
      String az = getAZForRegion(region);
      azToRegion.put(az, region);
    }

    for (String az : azToRegion.keySet()) {
      Map<RegionInfo, ServerName> currentAssignmentMap = new TreeMap<>();
      List<RegionInfo> regionList = azToRegion.get(az);

      //Filter offline servers in this AZ
      List<ServerName> serverOnlineInCurrentAZ =
          filterOfflineServers(this.azManager.getAZInfo(az), servers);

      for (RegionInfo region : regionList) {
        // The internal balancer gets the region's old server from the input map, so it can keep
        // locality within the AZ's online servers.
        currentAssignmentMap.put(region, regions.get(region));
      }

      LOG.trace("InternalBalancer's retainAssignment called with currentAssignmentMap = {} ; " +
          "Servers = {}", currentAssignmentMap, servers);
      if (serverOnlineInCurrentAZ.size() > 0) {
        Map<ServerName, List<RegionInfo>> result =
            internalBalancer.retainAssignment(currentAssignmentMap, serverOnlineInCurrentAZ);
        LOG.trace("Assignments identified by internalBalancer's retainAssignment() : {}", result);
        result.forEach((serverName, regionInfos) -> assignments.computeIfAbsent(serverName,
            s -> new ArrayList<>()).addAll(regionInfos));
      } else {
        if (LOG.isDebugEnabled()) {
          LOG.debug("No available servers for az {} to assign regions: {}",
              az, RegionInfo.getShortNameToLog(regionList));
        }
        // With no online server in the AZ, the regions go to BOGUS_SERVER_NAME instead of a server
        // in another AZ.
        assignments.computeIfAbsent(LoadBalancer.BOGUS_SERVER_NAME,
            s -> new ArrayList<>()).addAll(regionList);
      }
    }
    LOG.trace("Assignments identified by retainAssignment() : {}", assignments);
    return assignments;
  }


  private String getAZForRegion(RegionInfo region) throws HBaseIOException {

    // The AZ comes from the assignment manager's current region states; a missing server or a
    // bogus hostname yields BOGUS_AZ.
    ServerName serverName = this.services.getAssignmentManager().getRegionStates()
        .getRegionAssignments().get(region);
    String az;
    if (null != serverName &&
        !BOGUS_SERVER_NAME.getHostname().equals(serverName.getActualHostname()) &&
        !AZManager.BOGUS_UNHEALTHY_AZ_SERVER.getHostname().equals(serverName.getActualHostname())) {
      //AZ of the server currently hosting the region
      az = this.azManager.getAZNameIgnoringCase(serverName.getActualHostname());
      // A hosting server with no AZ mapping throws, which aborts the whole retainAssignment call.
      if (az == null) {
        throw new HBaseIOException("No AZ identified for this server, ensure this server "
            + serverName.getActualHostname() + " has an entry " +
            "in the topology script of switch mapping");
      }
    } else {
      az = BOGUS_AZ;
    }
    return az;
  }

  @Override
  public ServerName randomAssignment(RegionInfo region, List<ServerName> servers) throws HBaseIOException {
    // Runs the same AZ selection as roundRobinAssignment on a one-region list, then picks a single
    // server.
    LOG.trace("randomAssignment() called. Region : {} ; Servers : {}", region, servers);
    Map<RegionInfo, Set<ServerName>> regionToFavoredNodes = new HashMap<>();
    List<Pair<RegionInfo, ServerName>> directPairsBasedOnLocality = Lists.newArrayList();

    List<Pair<List<RegionInfo>, List<ServerName>>> azWiseGroupedAssignments =
        Lists.newArrayList();
    generateAZWiseAssignments(Lists.newArrayList(region), servers, directPairsBasedOnLocality,
        regionToFavoredNodes, azWiseGroupedAssignments);

    if (LOG.isTraceEnabled()) {
      LOG.trace("Pairs generated by AZAwareBalancer : ");
      for (Pair<List<RegionInfo>, List<ServerName>> pair : azWiseGroupedAssignments) {
        LOG.trace("Regions : {} ; Servers : {}", pair.getFirst(), pair.getSecond());
      }
    }

    //different approach for locality based server identification
    if (!directPairsBasedOnLocality.isEmpty()) {
      // A locality match decides the server directly; with one region there is at most one such
      // pair, unless a primary was paired with a secondary's server.
      ServerName targetServer = directPairsBasedOnLocality.get(0).getSecond();
      if (null != this.regionFinder) {
        addFavoredNodeForRegion(region, targetServer, regionToFavoredNodes);
        trackRegionsHavingReplicaLessThanAZNum(region, regionToFavoredNodes);
        updateFavoredNodeForRegion(regionToFavoredNodes);
      }
      return targetServer;
    }

    //Only the first group is used
    List<ServerName> filteredServers = azWiseGroupedAssignments.iterator().next().getSecond();
    ServerName serverName;
    // The placeholder is returned as the server itself rather than passed to the internal
    // balancer.
    if (filteredServers.size() == 1 &&
        filteredServers.get(0).equals(AZManager.BOGUS_UNHEALTHY_AZ_SERVER)) {
      serverName = AZManager.BOGUS_UNHEALTHY_AZ_SERVER;
      LOG.trace(
          "No valid servers identified for randomAssignment(), using BOGUS_UNHEALTHY_AZ_SERVER for the region : {}",
          region);
    } else {
      serverName = internalBalancer.randomAssignment(region, filteredServers);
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
   * Favored sets are keyed by the primary, so all replicas of a region share one set, created on
   * first use.
   */
  private void addFavoredNodeForRegion(RegionInfo region, ServerName targetServer,
      Map<RegionInfo, Set<ServerName>> regionToFavoredNodes) {
    RegionInfo primaryRegion = RegionReplicaUtil.getRegionInfoForDefaultReplica(region);
    Set<ServerName> favoredNodes = regionToFavoredNodes.get(primaryRegion);
    if (null == favoredNodes) {
      favoredNodes = Sets.newHashSet();
      regionToFavoredNodes.put(primaryRegion, favoredNodes);
    }

    //Keeping track of primaries whose secondary replicas were moved
    if (!RegionReplicaUtil.isDefaultReplica(region)) {
      // A secondary registers its primary in the moved-secondaries set even when its target is a
      // bogus server.
      this.azManager.addToSecondaryMovedRegionsSet(primaryRegion);
    }
    //Bogus servers are never recorded as favored nodes
    if (null != targetServer && !BOGUS_SERVER_NAME.equals(targetServer) &&
          !AZManager.BOGUS_UNHEALTHY_AZ_SERVER.equals(targetServer)) {
      favoredNodes.add(targetServer);
    }

  }

  /**
   * Writes each collected set to the favored-nodes plan as a list; the set is a HashSet, so the
   * list order follows no rule.
   */
  private void updateFavoredNodeForRegion(Map<RegionInfo, Set<ServerName>> regionToFavoredNodes) {
    for (Map.Entry<RegionInfo, Set<ServerName>> entry : regionToFavoredNodes.entrySet()) {
      this.azManager.getFavoredNodesPlan()
          .updateFavoredNodesMap(RegionReplicaUtil.getRegionInfoForDefaultReplica(entry.getKey()),
              Lists.newArrayList(entry.getValue()));
    }

  }

  /**
   * Generate assignments azWise
   * @param regions
   * @param servers
   * @param directPairsBasedOnLocality
   * @param regionToFavoredNodes
   * @param azWiseGroupedAssignments Output parameter which needs to be populated
   * @throws HBaseIOException
   */
  private void generateAZWiseAssignments(List<RegionInfo> regions, List<ServerName> servers,
      List<Pair<RegionInfo, ServerName>> directPairsBasedOnLocality,
      Map<RegionInfo, Set<ServerName>> regionToFavoredNodes,
      List<Pair<List<RegionInfo>, List<ServerName>>> azWiseGroupedAssignments)
      throws HBaseIOException {

    // Regions placed by locality never enter azToRegionMapWithoutLocality; it holds only regions
    // the internal balancer still has to place within an AZ.
    ListMultimap<String, RegionInfo> azToRegionMapWithoutLocality = ArrayListMultimap.create();
    ListMultimap<String, ServerName> azToServerMap = ArrayListMultimap.create();

    // Cluster state is built over the given servers and regions; its per-region replica counts and
    // location sets are changed in place by the steps below.
    BalancerClusterState cluster =
            createCluster(servers, regions, this.azManager, false);

    if (LOG.isTraceEnabled()) {
      LOG.trace(cluster.toString());
    }

    // Allowed proportions from the AZ expression, indexed by cluster AZ index; AZs absent from the
    // expression keep 0.
    double[] allowedProportionPerAZ =
            calculateAllowedProportionPerAZ(cluster);
    if (LOG.isTraceEnabled()) {
      LOG.trace("Maximum allowed replicas :");
      for (int i = 0; i < allowedProportionPerAZ.length; i++) {
        LOG.trace("{} : {}", cluster.azs[i], allowedProportionPerAZ[i]);
      }
    }

    //Online servers per AZ
    populateAZToServerMap(azToServerMap, servers);
    if (LOG.isTraceEnabled()) {
      LOG.trace("Servers identified per AZ :");
      for (Map.Entry<String, ServerName> entry : azToServerMap.entries()) {
        LOG.trace("AZ : {} ; Servers : {}", entry.getKey(), entry.getValue());
      }
    }

    // Secondaries that got no AZ, or whose slot a primary took, collect here and end on the
    // unhealthy-AZ placeholder.
    List<RegionInfo> regionsToBeReplacedByPrimary = Lists.newArrayList();

    populateAZToRegionMap(
      regions,
      azToRegionMapWithoutLocality,
      cluster,
      allowedProportionPerAZ,
      azToServerMap,
      regionToFavoredNodes,
      directPairsBasedOnLocality,
      regionsToBeReplacedByPrimary);

    if (LOG.isTraceEnabled()) {
      LOG.trace("Regions identified to be assigned per AZ :");
      for (Map.Entry<String, RegionInfo> entry : azToRegionMapWithoutLocality.entries()) {
        LOG.trace("AZ : {} ; Regions : {}", entry.getKey(), entry.getValue());
      }
    }

    for (String azKey : this.azManager.getAzToNodeMapping().keySet()) {
      // Guava's get returns an empty list for an absent key, so AZs that received no regions are
      // skipped; groups follow the key order of the AZ-to-node mapping.
      if (!azToRegionMapWithoutLocality.get(azKey).isEmpty()) {
        azWiseGroupedAssignments.add(
          Pair.newPair(azToRegionMapWithoutLocality.get(azKey), azToServerMap.get(azKey)));
      }
    }

    //Regions without an AZ are added with BOGUS_SERVER_NAME
    List<RegionInfo> regionsOnBogusAZ = azToRegionMapWithoutLocality.get(BOGUS_AZ);
    if (regionsOnBogusAZ.size() > 0) {
      azWiseGroupedAssignments.add(Pair.newPair(regionsOnBogusAZ,
          Lists.newArrayList(BOGUS_SERVER_NAME)));
    }

    //Adding regions that should be replaced by primary
    azWiseGroupedAssignments.add(
        Pair.newPair(regionsToBeReplacedByPrimary,
            Lists.newArrayList(AZManager.BOGUS_UNHEALTHY_AZ_SERVER)));
    LOG.trace("Generated AZ wise assignments {}", azWiseGroupedAssignments);
  }

  //Filling the AzToRegionMap
  private void populateAZToRegionMap(List<RegionInfo> regions,
      ListMultimap<String, RegionInfo> azToRegionInfosWithoutLocality, BalancerClusterState cluster,
      double[] allowedProportionPerAZ, ListMultimap<String, ServerName> azToServerMap,
      Map<RegionInfo, Set<ServerName>> regionToFavoredNodes,
      List<Pair<RegionInfo, ServerName>> directPairsBasedOnLocality,
      List<RegionInfo> regionsToBeReplacedByPrimary) throws HBaseIOException {

    // Records the AZ each region got in this round, so a primary later in the list can take over a
    // secondary's slot.
    Map<RegionInfo, Integer> reginToAZIndexMap = new HashMap<>();
    // Starts from regions per AZ on online servers and is raised by one per placement below, so
    // later regions favour less loaded AZs.
    int[] loadPerAz = calculateRegionLoad(cluster);

    for (RegionInfo currentRegion : regions) {
      boolean serverFoundBasedOnLocality = false;
      String uniqueKey = createUniqueKey(currentRegion);
      // This is the cluster's own array, not a copy; the increment further down makes later
      // replicas of the same region see the AZ as filled.
      int[] currentReplicaCountPerAZ =
              cluster.regionToReplicaCountPerAZAndRegionLocations.get(uniqueKey).getFirst();
      int tableReplication;
      try {
        // Any replication lookup failure aborts the whole assignment as an HBaseIOException.
        tableReplication = getRegionReplication(currentRegion);
      } catch (IOException e) {
        throw new HBaseIOException(e);
      }

      int indexOfAZToBeFilled = getIndexOfAZToBeFilled(
        cluster,
        allowedProportionPerAZ,
        loadPerAz,
        currentReplicaCountPerAZ,
        tableReplication,
        azToServerMap);
      // No usable AZ: secondaries wait for a primary replacement,
      // a primary takes the place of one of its secondaries
      if (indexOfAZToBeFilled == -1 ||
          azToServerMap.get(cluster.azs[indexOfAZToBeFilled]).size() == 0) {
          if(!RegionReplicaUtil.isDefaultReplica(currentRegion)) {
          regionsToBeReplacedByPrimary.add(currentRegion);
          continue;
        }else{
          getAZByReplacingAnySecondary(azToRegionInfosWithoutLocality, cluster,
            directPairsBasedOnLocality, regionsToBeReplacedByPrimary, reginToAZIndexMap,
            currentRegion, tableReplication);
          continue;
        }
      }

        // Counted before the locality lookup, so a replica placed directly on a local server still
        // adds to its AZ's load.
        loadPerAz[indexOfAZToBeFilled]++;

        String az = cluster.azs[indexOfAZToBeFilled];
        Integer regionIndex = cluster.regionsToIndex.get(currentRegion);
        RegionInfo primaryRegionInfo;
        // Same primary lookup as in updateFavoredNodesOfPrimaries; regions unknown to the cluster
        // derive their default replica.
        if (regionIndex != null && cluster.regionIndexToPrimaryIndex[regionIndex] != -1) {
          primaryRegionInfo = cluster.regions[cluster.regionIndexToPrimaryIndex[regionIndex]];
        } else {
          primaryRegionInfo = null;
        }
        if (null == primaryRegionInfo) {
          primaryRegionInfo = RegionReplicaUtil.getRegionInfoForDefaultReplica(currentRegion);
        }

        // Tries the primary's top block locations within the chosen AZ; a hit adds a direct pair
        // and extends the cluster's location set for this region.
        serverFoundBasedOnLocality =findServerBasedOnLocality(
          cluster,
          directPairsBasedOnLocality,
          currentRegion,
          serverFoundBasedOnLocality,
          uniqueKey,
          az,
          primaryRegionInfo);

        if (!serverFoundBasedOnLocality) {
          if (azToRegionInfosWithoutLocality.containsKey(az)) {
            azToRegionInfosWithoutLocality.get(az).add(currentRegion);
          } else {
            azToRegionInfosWithoutLocality.put(az, currentRegion);
          }
        }
        // Incremented whether or not locality found a server, since the replica occupies the AZ
        // either way.
        currentReplicaCountPerAZ[indexOfAZToBeFilled]++;
        reginToAZIndexMap.put(currentRegion, indexOfAZToBeFilled);

        // Runs after findServerBasedOnLocality, so a locality server just chosen is already among
        // the copied locations.
        if (null != this.regionFinder) {
          computeFavoredNodesFromReplicaLocations(cluster, regionToFavoredNodes,
          uniqueKey, primaryRegionInfo);
        }
      }
    }

  /**
   * Identifies the AZ that should receive the next replica of a region, taking the health of
   * the AZs into account. Returns -1 if no AZ needs to be filled.
   * @param cluster
   * @param allowedProportionPerAZ
   * @param loadPerAz
   * @param currentReplicaCountPerAZ
   * @param tableReplication
   * @param azToServer
   * @return
   */
  private int getIndexOfAZToBeFilled(BalancerClusterState cluster, double[] allowedProportionPerAZ,
      int[] loadPerAz, int[] currentReplicaCountPerAZ, int tableReplication,
      ListMultimap<String, ServerName> azToServer) {

    // Sum of base placements belonging to unhealthy AZs, or to AZs without online servers; those
    // replicas are taken out of the target replication.
    int compromisedReliability = 0;
    boolean areAllAZHealthy = true;
    //Number of replicas expected per AZ
    int[] currentBasePlacements =
        calculateBasePlacements(allowedProportionPerAZ, tableReplication);

    //healthy and non healthy AZ
    List<Integer> healthyAZIndices = new ArrayList<>();

    // Proportions with unhealthy AZs set to 0. Example: proportions [0.5,0.3,0.2], replication 5
    // gives base [2,1,1]. If AZ 2 is unhealthy, compromisedReliability is 1, and the base for 4
    // replicas over [0.5,0.3,0] is [1,1,0] plus floor(0.5*2)=1 and floor(0.3*2)=0, which is
    // [2,1,0].
    double[] allowedProportionBasedOnHealth = new double[allowedProportionPerAZ.length];
    for (AZInfo azInfo : this.azManager.listAZInfos()) {
      Integer currAZIndex = cluster.azsToIndex.get(azInfo.getName());

      // An AZ with no online server in azToServer is handled exactly like an unhealthy one.
      if (!azInfo.isHealthy() || azToServer.get(azInfo.getName()).size() == 0 ) {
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
      //CurrentBasePlacement based on health
      currentBasePlacementsBasedOnHealth = calculateBasePlacements(
          allowedProportionBasedOnHealth, tableReplication - compromisedReliability);

    } else {
      currentBasePlacementsBasedOnHealth = currentBasePlacements;
    }

    // Select region placements to AZs that needs to be filled
    int indexOfAZToBeFilled;
    int currentReplicaCount = Arrays.stream(currentReplicaCountPerAZ).sum();

    // With all AZs healthy and the replica count already at the table replication, -1 means
    // nothing is needed; with any unhealthy AZ a placement is always attempted.
    if (tableReplication > currentReplicaCount || !areAllAZHealthy) {
      indexOfAZToBeFilled = identifyNextAZForRegionPlacement(allowedProportionBasedOnHealth,
          currentReplicaCountPerAZ, tableReplication - compromisedReliability,
          loadPerAz, currentBasePlacementsBasedOnHealth, healthyAZIndices);
    } else {
      indexOfAZToBeFilled = -1;
    }

    return indexOfAZToBeFilled;
  }

  /**
   * Walks the primary's top block locations in order and takes the first server that is in the
   * cluster, lies in the target AZ and does not already hold a replica of this region.
   */
  private boolean findServerBasedOnLocality(BalancerClusterState cluster,
      List<Pair<RegionInfo, ServerName>> directPairsBasedOnLocality, RegionInfo currentRegion,
      boolean serverFoundBasedOnLocality, String uniqueKey, String az,
      RegionInfo primaryRegionInfo) {

    //identifying server based on locality.
    if (null != this.regionFinder) {
      List<ServerName> topBlockLocations =
              this.regionFinder.getTopBlockLocationsFromCache(primaryRegionInfo);
      for (int i = 0; i < topBlockLocations.size(); i++) {
        Set<ServerName> favoredNodesFromCluster =
                cluster.regionToReplicaCountPerAZAndRegionLocations.get(uniqueKey).getSecond();
        ServerName topLocalityServer = topBlockLocations.get(i);
        if (cluster.serversToIndex.get(topLocalityServer.getAddress()) != null
                && az.equals(this.azManager.getAZName(topLocalityServer.getActualHostname()))
                && !favoredNodesFromCluster.contains(topLocalityServer)) {
          directPairsBasedOnLocality.add(Pair.newPair(currentRegion, topLocalityServer));
          // Added to the cluster's location set so later replicas of the same region skip this
          // server.
          favoredNodesFromCluster.add(topLocalityServer);
          serverFoundBasedOnLocality = true;
          return serverFoundBasedOnLocality;
        }
      }
    }
    // Without a region finder or a match, the flag passed in is returned unchanged; the only
    // caller passes false.
    return serverFoundBasedOnLocality;
  }

  /**
   * Counts region metrics of every online server known to the server manager, not only the
   * cluster's servers; servers in the "default" AZ are left out.
   */
  private int[] calculateRegionLoad(BalancerClusterState cluster) {

    int[] loadPerAz = new int[this.azManager.getAZCount()];
    this.services.getServerManager().getOnlineServers().forEach((serverName, serverMetrics) -> {
      String azName = this.azManager.getAZName(serverName.getActualHostname());
      if (!"default".equals(azName)) {
        loadPerAz[cluster.azsToIndex.get(azName)] +=
          serverMetrics.getRegionMetrics().size();
      }
    });
    return loadPerAz;
  }

  //Unassigns the replica asynchronously and tracks it in the AZ RIT queue
  private void offlineReplicaRegionIfAssigned(RegionInfo replicaRegionInfoToUnassign) {
    // The unassign runs on the executor, so the caller does not wait for it.
    executor.submit(new Runnable() {
      @Override
      public void run() {
        try {
          services.getAssignmentManager().unassign(replicaRegionInfoToUnassign);
          LOG.info("Unassigning region {} is successful. It will be tracked by AZ RIT queue",
            replicaRegionInfoToUnassign);
        } catch (IOException e) {
          LOG.warn("Failed while unassigning region {}", replicaRegionInfoToUnassign, e);
          return;
        } finally {
          // In finally, so the replica is queued whether or not the unassign succeeded; the return
          // in catch does not skip it.
          azManager.addToAzRitQueue(replicaRegionInfoToUnassign);
        }
      }
    });
  }

  //Gives the place of one of the secondaries to the primary
  private void getAZByReplacingAnySecondary(
      ListMultimap<String, RegionInfo> azToRegionInfosWithoutLocality, BalancerClusterState cluster,
      List<Pair<RegionInfo, ServerName>> directPairsBasedOnLocality,
      List<RegionInfo> regionsToBeReplacedByPrimary, Map<RegionInfo, Integer> reginToAZIndexMap,
      RegionInfo currentRegion, int tableReplication) {
    //first try a replica that got an AZ in this round
    for (int i = 0; i < tableReplication; i++) {
      // Replica index 0 is the primary itself, which is not yet in the map, so only secondaries
      // placed earlier in this round can match.
      RegionInfo replicaRegionInfoToUnassign =
              RegionReplicaUtil.getRegionInfoForReplica(currentRegion, i);
      Integer indexOfAZForReplicaToBeRemoved =
              reginToAZIndexMap.remove(replicaRegionInfoToUnassign);
      if (indexOfAZForReplicaToBeRemoved != null) {
        // The secondary moves to the placeholder list, and the primary takes its AZ index and its
        // place in that AZ's group.
        regionsToBeReplacedByPrimary.add(replicaRegionInfoToUnassign);
        reginToAZIndexMap.put(currentRegion, indexOfAZForReplicaToBeRemoved);
        azToRegionInfosWithoutLocality.get(cluster.azs[indexOfAZForReplicaToBeRemoved])
                .remove(replicaRegionInfoToUnassign);
        azToRegionInfosWithoutLocality.get(cluster.azs[indexOfAZForReplicaToBeRemoved])
                .add(currentRegion);
        // If the secondary had been placed by locality, its direct pair is dropped; the remove on
        // the AZ group then finds nothing, and the primary is still added to the group.
        directPairsBasedOnLocality.removeIf(
            pair -> replicaRegionInfoToUnassign.equals(pair.getFirst()));
        return;
      }
    }

    //otherwise take the server of an assigned secondary and unassign it
    for (int i = 0; i < tableReplication; i++) {
      RegionInfo replicaRegionInfoToUnassign =
        RegionReplicaUtil.getRegionInfoForReplica(currentRegion, i);
      // Otherwise a secondary already on a server in the cluster gives up that server: the primary
      // is paired with it directly and the secondary is unassigned asynchronously.
      Integer regionIndex = cluster.regionsToIndex.get(replicaRegionInfoToUnassign);
      if (regionIndex != null && cluster.regionIndexToServerIndex[regionIndex] != -1) {
        ServerName serverName = cluster.servers[cluster.regionIndexToServerIndex[regionIndex]];
        directPairsBasedOnLocality.add(Pair.newPair(currentRegion, serverName));
        LOG.info("Unassigning the region {} to make place for primary",
          replicaRegionInfoToUnassign);
        offlineReplicaRegionIfAssigned(replicaRegionInfoToUnassign);
        reginToAZIndexMap.put(currentRegion, cluster.getAZForRegion(regionIndex));
        return;
      }
    }

    // No secondary to replace: the primary goes under BOGUS_AZ and later ends on
    // BOGUS_SERVER_NAME.
    azToRegionInfosWithoutLocality.put(BOGUS_AZ, currentRegion);
    LOG.error("There is no secondary replica present," +
        " can not find any replacement for primary {}", currentRegion);
  }

  private void computeFavoredNodesFromReplicaLocations(BalancerClusterState cluster,
                                                       Map<RegionInfo, Set<ServerName>> regionToFavoredNodes, String uniqueKey,
                                                       RegionInfo primaryRegionInfo) {

    // Adds to the primary's favored set every server that currently holds a replica for this
    // unique key, creating the set if needed.
    Set<ServerName> favoredNodesForPrimary = regionToFavoredNodes.get(primaryRegionInfo);
    if (null == favoredNodesForPrimary) {
      favoredNodesForPrimary = Sets.newHashSet();
      regionToFavoredNodes.put(primaryRegionInfo, favoredNodesForPrimary);
    }

    favoredNodesForPrimary.addAll(
            cluster.regionToReplicaCountPerAZAndRegionLocations.get(uniqueKey).getSecond());
  }

  /**
   * Identifies the AZ for the next replica of a region.
   * Returns -1 if no healthy AZ can take it.
   * @param allowedProportionPerAZ
   * @param currentReplicaCountPerAz
   * @param tableReplication
   * @param loadPerAz
   * @param currentBasePlacements
   * @param healthyAZIndices
   * @return
   */
  public static int identifyNextAZForRegionPlacement(
      double[] allowedProportionPerAZ, int[] currentReplicaCountPerAz, int tableReplication,
      int[] loadPerAz, int[] currentBasePlacements,
      List<Integer> healthyAZIndices) {

    // Public and static. Picks the AZ for the next replica of a region from two candidate rules,
    // keeps only healthy AZs, and breaks ties by load.
    List<Integer> validAZs = new ArrayList<>();

    int baseReplicaCount = Arrays.stream(currentBasePlacements).sum();
    int currentReplicaCount = Arrays.stream(currentReplicaCountPerAz).sum();

    // With replicas beyond the base (for example base [2,1,0], sum 3, target 4) and at least 3
    // already placed, every AZ with a positive proportion is a candidate; otherwise only the
    // least-filled base slots are.
    if (tableReplication - baseReplicaCount > 0 && currentReplicaCount >= baseReplicaCount) {
      // if allocation already reached base level, any AZ with a non zero proportion is valid
      for (int azIndex = 0; azIndex < currentReplicaCountPerAz.length; azIndex++) {
        if (allowedProportionPerAZ[azIndex] > 0) {
          validAZs.add(azIndex);
        }
      }
    } else {
      findValidAZs(currentReplicaCountPerAz, currentBasePlacements, validAZs);
    }

    //Preference to healthy AZ
    validAZs =
        validAZs.stream().filter(healthyAZIndices::contains).collect(Collectors.toList());

    // Empty once unhealthy AZs are filtered out: the caller treats -1 as no usable AZ.
    if (validAZs.size() == 0) {
      return -1;
    } else if (validAZs.size() == 1) {
      return validAZs.get(0);
    }

    return calculateNextOptimalAZ(allowedProportionPerAZ, loadPerAz, validAZs);
  }

  //Collects the AZs whose base placement is least filled
  private static void findValidAZs(int[] currentPlacements, int[] currentBasePlacementBasedOnHealth,
      List<Integer> validAZs) {
    // Keeps the AZs with the lowest fill percentage below 100. Example: placements [1,0,0] against
    // base [2,1,0] give 50%, 0% and 100%, so only AZ 1 is valid; with [1,1,0] only AZ 0, at 50%,
    // remains.
    float minReplicaPercentage = 100;
    for (int i = 0; i < currentBasePlacementBasedOnHealth.length; i++) {
      float currentAZAllocationPercentage;
      // An AZ whose base placement is 0 is treated as full and can never be chosen here.
      if (currentBasePlacementBasedOnHealth[i] == 0) {
        //AZs without base placement are treated as full
        currentAZAllocationPercentage = 100;
      } else {
        currentAZAllocationPercentage =
            (float) currentPlacements[i] / currentBasePlacementBasedOnHealth[i] * 100;
      }

      if (currentAZAllocationPercentage >= 0 && currentAZAllocationPercentage < 100) {
        // A percentage within EPSILON of the minimum joins the set; a strictly lower one starts a
        // new set.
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

  private static int calculateNextOptimalAZ(double[] allowedProportionPerAZ, int[] loadPerAz,
      List<Integer> validAZs) {
    // With no load anywhere, one valid AZ is chosen at random.
    int totalRegions = Arrays.stream(loadPerAz).sum();
    if (totalRegions == 0) {
      return validAZs.get((int) (Math.random() * validAZs.size()));
    }

    int minLoadedAz = -1;
    double minLoad = Double.MAX_VALUE;
    for (int currentAzIndex : validAZs) {
      if (allowedProportionPerAZ[currentAzIndex] > 0) {
        // Load share divided by proportion. Example: loads [60,30,10] and proportions
        // [0.5,0.3,0.2] give 1.2, 1.0 and 0.5, so AZ 2 wins; on a tie the earlier AZ in validAZs
        // is kept.
        double currentLoad = (double) (loadPerAz[currentAzIndex]) / totalRegions /
          allowedProportionPerAZ[currentAzIndex];
        if (currentLoad < minLoad) {
          minLoadedAz = currentAzIndex;
          minLoad = currentLoad;
        }
      }
    }
    // Stays -1 if every valid AZ has proportion 0.
    return minLoadedAz;
  }

  /**
   * Public and static. Example: proportions [0.5,0.3,0.2] with replication 5 give 1 each, then
   * floor(0.5*2)=1 and floor of 0.6 and 0.4 to 0, which is [2,1,1]. Flooring can leave the sum
   * below the replication; with replication 2 over three positive AZs the result is [1,1,1], above
   * it.
   */
  public static int[] calculateBasePlacements(double[] allowedProportionPerAZ,
      int tableReplication) {

    int replicaCount = 0;

    int[] currentBasePlacements = new int[allowedProportionPerAZ.length];
    for (int i = 0; i < allowedProportionPerAZ.length; i++) {
      //Every AZ with a non zero proportion gets one replica
      if (allowedProportionPerAZ[i] > 0) {
        currentBasePlacements[i] = 1;
        replicaCount++;
      }
    }

    //The remaining replicas are distributed by proportion
    for (int i = 0; i < allowedProportionPerAZ.length; i++) {
      if (tableReplication - replicaCount > 0 && allowedProportionPerAZ[i] > 0) {
        int floor = (int) Math.floor(allowedProportionPerAZ[i] * (tableReplication - replicaCount));
        currentBasePlacements[i] += floor;
      }
    }
    return currentBasePlacements;
  }

  /**
   * True only when the AZ holds more replicas than its optimal count; an under-filled AZ never
   * counts as needing balance here.
   */
  public static boolean needsBalance(int[] currentOptimalPlacements, int[] currentReplicaCountPerAz,
      int azIndex) {

    if (currentReplicaCountPerAz[azIndex] > currentOptimalPlacements[azIndex]) {
      return true;
    }
    return false;
  }

  /**
   * For each AZ in the node mapping, adds the online servers whose hostname belongs to that AZ;
   * AZs without any add nothing.
   */
  private void populateAZToServerMap(ListMultimap<String, ServerName> serverMap, List<ServerName> onlineServers) {
    for (String azKey : this.azManager.getAzToNodeMapping().keySet()) {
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
   * Matches hostnames without regard to case and keeps the order of onlineServers; each online
   * server is compared with every name in the set.
   */
  private List<ServerName> filterServers(Set<String> servers, List<ServerName> onlineServers) {
    ArrayList<ServerName> finalList = new ArrayList<>();
    for (ServerName onlineServer : onlineServers) {
      for (String server : servers) {
        if (server.compareToIgnoreCase(onlineServer.getActualHostname()) == 0) {
          finalList.add(onlineServer);
        }
      }
    }
    return finalList;
  }

  private Map<ServerName, List<RegionInfo>> correctAssignments(BalancerClusterState cluster,
      List<RegionInfo> regionList) {
    // The BOGUS_SERVER_NAME entry is created up front so addMisplacedRegionsToRegionPlans can
    // always read it; a TreeMap orders entries by server.
    Map<ServerName, List<RegionInfo>> correctAssignments = new TreeMap<>();
    correctAssignments.put(LoadBalancer.BOGUS_SERVER_NAME, new LinkedList<>());

    // Per-AZ proportions from the AZ expression, computed once for all regions of the table.
    double[] allowedProportionPerAZ = calculateAllowedProportionPerAZ(cluster);
    //Number of regions per AZ, updated whenever a region is marked as misplaced
    int[] regionLoad = calculateRegionLoad(cluster);
    // Regions are checked in list order, so when several replicas of one region share an AZ, the
    // later ones in the list are marked once the count drops to the optimum.
    for (RegionInfo regionInfo : regionList) {
      Integer regionIndex = cluster.regionsToIndex.get(regionInfo);
      String uniqueKey = createUniqueKey(regionInfo);

      //Only regions currently assigned to a server
      if (null != regionIndex && cluster.regionIndexToServerIndex[regionIndex] != -1) {

        int tableReplication;
        try {
          tableReplication = getRegionReplication(regionInfo);
        } catch (IOException e) {
          LOG.warn("Exception occurred while getting the table replication ", e);
          // A region whose replication cannot be read is neither checked nor marked.
          continue;
        }

        int[] currentBasePlacements = calculateBasePlacements(allowedProportionPerAZ, tableReplication);

        int compromisedReliability = 0;
        boolean areAllAZHealthy = true;
        double[] allowedProportionBasedOnHealth = new double[allowedProportionPerAZ.length];
        for (AZInfo azInfo : this.azManager.listAZInfos()) {
          Integer currAZIndex = cluster.azsToIndex.get(azInfo.getName());
          // Only the health flag counts here; unlike getIndexOfAZToBeFilled, an AZ without online
          // servers is not treated as unhealthy.
          if (!azInfo.isHealthy()) {
            allowedProportionBasedOnHealth[currAZIndex] = 0;
            compromisedReliability += currentBasePlacements[currAZIndex];
            areAllAZHealthy = false;
            continue;
          } else {
            allowedProportionBasedOnHealth[currAZIndex] = allowedProportionPerAZ[currAZIndex];
          }

        }

        int[] currentBasePlacementsBasedOnHealth;
        if (!areAllAZHealthy) {
          currentBasePlacementsBasedOnHealth = calculateBasePlacements(allowedProportionBasedOnHealth,
              tableReplication - compromisedReliability);
        } else {
          currentBasePlacementsBasedOnHealth = currentBasePlacements;
        }
        // Replicas left after the health-based base. Example: replication 5, all healthy, base
        // [2,1,1]: 5 - 0 - 4 leaves 1 extra.
        int leftoverReplicasFromBase = tableReplication - compromisedReliability -
            Arrays.stream(currentBasePlacementsBasedOnHealth).sum();

        // All AZ indices of the cluster are candidates for the extra replicas.
        List<Integer> validAZs = new ArrayList<>(cluster.azsToIndex.values());
        int[] currentPlacements =
                cluster.regionToReplicaCountPerAZAndRegionLocations.get(uniqueKey).getFirst();

        //the region load without the replicas of this region
        int[] tempLoad = new int[regionLoad.length];
        // A fresh copy per region, minus this region's own replicas, so the region's current
        // placement does not count against the AZs it already uses.
        System.arraycopy(regionLoad, 0, tempLoad, 0, regionLoad.length);
        for(int azIndex=0; azIndex < this.azManager.getAZCount(); azIndex++) {
          tempLoad[azIndex] -= currentPlacements[azIndex];
        }
        int[] optimalPlacement = getLoadAndHealthBasedOptimalPlacements(allowedProportionPerAZ,
            currentBasePlacements, allowedProportionBasedOnHealth,
            currentBasePlacementsBasedOnHealth, leftoverReplicasFromBase,
            validAZs, tempLoad);

        // The AZ of the server now hosting this replica.
        int azIndexForRegion = cluster.getAZForRegion(regionIndex);

        if (needsBalance(optimalPlacement, currentPlacements, azIndexForRegion)) {
          // Decremented so the load used for later regions no longer counts this replica.
          regionLoad[azIndexForRegion] -= 1;
          correctAssignments.get(LoadBalancer.BOGUS_SERVER_NAME).add(regionInfo);
          //Reset the current placement right way
          cluster.regionToReplicaCountPerAZAndRegionLocations.get(uniqueKey).getFirst()
                  [azIndexForRegion] -= 1;
          // The replica's server is removed from the location set so favored-node computation
          // stops treating it as a replica location.
          ServerName serverName = cluster.servers[cluster.regionIndexToServerIndex[regionIndex]];
          cluster.regionToReplicaCountPerAZAndRegionLocations.get(uniqueKey).getSecond()
              .remove(serverName);
        }
      }
    }
    LOG.trace("correctAssignments : {}", correctAssignments);
    return correctAssignments;
  }

  //Optimal placement per AZ: health based base placement plus leftover replicas by load
  private int[] getLoadAndHealthBasedOptimalPlacements(double[] allowedProportionPerAZ,
      int[] currentBasePlacements, double[] allowedProportionBasedOnHealth,
      int[] currentBasePlacementsBasedOnHealth,
      int leftoverReplicasFromBase, List<Integer> validAZs, int[] regionLoad) {
    int[] optimalPlacement = new int[currentBasePlacementsBasedOnHealth.length];
    for (int i = 0; i < currentBasePlacementsBasedOnHealth.length; i++) {
      // An AZ with a positive proportion but no health-based base keeps its normal base count, so
      // replicas already there are not marked misplaced up to that count.
      if (allowedProportionPerAZ[i] > 0 && currentBasePlacementsBasedOnHealth[i] == 0) {
        optimalPlacement[i] = currentBasePlacements[i];
      } else {
        optimalPlacement[i] = currentBasePlacementsBasedOnHealth[i];
      }
    }

    for (int extraReplicas = 0; extraReplicas < leftoverReplicasFromBase; extraReplicas++) {
      // Each extra replica goes to the AZ with the lowest load share by health-based proportion;
      // raising its load right after spreads consecutive extras.
      int AZIndex = calculateNextOptimalAZ(allowedProportionBasedOnHealth, regionLoad, validAZs);
      optimalPlacement[AZIndex]++;
      regionLoad[AZIndex]++;
    }

    return optimalPlacement;
  }

  private double[] calculateAllowedProportionPerAZ(BalancerClusterState cluster) {
    // Sized by the number of AZ expressions and indexed by cluster AZ index; an expression whose
    // AZ has no cluster index leaves its slot at 0.
    double[] allowedProportionPerAZ = new double[this.azManager.getAzExpressionMap().size()];
    for (Map.Entry azExpression : this.azManager.getAzExpressionMap().entrySet()) {
      Integer azIndex = cluster.azsToIndex.get(azExpression.getKey());
      if (null != azIndex) {
        allowedProportionPerAZ[azIndex] = (Double) azExpression.getValue();
      }
    }

    return allowedProportionPerAZ;
  }

  @Override
  public void initialize() throws HBaseIOException {
    // The AZ manager must exist and have its server map and expression cache ready before any
    // balancing or assignment, since every path reads it.
    this.azManager = new AZManager(this.config, this.rackManager, this.services);
    try {
      this.azManager.initAzServerMap();
      this.azManager.refreshCache(this.azManager.getAzExpression());
    } catch (ParseException e) {
      throw new HBaseIOException(e);
    }

    // The internal balancer class comes from "hbase.az.grouploadbalancer.class", defaulting to
    // StochasticLoadBalancer.
    Class<? extends LoadBalancer> balancerClass = config.getClass(
        "hbase.az.grouploadbalancer.class", StochasticLoadBalancer.class,
        LoadBalancer.class);
    // True when the configured class is this class or a subclass of it, which would nest this
    // balancer inside itself; the default balancer class is used instead.
    if (getClass().isAssignableFrom(balancerClass)) {
      LOG.warn("The internal balancer of AZAwareBalancer cannot be itself, falling back to the default LoadBalancer class");
      balancerClass = LoadBalancerFactory.getDefaultLoadBalancerClass();
    }
    internalBalancer = (LoadBalancer) ReflectionUtils.newInstance(balancerClass, config);
    internalBalancer.setMasterServices(this.services);
    internalBalancer.initialize();
    // Metrics reported by the internal balancer become this balancer's metrics.
    if (null != internalBalancer.getMetricsBalancer()) {
      this.metricsBalancer = internalBalancer.getMetricsBalancer();
    }
    // The superclass is initialized last, after the AZ manager and the internal balancer exist.
    super.initialize();
  }

  /**
   * Only initialize sets azManager, so this stays false until initialize has run.
   */
  public boolean isOnline() {
    return azManager != null;
  }

  @Override
  public void onConfigurationChange(Configuration conf) {
    super.onConfigurationChange(conf);
    this.config = conf;
    if (internalBalancer != null) {
      internalBalancer.onConfigurationChange(conf);
    }
    // Reads azManager without a null check, so this needs initialize to have run.
    azManager.updateAZExpression(conf);
  }

  @Override
  public void postMasterStartupInitialize() {
    super.postMasterStartupInitialize();
    internalBalancer.postMasterStartupInitialize();
    // Set after both this balancer and the internal one have finished post-startup initialization.
    this.azManager.setPopulateRitQueueFlag(true);
  }

  @Override
  public LoadBalancer getInternalBalancer() {
    return internalBalancer;
  }

  @Override
  public void updateBalancerStatus(boolean status) {
    super.updateBalancerStatus(status);
    internalBalancer.updateBalancerStatus(status);
  }

  @Override
  public void stop(String why) {
    super.stop(why);
    LOG.info("AZAwareBalancer stop requested: {}", why);
    if(executor != null){
      // shutdown stops new unassign tasks but lets those already submitted run.
      executor.shutdown();
    }
    if(this.azManager != null){
      this.azManager.shutdownExecutor();
    }
  }

}
