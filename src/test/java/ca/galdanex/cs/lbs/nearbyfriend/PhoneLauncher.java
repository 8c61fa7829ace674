package ca.galdanex.cs.lbs.nearbyfriend;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts one phone, as Android and its user would: opens NearbyFriend, fills the form, presses Go
 * and prints the title, each new protocol log line and each toast. Run after the README's build:
 * mvn -q surefire:test -Dtest=PhoneLauncher -Dport=5000 -Dx=3 -Dy=4 (or -Dlatitude and
 * -Dlongitude for a GPS fix instead of x and y; -Dhost, default localhost; -Dseconds, default 35).
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneLauncher {
    @Test
    public void run() throws InterruptedException {
	ActivityController<NearbyFriend> controller =
	    Robolectric.buildActivity(NearbyFriend.class).setup();
	NearbyFriend nbf = controller.get();
	NearbyFriendTest.fill(nbf, System.getProperty("x"), System.getProperty("y"),
			      System.getProperty("host", "localhost"), System.getProperty("port"));
	String latitude = System.getProperty("latitude");
	nbf.GPSButton.setChecked(latitude != null);
	if (latitude != null) {
	    Location fix = new Location(LocationManager.GPS_PROVIDER);
	    fix.setLatitude(Double.parseDouble(latitude));
	    fix.setLongitude(Double.parseDouble(System.getProperty("longitude")));
	    fix.setTime(System.currentTimeMillis());
	    shadowOf((LocationManager) nbf.getSystemService(Context.LOCATION_SERVICE))
		.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
	}
	nbf.goButton.performClick();

	System.out.println(((TextView) nbf.findViewById(R.id.title_left_text)).getText());
	long end = System.currentTimeMillis()
	    + 1000 * Long.parseLong(System.getProperty("seconds", "35"));
	int lines = 0;
	int toasts = 0;
	do {
	    shadowOf(Looper.getMainLooper()).idle();
	    for (; lines < nbf.protocolAdapter.getCount(); lines++)
		System.out.println(nbf.protocolAdapter.getItem(lines).trim());
	    for (; toasts < ShadowToast.shownToastCount(); toasts++)
		System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
	    Thread.sleep(100);
	} while (System.currentTimeMillis() < end && !nbf.isFinishing());
	controller.pause().stop().destroy();
    }
}
