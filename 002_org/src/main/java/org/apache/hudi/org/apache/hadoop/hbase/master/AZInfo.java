package org.apache.hudi.org.apache.hadoop.hbase.master;

import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.yetus.audience.InterfaceAudience;

/**
 * Contains an instance of AZ with all its Servers
 */
@InterfaceAudience.Private
public class AZInfo {
  private final String name;
  private final SortedSet<String> servers;
  public static final String DEFAULT_AZ = "default";
  private boolean isManualHealthUpdate = false;
  private boolean healthy = true;

  public AZInfo(String name) {
    this(name, new TreeSet<>());
  }

  /**
   * Copies the given servers into a new set, so later changes to the caller's set do not reach
   * this AZ. A null set gives an empty AZ.
   */
  AZInfo(String name, SortedSet<String> servers) {
    this.name = name;
    this.servers = servers == null ? new TreeSet<>() : new TreeSet<>(servers);
  }

  /**
   * Returns the healthiness of an AZ
   *
   * @return True if the AZ is healthy
   */
  public boolean isHealthy() {
    return healthy;
  }

  /**
   * Get Health Status of an AZ
   *
   * @return String health status
   */
  public String getHealthStatusString() {
    if (healthy) {
      return "HEALTHY";
    }
    return "UNHEALTHY";
  }

  /**
   * To check if current Health Status is set manually
   *
   * @return True if the AZ is Manually set
   */
  public boolean isManualHealthUpdate() {
    return isManualHealthUpdate;
  }

  /**
   * To update Health Status of an AZ
   *
   * @param healthStatus is used to store current health of AZ
   * @param force        is used to determine if the current status being updated
   *                     is automatic (force = false) or a Manual Health update (force =
   *                     true). A manual update to unhealthy marks the status as manually
   *                     set; a manual update to healthy clears that mark.
   */
  public void setHealthStatus(boolean healthStatus, boolean force) {
    // Only forced updates touch the manual flag. A forced unhealthy sets it and a forced healthy
    // clears it. Automatic updates leave the flag unchanged but still overwrite the health value.
    if (force) {
      if (healthStatus) { // Manual reset to healthy
        isManualHealthUpdate = false;
      } else {
        isManualHealthUpdate = true;
      }
    }
    healthy = healthStatus;
  }

  /**
   * To get Name of an AZ
   *
   * @return Name of an AZ
   */
  public String getName() {
    return this.name;
  }

  /**
   * To add Server to an AZ
   *
   * @param hostName host name of the server
   */
  public void addServer(final String hostName) {
    servers.add(hostName);
  }

  /**
   * To get list of servers which are members of this AZ
   *
   * @return set of servers which belong to an AZ
   */
  public Set<String> getServers() {
    // Returns the internal set itself, so additions or removals through it change this AZ's
    // membership.
    return servers;
  }

  /**
   * To Print current Zone
   */
  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("Name:");
    sb.append(name);
    sb.append(", ");
    sb.append("Health Status:");
    sb.append(getHealthStatusString());
    sb.append(", ");
    // Example output: "Name:az1, Health Status:HEALTHY,  Servers:[h1, h2]". The separator and this
    // label together give two spaces.
    sb.append(" Servers:");
    sb.append(servers);
    return sb.toString();
  }

}
