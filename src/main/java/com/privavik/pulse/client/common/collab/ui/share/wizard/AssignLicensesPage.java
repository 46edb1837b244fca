/*
 * Declares an empty public class with no fields or methods.
 */
package com.privavik.pulse.client.common.collab.ui.share.wizard;

public class AssignLicensesPage {
}
