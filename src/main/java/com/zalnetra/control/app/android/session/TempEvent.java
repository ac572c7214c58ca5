/*
 * Holds one snapshot of the network identifiers and the cellular and total byte counters, stamped
 * with the wall-clock time at construction. It has no setters, so an instance stays as it was
 * built and can serve as a saved baseline for later comparisons.
 */
package com.zalnetra.control.app.android.session;

public final class TempEvent {

    private String currentNI;

    private String homeNI;

    /**
     * Counts since the last counter reset, so a reset can make a later event show a smaller value
     * than an earlier one.
     */
    private long transmittedCellularBytesSinceReset;

    private long receivedCellularBytesSinceReset;

    private long transmittedTotalBytesSinceReset;

    private long receivedTotalBytesSinceReset;

    /**
     * Taken from System.currentTimeMillis in the constructor, so it follows clock changes, and
     * comparing two events can give a negative gap.
     */
    private long eventTimeInUTCMilliseconds;

    public TempEvent(String currentNI, String homeNI, long transmittedCellularBytesSinceReset, long receivedCellularBytesSinceReset, long transmittedTotalBytesSinceReset, long receivedTotalBytesSinceReset) {
        eventTimeInUTCMilliseconds = System.currentTimeMillis();
        this.currentNI = currentNI;
        this.homeNI = homeNI;
        this.transmittedCellularBytesSinceReset = transmittedCellularBytesSinceReset;
        this.receivedCellularBytesSinceReset = receivedCellularBytesSinceReset;
        this.transmittedTotalBytesSinceReset = transmittedTotalBytesSinceReset;
        this.receivedTotalBytesSinceReset = receivedTotalBytesSinceReset;
    }


    public long getEventTimeInUTCMilliseconds() {
        return eventTimeInUTCMilliseconds;
    }

    public String getCurrentNI() {
        return currentNI;
    }

    public String getHomeNI() {
        return homeNI;
    }

    public long getTransmittedCellularBytesSinceReset() {
        return transmittedCellularBytesSinceReset;
    }

    public long getReceivedCellularBytesSinceReset() {
        return receivedCellularBytesSinceReset;
    }

    public long getTransmittedTotalBytesSinceReset() {
        return transmittedTotalBytesSinceReset;
    }

    public long getReceivedTotalBytesSinceReset() {
        return receivedTotalBytesSinceReset;
    }
}
