/* Stand-in for the host platform: written from what the project calls, not the real product. */
package com.zalnoren.mbs.services.swadmin;

import java.io.InputStream;
import java.util.Dictionary;

/**
 * Administers software components of the MIME types it supports, such as bundles and deployment
 * packages.
 */
public interface SoftwareAdmin {
	String[] getSupportedTypes();

	String[] getComponentIDs(String type) throws SoftwareException;

	SoftwareComponent getComponent(String type, String id) throws SoftwareException;

	/** Returns null for a type that is not supported. */
	SoftwareComponent[] getComponents(String type);

	SoftwareComponent[] installComponent(String type, InputStream component, Dictionary properties) throws SoftwareException;

	SoftwareComponent[] installComponent(String type, String location, Dictionary properties) throws SoftwareException;

	String getComponentName(String type, String id) throws SoftwareException;

	String getComponentDescription(String type, String id) throws SoftwareException;

	String getComponentVendor(String type, String id) throws SoftwareException;

	String getComponentVersion(String type, String id) throws SoftwareException;

	Dictionary getComponentProperties(String type, String id) throws SoftwareException;

	String[] getIncomingReferences(String type, String id, String archiveRepo, Dictionary options) throws SoftwareException;

	String[] getOutgoingReferences(String type, String id, String archiveRepo, Dictionary options) throws SoftwareException;

	boolean isComponentEnabled(String type, String id) throws SoftwareException;

	void setComponentEnabled(String type, String id, Boolean enabled) throws SoftwareException;

	void activateComponent(String type, String id, Dictionary properties) throws SoftwareException;

	void deactivateComponent(String type, String id, String condition, Dictionary properties) throws SoftwareException;

	String[] getComponentInstances(String type, String id) throws SoftwareException;

	void updateComponent(String type, String id, Dictionary properties, InputStream component) throws SoftwareException;

	void updateComponent(String type, String id, Dictionary properties, String location) throws SoftwareException;

	void uninstallComponent(String type, String id, Dictionary properties) throws SoftwareException;

	SoftwareResource openResource(String url, String type, Dictionary params) throws SoftwareException;
}
