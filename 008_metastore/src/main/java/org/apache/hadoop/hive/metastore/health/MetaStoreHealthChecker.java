/*
 * Checks whether the local metastore accepts clients by opening and closing a client against a
 * Thrift URI built from the local IP and server port settings. As a Runnable it waits ten seconds,
 * then loops forever. Each round it connects, publishes the result to a health gauge when metrics
 * are enabled and renews the Kerberos ticket from the keytab, sleeping the configured interval
 * between rounds. main instead performs one check after an optional Kerberos login and exits with
 * the result code. connectToHiveMetaStore stores its result in retCode, which addHealthGauge reads
 * afterwards.
 */
package org.apache.hadoop.hive.metastore.health;

import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hive.conf.HiveConf;
import org.apache.hadoop.hive.metastore.HiveMetaStoreClient;
import org.apache.hadoop.hive.metastore.api.MetaException;
import org.apache.hadoop.hive.metastore.conf.MetastoreConf;
import org.apache.hadoop.hive.metastore.metrics.Metrics;
import org.apache.hadoop.hive.metastore.utils.DLCatalogUtil;
import org.apache.hadoop.security.SecurityUtil;
import org.apache.hadoop.security.UserGroupInformation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MetaStoreHealthChecker  implements Runnable{

    private static final Logger LOG = LoggerFactory.getLogger(MetaStoreHealthChecker.class);

    public static final String PREFIX = "thrift://";
    public static final String DELIMITED =":";
    public static final String THREAD_NAME = "MetaStoreHealthChecker";
    public static final String HIVE_METASTORE_HEALTHY_CHECK_INTERVAL = "hive.metastore.healthy.check.interval";

    /**
     * 0 after a successful connection and -1 after a failed one. It is also 0 before the first
     * check.
     */
    private int retCode;
    private Configuration hiveConf = MetastoreConf.newMetastoreConf();

    /**
     * Field initialisers run in declaration order, so hiveConf already exists when localIp, port
     * and interval read from it. A missing setting gives null, which StringBuffer appends as the
     * text "null".
     */
    private String localIp = hiveConf.get("metastore.local.ip");

    private String port = hiveConf.get(MetastoreConf.ConfVars.SERVER_PORT.getHiveName());

    /**
     * The interval is in seconds, as run() sleeps this many seconds; the default is 30 seconds.
     */
    private long interval = hiveConf.getLong(HIVE_METASTORE_HEALTHY_CHECK_INTERVAL, 30);

    private static final String CLIENT_USER_KEY = "username.client.kerberos.principal";

    private static final String CLIENT_KEYTAB_KEY = "username.client.keytab.file";

    /**
     * Static, yet set by every constructor call, so main checks the values loaded by the checker
     * it has just built.
     */
    private static String userPrincipal;

    private static String userKeytab;

    private String authTypeStr;
    public MetaStoreHealthChecker(){
        StringBuffer url = new StringBuffer(PREFIX).append(localIp).append(DELIMITED).append(port);
        hiveConf.set(MetastoreConf.ConfVars.THRIFT_URIS.getVarname(), url.toString());

        // A check can wait up to 600 seconds on an unresponsive server before it counts as failed.
        hiveConf.setTimeDuration(MetastoreConf.ConfVars.CLIENT_SOCKET_TIMEOUT.getHiveName(),600,
                                 TimeUnit.SECONDS);

        userPrincipal = hiveConf.get(HiveConf.ConfVars.METASTORE_KERBEROS_PRINCIPAL.toString());
        userKeytab = hiveConf.get(HiveConf.ConfVars.METASTORE_KERBEROS_KEYTAB_FILE.toString());
        authTypeStr= hiveConf.get(HiveConf.ConfVars.HIVE_SERVER2_AUTHENTICATION.toString());
    }

    private int connectToHiveMetaStore(){
        int exitCode = 0;

        try {
            StringBuffer url = new StringBuffer(PREFIX);
            url.append(localIp);
            url.append(DELIMITED);
            url.append(port);
            // Each check opens a fresh client and closes it once connected.
            if (DLCatalogUtil.isCatalogClientEnable(hiveConf)) {
                // This client is closed only when it implements AutoCloseable.
                Object client = DLCatalogUtil.getDLCatalogMSClient(hiveConf);
                if (client instanceof AutoCloseable) {
                    ((AutoCloseable) client).close();
                }
            } else {
                new HiveMetaStoreClient(hiveConf).close();
            }
        }catch (MetaException e){
            exitCode = -1;
            LOG.error(e.getMessage());
        }catch (Exception e){
            exitCode = -1;
            LOG.error(e.getMessage());
        }
        // Stored before returning so that addHealthGauge, which run calls next, publishes this
        // round's result.
        setRetCode(exitCode);
        return exitCode;
    }

    public int getRetCode() {
        return retCode;
    }
    public void setRetCode(int retCode) {
        this.retCode = retCode;
    }

    @Override
    public void run() {
        try {
            // Catching the interrupt clears the thread's interrupt flag, so the checker carries on
            // after logging it.
            TimeUnit.SECONDS.sleep(10);
        } catch (InterruptedException e) {
            LOG.warn("failed to check sleep.");
        }
        // A zero or negative interval disables checking entirely.
        if(interval <= 0){
            LOG.warn("Interval was set as '{}' and stop hive MetaStore healthy checker.", interval);
            return;
        }
        LOG.info("Start Hive MetaStore health checking work every '{}' seconds.", interval);
        // The loop has no exit and runs until the process stops. Interrupts during the sleep are
        // logged and ignored.
        while(true){
            LOG.debug("{} : Start checking Hive MetaStore.", THREAD_NAME);
            connectToHiveMetaStore();
            addHealthGauge();
            updateUgiIfNecessary();
            LOG.debug("{} : End to check HiveMetaStore.", THREAD_NAME);

            try {
                TimeUnit.SECONDS.sleep(interval);
            } catch (InterruptedException e) {
                LOG.warn("failed to check sleep.");
            }
        }
    }
    private static void updateUgiIfNecessary(){
        //update current UGI
        try {
            // Logs in again from the keytab only when the current user's ticket needs renewal. A
            // failure is logged and the loop keeps running.
            UserGroupInformation.getCurrentUser().checkTGTAndReloginFromKeytab();
        } catch (IOException e) {
            LOG.error("update current UGI failed.", e);
        }
    }
    private void addHealthGauge(){
        if(MetastoreConf.getBoolVar(hiveConf, MetastoreConf.ConfVars.METRICS_ENABLED)){
            // Fetched by name every round. The value is 0 for healthy and -1 for failed.
            AtomicInteger state = Metrics.getOrCreateGauge("metastore_health_state");
            LOG.info("MetaStore_health_state value is:" + getRetCode());
            state.set(getRetCode());
        }
    }

    public static void main(String[] args) {
        Thread.currentThread().setName("MetaStore Monitor Thread");
        LOG.debug("MetaStoreHealthChecker Trying to connect to  MetaStore for monitor thread use only.");
        MetaStoreHealthChecker monitor = new MetaStoreHealthChecker();
        // Both values come from the metastore Kerberos principal and keytab settings that the
        // constructor just read.
        if(null == userPrincipal || null == userKeytab){
            LOG.error("Keytab file or user principal can not be null!");
            System.exit(-1);
        }
        // An absent authentication setting is treated as non-Kerberos.
        if ("KERBEROS".equals(monitor.authTypeStr)) {
            boolean ret = login(userPrincipal, userKeytab);
            if (!ret) {
                LOG.error("login failed.");
                System.exit(-1);
            }
        }
        // The exit code becomes the process status: 0 on success and -1 on failure.
        int exitCode = monitor.connectToHiveMetaStore();
        LOG.debug("MetaStoreHealthChecker Connect to MetaStore successful!");
        System.exit(exitCode);
    }

    private static boolean login(String userPrincipal, String keytab) {
        // A fresh Configuration holds the principal and keytab under the client keys and forces
        // Kerberos authentication. It is installed as UserGroupInformation's configuration, and
        // SecurityUtil.login then looks both values up by those key names. Only an IOException
        // makes the login report false.
        Configuration conf = new Configuration();
        conf.set(CLIENT_USER_KEY, userPrincipal);
        conf.set(CLIENT_KEYTAB_KEY, keytab);
        conf.set("hadoop.security.authentication", "kerberos");
        UserGroupInformation.setConfiguration(conf);
        try {
            SecurityUtil.login(conf, CLIENT_KEYTAB_KEY, CLIENT_USER_KEY);
        } catch (IOException e) {
            LOG.error("Security login fail." + e);
            return false;
        }
        return true;
    }
}
