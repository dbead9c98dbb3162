// Stand-in for Axis2's ServiceClient: only the options holder that the Glory stand-in reads its call timeout from.
package org.apache.axis2.client;

public class ServiceClient {
    private final Options options = new Options();

    public Options getOptions() {
        return options;
    }
}
