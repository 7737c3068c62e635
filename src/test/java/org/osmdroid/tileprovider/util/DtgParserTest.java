/*
 * Checks DtgParser on XML fed in as UTF-8 bytes. Each Time element becomes one frame in document
 * order, and other elements are skipped. Dates are read as GMT, written either with a space or in
 * the T…Z form, and a date without a time is read as midnight. A document cut off inside an
 * attribute yields null rather than a list.
 */
package org.osmdroid.tileprovider.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Test;

public class DtgParserTest {

	private static Dtgs parse(String xml) {
		return new DtgParser(null).parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
	}

	@Test
	public void readsFramesInOrderWithTheirInterval() {
		Dtgs dtgs = parse("<Dtgs parameter=\"rm_rad-prec_ec\">"
				+ "<Time dtg=\"2024-01-15 11:00\" mtime=\"2024-01-15 11:03\" filename=\"a.png\"/>"
				+ "<Other/>"
				+ "<Time dtg=\"2024-01-15T14:05:00Z\" mtime=\"2024-01-15T14:08:00Z\"/></Dtgs>");
		assertEquals(2, dtgs.size());
		Calendar first = dtgs.get(0).getDate();
		Calendar expected = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		// Clearing zeroes the seconds and milliseconds, so the expected instant matches the
		// minute-precision dtg exactly.
		expected.clear();
		expected.set(2024, Calendar.JANUARY, 15, 11, 0);
		assertEquals(expected.getTimeInMillis(), first.getTimeInMillis());
		assertEquals("a.png", dtgs.get(0).getFilename());
		// The second Time element has no filename attribute, so the test expects null, not an
		// empty string.
		assertNull(dtgs.get(1).getFilename());
		// The frames are at 11:00 and 14:05, so the interval is 3 h 5 min, which is 185 × 60000 =
		// 11,100,000 ms.
		assertEquals((3 * 60 + 5) * 60000L, dtgs.frameTimeInterval());
		expected.set(2024, Calendar.JANUARY, 15, 14, 8);
		assertEquals(expected.getTimeInMillis(), dtgs.get(1).getModificationTime().getTimeInMillis());
	}

	@Test
	public void noonAndMidnightAndShortDates() {
		Dtgs dtgs = parse("<Dtgs><Time dtg=\"2024-03-01 12:30\" mtime=\"2024-03-01 00:00\"/>"
				+ "<Time dtg=\"2024-03-02\" mtime=\"2024-03-02\"/></Dtgs>");
		Calendar noon = dtgs.get(0).getDate();
		assertEquals(12, noon.get(Calendar.HOUR_OF_DAY));
		assertEquals(30, noon.get(Calendar.MINUTE));
		assertEquals(0, dtgs.get(0).getModificationTime().get(Calendar.HOUR_OF_DAY));
		assertEquals(2, dtgs.get(1).getDate().get(Calendar.DAY_OF_MONTH));
		// "2024-03-02" has no time part and must come out at hour 0.
		assertEquals(0, dtgs.get(1).getDate().get(Calendar.HOUR_OF_DAY));
	}

	@Test
	public void brokenDocumentGivesNull() {
		assertNull(parse("<Dtgs><Time dtg="));
	}
}
