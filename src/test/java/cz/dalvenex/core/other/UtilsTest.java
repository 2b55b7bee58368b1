/*
 * Checks formatTimeFromMillis: minutes and seconds below an hour, with hours added from an hour on
 * or when true is passed.
 */
package cz.dalvenex.core.other;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

	@Test
	public void timeShowsHoursOnlyFromAnHourOrWhenAsked() {
		// Leftover milliseconds are dropped, so 999 shows 00:00.
		assertEquals("00:00", Utils.formatTimeFromMillis(999));
		assertEquals("01:05", Utils.formatTimeFromMillis(65000));
		assertEquals("59:59", Utils.formatTimeFromMillis(3599999));
		assertEquals("01:02:05", Utils.formatTimeFromMillis(3725000));
		assertEquals("00:00:09", Utils.formatTimeFromMillis(9000, true));
	}
}
