package org.apache.hudi.common.table.ttl;

import java.io.IOException;
import java.util.List;

import org.apache.hudi.common.table.ttl.model.TtlPolicy;

/**
 * Interface for TTL policy Data Access Object. Provides abstraction for TTL related operations with storage.
 */
public interface TtlPolicyDAO {
  String getPoliciesFileName();

  List<TtlPolicy> getAll() throws IOException;

  /**
   * Replaces stored policies with the raw serialized form, unlike the per-policy overload below.
   */
  void save(String rawTtlPolicies) throws IOException;

  void save(TtlPolicy policy) throws IOException;

  void deleteBySpec(String policySpec) throws IOException;

  void deleteAll();
}
