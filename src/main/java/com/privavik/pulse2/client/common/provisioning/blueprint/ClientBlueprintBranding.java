package com.privavik.pulse2.client.common.provisioning.blueprint;

import org.w3c.dom.Element;

/**
 * How a profile presents itself: its title, description, audience, and the names of its
 * workspace, install folder and shortcut. Every field is optional; a null field is not set at
 * this scope, so the one of a lower scope shows through (see
 * {@link ClientBlueprint#getBranding()}). A scope holds at most one branding.
 */
public class ClientBlueprintBranding extends ClientBlueprintRequirement {

	/** The fields, by their XML attribute names. */
	private static final String[] FIELDS = { "title", "shortcut-name", "description", "audience", "workspace-name", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
			"install-directory-name", "group-name", "default-workspace-directory", "catalog-defined-id", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			"catalog-defined-realm-id", "excluded-licenses", "program-group-name", "provider" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$

	private static final int TITLE = 0, SHORTCUT_NAME = 1, DESCRIPTION = 2, AUDIENCE = 3, WORKSPACE_NAME = 4,
			INSTALL_DIRECTORY_NAME = 5, GROUP_NAME = 6, DEFAULT_WORKSPACE_DIRECTORY = 7, CATALOG_DEFINED_ID = 8,
			CATALOG_DEFINED_REALM_ID = 9, EXCLUDED_LICENSES = 10, PROGRAM_GROUP_NAME = 11, PROVIDER = 12;

	private String[] values = new String[FIELDS.length];

	public ClientBlueprintBranding() {
	}

	public String getTitle() {
		return values[TITLE];
	}

	public void setTitle(String title) {
		values[TITLE] = title;
	}

	public void setShortcutName(String shortcutName) {
		values[SHORTCUT_NAME] = shortcutName;
	}

	public String getDescription() {
		return values[DESCRIPTION];
	}

	public void setDescription(String description) {
		values[DESCRIPTION] = description;
	}

	public String getAudience() {
		return values[AUDIENCE];
	}

	public void setAudience(String audience) {
		values[AUDIENCE] = audience;
	}

	public String getWorkspaceName() {
		return values[WORKSPACE_NAME];
	}

	public void setWorkspaceName(String workspaceName) {
		values[WORKSPACE_NAME] = workspaceName;
	}

	public String getInstallDirectoryName() {
		return values[INSTALL_DIRECTORY_NAME];
	}

	public void setInstallDirectoryName(String installDirectoryName) {
		values[INSTALL_DIRECTORY_NAME] = installDirectoryName;
	}

	/** The profile category the profile is listed under. */
	public String getGroupName() {
		return values[GROUP_NAME];
	}

	public void setGroupName(String groupName) {
		values[GROUP_NAME] = groupName;
	}

	public String getDefaultWorkspaceDirectory() {
		return values[DEFAULT_WORKSPACE_DIRECTORY];
	}

	/** The id of the catalog entry the profile was made from. */
	public void setCatalogDefinedID(Integer catalogDefinedID) {
		values[CATALOG_DEFINED_ID] = catalogDefinedID != null ? catalogDefinedID.toString() : null;
	}

	/** The realm of the catalog entry the profile was made from. */
	public void setCatalogDefinedRealmID(Integer catalogDefinedRealmID) {
		values[CATALOG_DEFINED_REALM_ID] = catalogDefinedRealmID != null ? catalogDefinedRealmID.toString() : null;
	}

	/** The licences the profile's users need not accept, comma-separated. */
	public void setExcludedLicenses(String excludedLicenses) {
		values[EXCLUDED_LICENSES] = excludedLicenses;
	}

	public void setProgramGroupName(String programGroupName) {
		values[PROGRAM_GROUP_NAME] = programGroupName;
	}

	public void setProvider(String provider) {
		values[PROVIDER] = provider;
	}

	/** Sets each field that other sets, so that other overrides this branding. */
	void overrideWith(ClientBlueprintBranding other) {
		for (int i = 0; i < values.length; i++) {
			if (other.values[i] != null)
				values[i] = other.values[i];
		}
	}

	@Override
	protected String getIdentity() {
		return ""; //$NON-NLS-1$
	}

	@Override
	public void toXML(Element element) {
		for (int i = 0; i < FIELDS.length; i++)
			attribute(element, FIELDS[i], values[i]);
	}

	@Override
	protected void fromXML(Element element) {
		for (int i = 0; i < FIELDS.length; i++)
			values[i] = attribute(element, FIELDS[i]);
	}

	@Override
	public ClientBlueprintBranding clone() {
		ClientBlueprintBranding copy = (ClientBlueprintBranding) super.clone();
		copy.values = values.clone();
		return copy;
	}
}
