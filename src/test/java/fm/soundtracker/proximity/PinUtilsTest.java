/*
 * Checks that PinUtils.startDataCollect passes the WifiManager scan results to its ScanFinished
 * callback, strongest signal first, and reports once for one results broadcast. The run uses a
 * plain Application, so the app's own application class is not started. Scan results are set on
 * the shadow WifiManager before collection begins. The main looper is idled before the broadcast
 * so setup work runs, and again after it so the broadcast is delivered.
 */
package fm.soundtracker.proximity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PinUtilsTest {

	/**
	 * ScanResult fields are public and set directly. The level is in dBm, so -40 is stronger than
	 * -80.
	 */
	private static ScanResult network(String ssid, String bssid, int level) {
		ScanResult result = new ScanResult();
		result.SSID = ssid;
		result.BSSID = bssid;
		result.level = level;
		return result;
	}

	@Test
	public void scanReportsNetworksStrongestFirstAndHandlesOneBroadcast() {
		Context context = RuntimeEnvironment.getApplication();
		WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		List<ScanResult> results = new ArrayList<ScanResult>();
		results.add(network("weak", "00:00:00:00:00:01", -80));
		results.add(network("strong", "00:00:00:00:00:02", -40));
		shadowOf(wifi).setScanResults(results);

		final List<ScanData> reported = new ArrayList<ScanData>();
		PinUtils.startDataCollect(context, new PinUtils.ScanFinished() {
			@Override
			public void onScanFinished(ScanData data) {
				reported.add(data);
			}

			@Override
			public void onScanError() {
			}
		});
		ShadowLooper.idleMainLooper();
		context.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		ShadowLooper.idleMainLooper();

		// One broadcast gives exactly one report.
		assertEquals(1, reported.size());
		// "strong" comes first even though it was added second, so the order comes from sorting by
		// level.
		assertEquals("strong", reported.get(0).getNearbyNetworks().get(0).wirelessName);
		assertEquals("weak", reported.get(0).getNearbyNetworks().get(1).wirelessName);
	}
}
