// Stand-in for Axis2's client Options: only the call timeout (Axis2's default is 30 s).
package org.apache.axis2.client;

public class Options {
    private volatile long timeOutInMilliSeconds = 30000;

    public void setTimeOutInMilliSeconds(long timeOut) {
        timeOutInMilliSeconds = timeOut;
    }

    /**
     * No parent Options fallback here, unlike Axis2.
     */
    public long getTimeOutInMilliSeconds() {
        return timeOutInMilliSeconds;
    }
}
