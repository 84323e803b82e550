/*
 * Starts three redis-server processes in cluster mode on free loopback ports and waits until each
 * answers PING. It then joins them with redis-cli --cluster create as masters with no replicas,
 * and waits until every node reports cluster_state:ok. nodes() turns the recorded ports into a
 * seed list for cluster clients, and close() stops the processes. The servers and ports lists fill
 * in the same order during construction and are not changed afterwards.
 */
package org.apache.hadoop.hive.metastore.cache.redis;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import redis.clients.jedis.Jedis;

/**
 * A Redis cluster of three masters on loopback ports, run from Debian's redis-server package
 * (redis-server and redis-cli on the PATH; .ci/run installs them).
 */
public class LocalRedisCluster implements AutoCloseable {
    /**
     * Kept so close can stop every node the constructor started.
     */
    private final List<Process> servers = new ArrayList<>();
    private final List<Integer> ports = new ArrayList<>();

    /**
     * dir receives each node's log and cluster config file, both named by port, so the three nodes
     * never share a file. Any wait that runs past 20 seconds ends the constructor with an
     * IOException.
     */
    public LocalRedisCluster(File dir) throws Exception {
        List<String> create = new ArrayList<>(List.of("redis-cli", "--cluster", "create"));
        for (int i = 0; i < 3; i++) {
            int port = freePort();
            // The cluster bus needs a port of its own, so each node takes two free ports.
            int busPort = freePort();
            ports.add(port);
            // With --save "" and --appendonly no, a node keeps its data only in memory.
            servers.add(new ProcessBuilder("redis-server", "--port", String.valueOf(port), "--bind", "127.0.0.1",
                    "--cluster-enabled", "yes", "--cluster-port", String.valueOf(busPort),
                    "--cluster-config-file", "nodes-" + port + ".conf", "--dir", dir.getPath(),
                    "--save", "", "--appendonly", "no")
                    .redirectErrorStream(true).redirectOutput(new File(dir, "redis-" + port + ".log")).start());
            create.add("127.0.0.1:" + port);
        }
        // Creating the cluster needs every node to accept connections first.
        for (int port : ports) {
            waitFor(() -> ping(port), "redis-server on port " + port);
        }
        // With zero replicas all three nodes become masters and share the hash slots.
        // --cluster-yes answers the tool's confirmation prompt.
        create.addAll(List.of("--cluster-replicas", "0", "--cluster-yes"));
        Process cli = new ProcessBuilder(create).redirectErrorStream(true).start();
        // The output is read to its end before waitFor, so the tool can't stall on a full pipe. On
        // failure the output goes into the exception.
        String output = new String(cli.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (cli.waitFor() != 0) {
            throw new IOException("redis-cli --cluster create failed: " + output);
        }
        // Slot assignments can still be spreading between nodes after the tool exits, so each node
        // is polled until it reports a working cluster.
        for (int port : ports) {
            waitFor(() -> {
                try (Jedis jedis = new Jedis("127.0.0.1", port)) {
                    return jedis.clusterInfo().contains("cluster_state:ok");
                }
            }, "cluster state ok on port " + port);
        }
    }

    /** host:port of every node, comma-separated. */
    public String nodes() {
        StringBuilder nodes = new StringBuilder();
        for (int port : ports) {
            nodes.append(nodes.length() == 0 ? "" : ",").append("127.0.0.1:").append(port);
        }
        return nodes.toString();
    }

    /**
     * All processes are signalled before any is awaited, so they stop together. On a second call
     * they have already exited, and it returns at once.
     */
    @Override
    public void close() throws InterruptedException {
        for (Process server : servers) {
            server.destroy();
        }
        for (Process server : servers) {
            server.waitFor();
        }
    }

    private static boolean ping(int port) {
        try (Jedis jedis = new Jedis("127.0.0.1", port)) {
            return "PONG".equals(jedis.ping());
        } catch (RuntimeException e) {
            // A refused connection counts as not ready, so waitFor keeps polling.
            return false;
        }
    }

    /**
     * Unlike Supplier, this lets a check throw checked exceptions.
     */
    private interface Check {
        boolean ok() throws Exception;
    }

    /**
     * Polls every 100 ms for up to 20 seconds. An exception thrown by the check itself ends the
     * wait at once.
     */
    private static void waitFor(Check check, String what) throws Exception {
        long deadline = System.currentTimeMillis() + 20_000;
        while (!check.ok()) {
            if (System.currentTimeMillis() > deadline) {
                throw new IOException("timed out waiting for " + what);
            }
            Thread.sleep(100);
        }
    }

    private static int freePort() throws IOException {
        // Port 0 lets the system pick an unused port, which is freed again when the socket closes.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
