/*
 * Codes with their own format; every other code maps to UNSUPPORTED.
 */
package com.miritec.android.models.gson;

enum SupportedCountryCodes {
	US, JP, AU, BR, CA, CN, FR, HK, IN, IE, IT, NZ, RU, SG, KR, ES, TW, GB, ZA, CL, MY, MX, HU, DE, UNSUPPORTED
}
