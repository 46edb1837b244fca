package com.privavik.pulse.client.common.collab.ui.topic.arguments;

/*
 * Provides the possible updates that
 * arguments can propagate to the Preview.
 */

public enum UpdateType {
  /**
   * Tags each ArgumentUpdate so observers can tell which action produced it.
   */
  ADDACTION, REMOVEACTION, PROMOTEACTION, DEMOTEACTION, EDITACTION
}
