/*
 * Scan rule whose two fields are fixed once Builder.build passes the builder's values in; the
 * builder can be changed and built again.
 */
package scan;

import java.util.UUID;

/** What a scan looks for and how long it runs. */
public class BleScanRuleConfig {

  private final UUID[] serviceUuids;
  private final long scanTimeOut;

  private BleScanRuleConfig(UUID[] serviceUuids, long scanTimeOut) {
    this.serviceUuids = serviceUuids;
    this.scanTimeOut = scanTimeOut;
  }

  /** Null: no filter. */
  public UUID[] getServiceUuids() {
    return serviceUuids;
  }

  /** In milliseconds; not positive: until the scan is cancelled. */
  public long getScanTimeOut() {
    return scanTimeOut;
  }

  public static class Builder {
    private UUID[] serviceUuids;
    /**
     * -1 by default, so a rule built without setScanTimeOut runs until the scan is cancelled.
     */
    private long scanTimeOut = -1;

    /**
     * Stores the array itself, not a copy, so later changes to it show in every rule built from
     * it.
     */
    public Builder setServiceUuids(UUID[] serviceUuids) {
      this.serviceUuids = serviceUuids;
      return this;
    }

    public Builder setScanTimeOut(long scanTimeOut) {
      this.scanTimeOut = scanTimeOut;
      return this;
    }

    public BleScanRuleConfig build() {
      return new BleScanRuleConfig(serviceUuids, scanTimeOut);
    }
  }
}
