package com.privavik.pulse2.client.common.eclipseaccess;

import java.util.Collection;

import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.IRequirement;
import org.eclipse.equinox.p2.query.IQuery;
import org.eclipse.equinox.p2.query.QueryUtil;

/**
 * p2 queries of the client.
 */
public class P2Provider {

	/**
	 * Returns a query for the units that satisfy any of the given requirements, for example the
	 * members of a category (its requirements).
	 */
	public static IQuery<IInstallableUnit> createIUsForRequirementsQuery(Collection<IRequirement> requirements) {
		return QueryUtil.createMatchQuery("$0.exists(rc | this ~= rc)", requirements); //$NON-NLS-1$
	}
}
