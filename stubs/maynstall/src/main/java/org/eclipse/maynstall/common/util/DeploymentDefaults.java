/*
 * Stand-in for the outside maynstall client library, written from its callers in this plug-in:
 * settings of the deployment that the client belongs to.
 */
package org.eclipse.maynstall.common.util;

/**
 * Settings of this deployment, given as Java system properties.
 */
public class DeploymentDefaults {

	/** The system property that names the product. */
	public static final String PRODUCT_NAME_PROPERTY = "org.eclipse.maynstall.product.name"; //$NON-NLS-1$

	private DeploymentDefaults() {
	}

	/**
	 * The product's name, shown as the title of its dialogs: the system property
	 * {@value #PRODUCT_NAME_PROPERTY}, else "Profiles".
	 */
	public static String getProductName() {
		return System.getProperty(PRODUCT_NAME_PROPERTY, "Profiles"); //$NON-NLS-1$
	}
}
