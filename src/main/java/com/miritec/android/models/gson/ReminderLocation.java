package com.miritec.android.models.gson;

/**
 * Describes a reminder location: a name, a latitude and longitude, a radius, and an alert string
 * that is "arriving", "leaving" or null for off. getTransitionAlert and setTransitionAlert convert
 * between that string and the integer codes 0, 1 and 2. The coordinates start at a sentinel that
 * isLocationValid rejects, so a new instance counts as invalid until setLatLong gives it real
 * coordinates. equals and hashCode use all five fields.
 */
public class ReminderLocation {
    /**
     * 999 is outside both the latitude and longitude ranges, so coordinates still at this value
     * fail isLocationValid.
     */
    public static final double INVALID_VALUE = 999.0;
    public static final String JSON_VALUE_ARRIVING = "arriving";
    public static final String JSON_VALUE_LEAVING = "leaving";

    private String name = null;
    private double latitude = INVALID_VALUE;
    private double longitude = INVALID_VALUE;
    /**
     * The radius defaults to 500 when neither setRadius nor the full constructor sets it.
     */
    private double radius = 500.;
    private String alert;

    public ReminderLocation() {
        super();
    }

    public ReminderLocation(String name, double latitude, double longitude, double radius, String alert) {
        super();
        this.name = name;
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
        this.alert = alert;
    }

    public boolean isLocationValid() {
        // Latitude must be within -90 to 90 inclusive. For longitude, -180 is accepted but 180 is
        // rejected.
        return latitude >= -90. && latitude <= 90. && longitude >= -180. && longitude < 180.;
    }

    /**
     * Transition Alert enum mapping
     * 0 = "off"
     * 1 = "arriving"
     * 2 = "leaving"
     * @return transitionAlert int
     */
    public int getTransitionAlert() {
        // Any non-null alert other than "leaving" maps to 1, including strings that are not
        // "arriving".
        if (alert == null)
            return 0;
        else if (!alert.equals(JSON_VALUE_LEAVING)) {
            return 1;
        } else {
            return 2;
        }
    }

    /**
     * Transition Alert enum mapping
     * 0 = "off"
     * 1 = "arriving"
     * 2 = "leaving"
     * @param transitionAlert int
     */
    public void setTransitionAlert(int transitionAlert) {
        // 0 resets the alert to null; any unknown value leaves the current alert as it is.
        switch (transitionAlert) {
            case 1:
                this.alert = JSON_VALUE_ARRIVING;
                break;
            case 2:
                this.alert = JSON_VALUE_LEAVING;
                break;
            case 0:
                this.alert = null;
                break;
        }
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setLatLong(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public void setRadius(double radius) {
        this.radius = radius;
    }

    public String getName() {
        return this.name;
    }

    public double getLatitude() {
        return this.latitude;
    }

    public double getLongitude() {
        return this.longitude;
    }

    public double getRadius() {
        return this.radius;
    }

    public String getAlert() {
        return this.alert;
    }

    public void setAlert(String alert) {
        this.alert = alert;
    }

    /**
     * The strings are compared null-safely. The doubles are compared with plain != on their
     * values.
     */
    public boolean equals(Object object) {
        if (this == object)
            return true;

        if (!(object instanceof ReminderLocation))
            return false;

        ReminderLocation reminderLocation = (ReminderLocation) object;

        if (name != null ? !name.equals(reminderLocation.name) : reminderLocation.name != null)
            return false;

        if (latitude != reminderLocation.latitude)
            return false;

        if (longitude != reminderLocation.longitude)
            return false;

        if (radius != reminderLocation.radius)
            return false;

        if (alert != null ? !alert.equals(reminderLocation.alert) : reminderLocation.alert != null)
            return false;

        return true;
    }

    @Override
    public String toString() {
        // Produces text such as "{name: Home, loc: {1.5, 2.5}, radius: 500.0 alert: arriving}".
        return "{" +
                "name: " + name +
                ", loc: {" + latitude + ", " + longitude + "}" +
                ", radius: " + radius +
                " alert: " + alert + "}";
    }

    @Override
    public int hashCode() {
        // Combines the fields with the usual multiply-by-31 scheme. Each double is turned into its
        // bit pattern, and the high and low 32 bits are XORed to give one int.
        int result = 31 * 17 + (name != null ? name.hashCode() : 0);

        long temp;
        temp = Double.doubleToLongBits(latitude);
        result = 31 * result + (int) (temp ^ (temp >>> 32));

        temp = Double.doubleToLongBits(longitude);
        result = 31 * result + (int) (temp ^ (temp >>> 32));

        temp = Double.doubleToLongBits(radius);
        result = 31 * result + (int) (temp ^ (temp >>> 32));

        result = 31 * result + (alert != null ? alert.hashCode() : 0);

        return result;
    }

}
