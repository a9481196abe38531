/*
 * Message always typed LOCATION, carrying coordinates and an address. MessageJsonUtil writes them
 * as latitude, longitude and address, and requires both coordinates when decoding.
 */
package com.quavenia.im.chat.common.message;

/** 位置消息 */
public class LocationMessage extends JXMessage {

    /**
     * Both coordinates are 0.0 until set, so an unset position cannot be told apart from 0,0.
     */
    private double latitude;
    private double longitude;
    private String address;

    public LocationMessage(String messageId) {
        super(Type.LOCATION, messageId);
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }
}
