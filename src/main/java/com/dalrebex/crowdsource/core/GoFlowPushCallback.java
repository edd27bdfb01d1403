package com.dalrebex.crowdsource.core;

import com.dalrebex.crowdsource.data.GoFlowData;

/**
 * The Interface <code>GoFlowPushCallback</code> is the way to provide generic
 * callbacks for push requests.
 * <p>
 * The interface provides the callbacks <code>successPush</code>,
 * <code>failedPush</code> and <code>delayedPush</code>.
 *
 * @see GoFlowData
 *
 */

public interface GoFlowPushCallback<D extends GoFlowData> {
    /**
     * Success callback function executed after the success of a push request.
     *
     * @param uid the unique id of the push request
     */
    void successPush(long uid);

    /**
     * Failed callback function executed after the failure of a push request.
     *
     * @param uid the unique id of the push request
     */
    void failedPush(long uid);

    /**
     * Delayed callback function in case the data could not be sent
     * immediately.
     *
     * @param uid the unique id of the push request
     */
    void delayedPush(long uid);
}
