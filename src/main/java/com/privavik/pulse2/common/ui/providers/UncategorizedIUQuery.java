package com.privavik.pulse2.common.ui.providers;

import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.query.ExpressionMatchQuery;
import org.eclipse.equinox.p2.query.QueryUtil;

/**
 * Matches the groups (features) of a repository that none of the given categories lists: the
 * contents of its "Uncategorized" node. Bundles and other units that are not groups are left out,
 * as they are reached through their groups.
 */
public class UncategorizedIUQuery extends ExpressionMatchQuery<IInstallableUnit> {

	/**
	 * @param categories every category unit of the repository
	 */
	public UncategorizedIUQuery(IInstallableUnit[] categories) {
		super(IInstallableUnit.class, "properties[$0] == true && !$1.exists(c | c.requirements.exists(rc | this ~= rc))", //$NON-NLS-1$
				QueryUtil.PROP_TYPE_GROUP, categories);
	}
}
