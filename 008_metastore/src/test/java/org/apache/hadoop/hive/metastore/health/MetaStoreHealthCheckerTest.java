/*
 * Writes a hive-site.xml for an in-memory Derby metastore on a free loopback port, starts that
 * metastore once on a daemon thread, and waits until the port takes connections. Most tests run
 * MetaStoreHealthChecker as a separate JVM, with a directory holding a hive-site.xml put first on
 * the classpath, and compare its exit code; copies of the site file each change one setting.
 * Another test runs the checker's probe thread in this JVM and watches a metrics gauge. The last
 * asks the pool factory which provider the settings choose. The site file location set through
 * MetastoreConf is process-wide and is cleared after all tests.
 */
package org.apache.hadoop.hive.metastore.health;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.sql.DataSource;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hive.metastore.HiveMetaStore;
import org.apache.hadoop.hive.metastore.conf.MetastoreConf;
import org.apache.hadoop.hive.metastore.datasource.BoneCPDataSourceProvider;
import org.apache.hadoop.hive.metastore.datasource.DataSourceProvider;
import org.apache.hadoop.hive.metastore.datasource.DataSourceProviderFactory;
import org.apache.hadoop.hive.metastore.datasource.HikariCPDataSourceProvider;
import org.apache.hadoop.hive.metastore.metrics.Metrics;
import org.apache.hadoop.hive.metastore.security.HadoopThriftAuthBridge;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A Hive 3.1 metastore on loopback, embedded with Derby (its JDBC pool comes from the project's
 * DataSourceProviderFactory), and the health checker against it: its main run as its own program, and its
 * probe thread.
 */
public class MetaStoreHealthCheckerTest {
    @TempDir
    static File dir;
    /**
     * Chosen once, written into the site file, and read back from it by every checker run.
     */
    private static int port;
    /**
     * Holds the base site file that the other site directories are copied from.
     */
    private static File confDir;

    /**
     * Each entry becomes one property line, in the map's order; e.g. a=1 gives "
     * <property><name>a</name><value>1</value></property>". Names and values are not escaped, so
     * they must not contain < or &. The tests rely on this one-line-per-property layout when they
     * edit the file.
     */
    private static String siteXml(Map<String, String> settings) {
        StringBuilder xml = new StringBuilder("<configuration>\n");
        settings.forEach((name, value) -> xml.append("  <property><name>").append(name).append("</name><value>")
                .append(value).append("</value></property>\n"));
        return xml.append("</configuration>\n").toString();
    }

    private static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    @BeforeAll
    static void startMetastore() throws Exception {
        port = freePort();
        // Derby writes its log file into the temporary directory.
        System.setProperty("derby.stream.error.file", new File(dir, "derby.log").getPath());
        Map<String, String> site = new LinkedHashMap<>();
        // An in-memory Derby database lives only inside this JVM, so a checker process can reach
        // it only through the metastore. create=true makes the database on first connection.
        site.put("javax.jdo.option.ConnectionURL", "jdbc:derby:memory:healthcheck;create=true");
        site.put("javax.jdo.option.ConnectionDriverName", "org.apache.derby.jdbc.EmbeddedDriver");
        // BoneCP with a pool setting: the pool factory then hands the metastore a BoneCP pool
        site.put("datanucleus.connectionPoolingType", "BoneCP");
        site.put("bonecp.partitionCount", "1");
        // The schema is created in the empty database, and no stored schema version is checked
        // against it.
        site.put("datanucleus.schema.autoCreateAll", "true");
        site.put("metastore.schema.verification", "false");
        site.put("metastore.task.threads.always", "org.apache.hadoop.hive.metastore.events.EventCleanerTask");
        site.put("metastore.expression.proxy", "org.apache.hadoop.hive.metastore.DefaultPartitionExpressionProxy");
        site.put("metastore.warehouse.dir", new File(dir, "warehouse").toURI().toString());
        site.put("metastore.local.ip", "127.0.0.1");
        // The only port value in the file; the down variant swaps exactly this value.
        site.put("hive.metastore.port", String.valueOf(port));
        site.put("hive.metastore.connect.retries", "1");
        site.put("hive.metastore.kerberos.principal", "hive/_HOST@EXAMPLE.COM");
        site.put("hive.metastore.kerberos.keytab.file", new File(dir, "hive.keytab").getPath());
        site.put("hive.server2.authentication", "NONE");
        confDir = new File(dir, "conf");
        Files.createDirectories(confDir.toPath());
        File hiveSite = new File(confDir, "hive-site.xml");
        Files.write(hiveSite.toPath(), siteXml(site).getBytes(StandardCharsets.UTF_8));

        // This conf and every later newMetastoreConf call in this JVM load the file written above.
        MetastoreConf.setHiveSiteLocation(hiveSite.toURI().toURL());
        Configuration conf = MetastoreConf.newMetastoreConf();
        // startMetaStore serves until the JVM exits, so it runs on a daemon thread. If it fails,
        // the trace is printed and the thread dies, which the wait below notices.
        Thread server = new Thread(() -> {
            try {
                HiveMetaStore.startMetaStore(port, HadoopThriftAuthBridge.getBridge(), conf);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }, "test-metastore");
        server.setDaemon(true);
        server.start();
        // A TCP connect with a 500 ms timeout is retried every 300 ms, and success means the
        // server listens. The wait gives up after 120 seconds, or as soon as the server thread has
        // died.
        long deadline = System.currentTimeMillis() + 120_000;
        while (true) {
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress("127.0.0.1", port), 500);
                break;
            } catch (IOException e) {
                if (System.currentTimeMillis() > deadline || !server.isAlive()) {
                    throw new IllegalStateException("metastore did not start on port " + port, e);
                }
                Thread.sleep(300);
            }
        }
    }

    @AfterAll
    static void resetSite() {
        // Keeps later tests in the same JVM from loading this site file.
        MetastoreConf.setHiveSiteLocation(null);
    }

    /**
     * Runs the checker's main in a new JVM with this JVM's java and classpath. siteDir goes first,
     * so its hive-site.xml comes before any other on the classpath, and output goes to
     * checker-<siteDir name>.log. Waits up to 120 seconds and returns the exit code.
     */
    private static int runChecker(File siteDir) throws Exception {
        List<String> command = new ArrayList<>();
        command.add(new File(System.getProperty("java.home"), "bin/java").getPath());
        command.add("-Xmx256m");
        command.add("-cp");
        command.add(siteDir.getPath() + File.pathSeparator + System.getProperty("java.class.path"));
        command.add(MetaStoreHealthChecker.class.getName());
        Process checker = new ProcessBuilder(command).redirectErrorStream(true)
                .redirectOutput(new File(dir, "checker-" + siteDir.getName() + ".log")).start();
        assertTrue(checker.waitFor(120, TimeUnit.SECONDS), "checker did not exit");
        return checker.exitValue();
    }

    @Test
    void mainExitsWithTheResultOfOneCheck() throws Exception {
        // A running metastore gives exit code 0.
        assertEquals(0, runChecker(confDir));

        // the same settings, pointing at a port where no metastore listens
        File downDir = new File(dir, "down");
        Files.createDirectories(downDir.toPath());
        String site = new String(Files.readAllBytes(new File(confDir, "hive-site.xml").toPath()), StandardCharsets.UTF_8);
        Files.write(new File(downDir, "hive-site.xml").toPath(),
                site.replace(">" + port + "<", ">" + freePort() + "<").getBytes(StandardCharsets.UTF_8));
        // A failed check gives exit code 255.
        assertEquals(255, runChecker(downDir));
    }

    @Test
    void mainChecksWithoutAnAuthenticationSetting() throws Exception {
        File noAuthDir = new File(dir, "noauth");
        Files.createDirectories(noAuthDir.toPath());
        String site = new String(Files.readAllBytes(new File(confDir, "hive-site.xml").toPath()), StandardCharsets.UTF_8);
        // The dot does not match a line break, so .*\n removes just that property's line.
        Files.write(new File(noAuthDir, "hive-site.xml").toPath(), site.replaceAll(
                "  <property><name>hive.server2.authentication</name>.*\n", "").getBytes(StandardCharsets.UTF_8));
        // Without that setting the check still passes.
        assertEquals(0, runChecker(noAuthDir));
    }

    @Test
    void theProbeThreadPublishesEachCheck() throws Exception {
        // Set as a system property and cleared in finally, so tests that run later don't have
        // metrics turned on.
        System.setProperty(MetastoreConf.ConfVars.METRICS_ENABLED.getVarname(), "true");
        // a registry of its own: without one every gauge is one shared stand-in, which this JVM's
        // metastore also moves as the checker's connections open and close
        Configuration metricsConf = MetastoreConf.newMetastoreConf();
        metricsConf.set(MetastoreConf.ConfVars.METRICS_REPORTERS.getVarname(), "json");
        metricsConf.set(MetastoreConf.ConfVars.METRICS_JSON_FILE_LOCATION.getVarname(), new File(dir, "metrics.json").getPath());
        // Initialized before the gauge is fetched, so the gauge belongs to this registry; the
        // registry is shut down in finally.
        Metrics.initialize(metricsConf);
        try {
            MetaStoreHealthChecker checker = new MetaStoreHealthChecker();
            AtomicInteger gauge = Metrics.getOrCreateGauge("metastore_health_state");
            // 7 is only a marker that differs from the expected 0: the loop waits until a check
            // overwrites it.
            gauge.set(7);
            // The checker is itself the Runnable. As a daemon, its thread can't keep the JVM
            // alive.
            Thread probe = new Thread(checker, MetaStoreHealthChecker.THREAD_NAME);
            probe.setDaemon(true);
            probe.start();
            // the first check comes 10 seconds after the start
            long deadline = System.currentTimeMillis() + 40_000;
            while (gauge.get() == 7 && System.currentTimeMillis() < deadline) {
                Thread.sleep(250);
            }
            assertEquals(0, gauge.get());
            // The return code kept by the checker matches the published gauge.
            assertEquals(0, checker.getRetCode());
        } finally {
            Metrics.shutdown();
            System.clearProperty(MetastoreConf.ConfVars.METRICS_ENABLED.getVarname());
        }
    }

    @Test
    void theMetastorePoolIsChosenFromTheSettings() throws Exception {
        // The site location is still set, so this conf carries the BoneCP type and pool setting
        // from the file.
        Configuration conf = MetastoreConf.newMetastoreConf();
        DataSourceProvider provider = DataSourceProviderFactory.getDataSourceProvider(conf);
        assertTrue(provider instanceof BoneCPDataSourceProvider, String.valueOf(provider));
        // A real pool on the in-memory database the metastore built, so its DBS table holds the
        // default database.
        DataSource pool = provider.create(conf);
        try (Connection connection = pool.getConnection();
             ResultSet tables = connection.createStatement().executeQuery("SELECT NAME FROM DBS")) {
            // the metastore's own database, with its default database
            assertTrue(tables.next());
            assertEquals("default", tables.getString(1));
        }

        // Switching the type and giving a hikari setting chooses the HikariCP provider instead.
        conf.set(MetastoreConf.ConfVars.CONNECTION_POOLING_TYPE.getVarname(), "hikari");
        conf.set("hikari.connectionTimeout", "30000");
        assertTrue(DataSourceProviderFactory.getDataSourceProvider(conf) instanceof HikariCPDataSourceProvider);
        conf.set(MetastoreConf.ConfVars.CONNECTION_POOLING_TYPE.getVarname(), "none");
        // With pooling set to none, the factory returns no provider at all.
        assertNull(DataSourceProviderFactory.getDataSourceProvider(conf));
    }
}
