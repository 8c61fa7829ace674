/*
 * Drives the NearbyFriend activity under Robolectric through its first screen and through what Go
 * does with a bad port or an unreachable proxy. It checks that the typed form survives into the
 * next activity through shared preferences. It also checks how pausing, resuming and destroying
 * manage the GPS listener and the two role threads.
 */
package ca.galdanex.cs.lbs.nearbyfriend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.widget.TextView;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NearbyFriendTest {
    static NearbyFriend open() {
	return Robolectric.buildActivity(NearbyFriend.class).setup().get();
    }

    /**
     * GPS is switched off here, so callers that want GPS switch it back on after calling this.
     */
    static void fill(NearbyFriend nbf, String x, String y, String host, String port) {
	nbf.GPSButton.setChecked(false);
	nbf.xEdit.setText(x);
	nbf.yEdit.setText(y);
	nbf.hostEdit.setText(host);
	nbf.portEdit.setText(port);
    }

    @Test
    public void screenOpensWithTitleDefaultsAndEmptyLog() {
	NearbyFriend nbf = open();
	TextView left = (TextView) nbf.findViewById(R.id.title_left_text);
	assertEquals("NearbyFriend", left.getText().toString());
	assertTrue(nbf.GPSButton.isChecked());
	assertEquals("localhost", nbf.hostEdit.getText().toString());
	assertEquals(0, nbf.protocolAdapter.getCount());
    }

    @Test
    public void badPortSavesNothingAndKeepsGoClickable() {
	NearbyFriend nbf = open();
	fill(nbf, "3", "4", "localhost", "port");
	nbf.goButton.performClick();
	assertTrue(nbf.goButton.isClickable());
	// A port that does not parse stops Go before any socket is opened or the form is saved.
	assertNull(nbf.socket);
	assertTrue(nbf.getSharedPreferences(NearbyFriend.PREFS_NAME,
		Context.MODE_PRIVATE).getAll().isEmpty());
    }

    /**
     * Binds port 0 to get a port the system has free, then closes it, so nothing listens there
     * when the test connects.
     */
    static String freePort() throws IOException {
	try (ServerSocket free = new ServerSocket(0)) {
	    return "" + free.getLocalPort();
	}
    }

    @Test
    public void unreachableProxyToastsAndNextScreenHasSavedForm() throws Exception {
	String port = freePort();
	NearbyFriend nbf = open();
	fill(nbf, "3", "-4", "localhost", port);
	nbf.goButton.performClick();
	assertEquals("Failed to connect to proxy.", ShadowToast.getTextOfLatestToast());
	assertTrue(nbf.goButton.isClickable());

	// A new activity reads the form that the failed attempt saved, including the negative y and
	// GPS switched off.
	NearbyFriend next = open();
	assertFalse(next.GPSButton.isChecked());
	assertEquals("3", next.xEdit.getText().toString());
	assertEquals("-4", next.yEdit.getText().toString());
	assertEquals(port, next.portEdit.getText().toString());
	assertEquals("localhost", next.hostEdit.getText().toString());
    }

    @Test
    public void pauseAndResumeTakeGpsListenerOffAndBackAndDestroyEndsThreads() throws Exception {
	ActivityController<NearbyFriend> controller =
	    Robolectric.buildActivity(NearbyFriend.class).setup();
	NearbyFriend nbf = controller.get();
	ShadowLocationManager gps = shadowOf(nbf.locationManager);
	controller.pause().resume();
	// Before Go, no location listener is registered, whatever the lifecycle does.
	assertTrue(gps.getLocationUpdateListeners().isEmpty());

	// A proxy that takes the connection and never pairs it, so both roles wait for the friend.
	try (ServerSocket proxy = new ServerSocket(0)) {
	    nbf.portEdit.setText("" + proxy.getLocalPort());
	    nbf.goButton.performClick();
	    // Go registers only the dummy listener; pause removes it and resume puts it back.
	    assertEquals(List.of(nbf.dummyListener), gps.getLocationUpdateListeners());
	    controller.pause();
	    assertTrue(gps.getLocationUpdateListeners().isEmpty());
	    controller.resume();
	    assertEquals(List.of(nbf.dummyListener), gps.getLocationUpdateListeners());

	    // The threads are taken before destroy so they can be joined afterwards.
	    Thread alice = nbf.aliceThread;
	    Thread bob = nbf.bobThread;
	    controller.pause().stop().destroy();
	    // Each join waits at most five seconds; both threads must have ended even though neither
	    // ever got a friend.
	    alice.join(5000);
	    bob.join(5000);
	    assertFalse(alice.isAlive());
	    assertFalse(bob.isAlive());
	}
    }
}
