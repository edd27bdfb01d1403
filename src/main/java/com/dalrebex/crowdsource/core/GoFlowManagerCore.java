package com.dalrebex.crowdsource.core;

import com.dalrebex.crowdsource.data.FilterOp;
import com.dalrebex.incentive.core.IncentiveManager;
import com.dalrebex.platform.DeviceInfo;
import com.dalrebex.revent.client.AppManagerClient;
import com.dalrebex.revent.client.CallbackPublisher;
import com.dalrebex.revent.client.EventClient;
import com.dalrebex.revent.client.EventPublisherClient;
import com.dalrebex.revent.client.EventSubscriberClient;
import com.dalrebex.revent.client.ServerManagerClient;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Array;
import java.util.Date;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

/**
 * The class <code>GoFlowManagerCore</code> is an abstract class providing
 * the generic and core API for connection, publish/subscribe, server queries
 * and pending data management with the GoFlow server.
 * Subclasses provide the configuration through {@code loadProperties()}.
 *
 * <i>Mandatory parameters</i>
 * <ul>
 * <li>The main GoFlow server URL
 * <li>The user login and password
 * <li>The developer appId
 * </ul>
 *
 * <i>Optional parameters</i>
 * <ul>
 * <li>An implementation of {@code GoFlowPersistency} to store/retrieve persistent
 * objects
 * <li>The number of heartbeats passed to the event client.</li>
 * </ul>
 *
 * @see GoFlowInterface
 *
 */

public abstract class GoFlowManagerCore implements GoFlowInterface {
    // Main variables
    static String Tag = "GoFlow"; // Main tag value
    /**
     * A distinct Boolean instance serves as a monitor; new Boolean gives its own object, so it
     * does not share a lock with the cached Boolean.TRUE.
     */
    static Boolean pendingOperation = new Boolean(true);
    /**
     * Static, so it is shared by every instance. Once true, init returns early without reloading
     * properties or replacing the callback.
     */
    static boolean isInit = false;
    // configuration variables
    private static int DEFAULT_HEARTBEATS = 10;
    EventPublisherClient sndClient = null;
    EventSubscriberClient rcvClient = null;
    AppManagerClient appClient = null;
    ServerManagerClient srvClient = null;
    private GoFlowManagerCallback callback = null;
    protected GoFlowPersistency persistencyDB = null;
    private String appId, user, pwd, gfURL; // User and applications credentials
    private Gson gson;
    /**
     * Passed to EventClient.setHeartbeats at every connection attempt. A change takes effect on
     * the next attempt.
     */
    private int heartbeats = DEFAULT_HEARTBEATS;
    private long startingTime;
    int initCount = 0;
    /**
     * Replaced in init with a counter suffix. Clients built earlier keep the old value.
     */
    String sourceId = "SRCID_" + System.currentTimeMillis();
    protected IncentiveManager mIncentiveManager = null;
    // Connection variables
    boolean retryConnection = true;
    Boolean retryConnectionLock = new Boolean(true);
    Boolean waitConnectivityLock = new Boolean(true);
    /**
     * Because this starts false, a failed connection attempt blocks until something sets it true
     * and notifies isNetworkActiveLock, or until a termination clears retryConnection.
     */
    protected boolean isNetworkActive = false; // Default network is OFF, user MUST enable connectivity.
    protected Boolean isNetworkActiveLock = new Boolean(true);

    protected DeviceInfo deviceInfo = null;

    protected GoFlowManagerCore() {
        if (startingTime == 0) {
            startingTime = System.currentTimeMillis();
        }
    }

    /**
     * Initializes the library: reads the GoFlow server address and the
     * application/client credentials from the properties returned by
     * {@code loadProperties()}. The {@code callback} is notified of the
     * status of the connection. If the parameter {@code startConnection} is
     * set to {@code true} the connection is initialized automatically,
     * otherwise the application can call the method {@code connect()}.
     *
     * The method returns {@code false} if the properties could not be loaded,
     * or if either {@code appId}, {@code userId} or {@code pwd} is not valid
     * ({@code null} or empty).
     *
     * @param callback the callback object that is notified of the connection status
     * @param startConnection {@code true} if the connection shall be initialized
     * automatically, else {@code false} and it is the
     * responsibility of the application to call {@code connect()}
     * @return A {@code boolean} value that indicates whether the method was
     * successfully executed (<code>true</code>), or not (<code>false</code>).
     */

    protected boolean init(GoFlowManagerCallback callback, boolean startConnection) {
        if (isInit) return true;

        // initCount is per instance, so on a first init it is 1 and the timestamp carries the
        // uniqueness, e.g. "SRCID_<millis>_1".
        initCount++;
        // Creating unique ID using current time and the counter initCount
        sourceId = "SRCID_" + System.currentTimeMillis() + "_" + initCount;

        try {
            // The pattern prints 'T' and 'Z' as literals. SimpleDateFormat does not shift to UTC
            // by itself, so times are in the default time zone.
            gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
        } catch (NumberFormatException ex) {
        }

        this.callback = callback;
        // Load properties
        Properties props = this.loadProperties();
        // Missing properties notify crowdsourcingDisabled and leave isInit false, so a later init
        // call tries again.
        if (props == null){
            callback.crowdsourcingDisabled();
            return false;
        }
        gfURL = props.getProperty("GOFLOW_URL"); // goflow server url
        appId = props.getProperty("GF_APPID"); // goflow application id
        user = props.getProperty("GF_USERID"); // goflow user id
        pwd = props.getProperty("GF_USERPWD"); // goflow user password


        // Check whether to initialize the connection or not
        if (appId == null || appId.equals("")) return false;
        if (user == null || user.equals("")) return false;
        if (pwd == null || pwd.equals("")) return false;
        // The thread starts before isInit is set here, so queries also check that srvClient exists.
        if (startConnection) {
            retryConnection = true;
            new CSConnectionInit().start();
        }
        isInit = true;
        return true;
    }


    /**
     * Terminate the initialization of this library: the clients are terminated
     * and released.
     * Once the method called, the next invocation of {@code init} will be required to start
     * again the connection and receive/send data.
     *
     * @return A {@code boolean} value that can indicate whether the method was
     * successfully executed (<code>true</code>), or not (<code>false</code>)
     */

    protected boolean terminate() {
        // When not initialized, no termination thread starts, so retryConnection and the clients
        // are left unchanged.
        if (!isInit) return true;

        // Reset synchronously, before the termination thread runs.
        EventClient.lastLogin=0;
        new CSConnectionTerminate().start();
        return true;
    }

    /**
     * This method can be used to request a goflow connection, subscribe and publish information
     * after the initialization of this library with the method {@code init(...)}.
     * If the parameter {@code startConnection} has been set to {@code true} during the
     * initialization, this method is not required and can be skipped.
     *
     */

    @Override
    public void connect() {
        // Each call starts its own connection thread, with no check for one already running.
        retryConnection = true;
        new CSConnectionInit().start();
    }


    /**
     * This method can be used to disconnect from a goflow server, stop subscription and
     * publication of any information, after the initialization of this library with the
     * method {@code init(...)}.
     *
     */
    @Override
    public void disconnect() {
        new CSConnectionTerminate().start();
    }

    /**
     * This method can be used to retrieve the informations correlated to the device.
     *
     * @return the instance of the {@code DeviceInfo} class filled with the device correlated
     * informations.
     */
    @Override
    public DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }


    /*
     * Methods to manage apps details, create apps and users
     */

    /**
     * Register a new application in the goflow server.
     */
    @Override
    public void registerApp(String appId, String appName, String appDesc, String pwd) throws GoFlowException {
        // appClient stays null until a connection thread succeeds. Calling this earlier, or after
        // a disconnect, throws NullPointerException.
        appClient.registerNewApp(appId, appName, appDesc, pwd);
    }

    /**
     * Unregister an application in the goflow server.
     */
    @Override
    public void unregisterApp(String appId) throws GoFlowException {
        appClient.unregisterApp(appId);
    }

    /**
     * Register a new user in the goflow server.
     */
    @Override
    public int registerUser(String user, String email, String pwd) throws GoFlowException {
        return appClient.registerUser(user, email, pwd);
    }

    /**
     * Unregister an user in the goflow server.
     */
    @Override
    public void unregisterUser(String userId) throws GoFlowException {
        appClient.unregisterUser(userId);
    }

    /**
     * Add the user to the group owners of this App.
     */
    @Override
    public void applicationAddOwner(String userId) throws GoFlowException {
        appClient.assignOwner(userId, "add");
    }

    /**
     * Remove the user from the group owners of this App.
     */

    @Override
    public void applicationRemoveOwner(String userId) throws GoFlowException {
        appClient.assignOwner(userId, "delete");
    }

    /**
     * Add the user to the group developers of this App.
     */
    @Override
    public void applicationAddDeveloper(String userId) throws GoFlowException {
        appClient.assignDeveloper(userId, "add");
    }

    /**
     * Remove a user from the group developers of this App.
     */
    @Override
    public void applicationRemoveDeveloper(String userId) throws GoFlowException {
        appClient.assignDeveloper(userId, "delete");
    }

    /**
     * Add the user to the group users of this App.
     */
    @Override
    public void applicationAddUser(String userId) throws GoFlowException {
        appClient.assignUser(userId, "add");
    }

    /**
     * Remove a user from the group users of this App.
     */

    @Override
    public void applicationRemoveUser(String userId) throws GoFlowException {
        appClient.assignUser(userId, "delete");
    }

    /**
     * Associates a user credentials to the library, that allows to subscribe/publish information
     * in the goflow server, and starts the connection with these credentials.
     *
     * @param appId  define the application token
     * @param userId define the user token that shall belongs to the same group of the application
     * @param pwd    the password of the user, related with the userId
     */
    @Override
    public void setUserCredentials(String appId, String userId, String pwd) throws GoFlowException {
        // The fields are stored after validation, so a rejected value is never used by a
        // connection thread.
        if (appId == null || appId.equals("") || !validId(appId)) {
            throw new GoFlowException(GoFlowException.INVALID_PARAMETERS, "Invalid parameter (appId must contain 4-30 characters a-z A-Z 0-9 _ + : -): " + appId);
        }
        if (userId == null || userId.equals("") || !validId(userId)) {
            throw new GoFlowException(GoFlowException.INVALID_PARAMETERS, "Invalid parameter (userId must contain 4-30 characters a-z A-Z 0-9 _ + : -): " + userId);
        }
        if (pwd == null || pwd.equals("")) {
            throw new GoFlowException(GoFlowException.INVALID_PARAMETERS, "Invalid parameter (pwd)");
        }
        this.appId = appId;
        this.user = userId;
        this.pwd = pwd;
        // Cleared so that data queries throw 620 until the new connection thread has rebuilt or
        // updated the clients.
        isInit = false;
        retryConnection = true;
        new CSConnectionInit().start();
        return;

    }


    /**
     * Set the number of heartbeats used by the event clients.
     *
     * @param heartbeats the number of heartbeats.
     */
    @Override
    public void setHeartbeats(int heartbeats) {
        this.heartbeats = heartbeats;
    }


    /**
     * Requests asynchronously the monitored data of the given data type.
     *
     * @param stationId    the stationId of the data to monitor.
     * @param freshnessSec the freshness in sec, i.e. the maximum gap between now and the
     *                     timestamp of the entry in the backend for which statistics are asked
     * @param clazz        the class of the data to monitor
     * @param callback     the callback object that will be triggered
     * @throws GoFlowException
     */
    @Override
    public abstract void getMonitoredDataAsync(String stationId, int freshnessSec, Class<?> clazz, GoFlowServerCallback<?> callback) throws GoFlowException;

    /**
     * Returns the monitored data of the given data type, without freshness constraint.
     *
     * @param stationId the stationId of the data to monitor.
     * @param clazz     the class of the data to monitor
     * @throws GoFlowException
     */
    @Override
    public Object[] getMonitoredData(String stationId, Class clazz) throws GoFlowException {
        // -1 means no freshness constraint.
        return getMonitoredData(stationId, -1, clazz);
    }


    /**
     * Returns the monitored data of the given data type.
     * If the library is not initialized, or the response has no result,
     * a {@code GoFlowException} is thrown.
     *
     * @param stationId    the stationId of the data to monitor.
     * @param freshnessSec the freshness in sec, i.e. the maximum gap between now and the
     *                     timestamp of the entry in the backend for which statistics are asked
     * @param clazz        the class of the data to monitor
     * @throws GoFlowException
     */
    @Override
    public Object[] getMonitoredData(String stationId, int freshnessSec, Class clazz) throws GoFlowException {
        if (!isInit || srvClient == null)
            throw new GoFlowException(GoFlowException.NOT_INITIALIZED, "Library not initilized yet");

        String res = srvClient.getMonitoredData(stationId, freshnessSec, clazz);
        // The server answers with a JSON object whose "result" value is itself a JSON string
        // holding the array, so the reply is parsed twice: first to a String map, then the inner
        // string to the array.
        Map<String, String> map = gson.fromJson(res, new TypeToken<Map<String, String>>() {
        }.getType());
        String results = map.get("result");
        if (results == null)
            throw new GoFlowException(GoFlowException.UNDEFINED_SERVER_ERROR, "Null response");

        // A zero-length array is built only to get its class: for clazz Foo this yields
        // Foo[].class, so Gson fills a typed array that can be cast to Object[].
        Class<?> arrayType = Array.newInstance(clazz, 0).getClass();
        // Elements are parsed with a default Gson, not the one built in init, so the date pattern
        // set there does not apply to them.
        Object[] objects = (Object[]) new Gson().fromJson(results, arrayType);
        return objects;
    }

    /**
     * Returns the monitored data of the given data type within the provided time window.
     * If the library is not initialized, or the response has no result,
     * a {@code GoFlowException} is thrown.
     *
     * @param stationId the stationId of the data to monitor.
     * @param startDate the beginning of the time window
     * @param endDate   the end of the time window
     * @param clazz     the class of the data to monitor
     * @throws GoFlowException
     */
    public Object[] getMonitoredData(String stationId, Date startDate, Date endDate, Class clazz) throws GoFlowException {
        if (!isInit || srvClient == null)
            throw new GoFlowException(GoFlowException.NOT_INITIALIZED, "Library not initilized yet");

        // Dates are sent as epoch milliseconds in decimal text, e.g. a Date at 1500 ms becomes
        // "1500". A null date throws NullPointerException.
        String startStr = startDate.getTime() + "";
        String endStr = endDate.getTime() + "";
        String res = srvClient.getMonitoredData(stationId, startStr, endStr, clazz);
        Map<String, String> map = gson.fromJson(res, new TypeToken<Map<String, String>>() {
        }.getType());
        String results = map.get("result");
        if (results == null)
            throw new GoFlowException(GoFlowException.UNDEFINED_SERVER_ERROR, "Null response");

        Class<?> arrayType = Array.newInstance(clazz, 0).getClass();
        Object[] objects = (Object[]) new Gson().fromJson(results, arrayType);
        return objects;
    }


    /**
     * Returns the recorded values of the given datatype, for the given stationId, and within the provided time window.
     *
     * @param stationId   the stationId of the data to monitor.
     * @param startMillis epoch (in milliseconds) of the beginning of the time window
     * @param endMillis   epoch (in milliseconds) of the end of the time window
     * @param clazz       the class of the data to monitor
     * @throws GoFlowException
     */
    @Override
    public String getCSDataDumpSync(String stationId, long startMillis, long endMillis, Class clazz) throws GoFlowException {
        if (!isInit || srvClient == null)
            throw new GoFlowException(GoFlowException.NOT_INITIALIZED, "Library not initilized yet");

        // Freshness -1 means only the time window restricts the dump.
        String res = srvClient.getCSDataDumpSync(stationId, -1, startMillis, endMillis, clazz);
        if (res == null)
            throw new GoFlowException(GoFlowException.UNDEFINED_SERVER_ERROR, "Null response");
        return res;
    }


    /**
     * Returns the recorded values of the given datatype, for the given stationId, and within the provided time window.
     *
     * @param stationId   the stationId of the data to monitor.
     * @param startMillis epoch (in milliseconds) of the beginning of the time window
     * @param endMillis   epoch (in milliseconds) of the end of the time window
     * @param clazz       the class of the data to monitor
     * @throws GoFlowException
     */
    @Override
    public String getCSDataDumpSync(String stationId, String startMillis, String endMillis, Class clazz) throws GoFlowException {
        if (!isInit || srvClient == null)
            throw new GoFlowException(GoFlowException.NOT_INITIALIZED, "Library not initilized yet");

        String res = srvClient.getCSDataDumpSync(stationId, -1, startMillis, endMillis, clazz);
        if (res == null)
            throw new GoFlowException(GoFlowException.UNDEFINED_SERVER_ERROR, "Null response");
        return res;
    }

    /**
     * Returns the recorded values of the given datatype, for the given stationId, and within the provided time window.
     *
     * @param stationId   the stationId of the data to monitor.
     * @param startMillis epoch (in milliseconds) of the beginning of the time window
     * @param endMillis   epoch (in milliseconds) of the end of the time window
     * @param clazz       the class of the data to monitor
     * @param filters     filters of type FilterOp to be applied to the query results
     * @throws GoFlowException
     */
    @Override
    public String getCSDataDumpSync(String stationId, String startMillis, String endMillis, Vector<FilterOp> filters, Class clazz) throws GoFlowException {
        if (!isInit || srvClient == null)
            throw new GoFlowException(GoFlowException.NOT_INITIALIZED, "Library not initilized yet");

        String res = srvClient.getCSDataDumpSync(stationId, -1, startMillis, endMillis, filters, clazz);
        if (res == null)
            throw new GoFlowException(GoFlowException.UNDEFINED_SERVER_ERROR, "Null response");
        return res;
    }

    /**
     * Returns the recorded values of the given datatype, for the given stationId, with a freshness constraint.
     *
     * @param stationId    the stationId of the data to monitor.
     * @param freshnessSec the freshness in sec, i.e. the maximum gap between now and the
     *                     timestamp of the entry in the backend for which statistics are asked
     * @param clazz        the class of the data to monitor
     * @throws GoFlowException
     */
    @Override
    public String getCSDataDumpSync(String stationId, int freshnessSec, Class clazz) throws GoFlowException {
        if (!isInit || srvClient == null)
            throw new GoFlowException(GoFlowException.NOT_INITIALIZED, "Library not initilized yet");

        // -1L for start and end means no time window, so only freshness applies.
        String res = srvClient.getCSDataDumpSync(stationId, freshnessSec, -1L, -1L, clazz);
        if (res == null)
            throw new GoFlowException(GoFlowException.UNDEFINED_SERVER_ERROR, "Null response");
        return res;
    }


    /*
     * Callback functions and other reusable functions
     */


    /**
     * Register a data and meta-data to resend later to the GoFlow server, by saving
     * it into the local DB.
     *
     * @param requestId the unique ID of the request
     * @param channel   the goflow channel
     * @param topic     the goflow topic
     * @param content   the body of the message
     */
    @Override
    public void pendingDataSend(String requestId, String channel, String topic, String content) {
        // Without a persistency object the data is not stored and nothing reports it.
        if (persistencyDB != null) {
            // Locks on the same object the flush thread holds, so an add never interleaves with a
            // flush.
            synchronized (persistencyDB) {
                persistencyDB.addEntry(requestId, channel, topic, content);
            }
        }
    }


    /**
     * Remove a data from the pending list to finalize the send process to the GoFlow server.
     * This method shall be called once the application receives the succeeded callback
     * of the publication to the GoFlow server.
     *
     * @param requestId the UID of the object to remove from the local DB
     */
    @Override
    public void dataSent(String requestId) {
        // Does nothing when no persistency object is set.
        if (persistencyDB != null) {
            synchronized (persistencyDB) {
                persistencyDB.delEntry(requestId);
            }
        }
    }

    /**
     * Retrieve the Incentive Manager, or {@code null} if none is set.
     *
     * @return Incentive Manager object
     */
    @Override
    public IncentiveManager getIncentiveManager() {
        return mIncentiveManager;
    }

    /**
     * Retrieve the Sender Client.
     * Return a sender client in order to publish to the GoFlow server. If no
     * connection is active, the return object is {@code null}.
     *
     * @return Event Publisher Client object
     */
    @Override
    public EventPublisherClient getSenderClient() {
        return sndClient;
    }

    /**
     * Retrieve the Receiver Client.
     * Return a receiver client in order to subscribe to the GoFlow server. If no
     * connection is active, the return object is {@code null}.
     *
     * @return Event Subscriber Client object
     */
    @Override
    public EventSubscriberClient getReceiverClient() {
        return rcvClient;
    }

    /**
     * Get the Application Client.
     * Return a application manager client that allows to send various requests to the GoFlow server.
     *
     * @return AppManagerClient
     */
    public AppManagerClient getAppManagerClient() {
        return appClient;
    }


    /**
     * Checks that the id only contains the characters a-z A-Z 0-9 _ + : -
     */

    private boolean validId(String id) {
        // The * quantifier accepts an empty string, so callers check for empty separately. Only
        // the character set is checked here, not the length.
        String pattern = "^[a-zA-Z0-9_+:\\-]*$";
        if (id.matches(pattern)) {
            return true;
        } else {
            return false;
        }
    }

    protected abstract Properties loadProperties();

    /**
     * The Class <code>CSConnectionInit</code> is in charge of creating the clients
     * connected with the goflow server, or updating their credentials if they exist.
     * The thread is launched when either {@code init(...)}, {@code connect()},
     * or {@code setUserCredentials(...)} methods are called.
     * On failure, the thread waits for the network or 2 seconds, and starts a new
     * attempt unless {@code retryConnection} has been cleared by a termination.
     *
     */

    private class CSConnectionInit extends Thread {
        /**
         * Runs on its own thread. Every failure path schedules either a retry or a
         * crowdsourcingDisabled callback.
         */
        @Override
        public void run() {
            try {
                // Heartbeats are set on EventClient before any client is built or updated.
                EventClient.setHeartbeats(heartbeats);
                // Existing clients are kept and only get new credentials. Clients created earlier
                // keep the gfURL and sourceId they were built with. One connection thread at a
                // time builds them.
                synchronized (GoFlowManagerCore.this) {
                    if (srvClient != null)
                        srvClient.setUserCredentials(appId, user, pwd);
                    else
                        srvClient = new ServerManagerClient(gfURL, appId, user, pwd);
                    if (appClient != null)
                        appClient.setUserCredentials(appId, user, pwd);
                    else
                        appClient = new AppManagerClient(gfURL, appId, user, pwd);
                    if (rcvClient != null)
                        rcvClient.setUserCredentials(appId, user, pwd);
                    else
                        rcvClient = new EventSubscriberClient(sourceId, gfURL, appId, user, pwd);
                    if (sndClient != null)
                        sndClient.setUserCredentials(appId, user, pwd);
                    else
                        sndClient = new EventPublisherClient(sourceId, gfURL, appId, user, pwd);
                }
            } catch (Exception ex) {
                System.out.println("GoFlow connection exception: " + ex.getMessage());
                // Block the thread until connectivity is available
                if (!isNetworkActive) {
                    synchronized (isNetworkActiveLock) {
                        while ((!isNetworkActive) && retryConnection) {
                            try {
                                isNetworkActiveLock.wait();
                            } catch (InterruptedException ex1) {
                            }
                        }
                    }
                }
                else {
                    synchronized (retryConnectionLock){
                        try {
                            // With the network up, retry after 2 s. CSConnectionTerminate notifies
                            // this lock, which cuts the wait short.
                            retryConnectionLock.wait(2000); // If network is available, just wait 2s
                        } catch (InterruptedException e) {
                        }

                    }
                }
                // The retry is a new thread and this one ends. A termination clears retryConnection,
                // and the next init, connect or setUserCredentials sets it back.
                if (retryConnection) {
                    new CSConnectionInit().start();
                    callback.crowdsourcingNetworkPending();
                }
                else {
                    callback.crowdsourcingDisabled();
                }
                return;
            }
            // isInit becomes true only after all four clients exist. If a constructor throws part
            // way, the clients already built are kept and updated on the next attempt.
            isInit = true;
            // Once enabled, pending entries from the local DB are pushed by a separate
            // FlushPendingData thread.
            callback.crowdsourcingEnabled();

            /*
             * Check if we have some pending data to push to the GoFlow server
             */
            new FlushPendingData().start();
        }
    }

    /**
     * The Class <code>FlushPendingData</code> allows to push to the goflow-server each object present
     * in the local database under the persistency object of class {@code GoFlowPersistency}. A
     * use of this thread should ensure, when possible according to the user access, the
     * least possible data loss, in case the application fails to push data in the moment
     * of the possible failed push (e.g. crash, device shutting down, etc.).
     *
     */

    private class FlushPendingData extends Thread implements CallbackPublisher {
        @Override
        public void run() {
            // pendingOperation is static, so only one flush runs at a time across all instances.
            // The persistencyDB lock is held for the whole loop, which blocks pendingDataSend and
            // dataSent until the flush ends.
            synchronized (pendingOperation) {
                long now = System.currentTimeMillis();
                if (persistencyDB != null) {
                    synchronized (persistencyDB) {
                        // Only IDs older than the time read just above are flushed.
                        String[] ids = persistencyDB.getOlderIDs(now);
                        if (ids != null) {
                            for (String id : ids) {
                                CSEntry entry = persistencyDB.getEntry(id);
                                if (entry != null) {
                                    // Resend the stored content and drop it from the local DB
                                    try {
                                        // The stored uid must parse as a long. If it does not, or
                                        // the publish throws, the exception is swallowed and the
                                        // entry stays in the DB for the next flush.
                                        sndClient.publishEvent(Long.parseLong(entry.getUid()), entry.getChannel(), entry.getTopic(),
                                                entry.getContent().getBytes(), this);
                                        // The entry is deleted as soon as publishEvent returns,
                                        // not on a publication callback, since both callbacks of
                                        // this class do nothing.
                                        persistencyDB.delEntry(entry.getUid());
                                    } catch (Exception ex) {
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        @Override
        public void eventPublicatonSucceeded() {
        }

        @Override
        public void eventPublicatonFailed() {
        }
    }

    /**
     * The Class <code>CSConnectionTerminate</code> is in charge of stopping the connection
     * retries, terminating the receiver and sender clients if the library is initialized,
     * and releasing all the clients.
     * The thread is launched when either {@code terminate()} or {@code disconnect()} is called.
     *
     */

    private class CSConnectionTerminate extends Thread {
        @Override
        public void run() {
            // The flag is cleared before notifying, so connection threads woken from either wait
            // see false and stop retrying.
            retryConnection = false;
            synchronized (retryConnectionLock) {
                retryConnectionLock.notifyAll();
            }
            synchronized (isNetworkActiveLock) {
                isNetworkActiveLock.notifyAll();
            }
            // The receiver and sender are terminated only when initialized, but all four
            // references are nulled in every case.
            if (isInit) {
                isInit = false;
                try {
                    rcvClient.terminate();
                } catch (Exception ex) {
                }
                try {
                    sndClient.terminate();
                } catch (Exception ex) {
                }
                callback.crowdsourcingDisabled();
            }
            // After this, the getters return null, and registerApp and the other app methods throw
            // NullPointerException until a connection thread rebuilds the clients.
            sndClient = null;
            rcvClient = null;
            appClient = null;
            srvClient = null;
        }
    }
}
