/*
 * Declares a service class that adds no members to BaseService.
 */
package com.miritec.android.safetymapd.service;

import com.miritec.android.safetymap.service.BaseService;

public class Life360Service extends BaseService {}
