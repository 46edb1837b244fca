package com.privavik.pulse2.client.common;

import com.privavik.pulse2.client.properties.PropertyServices;
import com.privavik.pulse2.model.properties.PropertyScope;

/**
 * Property lookups as an instance, for callers that are handed a service rather than calling
 * {@link PropertyServices} themselves. It delegates to PropertyServices.
 */
public class DelegatingPropertyService {

	private static final DelegatingPropertyService INSTANCE = new DelegatingPropertyService();

	private DelegatingPropertyService() {
	}

	public static DelegatingPropertyService getInstance() {
		return INSTANCE;
	}

	/**
	 * The value of key in scope, or defaultValue when it is not set.
	 */
	public String getStringProperty(String key, PropertyScope scope, String defaultValue) {
		return PropertyServices.getStringProperty(key, scope, defaultValue);
	}
}
