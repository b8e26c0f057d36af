/*
 * Runs ThreeMeterDocRecordSyncExec.main with no arguments; the test passes if main returns without
 * throwing.
 */
package com.tl.easb.threeMeter.recordsync;

import org.junit.Test;

public class ThreeMeterDocRecordSyncExecTest {

	@Test
	public void mainBuildsItsContextAndFindsTheDataCache() {
		ThreeMeterDocRecordSyncExec.main(new String[0]);
	}
}
