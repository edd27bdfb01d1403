package com.dalrebex.crowdsource.core;

/**
 * The Interface <code>GoFlowPersistency</code> allows to provide the library
 * with an implementation of the local persistency structure (DB).
 * In turn, it is used to store and retrieve the persistent objects, so the data
 * to send to the server.
 * <p>
 * The {@code CSEntry} element defines the persistent object that is stored and
 * retrieved.
 *
 * @see GoFlowInterface
 * @see CSEntry
 *
 */

public interface GoFlowPersistency {
    /** Opens the persistency structure, before any DB operation.
     */
    public void open();

    /** Closes the persistency structure when the application will not anymore use it.
     */
    public void close();

    /**
     * Add a data, to be later sent to the server
     * during the next data push operation.
     *
     * @param timeMillis the unique identifier of the data
     * @param channel    the GoFlow channel to push the data to
     * @param topic      the GoFlow topic
     * @param content    the data to send eventually
     * @return <code> true </code> if success, else <code> false </code>
     */
    public boolean addEntry(String timeMillis, String channel, String topic, String content);


    /**
     * Delete a {@code CSEntry} from the database.
     *
     * @param timeMillis the unique identifier of the data
     * @return <code> true </code> if success, else <code> false </code>
     */
    public boolean delEntry(String timeMillis);

    /**
     * Get the first in order of time {@code CSEntry} present in the database.
     *
     * @return CSEntry the CSEntry object, NULL if not found
     */
    public CSEntry getFirst();


    /**
     * Get the first in order of time <code>CSEntry</code> that has its time
     * parameter older than the given one.
     *
     * @param timeMillis the reference time (in milliseconds)
     * @return <code>CSEntry</code>object, NULL if not found
     */
    public CSEntry getFirstOlder(long timeMillis);

    /**
     * Retrieve from the database all the unique identifiers
     * of the <code>CSEntry</code> that has its time parameter older than the
     * given one.
     *
     * @param timeMillis the reference time (in milliseconds)
     * @return <code>String[]</code> values, each being a unique identifier
     */
    public String[] getOlderIDs(long timeMillis);

    /**
     * Retrieve from the database the data with the provided unique identifier.
     *
     * @param id the unique identifier
     * @return <code>CSEntry</code>object, NULL if not found
     */
    public CSEntry getEntry(String id);
}
