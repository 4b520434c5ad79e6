/*
 * Tests the upgrade helpers. VersionFactory must turn a versions XML into a map keyed by tag name,
 * and an unparsable attribute must drop only its own tag. The autocheck setting must read "1" and
 * "TRUE" as on and "0" as off. A firmware upgrade whose download fails must end exactly once, with
 * a non-null exception.
 */
package sbgc.service.upgrade;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;

import sbgc.utils.Settings;

public class UpgradeTest {

	private static HashMap<String, IVersion> parse(String xml) throws Exception {
		return VersionFactory.parseVersionsFromXml(xml.getBytes("UTF-8"));
	}

	@Test
	public void parsesBothVersionTags() throws Exception {
		HashMap<String, IVersion> v = parse("<versions><firmware ver=\"23\" beta=\"1\"/><gui ver=\"22\"/></versions>");
		IVersion fw = v.get("firmware");
		assertEquals(Integer.valueOf(23), fw.getVer());
		assertEquals(Integer.valueOf(1), fw.getBeta());
		// ver 23 prints as 2.3, and beta 1 appends " b1".
		assertEquals("2.3 b1", fw.toString());
		assertEquals(Integer.valueOf(22), v.get("gui").getVer());
		// A tag with no beta attribute gives a null beta and no suffix.
		assertNull(v.get("gui").getBeta());
		assertEquals("2.2", v.get("gui").toString());
	}

	@Test
	public void badAttributeDropsOnlyThatTag() throws Exception {
		HashMap<String, IVersion> v = parse("<versions><firmware ver=\"x\"/><gui ver=\"22\" beta=\"3\"/></versions>");
		assertFalse(v.containsKey("firmware"));
		// ver 22 with beta 3 gives 22003, that is ver * 1000 + beta.
		assertEquals(22003, v.get("gui").getComparableVersion());
	}

	@Test
	public void autocheckFlagIsOnForOneOrTrue() {
		Settings.set(Settings.LATEST_VERSION_AUTOCHECK, "1");
		assertTrue(Settings.is(Settings.LATEST_VERSION_AUTOCHECK));
		Settings.set(Settings.LATEST_VERSION_AUTOCHECK, "0");
		assertFalse(Settings.is(Settings.LATEST_VERSION_AUTOCHECK));
		// The capitalised "TRUE" must also count as on.
		Settings.set(Settings.LATEST_VERSION_AUTOCHECK, "TRUE");
		assertTrue(Settings.is(Settings.LATEST_VERSION_AUTOCHECK));
	}

	@Test
	public void failedDownloadEndsUpgradeOnceWithError() {
		final List<Exception> ends = new ArrayList<Exception>();
		IFirmwareUpgradeListener listener = new IFirmwareUpgradeListener() {
			public void onProgressChange(double percent) {
			}

			public void onFirmwareUpgradeEnd(Exception exception) {
				ends.add(exception);
			}
		};
		IStatusListener status = new IStatusListener() {
			public void onStatusChange(String s) {
			}
		};
		// run() is called directly, so it runs on this thread and ends is complete when it
		// returns.
		new FirmwareUpgraderImpl("none", listener, null, status).run();
		assertEquals(1, ends.size());
		assertNotNull(ends.get(0));
	}
}
