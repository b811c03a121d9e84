/*
 * Polls the condition every 10 ms until it holds, failing the calling test with "timed out" once
 * the given number of milliseconds has passed.
 */
package dsp;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.function.BooleanSupplier;

/**
 * Waits for something that a background thread brings about.
 */
public class Await {
	public static void until(BooleanSupplier condition, long timeoutMillis) throws InterruptedException {
		long end = java.lang.System.currentTimeMillis() + timeoutMillis;
		while (!condition.getAsBoolean()) {
			assertTrue(java.lang.System.currentTimeMillis() < end, "timed out");
			Thread.sleep(10);
		}
	}
}
