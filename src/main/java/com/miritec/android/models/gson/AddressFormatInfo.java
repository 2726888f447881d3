/*
 * Per-country settings that GeocodeResponse reads to format address lines; the constructors chain
 * down to the private seven-argument one, which fills in the defaults.
 */
package com.miritec.android.models.gson;

class AddressFormatInfo {
    /**
     * Used when no neighborhood format applies; the sublocality-levels branch in GeocodeResponse
     * overwrites it at runtime.
     */
    String line1Format;
    String line1WithNeighborhoodFormat;
    boolean useState;
    boolean useSublocality;
    boolean useSublocalityLevels;
    boolean swapAddressLines;
    boolean has4NeighborhoodEntries;

    /**
     * Single-format form: empty neighborhood format, useState true and every other flag false; US
     * and CA use it.
     */
    AddressFormatInfo(String line1Format) {
        this(line1Format, "");
    }

    private AddressFormatInfo(String line1Format, String line1WithNeighborhoodFormat) {
        this(line1Format, line1WithNeighborhoodFormat, true, false, false, false);
    }

    /**
     * Passes false for has4NeighborhoodEntries; in the format strings %1$s is the street number,
     * %2$s the street name and %3$s the neighborhood.
     */
    AddressFormatInfo(String line1Format, String line1WithNeighborhoodFormat, boolean useState,
    		boolean useSublocality, boolean useSublocalityLevels, boolean swapAddressLines) {
        this(line1Format, line1WithNeighborhoodFormat, useState, useSublocality, useSublocalityLevels, swapAddressLines, false);
    }

    private AddressFormatInfo(String line1Format, String line1WithNeighborhoodFormat, boolean useState,
            boolean useSublocality, boolean useSublocalityLevels, boolean swapAddressLines, boolean has4NeighborhoodEntries) {
        this.line1Format = line1Format;
        this.line1WithNeighborhoodFormat = line1WithNeighborhoodFormat;
        this.useState = useState;
        this.useSublocality = useSublocality;
        this.useSublocalityLevels = useSublocalityLevels;
        this.swapAddressLines = swapAddressLines;
        this.has4NeighborhoodEntries = has4NeighborhoodEntries;
    }
}
