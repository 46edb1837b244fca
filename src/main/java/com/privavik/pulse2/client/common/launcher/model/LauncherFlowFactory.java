package com.privavik.pulse2.client.common.launcher.model;

import com.privavik.pulse2.client.common.launcher.internal.LauncherFlow;
import com.privavik.pulse2.client.common.launcher.state.InitialState;
import com.privavik.pulse2.model.properties.PropertyScope;

import java.io.IOException;
import java.util.Map;

import org.eclipse.maynstall.client.core.HttpErrorResponse;
import org.eclipse.maynstall.client.core.MaynstallActionRequest;

/**
 * Starts launcher flows.
 */
public class LauncherFlowFactory {

	private LauncherFlowFactory() {
	}

	/**
	 * Starts a flow. Every flow talks to the server at each step, so it starts only when the
	 * server answers.
	 *
	 * @param session the flow's session values (callers start each run with an empty map)
	 * @param scope the property scope the flow runs in
	 * @throws IOException when the server cannot be reached
	 */
	@SuppressWarnings("rawtypes")
	public static InitialState initialize(Map session, PropertyScope scope) throws IOException {
		MaynstallActionRequest ping = new MaynstallActionRequest();
		ping.setAction("ping"); //$NON-NLS-1$
		try {
			ping.execute();
		} catch (HttpErrorResponse e) {
			throw new IOException("The server could not be reached", e); //$NON-NLS-1$
		}
		return new InitialState(new LauncherFlow(session, scope));
	}
}
