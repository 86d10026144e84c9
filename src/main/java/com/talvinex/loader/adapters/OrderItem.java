/*
 * One order's string fields; rideId is sent on click, the rest displayed.
 */
package com.talvinex.loader.adapters;

@SuppressWarnings("unused")
public class OrderItem {

    public String rideId;
    public String contactName;
    public String pickUpTime;
    public String pickUpDate;
    public String price;

}
