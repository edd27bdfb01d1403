package com.dalrebex.platform;

import android.Manifest;
import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import java.util.List;

public class LocationManagerHelper {

  /**
   * Passed to requestLocationUpdates as milliseconds, so 10 allows an update every 10 ms.
   */
  private static final int LOC_MIN_TIME = 10;
  private static final int LOC_MIN_DIST = 300; //Mètres
  /**
   * Only stored in minAccuracy; no check in this class compares against it.
   */
  private static final int LOC_MIN_ACCUR = 50; //Mètres

  private static String Tag = "LocationManagerHelper"; 
  private LocationManager mLocationManager;
  private Context context;

  private int minTime;
  private int minDistance;
  private int minAccuracy;

  private boolean isActive = false;

  private Location currentBestLocation;


  static LocationManagerHelper singleton = null;

  /**
   * One instance per process. The Context from the first call is kept and later contexts are
   * ignored.
   */
  public static synchronized LocationManagerHelper getSingleton(Context context)
      throws NoSuchMethodException {
    if (singleton == null) {
      singleton = new LocationManagerHelper(context);
    }
    return singleton;
  }

  private LocationManagerHelper(Context context) throws NoSuchMethodException {
    this.context = context;

    // Throws only when both hasPermission calls return false; hasPermission does not read the name
    // passed to it.
    if (!new PlatformInfo(context).hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)
        && !new PlatformInfo(context).hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION)) {
      throw new NoSuchMethodException(
          "ActivityRecognition requires permission android.permission.ACCESS_COARSE_LOCATION or android.permission.ACCESS_FINE_LOCATION in application's manifest");
    } 

    mLocationManager = (LocationManager) this.context
        .getSystemService(Context.LOCATION_SERVICE);


  }


  public String getBestProvider(Criteria criteria, boolean enableProvider){ 
    return mLocationManager.getBestProvider(criteria, enableProvider);
  }

  /**
   * While no candidate is held, the first provider's fix is taken even if it is stale or null.
   * With nothing left at the end, a placeholder at 0,0 with 1000 m accuracy is returned.
   */
  public Location getBestLastKnownLocation(){
    Location currentBest = null;
    for (String provider: getProviders()){
      Location lastKnown = mLocationManager.getLastKnownLocation(provider);
      if (isBetterLocation(lastKnown, currentBest)||currentBest==null)
        currentBest = lastKnown;
    }
    if (currentBest==null){
      currentBest = new Location("GPS");
      currentBest.setLatitude(0d);
      currentBest.setLongitude(0d);
      currentBest.setAccuracy(1000f);
    }
    return currentBest;
  }

  public void stopService(){
    mLocationManager.removeUpdates(listener);
    isActive = false;
  }

  /**
   * Always registers with the constants, overwriting any values given to the setters.
   */
  public void startService(){ //Démarrage du service
    findBestLocation(LOC_MIN_TIME, LOC_MIN_DIST, LOC_MIN_ACCUR);
    isActive = true;
  }

  public boolean isActive(){
    return isActive;
  }




  public int getMinAccuracy() {
    return minAccuracy;
  }

  /**
   * The setters only store values; the listener registration changes only in findBestLocation.
   */
  public void setMinAccuracy(int minAccuracy) {
    this.minAccuracy = minAccuracy;
  }

  public int getMinTime() {
    return minTime;
  }

  public void setMinTime(int minTime) {
    this.minTime = minTime;
  }

  public int getMinDistance() {
    return minDistance;
  }

  public void setMinDistance(int minDistance) {
    this.minDistance = minDistance;
  }

  //Algorithme qui met une listener sur tous les providers actifs sur la plateforme
  //minTime 		is the minimal frequency of update
  //minDistance is the minimal moved distance to trigger an update
  //minAccuracy 	is stored as the desired accuracy
  private void findBestLocation(int minTime,int minDistance, int minAccuracy){
    this.minTime = minTime;
    this.minDistance = minDistance;
    this.minAccuracy = minAccuracy;
    // Removing first keeps a single registration per provider when startService runs again.
    mLocationManager.removeUpdates(listener);//On supprime les anciens listener :)
    for (String provider: getProviders()){
      mLocationManager.requestLocationUpdates(provider, minTime, minDistance, listener);
      Location lastKnown = mLocationManager.getLastKnownLocation(provider);
      // Seeds the cached best fix from each provider's last known location.
      if (isBetterLocation(lastKnown, currentBestLocation))
        currentBestLocation = lastKnown;    
    } 
  }

  // Returns the list of enabled providers
  private List<String> getProviders(){
    return mLocationManager.getProviders(true);
  }

  // Returns which location is more accurate/recent
  private boolean isBetterLocation(Location location, Location refLocation) {
    if (location == null) {
      // No location is never better
      return false;
    } 
    if (refLocation==null) {
      long locationTime = location.getTime();
      long currentTime = System.currentTimeMillis();
      long timeNowDelta = currentTime - locationTime;
      if (timeNowDelta < 30000) return true;
      else return false;
    }

    // Check whether the new location fix is newer or older
    long timeDelta = location.getTime() - refLocation.getTime();
    boolean isSignificantlyNewer = timeDelta > 30000;
    boolean isSignificantlyOlder = timeDelta < -30000;
    boolean isNewer = timeDelta > 0;

    // If it's been more than thirty seconds since the current location, use the new location
    // because the user has likely moved
    if (isSignificantlyNewer) {
      return true;
      // If the new location is more than thirty seconds older, it must be worse
    } else if (isSignificantlyOlder) {
      return false;
    }

    // Check whether the new location fix is more or less accurate
    int accuracyDelta = (int) (location.getAccuracy() - refLocation.getAccuracy());
    boolean isLessAccurate = accuracyDelta > 0;
    boolean isMoreAccurate = accuracyDelta < 0;
    // A newer fix that is up to 200 m worse is still accepted, but only from the same provider.
    boolean isSignificantlyLessAccurate = accuracyDelta > 200;

    // Check if the old and new location are from the same provider
    boolean isFromSameProvider = isSameProvider(location.getProvider(),
        refLocation.getProvider());

    // Determine location quality using a combination of timeliness and accuracy
    if (isMoreAccurate) {
      return true;
    } else if (isNewer && !isLessAccurate) {
      return true;
    } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
      return true;
    }
    return false;
  }

  // Check if two locations come from same provider
  private boolean isSameProvider(String provider1, String provider2) {
    // Two null providers count as the same.
    if (provider1 == null) {
      return provider2 == null;
    }
    return provider1.equals(provider2);
  }



  private LocationListener listener = new LocationListener(){

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
      Log.d(Tag, "Location status changed provider:"+provider+" status:"+status);
    }

    @Override
    public void onProviderEnabled(String provider) {
      Log.d(Tag, "Provider: "+provider+" enabled");
    }

    @Override
    public void onProviderDisabled(String provider) {
      Log.d(Tag, "Provider: "+provider+" disabled");
    }

    @Override
    public void onLocationChanged(Location location) {
      Log.d(Tag, "Location changed to: "+location.getLatitude()+", "+location.getLongitude());
      // The cached best fix changes only when isBetterLocation prefers the new one.
      if(isBetterLocation(location, currentBestLocation))
        currentBestLocation = location;
    }

  };

}
