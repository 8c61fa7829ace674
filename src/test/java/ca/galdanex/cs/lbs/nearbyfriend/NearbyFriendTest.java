package ca.galdanex.cs.lbs.nearbyfriend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.TextView;

import java.net.ServerSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NearbyFriendTest {
    static NearbyFriend open() {
	return Robolectric.buildActivity(NearbyFriend.class).setup().get();
    }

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
	assertNull(nbf.socket);
	assertTrue(nbf.getSharedPreferences(NearbyFriend.PREFS_NAME,
		Context.MODE_PRIVATE).getAll().isEmpty());
    }

    @Test
    public void unreachableProxyToastsAndNextScreenHasSavedForm() throws Exception {
	int port;
	try (ServerSocket free = new ServerSocket(0)) {
	    port = free.getLocalPort();
	}
	NearbyFriend nbf = open();
	fill(nbf, "3", "-4", "localhost", "" + port);
	nbf.goButton.performClick();
	assertEquals("Failed to connect to proxy.", ShadowToast.getTextOfLatestToast());
	assertTrue(nbf.goButton.isClickable());

	NearbyFriend next = open();
	assertTrue(!next.GPSButton.isChecked());
	assertEquals("3", next.xEdit.getText().toString());
	assertEquals("-4", next.yEdit.getText().toString());
	assertEquals("" + port, next.portEdit.getText().toString());
	assertEquals("localhost", next.hostEdit.getText().toString());
    }
}
