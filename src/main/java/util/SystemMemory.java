package util;

/**
 * Heap memory figures of the running JVM
 */
public class SystemMemory {

	private static final long MB = 1024L * 1024L;

	/**
	 * @return the used, free, total and max heap memory in MB, one a line
	 */
	public String getCurrentStats() {
		Runtime runtime = Runtime.getRuntime();
		long total = runtime.totalMemory();
		long free = runtime.freeMemory();
		// Integer division truncates, so 1.9 MB shows as 1. Used and free refer to the heap taken
		// so far, not to the maximum.
		return "Used Memory (MB): " + (total - free) / MB
				+ "\nFree Memory (MB): " + free / MB
				+ "\nTotal Memory (MB): " + total / MB
				+ "\nMax Memory (MB): " + runtime.maxMemory() / MB;
	}
}
