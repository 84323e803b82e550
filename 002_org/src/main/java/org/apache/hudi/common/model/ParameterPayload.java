/*
 * Serializable payload contract that receives a string-to-string parameter map.
 */
package org.apache.hudi.common.model;

import java.io.Serializable;
import java.util.Map;

public interface ParameterPayload extends Serializable {

  void setPayloadParameter(Map<String, String> parameterMap);
}
