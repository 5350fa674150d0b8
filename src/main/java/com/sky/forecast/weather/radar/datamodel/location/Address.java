/*
 * Gson writes and reads this class's formatted_address and geometry together with the two public
 * flags, since none of them is transient. The flags are therefore stored with the address, not
 * computed when it is read back.
 */
package com.sky.forecast.weather.radar.datamodel.location;

/**
 * A geocoded place, stored as Gson JSON. isAdView marks the pager's advertisement entry.
 */
public class Address {
    private String formatted_address;
    private Geometry geometry;
    /**
     * ApplicationModules.getAddressList sets this on the entry it puts first. RefreshablePiece
     * checks it to decide whether the IS_NEED_UPDATE_CURRENT flag applies.
     */
    public boolean isCurrentAddress;
    public boolean isAdView;

    /**
     * Gson uses this constructor when rebuilding an address from JSON.
     */
    public Address() {
    }

    public Address(String formatted_address, boolean isAdView) {
        this.formatted_address = formatted_address;
        this.isAdView = isAdView;
    }

    public String getFormatted_address() {
        return formatted_address;
    }

    public void setFormatted_address(String formatted_address) {
        this.formatted_address = formatted_address;
    }

    public Geometry getGeometry() {
        return geometry;
    }

    public void setGeometry(Geometry geometry) {
        this.geometry = geometry;
    }

    public boolean isAdView() {
        return isAdView;
    }
}
