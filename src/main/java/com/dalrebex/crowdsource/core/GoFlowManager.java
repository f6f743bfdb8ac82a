/*
 * Android side of the crowdsourcing manager. It validates the init arguments, optionally sets up
 * an incentive manager, opens the local database, and then delegates to the inherited init; it
 * also supplies settings from an asset properties file. Connectivity comes from a broadcast
 * receiver that sets isNetworkActive and wakes threads blocked on the connectivity locks. Init and
 * terminate coordinate on pendingOperation through the inherited flags isInitDone,
 * terminateWaiting and isFlushOngoing. Server queries run in QueryServer on a background thread,
 * and the callback learns of success or failure.
 */
package com.dalrebex.crowdsource.core;

import android.content.Context;
import android.content.IntentFilter;
import android.os.AsyncTask;

import com.dalrebex.crowdsource.storage.CSDatabase;
import com.dalrebex.incentive.core.FunIncentiveManager;
import com.dalrebex.incentive.core.IncentiveException;
import com.dalrebex.platform.PlatformInfo;
import com.dalrebex.revent.client.EventClient;

import java.io.IOException;
import java.io.InputStream;
import java.net.UnknownHostException;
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
 * Manager class to exchange data with GoFlow Server
 */
public class GoFlowManager extends GoFlowManagerCore implements
		NetworkStateReceiver.NetworkStateReceiverListener {

	// Streamline access to singleton
	private static GoFlowManager singleton = null;
	
	// Android context
	private Context context;
	// Network receiver that detects connectivity changes
	private NetworkStateReceiver networkStateReceiver;
	// Local database
	public CSDatabase entryDB = null;

	/**
	 * Private constructor
	 */
	private GoFlowManager() {

	}

	/**
	 * Synchronized so concurrent first calls create only one instance; GoFlowFactory reaches this
	 * method by reflection.
	 */
	public static synchronized GoFlowManager getSingleton() {
		if(singleton==null)
			singleton=new GoFlowManager();
		return singleton;
	}	
	
	
	
	/******************************************************************
	 * *************** Api for the application **********************
	 ******************************************************************/
	/**
	 * Initialize the manager
	 */
	@Override
	public boolean initCrowdsourcing(Object[] args, boolean allowNetwork) throws GoFlowException{
		// Expects {Context, GoFlowManagerCallback} or {Context, GoFlowManagerCallback, Integer
		// incentiveType}; any other length is rejected before any state changes.
		if(args==null || args.length<2 || args.length>3)
			throw new GoFlowException(GoFlowException.INVALID_PARAMETERS,"Invalid number of parameters");
		// Clearing terminateWaiting and notifying releases a terminate that is blocked on a flush.
		// Setting isInitDone inside the lock makes a concurrent or repeated init return true
		// without running setup again.
		synchronized(pendingOperation) {
			if(terminateWaiting) {
				terminateWaiting=false;
				pendingOperation.notifyAll();
			}
			if(isInitDone) {
				return true;
			}			
			isInitDone=true;
		}
		context=(Context) args[0];
		GoFlowManagerCallback callback=(GoFlowManagerCallback)args[1];
		deviceInfo=new PlatformInfo(context);
		// Init SSL ciphers
		try {
			// A failure here is only printed, and initialization goes on.
			setSSLCiphers();
		} catch(Exception e) {
			e.printStackTrace();
		}
		// Init incentive manager
		try {
			// Only the FUN type gets a manager; if its initialize throws IncentiveException, the
			// manager is dropped and init continues without incentives. Any other type, or an
			// args[2] that is not an Integer, is caught by the outer handler, so callers see
			// "Invalid incentive parameter" with isInitDone cleared.
			if(args.length==3 ) {
				Integer incentiveType = ((Integer)args[2]);
				if( incentiveType == Incentives.FUN) {
					mIncentiveManager=new FunIncentiveManager(context);
					try {
						mIncentiveManager.initialize(callback.getIncentiveCallback());
					} catch(IncentiveException e) {
						mIncentiveManager=null;
					}
				} else {
					isInitDone=false;
					throw new GoFlowException(GoFlowException.OTHER_ERROR,"No incentive manager found for incentiveType"+incentiveType);
				}
			}
		} catch(Exception e) {
			isInitDone=false;
			throw new GoFlowException(GoFlowException.OTHER_ERROR,"Invalid incentive parameter");
		}
		
		// Init DB
		try {
			// The database is created only when none exists yet, so a retry after a later failure
			// reuses the one already opened; entryDB keeps the concrete CSDatabase type.
			if(persistencyDB==null) {
				entryDB = new CSDatabase(context);
				entryDB.open();    		    
				persistencyDB=entryDB;
			}
		} catch(Exception e) {
			isInitDone=false;
			throw new GoFlowException(GoFlowException.OTHER_ERROR,"Cannot initialize local database");
		}
		
		// Every failure that throws from here or above clears isInitDone, so a later call can run
		// the whole setup again.
		try {
			return super.init(callback, allowNetwork);
		} catch(Exception e) {
			isInitDone=false;
			throw new GoFlowException(GoFlowException.OTHER_ERROR, "Cannot initialize crowdsourcing : "+e.getMessage());
		}
	}

	
	// ***** INTERFACE FOR APPLICATION *****//
	public boolean terminateCrowdsourcing() {
		boolean terminated=true;
		synchronized(pendingOperation) {
			terminateWaiting=true;
			// If a flush is running, terminate waits for its end or for an init, releasing the
			// lock meanwhile. When it wakes and terminateWaiting is false, init ran in the
			// meantime, so it returns true without terminating.
			if(isFlushOngoing) {
				try {
					pendingOperation.wait();
				}catch (InterruptedException e) {	
				}
				if(!terminateWaiting) {
					return terminated;
				}
			}
			// Clearing isInitDone lets a later initCrowdsourcing run full setup; super.terminate
			// runs only after the lock is released.
			terminateWaiting=false;
			isInitDone=false;
		}
		terminated = super.terminate();
		return terminated;
	}

	/**
	 * The result reaches the callback from onPostExecute, which AsyncTask runs on the main thread.
	 */
	public void getMonitoredDataAsync(String stationId, boolean isServerTS, int minFreshness, Class<?> clazz, GoFlowServerCallback<?> callback) {
		QueryServer queryServer = new QueryServer(stationId, isServerTS, minFreshness, clazz, callback);
		queryServer.execute();
	}
	
	/**
	 * Shorthand that passes isServerTS false and minFreshness -1.
	 */
	public void getMonitoredDataAsync(String locationId, Class<?> clazz, GoFlowServerCallback<?> callback) {
		getMonitoredDataAsync(locationId, false, -1, clazz, callback);
	}
	
	public Context getContext() {
		return context;
	}
	
	@Override
	protected Properties loadProperties() {
		Properties props=new Properties();
		try {
			// A missing asset or a read error yields null rather than an empty Properties object.
			InputStream is= context.getAssets().open("goflow.properties");
			props.load(is);
			is.close();
		} catch (IOException e) {
			props=null;
		}
		return props;
	}
	
	/******************************************************************
	 * ***************** SSL CONNECTION *****************************
	 ******************************************************************/

	@Override
	public void waitNetworkConnectivity() {
		// The loop rechecks the flag after each wake, and interrupts are swallowed, so the only
		// way out is connectivity coming back.
		synchronized (waitConnectivityLock) {
			while(!isNetworkActive){
				try {
					waitConnectivityLock.wait();					
				} catch (InterruptedException e) {
				}
			}
		}
		
	}
	
	@Override
	public boolean hasNetworkConnectivity() {
		return isNetworkActive;
	}

	@Override
	public void networkAvailable() {
		// The flag is set before notifying so that woken threads see true when they recheck it;
		// networkUnavailable only clears the flag and wakes no one.
		isNetworkActive=true;
		synchronized(isNetworkActiveLock) {
			isNetworkActiveLock.notifyAll();
		}
		synchronized (waitConnectivityLock) {
			waitConnectivityLock.notifyAll();
		}
	}

	@Override
	public void networkUnavailable() {
		isNetworkActive=false;
	}

	private void setSSLCiphers() throws UnknownHostException, IOException {
		// The single suite meant for the RabbitMQ TLS sockets. amqp-client 4.12 has no process-wide
		// default cipher list (FrameHandlerFactory is only an interface there) and the clients build
		// their own ConnectionFactory, so the list is not applied: their TLS defaults are used.
		String[] hardCiphers=new String[]{"DHE-RSA-AES256-SHA"};
	}
	
	/**
	 * Builds a trust store from the CA certificate in the assets and hands the resulting trust
	 * managers to EventClient.
	 */
	private void prepareCert() throws CertificateException, IOException, KeyStoreException, NoSuchAlgorithmException, KeyManagementException {
		
		
		 // Load CA
		CertificateFactory cf = CertificateFactory.getInstance("X.509");
        InputStream caInput=null;
        Certificate ca=null;
		caInput = context.getAssets().open("startssl_ca.crt");			
        try {
        	ca = cf.generateCertificate(caInput);
        } finally {
            caInput.close();
        }
        	
        // Create a KeyStore containing our trusted CAs
        String keyStoreType = KeyStore.getDefaultType();
        KeyStore keyStore = KeyStore.getInstance(keyStoreType);
        // load(null, null) creates an empty keystore, so the asset CA becomes its single entry.
        keyStore.load(null, null);
        keyStore.setCertificateEntry("ca", ca);
        
        // Create a TrustManager that trusts the CAs in our KeyStore
        String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
        tmf.init(keyStore);
		
        EventClient.setTrustManagers(tmf.getTrustManagers());
		
	}
	
	/******************************************************************
	 * *********** Handling change of network activity **************
	 ******************************************************************/
	// Register the network receiver
	protected synchronized void registerNetworkReceiver() {
		// Without a context nothing is registered and networkStateReceiver stays null, which makes
		// unregister do nothing.
		if(context!=null) {			
			networkStateReceiver = new NetworkStateReceiver();
			networkStateReceiver.addListener(this);
			context.registerReceiver(networkStateReceiver,
					new IntentFilter(
							android.net.ConnectivityManager.CONNECTIVITY_ACTION));
		}
	}

	// Unregister the network receiver
	protected synchronized void unregisterNetworkReceiver() {
		// Unregister errors, such as a receiver that was never registered, are printed rather than
		// thrown, and the field is cleared either way, so a second call does nothing.
		if (networkStateReceiver != null) {
			networkStateReceiver.removeListener(this);
			try {
				context.unregisterReceiver(networkStateReceiver);
			} catch (Exception e) {
				e.printStackTrace();
			}
			networkStateReceiver = null;
		}
	}
	
  	/*******************************************************************
	 * ******************* Common functions ************************
	 ********************************************************************/
	/**
	 * Agent task to get data from the server
	 */
	private class QueryServer extends AsyncTask<Void,Void,Void> {

		String stationId;
		int minFreshness;
		boolean isServerTS;
		Class clazz;
		GoFlowServerCallback<?> callback;
	     /**
	      * Stays null unless the background query returns data; onPostExecute uses this to choose
	      * which callback to call.
	      */
	     Object[] items;
 
		public QueryServer(String stationId, boolean isServerTS, int minFreshness, Class clazz, GoFlowServerCallback<?> callback) {
			this.stationId=stationId;
			this.minFreshness=minFreshness;
			this.isServerTS=isServerTS;
			this.clazz=clazz;
			this.callback=callback;
		}
		
		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				// Goes through GoFlowFactory rather than the enclosing instance; a GoFlowException
				// is dropped, which leaves items null.
				items = GoFlowFactory.getSingleton().getMonitoredData(stationId, isServerTS, minFreshness, clazz);
			} catch (GoFlowException e) {
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Void... values) {
		}

		@Override
		protected void onPostExecute(Void result) {
			// A null result or a GoFlowException leads to failedServer; any non-null array, even
			// an empty one, leads to successServer.
			if(items!=null)
				callback.successServer(items);
			else
				callback.failedServer();			
		}
	}
}
