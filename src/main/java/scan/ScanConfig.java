package scan;

/** Scan settings chosen by the caller. */
public class ScanConfig {
  /** Foreground scans use low latency, others low power. */
  public static boolean isForeground = true;
}
