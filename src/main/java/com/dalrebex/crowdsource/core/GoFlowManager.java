package com.dalrebex.crowdsource.core;

import android.content.Context;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.util.Log;

import com.dalrebex.crowdsource.storage.CSDatabase;
import com.dalrebex.incentive.core.FunIncentiveManager;
import com.dalrebex.incentive.core.IncentiveException;
import com.dalrebex.platform.PlatformInfo;
import com.dalrebex.revent.client.EventClient;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.Properties;

import javax.net.ssl.TrustManagerFactory;

/**
 * In synchronized blocks of this class, pendingOperation is used for synchronization
 */


public class GoFlowManager extends GoFlowManagerCore implements NetworkStateReceiver.NetworkStateReceiverListener {

	/**
	 * Set by initCrowdsourcing; loadProperties and prepareCert read assets through it, so they
	 * need init first.
	 */
	private Context context;
	private NetworkStateReceiver networkStateReceiver;



	private static GoFlowManager singleton = null;

	public CSDatabase entryDB = null;


	/**
	 * Runs a blocking getMonitoredData off the UI thread and reports on the UI thread in
	 * onPostExecute.
	 */
	private class QueryServer extends AsyncTask<Void, Void, Void> {

		Object[] items;
		String stationId;
		int minFreshness;
		Class clazz;
		GoFlowServerCallback<?> callback;
		

		public QueryServer(String stationId,
				int minFreshness, Class clazz, GoFlowServerCallback<?> callback) {
			super();
			this.stationId = stationId;
			this.minFreshness = minFreshness;
			this.clazz = clazz;
			this.callback = callback;
		}
		

		@Override
		protected void onPreExecute() {
			
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			
			try {
				items = GoFlowFactory.getSingleton().getMonitoredData(stationId, minFreshness, clazz);
			} catch (GoFlowException e) {
				// a failed query leaves items null and is reported as failedServer
			}
			
			return null;
		}

		
		@Override
		protected void onProgressUpdate(Void... values) {
			
		}
		
		@Override
		protected void onPostExecute(Void result) {
			// items is also null when the query threw, so both cases reach failedServer.
			if (items !=null) {
				callback.successServer(items);
			}
			else {
				callback.failedServer();
			}
		}

	}

	private GoFlowManager() {
		
	}

	/**
	 * Synchronized so concurrent first calls still create a single instance.
	 */
	public synchronized static GoFlowManager getSingleton (){
		if (singleton == null){
			singleton = new GoFlowManager();
		}
		return singleton;
	}

	/**
	 * @param args - Object array with parameters, in the following order. Context: Context of the activity; GoFlowManagerCallback; Integer: Incentive model (if incentives wanted)
	 * 
	 * @return the result of the core initialization
	 */
	public boolean initCrowdsourcing (Object[] args, boolean startConnection) throws GoFlowException {
		
		synchronized(pendingOperation) {

			// Only the count is checked here; wrong element types fail at the casts below with
			// ClassCastException, not GoFlowException.
			if (args == null || args.length == 0 || args.length > 3) {
				throw new GoFlowException(GoFlowException.INVALID_PARAMETERS, "Invalid number of parameters");
			}

			// The receiver of an earlier init is unregistered from its context
			removeNetworkReceiver();
			context = (Context) args[0];
			GoFlowManagerCallback callback = (GoFlowManagerCallback) args[1];

			
			deviceInfo = new PlatformInfo(context);

			// Enforce the ciphers to be used, and load the right CA
			try {
				// Cipher and CA failures are only printed; initialization continues without them.
				setSSLCiphers();
				prepareCert();
				
			} catch (KeyManagementException e1) {
					e1.printStackTrace();
			} catch (CertificateException e1) {
				e1.printStackTrace();
			} catch (KeyStoreException e1) {
				e1.printStackTrace();
			} catch (NoSuchAlgorithmException e1) {
				e1.printStackTrace();
			} catch (IOException e1) {
				e1.printStackTrace();
			}

			// Set a receiver for network availability
			networkStateReceiver = new NetworkStateReceiver();
			networkStateReceiver.addListener (this);
			// Registered on every init; the next init or terminateCrowdsourcing unregisters it.
			context.registerReceiver(networkStateReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

			// Check whether to start an incentive manager or not
			try {
				// Any failure in this block, including an unsupported type, surfaces as Invalid
				// incentive parameter.
				if (args.length == 3) {
					Integer incentiveType = (Integer) args[2];

					if (incentiveType != Incentives.FUN) {
						throw new GoFlowException(GoFlowException.OTHER_ERROR, "No incentive manager found for incentiveType" + incentiveType);
					}

					mIncentiveManager = new FunIncentiveManager(context);

					try {
						mIncentiveManager.initialize(callback.getIncentiveCallback());
					} catch (IncentiveException e) {
						// If init fails, run without incentives
						mIncentiveManager = null;
					}

				}
			} catch (Exception e) {
				// cannot cast data, error
				throw new GoFlowException(GoFlowException.OTHER_ERROR, "Invalid incentive parameter");
			}

			// Get a local database
			try {
				// The database is opened only once; later inits reuse persistencyDB, and a failed
				// open leaves it null so the next init retries.
				if (persistencyDB == null) {
					entryDB = new CSDatabase(context);
					entryDB.open();
					persistencyDB = entryDB;
				}

			} catch (Exception e) {
				// We log the error, and move on
				e.printStackTrace();
			}

			try {
				return super.init(callback, startConnection);
			} catch (Exception e) {
				throw new GoFlowException(GoFlowException.OTHER_ERROR, "Cannot initialize crowdsourcing : " + e.getMessage());
			}
		}
	}
	

	public boolean terminateCrowdsourcing() {
		
		synchronized(pendingOperation) {

			// Remove connectivity listeners
			removeNetworkReceiver();

			return super.terminate();
		}

	}

	private void removeNetworkReceiver() {
		try {
			// Errors from unregistering, such as a receiver never registered, are ignored.
			if (context != null && networkStateReceiver != null) {
				context.unregisterReceiver(networkStateReceiver);
			}
		} catch (Exception e) { }
	}

	@Override
	public void getMonitoredDataAsync(String stationId,
			int minFreshness, Class<?> requestedClass,
			GoFlowServerCallback<?> callback) {

		// AsyncTask.execute must be called from the UI thread.
		new QueryServer(stationId, minFreshness, requestedClass, callback).execute();	
	}


	@Override
	public void getMonitoredDataAsync(String locationId,
			Class<?> requestedClass, GoFlowServerCallback<?> callback){
		// Use this method, but without freshness
		getMonitoredDataAsync(locationId, -1, requestedClass, callback);

	}

	

	public Context getContext() {
		return context;
	}

	@Override
	protected Properties loadProperties() {
		// Load configuration parameters, which are stored in an external file
		Properties props = new Properties();

		InputStream inputStream = null;
		try {
			AssetManager assets = context.getAssets();
			inputStream = assets.open("goflow.properties");
			props.load(inputStream);
			inputStream.close();
		} catch (IOException e) {
			try { if (inputStream != null) inputStream.close(); } catch (IOException e2) { }
			// Callers get null, not an empty set, when the properties asset cannot be read.
			return null;
		}	

		return props;

	}


	@Override
	public void waitNetworkConnectivity() {
		synchronized (waitConnectivityLock) {
			// The flag is rechecked after every wakeup, so spurious or unrelated notifies do not
			// end the wait.
			while(!isNetworkActive) {
				try {
					waitConnectivityLock.wait();
				} catch (InterruptedException e) {
					// The caller is cancelled: keep its interrupt flag and stop waiting.
					Thread.currentThread().interrupt();
					return;
				}
			}
		}
	}




	@Override
	public void networkAvailable() {
		// Network is up: mark it active and wake any thread waiting for it
		Log.d(Tag, "Network up");
		// Set before notifying so woken waiters see true when they recheck.
		isNetworkActive = true;
		synchronized(isNetworkActiveLock) {
			isNetworkActiveLock.notifyAll();
		}

		synchronized(waitConnectivityLock) {
			waitConnectivityLock.notifyAll();
		}
	}


	@Override
	public void networkUnavailable() {
		// Network is down: mark it inactive
		Log.d(Tag, "Network down");
		// No notify here; waiters wake only when the network comes back.
		isNetworkActive = false;
	}


	private void setSSLCiphers() {
		// OpenSSL-style name; the broker clients' TLS sockets are limited to this single suite.
		EventClient.setCiphers(new String[] {"DHE-RSA-AES256-SHA"});

	}

	private void prepareCert() throws CertificateException, IOException, KeyStoreException, NoSuchAlgorithmException, KeyManagementException {
		// Load the CA from the assets
		CertificateFactory cf = CertificateFactory.getInstance("X.509");

		AssetManager assets = context.getAssets();
		InputStream caInput = assets.open("startssl_ca.crt");  
		Certificate ca;
		try {
			ca = cf.generateCertificate(caInput);
		} finally {
			caInput.close();
		}

		// Create a KeyStore containing our trusted CAs
		String keyStoreType = KeyStore.getDefaultType();
		KeyStore keyStore = KeyStore.getInstance(keyStoreType);
		// load(null, null) creates an empty keystore, so the bundled CA is the only trusted entry.
		keyStore.load(null, null);
		keyStore.setCertificateEntry("ca", ca);

		// Create a TrustManager that trusts the CAs in our KeyStore
		String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
		tmf.init(keyStore);

		EventClient.setTrustManagers(tmf.getTrustManagers());

	}

}
