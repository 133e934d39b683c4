// Stand-in for the Adjust SDK's event (see Adjust).
package com.adjust.sdk;

public class AdjustEvent {
    private final String eventToken;
    private String revenue = "";

    public AdjustEvent(String eventToken) {
        this.eventToken = eventToken;
    }

    public void setRevenue(double revenue, String currency) {
        this.revenue = " revenue " + revenue + " " + currency;
    }

    @Override
    public String toString() {
        return eventToken + revenue;
    }
}
