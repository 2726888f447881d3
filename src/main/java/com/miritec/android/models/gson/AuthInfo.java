/*
 * Holds an access token with either a token type or a legacy secret, and joins them into one
 * authorization string.
 */
package com.miritec.android.models.gson;

public class AuthInfo
{
	public String accessToken;
	public String tokenType;
	public String legacyTokenSecret;
	
	public AuthInfo(String accessToken, String tokenType) {
		super();
		this.accessToken = accessToken;
		this.tokenType = tokenType;
	}
	
	
	public AuthInfo(String token_id, String token_type, String token_secret) {
		this(token_id, token_type);
		this.legacyTokenSecret = token_secret;
	}
	
	
	/**
	 * The type takes priority: ("Bearer", "abc") gives "Bearer abc"; with a null type and secret
	 * "s" it gives "abc:s"; a null token, or a token with no type and no secret, gives null.
	 */
	public String getAuthString() {
		if ( accessToken != null ) {
			if ( tokenType != null )
				return tokenType + " " + accessToken;
			else if ( legacyTokenSecret != null )
				return accessToken + ":" + legacyTokenSecret;
		}
		return null;
	}
	
	
	@Override
	public String toString() {
		return "AuthInfo{" +
				"accessToken='" + accessToken + '\'' +
				", tokenType='" + tokenType + '\'' +
				", legacyTokenSecret='" + legacyTokenSecret + '\'' +
				'}' +
				" " + super.toString();
	}
}
