/*
 * Blueprint model provider that adds begin, refresh and end hooks around an update.
 */
package com.privavik.pulse.client.common.collab.ui;

public interface IUpdatingBlueprintModelProvider extends IBlueprintModelProvider {

    public void beginUpdate();

    public void refreshForUpdate();

    public void endUpdate();

}
