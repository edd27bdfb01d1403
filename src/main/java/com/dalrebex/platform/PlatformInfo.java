package com.dalrebex.platform;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import java.io.UnsupportedEncodingException;
import java.util.UUID;

public class PlatformInfo implements DeviceInfo {

	/**
	 * The stored device id and its locally-generated flag live in this private preferences file.
	 */
	protected static final String PREFS_FILE = "devid.xml";
	protected static final String PREFS_DEVICE_ID = "gf_devid";
	protected static final String PREFS_DEVICE_ID_LOCAL = PREFS_DEVICE_ID+"_local";

	// Android ID value that is treated as unusable
	protected static final String ANDROID_ID_DEFECTIVE_DEVICES = "9774d56d682e549c";

	/**
	 * Static caches shared by every instance. The UUID is set once, under the class lock in
	 * setUuid.
	 */
	protected static volatile UUID uuid = null;
	protected static volatile String model = null;
	protected static volatile String manufacturer = null;

	Context context;

	public PlatformInfo(Context context) {
		this.context = context;
	}

	/** 
	 * @see com.dalrebex.platform.DeviceInfo#getDeviceUID()
	 */
	@Override
	public UUID getDeviceUID() {
		if (uuid == null)
			setUuid();
		return uuid;
	}
	/** 
	 * Generates or retrieves the device the UUID of the device, 
	 * and caches it for later use
	 * @see com.dalrebex.platform.DeviceInfo#getDeviceUID()
	 */
	@Override
	public byte[] getDeviceUIDasBytes() {
		if (uuid == null)
			setUuid();
		return UUIDUtils.asBytes(uuid);
	}

	/* 
	 * Generates or retrieves the device model of the device, 
	 * and caches it for later use
	 * @see com.dalrebex.platform.DeviceInfo#getDeviceModel()
	 */
	@Override
	public String getDeviceModel() {
		if (model != null)
			return model;

		// Strips a leading manufacturer: MANUFACTURER "abc" and MODEL "abc9" give "9", which
		// later calls return from the cache.
		manufacturer = Build.MANUFACTURER;
		model = Build.MODEL;
		if (model.startsWith(manufacturer)) 
			model = capitalize(model.substring(manufacturer.length()));
		else 
			model = capitalize(model);
		return model;

	}

	/** 
	 * Generates or retrieves the device manuafacturer, 
	 * and caches it for later use
	 * @see com.dalrebex.platform.DeviceInfo#getDeviceMaker()
	 */
	@Override
	public String getDeviceMaker() {
		if (manufacturer != null)
			return capitalize(manufacturer);

		manufacturer = Build.MANUFACTURER;
		return capitalize(manufacturer);
	}

	/** 
	 * Generates the device name
	 * @see com.dalrebex.platform.DeviceInfo#getDeviceName()
	 */
	@Override
	public String getDeviceName() {
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;
		// Avoids repeating the maker: "abc" and "x1" give "Abc x1", while a model "abc9" gives
		// "Abc9".
		if (model.startsWith(manufacturer)) {
			return capitalize(model);
		} else {
			return capitalize(manufacturer) + " " + model;
		}
	}

	/**
	 * Null or empty input gives "". Only the first character is uppercased.
	 */
	private String capitalize(String s) {
		if (s == null || s.length() == 0) {
			return "";
		}
		char first = s.charAt(0);
		if (Character.isUpperCase(first)) {
			return s;
		} else {
			return Character.toUpperCase(first) + s.substring(1);
		}
	} 


	// Only checks that the package information with its permissions can be read
	protected boolean hasPermission(String perm){
		PackageManager pm = this.context.getPackageManager();
		try {
            pm.getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
        } 
		catch (PackageManager.NameNotFoundException e) {
            return false;    
		}

        return true;    
	}


	/** 
	 * Generates or retrieves the device the UUID of the device, 
	 * and caches it for later use
	 */
	private void setUuid(){
		// Double-checked locking. Because uuid is volatile, the unlocked check sees a fully set
		// value, and the inner check stops two threads from both creating one.
		if( uuid == null ) {
			synchronized (PlatformInfo.class) {
				if( uuid == null) {
					final SharedPreferences prefs = this.context.getSharedPreferences( PREFS_FILE, Context.MODE_PRIVATE );
					final String id = prefs.getString(PREFS_DEVICE_ID, null );

					// A stored id takes precedence over every source, so the UUID stays the same
					// across runs.
					if (id != null) {
						// Use the ids previously computed and stored in the prefs file
						uuid = UUID.fromString(id);

					} else {

						final String androidId = Settings.Secure.getString( this.context.getContentResolver(), Settings.Secure.ANDROID_ID );

						// Use the Android ID unless it's broken, in which case fallback on the serial number,
						// unless it's not available, then fallback on a random number which we store
						// to a prefs file
						try {
							if (androidId != null && !ANDROID_ID_DEFECTIVE_DEVICES.equals(androidId)) {
								// A name-based UUID, so the same Android ID always maps to the
								// same UUID.
								uuid = UUID.nameUUIDFromBytes(androidId.getBytes("utf8"));
								// Put a flag into the Prefs to indicate that the DeviceID is
								// from a stable source
								prefs.edit().putBoolean(PREFS_DEVICE_ID_LOCAL, false).commit();
							} else {
								final String deviceId = Build.SERIAL;
								if (deviceId == null) {
									uuid = UUID.randomUUID();
									// Put a flag into the Prefs to indicate that the DeviceID is
									// a locally-generated, random UUID and is therefore not
									// guaranteed stable
									prefs.edit().putBoolean(PREFS_DEVICE_ID_LOCAL, true).commit();
								} else {
									uuid = UUID.nameUUIDFromBytes(deviceId.getBytes("utf8"));
									// Put a flag into the Prefs to indicate that the DeviceID is
									// from a stable source
									prefs.edit().putBoolean(PREFS_DEVICE_ID_LOCAL, false).commit();
								}
							}
						} catch (UnsupportedEncodingException e) {
							// Every Java platform supports UTF-8, so this branch is not expected
							// to run.
							throw new RuntimeException(e);
						}

						// Stored so that later runs take the stored-id branch instead of
						// recomputing.
						prefs.edit().putString(PREFS_DEVICE_ID, uuid.toString()).commit();
					}

				}
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.dalrebex.platform.DeviceInfo#isDeviceIDLocallyGenerated()
	 */
	@Override
	public boolean isDeviceIDLocallyGenerated()
	{
		// Always false. The PREFS_DEVICE_ID_LOCAL flag written in setUuid is not read here.
		return false;
	}


}
