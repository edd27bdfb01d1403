package com.dalrebex.platform;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;

import com.dalrebex.crowdsource.core.CSEntry;
import com.dalrebex.crowdsource.core.GoFlowExclusionStrategy;
import com.dalrebex.crowdsource.storage.CSDatabase;
import com.dalrebex.example.ExampleApp.Reading;
import com.dalrebex.example.ExampleApp.ReadingRequest;
import com.dalrebex.incentive.core.FunIncentiveManager;
import com.dalrebex.incentive.core.IncentiveException;
import com.dalrebex.incentive.core.IncentiveItem;
import com.google.gson.GsonBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** Jobs 19 to 23, and the device and data rules that the jobs rest on: no server needed. */
@RunWith(RobolectricTestRunner.class)
public class LocalPartsTest {

	Context context = RuntimeEnvironment.getApplication();

	@Test
	public void funIncentivesCycleThroughTheJokes() throws Exception {
		final List<String> jokes = new ArrayList<String>();
		FunIncentiveManager manager = new FunIncentiveManager(context);
		manager.initialize(info -> jokes.add(info.getText()));
		for (int i = 0; i < 5; i++) manager.newCrowdsourcingInfo();
		assertEquals("Thanks! Your data just made the map a little smarter.", jokes.get(0));
		assertEquals(4, new java.util.HashSet<String>(jokes).size());
		assertEquals(jokes.get(0), jokes.get(4));
		try {
			manager.initialize((IncentiveItem info) -> {});
			fail();
		} catch (IncentiveException e) {
		}
	}

	static CSEntry entry(String uid, long timestamp) {
		CSEntry e = new CSEntry();
		e.setUid(uid);
		e.setChannel("station42");
		e.setTopic("topic" + uid);
		e.setContent("{\"v\":" + uid + "}");
		e.setTimestamp(timestamp);
		return e;
	}

	@Test
	public void localDatabaseKeepsEntriesInTimeOrder() throws Exception {
		CSDatabase db = new CSDatabase(context);
		db.open();
		db.insertEntryLast(entry("1", 100));
		db.insertEntryLast(entry("3", 300));
		db.insertEntryLast(entry("2", 200));
		assertEquals(3, db.count());
		assertEquals("3", db.getFirst().getUid());
		assertEquals("2", db.getFirstOlder(300).getUid());
		assertNull(db.getFirstOlder(100));
		assertArrayEquals(new String[] { "2", "1" }, db.getOlderIDs(300));
		assertEquals(1, db.countOlder(200));
		CSEntry two = db.getEntry("2");
		assertEquals("topic2", two.getTopic());
		assertEquals("{\"v\":2}", two.getContent());
		assertEquals(200, two.getTimestamp());

		assertTrue(db.addEntry("4", "station42", "topic4", "{}"));
		assertEquals(4, db.getOlderIDs(System.currentTimeMillis() + 1).length);
		assertEquals("4", db.getFirst().getUid());
		assertTrue(db.delEntry("2"));
		assertNull(db.getEntry("2"));
		assertEquals(3, db.count());
		db.showContent();
		db.close();
	}

	@Test
	public void locationHelperGivesARecentFixElseAPlaceholder() throws Exception {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		LocationManagerHelper helper = LocationManagerHelper.getSingleton(context);
		helper.startService();
		assertTrue(helper.isActive());
		Location none = helper.getBestLastKnownLocation();
		assertEquals(0, none.getLatitude(), 0);
		assertEquals(1000f, none.getAccuracy(), 0);

		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(48.85);
		fix.setLongitude(2.35);
		fix.setAccuracy(20);
		fix.setTime(System.currentTimeMillis());
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
		assertEquals(48.85, helper.getBestLastKnownLocation().getLatitude(), 0);
		helper.stopService();
		assertFalse(helper.isActive());
	}

	@Test
	public void proximityZeroMeansNear() throws Exception {
		SensorManager sm = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
		shadowOf(sm).addSensor(sensor);
		ProximitySensorHelper helper = ProximitySensorHelper.getSingleton(context);
		helper.startService();
		assertTrue(shadowOf(sm).hasListener(helper));
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, new float[] { 0f }).build());
		assertTrue(helper.isProximityActivated());
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, new float[] { 5f }).build());
		assertFalse(helper.isProximityActivated());
		helper.stopService();
		assertFalse(shadowOf(sm).hasListener(helper));
	}

	@Test
	public void activityRecognitionLogsEachBroadcast() {
		context.registerReceiver(new ActivityRecognitionReceiver(), new IntentFilter("activity.RECOGNIZED"));
		context.sendBroadcast(new Intent("activity.RECOGNIZED"));
		context.sendBroadcast(new Intent("activity.RECOGNIZED"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, ShadowLog.getLogsForTag("ActRecog").size());
	}

	@Test
	public void deviceIdPrefersTheStoredIdThenAndroidIdThenSerial() throws Exception {
		UUID stored = UUID.randomUUID();
		context.getSharedPreferences(PlatformInfo.PREFS_FILE, 0).edit().putString(PlatformInfo.PREFS_DEVICE_ID, stored.toString()).commit();
		PlatformInfo.uuid = null;
		assertEquals(stored, new PlatformInfo(context).getDeviceUID());

		context.getSharedPreferences(PlatformInfo.PREFS_FILE, 0).edit().clear().commit();
		Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, PlatformInfo.ANDROID_ID_DEFECTIVE_DEVICES);
		PlatformInfo.uuid = null;
		assertEquals(UUID.nameUUIDFromBytes(Build.SERIAL.getBytes("utf8")), new PlatformInfo(context).getDeviceUID());

		ShadowBuild.setManufacturer("abc");
		ShadowBuild.setModel("abc9");
		PlatformInfo.model = null;
		PlatformInfo.manufacturer = null;
		assertEquals("9", new PlatformInfo(context).getDeviceModel());
		assertEquals("Abc9", new PlatformInfo(context).getDeviceName());
	}

	public static class Rain extends Reading {
		public String CS_CLASS_ID = "rain";
	}

	@Test
	public void classIdsAndHiddenFieldsOfTheItems() {
		assertEquals("comdalrebexexampleExampleAppReading", new Reading().getClassId());
		assertEquals("comdalrebexexampleExampleAppReadingRequest", new ReadingRequest("station42").getClassId());
		assertEquals("rain", new Rain().getClassId());
		String json = new GsonBuilder().addSerializationExclusionStrategy(new GoFlowExclusionStrategy()).create()
				.toJson(new Reading("station42", 1.5));
		assertTrue(json.contains("\"crowdSourcedValue\":{\"CLASS_VERSION\":1,\"temperature\":1.5}"));
		assertFalse(json.contains("clazz"));
	}
}
