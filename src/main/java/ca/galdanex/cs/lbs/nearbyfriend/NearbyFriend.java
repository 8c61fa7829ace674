/*
 * Lets the user choose a location, either from GPS or as typed integer coordinates, and a proxy
 * host and port, and saves these choices in shared preferences. A click opens one socket to the
 * proxy and starts three threads. A Demux thread reads the socket and splits incoming data into an
 * Alice stream and a Bob stream. AliceThread and BobThread each write through a MuxOutputStream
 * tagged with the other party's ID, so both sides of the protocol run in this one process. Demux
 * reports to mHandler, which appends display text to the on-screen log or tears everything down on
 * error.
 */
package ca.galdanex.cs.lbs.nearbyfriend;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

	/**
	 * NearbyFriend is an Activity where a local location
	 * is specified, and a network connection to a simple
	 * proxy can be started. The protocol messages exchanged
	 * over the network are displayed.
	 */
	public class NearbyFriend
	extends Activity
	implements View.OnClickListener {

	// Message types handled by mHandler
	static final int MESSAGE_DISPLAY = 1;
	/**
	 * On this message the handler shows a toast, stops all threads and closes the activity.
	 */
	static final int MESSAGE_ERROR = 2;
	static final String TAG = "NBF";
	static final boolean D = false;
	static final boolean DEBUG_ALICE = false;
	static final boolean DEBUG_BOB = false;

	/**
	 * Holds the keys use_gps, proxy_host, proxy_port, x_coordinate and y_coordinate, which onClick
	 * writes and onCreate reads back.
	 */
	static final String PREFS_NAME = "MyPrefsFile";

	// cryptographic algorithms to be used
	static final CGS97Factory factory=new CGS97BCFactory();

	// maximum age of location used in protocol in seconds
	static final int LOCATION_MAX_AGE = 300;
	// interval between protocol runs in seconds
	static final int PROTOCOL_INTERVAL = 15;
	// maximum distance at which two friends count as nearby
	static final int NEARBY_DISTANCE = 100;

	// User ID of Alice
	static final byte ALICE_ID = 0;
	// User ID of Bob
	static final byte BOB_ID = 1;

	// Layout Views
	TextView mTitle;
	CheckBox GPSButton;
	EditText xEdit;
	EditText yEdit;
	EditText hostEdit;
	EditText portEdit;
	Button goButton;
	LocationManager locationManager;
	/**
	 * Created the first time a GPS run is started. When it is non-null, onResume re-registers it
	 * and onPause unregisters it.
	 */
	DummyLocationListener dummyListener;

	// Protocol log shown in the list view
	ArrayAdapter<String> protocolAdapter;	

	// Network connection variables.
	Demux demuxThread;
	Socket socket;
	AliceThread aliceThread;
	BobThread bobThread;

	/**
	 * Lets the anonymous Handler reach the activity, because inside that Handler `this` refers to
	 * the Handler itself.
	 */
	NearbyFriend nbf = this;


	/**
	 * The Handler is built while the activity is constructed, so it binds to the UI thread's
	 * looper. Messages from the worker threads are therefore handled on that thread, where
	 * touching the adapter and showing toasts is allowed.
	 */
	final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MESSAGE_DISPLAY:
				String msgString = (String)msg.obj;
				protocolAdapter.add(msgString);
				break;
			case MESSAGE_ERROR:
				Toast.makeText(nbf,
						"Communication problem - shutting " +
						"down.", 
						Toast.LENGTH_LONG).show();
				// Threads are stopped and the socket is closed before finish() so nothing keeps
				// using the connection after the activity ends.
				stopThreads();
				finish();
				break;
			}
		}
	};

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.main);

		// Set up the custom title
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, 
				R.layout.custom_title);
		mTitle = (TextView)findViewById(R.id.title_left_text);
		mTitle.setText(R.string.app_name);
		mTitle = (TextView)findViewById(R.id.title_right_text);

		// get location manager
		locationManager = 
			(LocationManager)getSystemService(Context.LOCATION_SERVICE);
		// finish() does not return from onCreate, so the remaining setup sits in the else branches
		// to avoid touching missing services.
		if(locationManager == null) {
			Toast.makeText(this, "LocationManager is not " +
					"available", Toast.LENGTH_LONG).show();
			finish();
		} else {

			// get GPS service
			LocationProvider locationProvider = 
				locationManager.getProvider(
						LocationManager.GPS_PROVIDER);
			if(locationProvider == null) {
				Toast.makeText(this, "GPS is not available", 
						Toast.LENGTH_LONG).show();
				finish();
			} else {

				// Initialize the array adapter for protocol log
				protocolAdapter = new ArrayAdapter<String>(this, 
						R.layout.message);
				ListView protocolView = 
					(ListView) findViewById(R.id.protocol_view);
				protocolView.setAdapter(protocolAdapter);

				// Initialize the location UI
				GPSButton = (CheckBox)findViewById(R.id.useGPS);
				xEdit = (EditText)findViewById(R.id.xCoord_edit);
				yEdit = (EditText)findViewById(R.id.yCoord_edit);
				hostEdit = (EditText)findViewById(R.id.hostname_edit);
				portEdit = (EditText)findViewById(R.id.port_edit);
				goButton = (Button)findViewById(R.id.go_button);
				goButton.setOnClickListener(this);

				SharedPreferences settings = 
					getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
				// Each value is restored only if it was saved earlier, so on first launch the
				// layout's own defaults stay in place.
				if(settings.contains("use_gps")) {
					GPSButton.setChecked(settings.getBoolean(
								"use_gps", true));
				}
				if(settings.contains("proxy_host")) {
					hostEdit.setText(settings.getString(
								"proxy_host", "localhost"));
				}
				if(settings.contains("proxy_port")) {
					portEdit.setText(settings.getString(
								"proxy_port", ""));
				}
				if(settings.contains("x_coordinate")) {
					xEdit.setText(settings.getString(
								"x_coordinate", ""));
				}
				if(settings.contains("y_coordinate")) {
					yEdit.setText(settings.getString(
								"y_coordinate", ""));
				}
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Only does anything once a GPS run has created the listener. Updates are requested every
		// 15000 ms with a minimum distance of 0.
		if(dummyListener != null) {
			// resume GPS updates every 15 seconds
			locationManager.requestLocationUpdates(
					LocationManager.GPS_PROVIDER, 15000, 0, 
					dummyListener);
		}
	}

	@Override
	public synchronized void onPause() {
		super.onPause();
		if(dummyListener != null) {
			// stop GPS updates while paused
			locationManager.removeUpdates(dummyListener);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Tears down threads and the socket so they do not outlive the activity.
		stopThreads();
	}

	@Override
	public void onClick(View view) {
		try {
			try {
				SharedPreferences settings = 
					getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				// These stay 0 in GPS mode; the threads then receive the GPS flag and take their
				// location from the provider instead.
				int x = 0;
				int y = 0;
				if(!GPSButton.isChecked()) {
					// Non-numeric input such as "12a" throws NumberFormatException, which the
					// catch below ignores. The method then returns before commit(), before
					// disabling the button and before connecting.
					x = Integer.parseInt(xEdit.getText()
							.toString());
					y = Integer.parseInt(yEdit.getText()
							.toString());
					editor.putString("x_coordinate", 
							xEdit.getText().toString());
					editor.putString("y_coordinate", 
							yEdit.getText().toString());
				} else {
					if(dummyListener == null) {
						dummyListener =
							new DummyLocationListener();
					}
					// request GPS updates every
					// 15 seconds
					locationManager.
						requestLocationUpdates(
							LocationManager.
							GPS_PROVIDER, 15000, 0,
							dummyListener); 
				}
				// The port is parsed in both modes, so an empty or non-numeric port also ends the
				// click silently.
				int port = Integer.parseInt(portEdit.getText()
						.toString());
				String host = hostEdit.getText().toString();
				editor.putBoolean("use_gps", 
						GPSButton.isChecked());
				editor.putString("proxy_host", 
						host);
				editor.putString("proxy_port", 
						portEdit.getText().toString());
				editor.commit();

				// Prevents a second click from opening another socket. The button is made
				// clickable again only when the connection fails.
				goButton.setClickable(false);
				// hide keyboards
				InputMethodManager inputManager = 
					(InputMethodManager)getSystemService(
							INPUT_METHOD_SERVICE);
				inputManager.hideSoftInputFromWindow(
						xEdit.getWindowToken(), 0);
				inputManager.hideSoftInputFromWindow(
						xEdit.getWindowToken(), 0);
				inputManager.hideSoftInputFromWindow(
						hostEdit.getWindowToken(), 0);
				inputManager.hideSoftInputFromWindow(
						portEdit.getWindowToken(), 0);
				// connect to proxy
				socket = new Socket(host, port);
				// Demux owns the socket input and routes each incoming message by its ID to either
				// the Alice stream or the Bob stream, which the two protocol threads read.
				demuxThread = new Demux(
						new DataInputStream(socket.
							getInputStream()),
						ALICE_ID, BOB_ID,
						mHandler);
				demuxThread.start();
				// Alice writes through a MuxOutputStream tagged BOB_ID and Bob writes through one
				// tagged ALICE_ID. Both wrap the same socket output stream.
				aliceThread = new AliceThread(nbf,
						new DataOutputStream(
							new MuxOutputStream(
								socket.
								getOutputStream(),
								BOB_ID)),
						new DataInputStream(
							demuxThread.
							getAliceInputStream()),
						GPSButton.isChecked(),
						x, y);
				aliceThread.start();
				bobThread = new BobThread(nbf,
						new DataOutputStream(
							new MuxOutputStream(
								socket.
								getOutputStream(),
								ALICE_ID)),
						new DataInputStream(
							demuxThread.
							getBobInputStream()),
						GPSButton.isChecked(),
						x, y);
				bobThread.start();
			} catch(final NumberFormatException e) {
			}
		} catch(final IOException e) {
			// Reached when the socket cannot be created or its streams cannot be obtained. Any
			// partly started threads are stopped and the button is re-enabled for another try.
			Toast.makeText(this, "Failed to connect to " +
					"proxy.", Toast.LENGTH_LONG).show();
			stopThreads();
			goButton.setClickable(true);
		}
	}
	/**
	 * Interrupts and cancels each thread, then closes the socket. Each field is set to null
	 * afterwards, so calling this again, as onDestroy does after an error, finds nothing to stop.
	 */
	void stopThreads() {
		if(aliceThread != null) {
			aliceThread.interrupt();
			aliceThread.cancel();
			aliceThread = null;
		}
		if(bobThread != null) {
			bobThread.interrupt();
			bobThread.cancel();
			bobThread = null;
		}
		if(demuxThread != null) {
			demuxThread.interrupt();
			demuxThread.cancel();
			demuxThread = null;
		}

		if(socket != null) {
			try {
				// A failure while closing is ignored, and the socket is set to null either way.
				socket.close();
				socket = null;
			} catch(IOException e) {
			}
			socket = null;
		}
	}
}
