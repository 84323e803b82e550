/*
 * Builds an HTTPS request for a Hoodie2HDMSMsg and posts it as JSON to one of the hosts held by
 * the shared ZKPropertiesConfiguration. call makes up to three attempts of send(Hoodie2HDMSMsg).
 * That method picks a host, appends a path chosen by message type, serializes the message and
 * passes it to send(String, String). The last step gets a SPNEGO token from getSpnegoToken and
 * counts any status of 300 or more, or any exception, as a failure that call retries. When nothing
 * can be sent, because no hosts are known or the message cannot be serialized, send reports
 * success so call does not retry.
 */
package org.apache.hudi.callbak;

import com.huawei.us.common.url.UsUriUtils;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URI;
import java.util.Locale;

import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.security.UserGroupInformation;
import org.apache.http.Header;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.apache.hudi.common.config.ZKPropertiesConfiguration;
import org.apache.hudi.common.model.Hoodie2HDMSMsg;
import org.codehaus.jackson.map.ObjectMapper;
import org.apache.hudi.security.SpnegoAuthenticator;
import org.apache.hudi.util.HttpUtils;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/** Http client to call HDMS. */
public class HoodieHostingOnHdmsHttpClient implements HoodieHostingOnHdmsCallback {
  private static final Logger LOG = LogManager.getLogger(HoodieHostingOnHdmsHttpClient.class);

  /**
   * One Jackson mapper serves every instance.
   */
  private static ObjectMapper mapper = new ObjectMapper();

  /**
   * This is a process-wide singleton, so the zkUrl of whichever constructor runs first decides the
   * connection for all instances.
   */
  private final ZKPropertiesConfiguration config;

  public HoodieHostingOnHdmsHttpClient(String zkUrl) {
    config = ZKPropertiesConfiguration.getInstance(zkUrl);
  }

  /**
   * A missing quorum key yields null; if this is the first instance, the configuration then has no
   * client and no hosts.
   */
  public HoodieHostingOnHdmsHttpClient(FileSystem fs) {
    config =
        ZKPropertiesConfiguration.getInstance(
            fs.getConf().get("hadoop.registry.zk.quorum"));
  }

  @Override
  public void call(Hoodie2HDMSMsg callbackMessage) {
    LOG.info("HoodieHostingOnHdmsHttpClient call :" + callbackMessage);
    // n is incremented inside the test, so the body sees 1, 2, 3: at most three sends. A failed
    // third send still waits one second before the loop ends.
    for (int n = 0; n++ < 3; ) {
      if (!send(callbackMessage)) {
        LOG.error("Send message failed. Current is the " + n + "th send.");
        try {
          // The one-second pause runs only after a failed send; an interrupt is logged, kept on
          // the thread and ends the retries.
          Thread.sleep(1000);
        } catch (InterruptedException e) {
          LOG.error("InterruptedException: " + e);
          Thread.currentThread().interrupt();
          return;
        }
        continue;
      }
      return;
    }
  }

  public boolean send(Hoodie2HDMSMsg hoodie2HDMSMsg) {
    // With no known hosts the message is dropped and true is returned, so call does not retry.
    if (config.getHdmsHosts() == null || config.getHdmsHosts().isEmpty()) {
      return true;
    }
    LOG.info("Start send hoodie2HDMSMsg");
    String url = "https://" + config.getHdmsHost();
    // valueOf throws IllegalArgumentException for a type string that names no constant, and
    // neither this method nor call catches it.
    Hoodie2HDMSMsg.MsgType msgType = Hoodie2HDMSMsg.MsgType.valueOf(hoodie2HDMSMsg.getMsgType());
    switch (msgType) {
      case CREATE:
      case DROP:
      case RENAME:
      case RETYPE:
        url = url + config.getDDLUrl() + hoodie2HDMSMsg.getMsgType().toLowerCase(Locale.ROOT);
        break;
      case PLAN:
        url = url + config.getPlanUrl() + hoodie2HDMSMsg.getMsgType().toLowerCase(Locale.ROOT);
        break;
      case METRIC:
        url = url + config.getCommitUrl() + hoodie2HDMSMsg.getMsgType().toLowerCase(Locale.ROOT);
        break;
      // Any other constant leaves the URL as the bare host, and the send still goes ahead.
      default:
        LOG.error(String.format("unknown message type %s", hoodie2HDMSMsg.getMsgType()));
        break;
    }

    String msgStr = null;
    try {
      msgStr = mapper.writeValueAsString(hoodie2HDMSMsg);
    } catch (IOException e) {
      LOG.error("Callback service convert data to json failed", e);
      // Returning true here means call never retries a message that cannot be serialized.
      return true;
    }
    LOG.info(String.format("Send dest url:%s, msg:%s", url, msgStr));

    return send(msgStr, url);
  }

  public boolean send(String callbackMsg, String url) {
    // The token is null when SPNEGO fails, and the post is still attempted with it.
    String token = getSpnegoToken(url);
    Header[] headers = new Header[] {new BasicHeader("X-Hudi-User", "hudi-kernal")};
    StringEntity entity = new StringEntity(callbackMsg, ContentType.APPLICATION_JSON);

    try (CloseableHttpResponse response = HttpUtils.httpPost(url, token, entity, headers)) {
      int statusCode = response.getStatusLine().getStatusCode();
      // 3xx redirects count as failures, as do 4xx and 5xx responses.
      if (statusCode >= 300) {
        LOG.error(String.format("Failed to send callback message. Response was %s", response));
        return false;
      }
      LOG.info(String.format("Sent Callback data to %s successfully !", url));
      return true;
    } catch (Exception e) {
      LOG.error("Failed to send callback.", e);
    }
    // This line is reached only when the post throws; false makes call retry.
    return false;
  }

  /**
   * The principal is HTTP/ plus the lowercased canonical name of the URL host: if h1 resolves to
   * node1.lan, it is HTTP/node1.lan. The Hadoop login user is the client side.
   */
  private static String getSpnegoToken(String url) {
    SpnegoAuthenticator spnegoAuthenticator = new SpnegoAuthenticator();
    URI uri = URI.create(UsUriUtils.normalize(url));
    String serverPrincipal = null;
    try {
      serverPrincipal =
          "HTTP/" + InetAddress.getByName(uri.getHost()).getCanonicalHostName().toLowerCase(Locale.ENGLISH);
      String curUser = UserGroupInformation.getLoginUser().getUserName();
      return spnegoAuthenticator.authenticateAndGetToken(serverPrincipal, curUser);
    } catch (Exception e) {
      LOG.error("Failed to send setSpnegoHeader .", e);
    }
    return null;
  }
}
