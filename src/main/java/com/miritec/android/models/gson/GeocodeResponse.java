/*
 * Turns a geocoding response into an android.location.Address. marshallResponse reads only the
 * first result and walks its address components to fill Address fields, keeping neighborhood,
 * intersection and sublocality values in locals. It then fills in a missing street and locality,
 * and builds up to three address lines with the AddressFormatInfo that getCountryFormat returns
 * for the country code. getCountryFormat caches one format object per upper-cased code in a static
 * map shared by all calls, so a change made to a returned object is seen by every later lookup of
 * that country.
 */
package com.miritec.android.models.gson;

import android.location.Address;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class GeocodeResponse {

    /**
     * Cache keyed by upper-cased country code. Unsupported codes are never stored under their own
     * key; they all share the single entry under "default".
     */
    private static HashMap<String, AddressFormatInfo> sCountryFormats = new HashMap<String, AddressFormatInfo>();

    private static AddressFormatInfo getCountryFormat(final String countryCode) {
        // A null or empty code is treated as "UNSUPPORTED", so it resolves to the default format.
        // Otherwise "jp" becomes "JP" before both the cache lookup and the enum lookup.
        final String countryCodeUpperCase = TextUtils.isEmpty(countryCode) ? "UNSUPPORTED" : countryCode
                .toUpperCase();
        if (sCountryFormats.containsKey(countryCodeUpperCase)) {
            return sCountryFormats.get(countryCodeUpperCase);
        } else {
            SupportedCountryCodes countryCodeEnum;
            try {
                // Enum.valueOf throws IllegalArgumentException for any name outside the enum, so a
                // code such as "XX" falls through to UNSUPPORTED.
                countryCodeEnum = Enum.valueOf(SupportedCountryCodes.class, countryCodeUpperCase);
            } catch (final IllegalArgumentException e) {
                countryCodeEnum = SupportedCountryCodes.UNSUPPORTED;
            }
            AddressFormatInfo formatInfo;
            switch (countryCodeEnum) {
                case US:
                    // US - street number street name, city, state zipcode
                    formatInfo = new AddressFormatInfo("%1$s %2$s");
                    break;
                case JP:
                	// JP sets useState and useSublocalityLevels, so marshallResponse builds its
                	// street line from sublocality levels instead of from these format strings.
                	formatInfo = new AddressFormatInfo("%2$s %1$s", "%3$s-%2$s-%1$s %4$s", true, false, true, false);
                	break;
                case AU:
                    // AU - street number street name, city
                    formatInfo = new AddressFormatInfo("%1$s %2$s", "", false, false, false, false);
                    break;
                case BR:
                    // BR - street name, street number
                    formatInfo = new AddressFormatInfo("%2$s, %1$s", "%2$s, %1$s - %3$s", false, false, false, false);
                    break;
                case CA:
                    // CA - street number street name, city, province zipcode
                    formatInfo = new AddressFormatInfo("%1$s %2$s");
                    break;
                case CN:
                    // CN - street number street name, sublocality, city, zip
                    // sublocality is neighborhood like 洲明社区
                    formatInfo = new AddressFormatInfo("%1$s %2$s", "", false, true, false, false);
                    break;
                case FR:
                    // FR - Street number Street name
                    formatInfo = new AddressFormatInfo("%1$s %2$s", "", false, false, false, false);
                    break;
                case HK:
                    // HK - street number street name, sublocality, city, region
                    formatInfo = new AddressFormatInfo("%1$s %2$s", "", false, true, false, false);
                    break;
                case IN:
                    // IN - street, sublocality, sub admin area, locality
                    formatInfo = new AddressFormatInfo("%1$s, %2$s", "%1$s, %2$s, %3$s", false, true, false, false);
                    break;
                case IE:
                    // IE - street number street name
                    formatInfo = new AddressFormatInfo("%1$s %2$s", "", false, false, false, false);
                    break;
                case IT:
                    // IT - street name street number, city
                    formatInfo = new AddressFormatInfo("%2$s, %1$s", "", false, false, false, false);
                    break;
                case NZ:
                    // NZ - street number street name, locality, region postcode
                	formatInfo = new AddressFormatInfo("%1$s %2$s", "%1$s %2$s, %3$s", false, false, false, false);
                    break;
                case RU:
                    // RU - street name street number, city
                    formatInfo = new AddressFormatInfo("%2$s, %1$s", "", false, false, false, false);
                    break;
                case SG:
                    // SG - street number, street name, locality
                    formatInfo = new AddressFormatInfo("%1$s %2$s", "", false, false, false, false);
                    break;
                case KR:
                    // KR - sublocality, number street name, city, state zip
                    // (sublocality is neighborhood)
                    formatInfo = new AddressFormatInfo("%1$s %2$s", "", false, true, false, false);
                    break;
                case ES:
                    // ES - street name, street number
                    formatInfo = new AddressFormatInfo("%2$s, %1$s", "", false, false, false, false);
                    break;
                case TW:
                    // TW - {1: street num-num alley street name}/{2: sublocal,
                    // city, county}
                    formatInfo = new AddressFormatInfo("%1$s, %2$s", "", false, false, false, false);
                    break;
                case GB:
                    // GB - street number street name, locality, postal code
                    formatInfo = new AddressFormatInfo("%1$s %2$s", "", false, false, false, false);
                    break;
                case ZA:
                    // ZA - street number, street name, locality, zip
                	formatInfo = new AddressFormatInfo("%1$s %2$s", "", false, false, false, false);
                    break;
                case CL:
                    // CL - street name, street number (even middle number, ie <num>-<num>),
                    // neighborhood, city, region
                    formatInfo = new AddressFormatInfo("%2$s %1$s", "", true, false, false, false);
                    break;
                case MY:
                    // MY - street name street number, locality, zip locality
                	formatInfo = new AddressFormatInfo("%2$s %1$s", "", false, true, false, false);
                	break;
                case MX:
                    // MX - street name street number, locality, state city
                	formatInfo = new AddressFormatInfo("%2$s %1$s", "", false, true, false, false);
                	break;
                case HU: 
                	// HU - street name street number, address lines swapped
                	formatInfo = new AddressFormatInfo("%2$s %1$s", "", false, false, false, true);
                	break;
                case DE:
                	// DE - street name street number, city, state
                	formatInfo = new AddressFormatInfo("%2$s %1$s", "", true, false, false, false);
                	break;
                case UNSUPPORTED:
                default:
                    // Returns before the put below, so the default object is stored once under
                    // "default" and reused for every unsupported code.
                    if (sCountryFormats.containsKey("default")) {
                        return sCountryFormats.get("default");
                    }
                    // default format is street name, street number
                    formatInfo = new AddressFormatInfo("%2$s %1$s", "", false, false, false, false);
                    sCountryFormats.put("default", formatInfo);
                    return formatInfo;
            }
            // Only codes with their own case reach this point; later calls for the same code
            // return this cached object.
            sCountryFormats.put(countryCodeUpperCase, formatInfo);
            return formatInfo;
        }
    }

    /**
     * Only the first element is read; marshallResponse needs at least one.
     */
    List<Results> results;
    /**
     * Must equal "OK" exactly for any Address to be built.
     */
    public String status;

    /**
     * Returns null unless status is "OK" and results is non-empty; a null response throws
     * NullPointerException when status is read. The first result must have a non-null component
     * list. When that list is non-empty, each component needs non-null types and the result needs
     * a geometry with a location.
     */
    static public Address marshallResponse(final GeocodeResponse geoCodeResponse) {
        Address address = null;
        if (geoCodeResponse.status != null && geoCodeResponse.results != null && geoCodeResponse.status.equals("OK")
                && geoCodeResponse.results.size() >= 1) {
            // Instantiate address with current locale
            address = new Address(Locale.getDefault());
            // We're only taking the first result
            final Results result = geoCodeResponse.results.get(0);
            String locality = null, neighborhood = null;
            String subLocality1 = null, subLocality2 = null, subLocality3 = null, subLocality4 = null;
            String intersection = null;
            if (!result.addressComponents.isEmpty()) {
                // Lets parse individual address components
                for (final AddressComponents addressComponent : result.addressComponents) {
                    // One component can carry several types, and each is matched on its own. For
                    // types ["locality", "political"], "locality" sets the locality and
                    // "political" matches no branch.
                    for (final String componentType : addressComponent.types) {
                        if (componentType.equals("street_number")) {
                            // street Number - 32505
                            address.setSubThoroughfare(addressComponent.longName);
                        } else if (componentType.equals("street_address")) {
                            // The street_address long name always wins over a route: route only
                            // fills an empty thoroughfare, and street_address overwrites it
                            // whatever the order.
                            address.setThoroughfare(addressComponent.longName);
                        } else if (componentType.equals("route")) {
                            // Street name - Widley Road
                            // If there's no address stored, store the route here
                            if (address.getThoroughfare() == null) {
                                // Route uses the short name, for example an abbreviated street
                                // suffix, and only when no thoroughfare is set yet.
                                address.setThoroughfare(addressComponent.shortName);
                            }
                        } else if (componentType.equals("locality")) {
                            // locality-city
                            address.setLocality(addressComponent.longName);
                        } else if (componentType.equals("postal_code")) {
                            // postal code - US, UK, AU
                            address.setPostalCode(addressComponent.longName);
                        } else if (componentType.equals("country")) {
                            // Country name - UK, US
                            address.setCountryName(addressComponent.longName);
                            // This short code later selects the format in getCountryFormat; with
                            // no country component the default format is used.
                            address.setCountryCode(addressComponent.shortName);
                        } else if (componentType.equals("intersection")) {
                        	// intersection - ex Warren St & Lombardy St
                        	intersection = addressComponent.longName;
                        } else if (componentType.equals("neighborhood")) {
                        	// neighborhood - ex Potrero Hill
                        	neighborhood = addressComponent.longName;
                        } else if (componentType.equals("sublocality")) {
                            // Sub Locality - US : East Falmouth, UK - Cascades
                            address.setSubLocality(addressComponent.longName);
                        } else if (componentType.equals("administrative_area_level_1")) {
                            // AU/US -> State , UK-> Area - Hants- county
                            address.setAdminArea(addressComponent.shortName);
                            // full state name, used as locality fallback
                            locality = addressComponent.longName;
                        } else if (componentType.equals("administrative_area_level_2")) {
                            // USA -> County- Barnstable - ie USA-- UK ->
                            // Canterbury AU- Sydney
                            // There are various other components like loc:parts
                            // etc which will not be required
                            address.setSubAdminArea(addressComponent.longName);
                        } else if (componentType.equals("administrative_area_level_3")) {
                        	// ex New York, New York
                        } else if (componentType.equals("sublocality_level_1")) {
                        	// Sublocality levels 1 to 4 are used only by formats with
                        	// useSublocalityLevels; level 2 is also a street fallback.
                        	subLocality1 = addressComponent.longName;
                        } else if (componentType.equals("sublocality_level_2")) {
                        	subLocality2 = addressComponent.longName;
                        } else if (componentType.equals("sublocality_level_3")) {
                        	subLocality3 = addressComponent.longName;
                        } else if (componentType.equals("sublocality_level_4")) {
                        	subLocality4 = addressComponent.longName;
                        } else if (componentType.equals("premise")) {
                            // premise is used as street number when none was given
                            if (address.getSubThoroughfare() == null) {
                                // Premise fills the number only when it is empty; a street_number
                                // seen later still overwrites it.
                                address.setSubThoroughfare(addressComponent.longName);
                            }
                            
                        }
                    }
                }
                
                // Coordinates are copied only on this path, with a non-empty component list.
                address.setLatitude(result.geometry.location.lat);
                address.setLongitude(result.geometry.location.lng);

                // Street fallback: an intersection is preferred; otherwise sublocality level 2 is
                // used, which may itself be null.
                if (address.getThoroughfare() == null) {
                	if (intersection == null) {
                		address.setThoroughfare(subLocality2);
                	} else {
                		address.setThoroughfare(intersection);
                	}
                }

                // With no locality, the admin level 1 long name and the neighborhood fill locality
                // and sublocality. If a sublocality exists, it is promoted to locality and also
                // used as the neighborhood when none was given; the equality check below then
                // keeps it from being written twice.
                if (address.getLocality() == null) {
                	if (address.getSubLocality() == null) {
                		address.setLocality(locality);
                		address.setSubLocality(neighborhood);
                	} else {
                		address.setLocality(address.getSubLocality());
                		// fall back to the sublocality as neighborhood
                		if (neighborhood == null) {
                			neighborhood = address.getSubLocality();
                		}
                	}
                }

                // A null country code yields the shared default format, which puts the street name
                // before the number.
                final AddressFormatInfo formatInfo = getCountryFormat(address.getCountryCode());
                String streetAddressLine = "";
                String streetAddressLine2 = "";
                if (!formatInfo.useSublocalityLevels) {
                	if (!TextUtils.isEmpty(address.getThoroughfare()) && !TextUtils.isEmpty(address.getSubThoroughfare())) {
                    	if (!TextUtils.isEmpty(neighborhood) && !TextUtils.isEmpty(formatInfo.line1WithNeighborhoodFormat)) {
                    		if (!formatInfo.has4NeighborhoodEntries) {
                			streetAddressLine = String.format(formatInfo.line1WithNeighborhoodFormat, address.getSubThoroughfare(),
                					address.getThoroughfare(), neighborhood);
                			streetAddressLine2 = String.format(formatInfo.line1WithNeighborhoodFormat, "", address.getThoroughfare(),
                					neighborhood).trim();
                    		} else {
                                // This form also passes the sublocality as %4$s.
                                streetAddressLine = String.format(formatInfo.line1WithNeighborhoodFormat, address.getSubThoroughfare(),
                                        address.getThoroughfare(), neighborhood, address.getSubLocality());
                                streetAddressLine2 = String.format(formatInfo.line1WithNeighborhoodFormat, "", address.getThoroughfare(),
                                        neighborhood, address.getSubLocality()).trim();                        			
                        	}
                    	} else {
                    		streetAddressLine = String.format(formatInfo.line1Format, address.getSubThoroughfare(),
                            		address.getThoroughfare());
                    		streetAddressLine2 = String.format(formatInfo.line1Format, "", address.getThoroughfare()).trim();
                    	}
                    } else if (TextUtils.isEmpty(address.getThoroughfare())) {
                        streetAddressLine = address.getSubThoroughfare();
                    } else {
                        streetAddressLine = address.getThoroughfare();
                    }                	
                	// Use additional sublocality levels as neighborhood if available
                } else {
                	// Joins sublocality levels 2 to 4 with "-", skipping missing ones: levels "4",
                	// "5", "6" give "4-5-6", and only "4" and "6" give "4-6".
                	StringBuilder neighborhoodBuilder = new StringBuilder();
                	if (subLocality2 != null) {
                		neighborhoodBuilder.append(subLocality2);
                	}
                	if (subLocality3 != null) {
                		if (neighborhoodBuilder.length() > 0) {
                			neighborhoodBuilder.append("-");
                		}
                		neighborhoodBuilder.append(subLocality3);
                	}
                	if (subLocality4 != null) {
                		if (neighborhoodBuilder.length() > 0) {
                			neighborhoodBuilder.append("-");
                		}
                		neighborhoodBuilder.append(subLocality4);
                	}

                	// uses the first sublocality level and then the lower levels
                	if (subLocality1 != null) {
                		// This writes into the cached format object, so the chosen pattern
                		// persists for later calls with the same country. For subLocality1 "Ginza"
                		// and levels "4-5-6", a Japanese default locale gives "Ginza4-5-6"; other
                		// locales give "4-5-6 Ginza".
                		if (Locale.getDefault().getLanguage().contains("ja")) {
                			formatInfo.line1Format = "%2$s%1$s";
                		} else {
                			formatInfo.line1Format = "%1$s %2$s";
                		}
                		streetAddressLine = String.format(formatInfo.line1Format, neighborhoodBuilder.toString() , subLocality1);
                	}
                	streetAddressLine2 = "";                	
                }
                
                String administrativeAddressLine = "";
                if (address.getSubLocality() != null && formatInfo.useSublocality) {
                	administrativeAddressLine = address.getSubLocality();
                }

                if (address.getLocality() != null && !administrativeAddressLine.equals(address.getLocality())) {
                    if (!TextUtils.isEmpty(administrativeAddressLine)) {
                        administrativeAddressLine += ", ";
                    }
                    administrativeAddressLine += address.getLocality();
                }
                if (formatInfo.useState && !TextUtils.isEmpty(address.getAdminArea())) {
                	// With a Japanese locale and a JP country code, the admin area is prepended
                	// with no separator: "Tokyo" before "Chuo" gives "TokyoChuo".
                	if (Locale.getDefault().getLanguage().toUpperCase().contains("JA") 
                			&& "JP".equalsIgnoreCase(address.getCountryCode()) ) {
                		administrativeAddressLine = address.getAdminArea() + administrativeAddressLine;
                	} else { 
                		if (!TextUtils.isEmpty(administrativeAddressLine)) {
                			administrativeAddressLine += ", ";
                		}
                		administrativeAddressLine += address.getAdminArea();
                	}
                } else if (TextUtils.isEmpty(administrativeAddressLine)) {
                	administrativeAddressLine = address.getCountryName();
                }
                // If no street line was built, split the formatted address at the locality
                
                if (!TextUtils.isEmpty(result.formattedAddress) && !TextUtils.isEmpty(address.getLocality())) {
                	if (TextUtils.isEmpty(streetAddressLine)) {
                		int indexOfLocality = result.formattedAddress.indexOf(address.getLocality());
                		String localityAddressLine;
                		// An index of 0 or -1 (not found) keeps the whole formatted address as the
                		// street line and no locality text.
                		if (indexOfLocality <= 0) {
                			streetAddressLine = result.formattedAddress.trim();
                			localityAddressLine = "";
                		} else {
                			streetAddressLine = result.formattedAddress.substring(0, indexOfLocality).trim().replaceAll(",$", "");
                			localityAddressLine = result.formattedAddress.substring(indexOfLocality);
                		}
                		// String.replace removes every occurrence of the number text, including
                		// one inside another number, then trims: "12 Elm St" with "12" gives "Elm
                		// St".
                		if (!TextUtils.isEmpty(address.getSubThoroughfare())) {
                			// The street number is removed as plain text.
                			streetAddressLine2 = streetAddressLine.
                					replace(address.getSubThoroughfare(), "").trim();
                		}
                		
                		// With swapAddressLines, the administrative line (or the locality text
                		// when that is empty) and the street text trade places here. Without it,
                		// the locality text only fills an empty administrative line.
                		if (formatInfo.swapAddressLines) {
                			if (!TextUtils.isEmpty(administrativeAddressLine)) {
                				localityAddressLine = administrativeAddressLine;
                			}
                			administrativeAddressLine = streetAddressLine;
                			streetAddressLine = localityAddressLine;
                		} else {
                			if (TextUtils.isEmpty(administrativeAddressLine)) {
                				administrativeAddressLine = localityAddressLine;
                			}
                		}
                	}
                }
                // Japanese special handling
                String eastAsiaAddress = "";
                if (formatInfo.swapAddressLines || (Locale.getDefault().getLanguage().toUpperCase().contains("JA") && 
            			"JP".equalsIgnoreCase(address.getCountryCode()))) {
                    eastAsiaAddress = administrativeAddressLine;
                    administrativeAddressLine = streetAddressLine;
                    streetAddressLine = eastAsiaAddress;
                    
                }
                address.setAddressLine(0, streetAddressLine);
                address.setAddressLine(1, administrativeAddressLine);
                address.setAddressLine(2, streetAddressLine2);
            } else {
                // In the scenario where we dont have valid addresscomponents,we
                // will create a street address only using formattedAddress
                address.setAddressLine(0, result.formattedAddress);
            }
        }
        // Null when status is not "OK" or the result list is null or empty.
        return address;
    }
}
