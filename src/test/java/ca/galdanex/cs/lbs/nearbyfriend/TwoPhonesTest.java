/*
 * Runs the real screens of two phones in one Robolectric process against SimpleProxy, which is
 * started once per class as a separate java process. The proxy pairs connections in the order they
 * arrive, so the two go calls of a test become partners. Waits poll each screen's protocol log
 * while idling the main looper, which lets lines posted by the worker threads reach the adapter.
 * GPS fixes are set on the application's location manager, which both screens share.
 */
package ca.galdanex.cs.lbs.nearbyfriend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * Two phones' screens talk through the proxy stand-in, started as the README starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class TwoPhonesTest {
    /**
     * These are static so one proxy and its port serve every test in the class.
     */
    static Process proxy;
    static String port;
    List<ActivityController<NearbyFriend>> screens = new ArrayList<>();

    @BeforeClass
    public static void startProxy() throws IOException {
	port = NearbyFriendTest.freePort();
	// The java launcher runs the single source file directly; the path is relative to the working
	// directory.
	proxy = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				   "stubs/SimpleProxy.java", port).redirectErrorStream(true).start();
	// It prints a line once it listens.
	new BufferedReader(new InputStreamReader(proxy.getInputStream())).readLine();
    }

    @AfterClass
    public static void stopProxy() {
	proxy.destroy();
    }

    @After
    public void closeScreens() {
	// Destroying each screen ends its threads and socket, so the proxy closes the partner before
	// the next test starts.
	for (ActivityController<NearbyFriend> screen : screens)
	    screen.pause().stop().destroy();
    }

    NearbyFriend go(boolean useGPS, String x, String y) {
	ActivityController<NearbyFriend> screen =
	    Robolectric.buildActivity(NearbyFriend.class).setup();
	screens.add(screen);
	NearbyFriend nbf = screen.get();
	NearbyFriendTest.fill(nbf, x, y, "localhost", port);
	// fill turns GPS off, so GPS is set here, after it.
	nbf.GPSButton.setChecked(useGPS);
	nbf.goButton.performClick();
	return nbf;
    }

    /**
     * Counts log entries whose trimmed text starts with line, so entries with more text after it
     * also count.
     */
    static int count(NearbyFriend nbf, String line) {
	int n = 0;
	for (int i = 0; i < nbf.protocolAdapter.getCount(); i++)
	    if (nbf.protocolAdapter.getItem(i).trim().startsWith(line))
		n++;
	return n;
    }

    static void await(String what, BooleanSupplier done) throws InterruptedException {
	// Fails after 20 s; between checks the main looper is idled so that posted log lines and
	// toasts arrive.
	long end = System.currentTimeMillis() + 20000;
	while (!done.getAsBoolean()) {
	    assertTrue("no " + what, System.currentTimeMillis() < end);
	    shadowOf(Looper.getMainLooper()).idle();
	    Thread.sleep(50);
	}
    }

    static void await(NearbyFriend nbf, String line) throws InterruptedException {
	await(line, () -> count(nbf, line) > 0);
    }

    static void fix(long age) {
	Location location = new Location(LocationManager.GPS_PROVIDER);
	location.setLongitude(-75.6972);
	location.setLatitude(45.4215);
	// The fix is dated age milliseconds ago, so 301000 makes it 301 s old.
	location.setTime(System.currentTimeMillis() - age);
	shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class))
	    .setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
    }

    @Test
    public void typedNeighbourCellsAreAdjunct() throws InterruptedException {
	NearbyFriend alice = go(false, "3", "4");
	// An x of 3 and 4 with equal y are neighbours along an axis; each phone must both send a query
	// and answer one.
	NearbyFriend bob = go(false, "4", "4");
	for (NearbyFriend phone : List.of(alice, bob)) {
	    await(phone, "Friend is nearby (in adjunct cell).");
	    await(phone, "Sending query to friend...");
	    await(phone, "Answered query from friend.");
	}
    }

    @Test
    public void freshGpsFixIsShownAndGivesSameCell() throws InterruptedException {
	// Both phones read this same fix and so land in one cell.
	fix(0);
	NearbyFriend alice = go(true, "", "");
	NearbyFriend bob = go(true, "", "");
	for (NearbyFriend phone : List.of(alice, bob)) {
	    await(phone, "Friend is nearby (in same cell).");
	    // Both roles show the fix.
	    assertTrue(count(phone, "Longitude: -75.6972\nLatitude: 45.4215") >= 2);
	}
    }

    void skipsTheRound(String why) throws InterruptedException {
	NearbyFriend typed = go(false, "3", "4");
	NearbyFriend gps = go(true, "", "");
	await(gps, "Not running protocol - " + why);
	await(typed, "Friend has no location.");
	// The pause and the idle let any second answer line show up before exactly one is required.
	Thread.sleep(500);
	shadowOf(Looper.getMainLooper()).idle();
	// Once a round: the unanswered query is read whole.
	assertEquals(1, count(gps, "Can't answer query - " + why));
	// The screens are closed and forgotten here so the helper can run twice in one test.
	closeScreens();
	screens.clear();
    }

    @Test
    public void missingOrOldFixSkipsTheRound() throws InterruptedException {
	skipsTheRound("have no location.");
	fix(301000);
	skipsTheRound("location is too old.");
    }

    @Test
    public void friendLeavingShutsTheOtherDown() throws InterruptedException {
	NearbyFriend alice = go(false, "3", "4");
	// A y of 4 and 6 are two cells apart, so the phones are not nearby; closing this screen then
	// ends the connection the proxy links to Alice.
	go(false, "3", "6");
	await(alice, "Friend is not nearby.");
	screens.remove(1).pause().stop().destroy();
	await("finish", alice::isFinishing);
	assertEquals("Communication problem - shutting down.", ShadowToast.getTextOfLatestToast());
	assertNull(alice.socket);
    }
}
