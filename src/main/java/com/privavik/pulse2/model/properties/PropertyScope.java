package com.privavik.pulse2.model.properties;

/**
 * Where a property is looked up: the deployment-wide system override values or those of one
 * realm.
 */
public abstract class PropertyScope {
}
