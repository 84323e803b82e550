/*
 * Keeps an in-memory copy of the HDMS settings stored in ZooKeeper: a host list from the server_
 * children of /hdms, and properties parsed from /hdms/config. getInstance creates one instance per
 * process. Its constructor connects a Curator client, reads the current nodes once, then starts a
 * TreeCache whose listener keeps the hosts and properties in step with later adds, updates and
 * removals. Callers read URL paths and the hosting flag from the properties. getHdmsHost picks a
 * host for each request, at random or in turn, from a snapshot of the list. With an empty
 * ZooKeeper address no client is built and everything stays empty.
 */
package org.apache.hudi.common.config;

import com.huawei.us.common.random.UsSecureRandom;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.framework.recipes.cache.ChildData;
import org.apache.curator.framework.recipes.cache.TreeCache;
import org.apache.curator.framework.recipes.cache.TreeCacheEvent;
import org.apache.curator.retry.ExponentialBackoffRetry;
import org.apache.hudi.common.util.StringUtils;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/** Singleton instance to sync one ZK properties. */
public class ZKPropertiesConfiguration {

  private static final Logger LOG = LogManager.getLogger(ZKPropertiesConfiguration.class);

  /**
   * This flag is set only after the constructor returns, so a constructor that throws leaves it
   * false and the next getInstance tries again.
   */
  private static volatile boolean initialized = false;
  private static ZKPropertiesConfiguration instance;

  private static final int SESSION_TIMEOUT = 60000;
  private static final int CONNECTION_TIMEOUT = 10000;

  // znode for Hdms
  protected static final String ROOT_ON_ZK = "/hdms";
  // ${root_on_zk}/config
  protected static final String CONFIG_PATH_ON_ZK = "/hdms/config";
  // prefix of the host nodes: ${root_on_zk}/server_
  protected static final String HOST_PATH_ON_ZK = "/hdms/server_";

  private static final String HOSTING_ON = "all.hosting.on";
  private static final String DDL_URL = "ddl.url";
  private static final String COMMIT_URL = "commit.url";
  private static final String PLAN_URL = "plan.url";

  private String zkUrl;
  /**
   * The field is volatile because the listener thread swaps in new Properties objects that request
   * threads then read.
   */
  private volatile Properties hdmsProps = new Properties();
  /**
   * A copy-on-write list lets the listener add and remove hosts while other threads iterate over
   * it or copy it.
   */
  private List<String> hdmsHosts = new CopyOnWriteArrayList<>();
  private CuratorFramework client = null;
  /**
   * This round-robin counter is used only when no SecureRandom could be created.
   */
  private AtomicInteger atomicInteger = new AtomicInteger(0);
  private SecureRandom randomInstance;

  /**
   * The order matters: init creates the client that both the initial load and the listener use,
   * and both return early when the client is null.
   */
  private ZKPropertiesConfiguration(String zkUrl) {
    this.zkUrl = zkUrl;
    init();
    loadInitZKProps();
    addConfigurationChangeListener();
    try {
      randomInstance = UsSecureRandom.getInstance();
    } catch (NoSuchAlgorithmException e) {
      LOG.error("Failed init SecureRandom");
    }
  }

  /**
   * Later arguments are ignored once an instance exists.
   */
  public static synchronized ZKPropertiesConfiguration getInstance(String zkUrl) {
    if (!initialized) {
      instance = new ZKPropertiesConfiguration(zkUrl);
      initialized = true;
    }
    return instance;
  }

  private void init() {
    if (StringUtils.isNullOrEmpty(zkUrl)) {
      return;
    }

    if (client == null) {
      client =
          CuratorFrameworkFactory.builder()
              .connectString(zkUrl)
              .connectionTimeoutMs(CONNECTION_TIMEOUT)
              .sessionTimeoutMs(SESSION_TIMEOUT)
              .retryPolicy(new ExponentialBackoffRetry(1000, 10))
              .build();
      client.start();
      LOG.info("Init CuratorFramework client success");
    }
  }

  private void loadInitZKProps() {
    if (client == null) {
      LOG.info("Get curatorFramework client is null");
      return;
    }

    try {
      // A missing /hdms node leaves both the hosts and the properties empty after this load.
      if (client.checkExists().forPath(ROOT_ON_ZK) == null) {
        LOG.info("HdmsConfig on zk not exist");
        return;
      }
      // Only direct children are read: each server_ node's data is one host string, and config
      // holds properties text.
      for (String s : client.getChildren().forPath(ROOT_ON_ZK)) {
        if (s.startsWith("server_")) {
          byte[] hostBytes = client.getData().forPath(ROOT_ON_ZK + "/" + s);
          hdmsHosts.add(new String(hostBytes, StandardCharsets.UTF_8));
        }
        if ("config".equals(s)) {
          byte[] configBytes = client.getData().forPath(CONFIG_PATH_ON_ZK);
          loadProp(hdmsProps, configBytes);
        }
      }
    } catch (Exception e) {
      // Any ZooKeeper error stops the scan partway and keeps whatever was read before it.
      LOG.error("Read zk configuration failed", e);
    }
  }

  private void addConfigurationChangeListener() {
    if (client == null) {
      return;
    }

    // The cache covers /hdms and its whole subtree, and its events arrive on the cache's thread,
    // not the caller's.
    final TreeCache treeCache = new TreeCache(client, ROOT_ON_ZK);
    try {
      treeCache.start();
    } catch (Exception e) {
      LOG.error("Failed to TreeCache", e);
      // The start failure is rethrown, so the constructor and getInstance fail with it.
      throw new RuntimeException(e);
    }

    treeCache
        .getListenable()
        .addListener(
            (curatorClient, event) -> {
              ChildData currentNode = event.getData();
              // The cache also fires NODE_ADDED for nodes already present at start; hosts already
              // in the list are not added again.
              if (TreeCacheEvent.Type.NODE_ADDED.equals(event.getType())) {
                LOG.info("currentNode or childrenNode is added");
                updateProp(currentNode);
              } else if (TreeCacheEvent.Type.NODE_REMOVED.equals(event.getType())) {
                LOG.info("currentNode has been removed");
                // A removed config node clears all properties; a removed host node leaves the list.
                String removedPath = currentNode == null ? null : currentNode.getPath();
                if (CONFIG_PATH_ON_ZK.equals(removedPath)) {
                  hdmsProps = new Properties();
                } else if (removedPath != null && removedPath.startsWith(HOST_PATH_ON_ZK)
                    && currentNode.getData() != null) {
                  hdmsHosts.remove(new String(currentNode.getData(), StandardCharsets.UTF_8));
                }
              } else if (TreeCacheEvent.Type.NODE_UPDATED.equals(event.getType())) {
                // Updated config data replaces the properties; host data updates are only logged.
                LOG.info("currentNode has been modified");
                if (currentNode != null && CONFIG_PATH_ON_ZK.equals(currentNode.getPath())
                    && currentNode.getData() != null) {
                  Properties props = new Properties();
                  loadProp(props, currentNode.getData());
                  hdmsProps = props;
                }
              } else {
                LOG.info(
                    "Something else happened to the current node, eventType:" + event.getType());
              }
            });
  }

  /**
   * Config data is read again from ZooKeeper and loaded into the existing Properties, so new keys
   * merge over the current ones instead of replacing them. An event for /hdms itself matches
   * neither branch.
   */
  private void updateProp(ChildData currentNode) {
    try {
      String currentNodePath = currentNode.getPath();
      if (CONFIG_PATH_ON_ZK.equals(currentNodePath)) {
        byte[] bytes = client.getData().forPath(CONFIG_PATH_ON_ZK);
        loadProp(hdmsProps, bytes);
      }

      if (!StringUtils.isNullOrEmpty(currentNodePath)
          && currentNodePath.startsWith(HOST_PATH_ON_ZK)) {
        // The data is fetched again rather than taken from the event. If the node is gone by then,
        // the exception is logged and nothing is added.
        byte[] hostBytes = client.getData().forPath(currentNodePath);
        // Hosts are appended once; removal is handled by the listener.
        String host = new String(hostBytes, StandardCharsets.UTF_8);
        if (!hdmsHosts.contains(host)) {
          hdmsHosts.add(host);
        }
      }

    } catch (Exception e) {
      LOG.error("Read zk configuration failed", e);
    }
  }

  /**
   * On an IOException, the keys parsed so far stay in prop.
   */
  private void loadProp(Properties prop, byte[] bytes) {
    try (ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(bytes)) {
      prop.load(byteArrayInputStream);
    } catch (IOException e) {
      LOG.error("Read zk configuration failed", e);
    }
  }

  /**
   * The result is true only when all.hosting.on parses as true, ignoring case; an absent key or
   * any other text gives false.
   */
  public boolean hudiTableHostingOn() {
    Object oVal = hdmsProps.get(HOSTING_ON);
    return oVal != null && Boolean.parseBoolean(String.valueOf(oVal));
  }

  public String getDDLUrl() {
    return getString(DDL_URL);
  }

  public String getCommitUrl() {
    return getString(COMMIT_URL);
  }

  public String getPlanUrl() {
    return getString(PLAN_URL);
  }

  /**
   * This is the live list, not a copy, and it changes as the listener runs.
   */
  public List<String> getHdmsHosts() {
    return hdmsHosts;
  }

  public String getHdmsHost() {
    // The snapshot keeps size and get consistent even if the listener edits the list between them.
    List<String> hosts = new ArrayList<>(hdmsHosts);
    if (hosts.size() == 0) {
      return "";
    }
    // With the counter at 7 and three hosts, the round-robin index is 7 mod 3 = 1.
    int idx;
    if (randomInstance == null) {
      // The counter can overflow to negative after Integer.MAX_VALUE calls; floorMod keeps the
      // index non-negative.
      idx = Math.floorMod(atomicInteger.getAndIncrement(), hosts.size());
    } else {
      // nextInt returns 0 to Integer.MAX_VALUE - 1, so adding 1 cannot overflow. With three hosts,
      // a draw of 4 gives 5 % 3 = index 2.
      idx = (randomInstance.nextInt(Integer.MAX_VALUE) + 1) % hosts.size();
    }
    return hosts.get(idx);
  }

  /**
   * A missing key gives null rather than a default.
   */
  private String getString(String key) {
    Object oVal = hdmsProps.get(key);
    return oVal != null ? String.valueOf(oVal) : null;
  }
}
