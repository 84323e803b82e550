/*
 * Contract for handing one Hoodie2HDMSMsg to the service that receives it.
 */
package org.apache.hudi.callbak;

import org.apache.hudi.common.model.Hoodie2HDMSMsg;

public interface HoodieHostingOnHdmsCallback {
  void call(Hoodie2HDMSMsg callbackMessage);
}
