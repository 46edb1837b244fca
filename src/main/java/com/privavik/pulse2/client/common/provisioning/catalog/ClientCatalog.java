package com.privavik.pulse2.client.common.provisioning.catalog;

import com.privavik.pulse2.model.ImpliedSoftware;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.eclipse.equinox.p2.metadata.VersionRange;
import org.eclipse.maynstall.common.util.MaynstallElements;
import org.w3c.dom.Element;

/**
 * The software catalog of a realm: a tree of roots and categories over the realm's catalog
 * software, and the public update sites. It comes from the server (and the client's cache of it,
 * {@link com.privavik.pulse2.client.common.provisioning.ClientCatalogServices}) in this XML form:
 *
 * <pre>
 * &lt;catalog realm="1"&gt;
 *   &lt;software id="1" title=".." public="true"&gt;
 *     &lt;description&gt;..&lt;/description&gt;  &lt;image&gt;Base64 PNG&lt;/image&gt;
 *     &lt;site uri=".."/&gt;                                  where its capabilities come from
 *     &lt;requires namespace=".." name=".." range=".." filter=".."/&gt;
 *     &lt;optional namespace=".." name=".." range=".." filter=".."/&gt;   its related software
 *     &lt;implies id="2"/&gt;                                  other catalog software it implies
 *   &lt;/software&gt;
 *   &lt;root title=".." visibility-filter=".."&gt;&lt;image/&gt;
 *     &lt;category title=".."&gt;&lt;image/&gt;&lt;entry software="1"/&gt;&lt;/category&gt;
 *   &lt;/root&gt;
 *   &lt;public-site name=".." uri=".."/&gt;
 * &lt;/catalog&gt;
 * </pre>
 *
 * A catalog is read once and not changed.
 */
public class ClientCatalog {

	private final List<ClientCatalogRoot> roots = new ArrayList<ClientCatalogRoot>();
	private final Map<Integer, ClientCatalogSoftware> software = new LinkedHashMap<Integer, ClientCatalogSoftware>();
	private final SortedSet<ClientCatalogPublicSite> publicSites = new TreeSet<ClientCatalogPublicSite>();

	/**
	 * Reads the catalog element.
	 *
	 * @throws IllegalArgumentException when a number, URI or version range in it is not valid
	 */
	public ClientCatalog(Element catalog) {
		for (Element entry : MaynstallElements.findChildren(catalog, "software")) //$NON-NLS-1$
			readSoftware(entry);
		for (Element root : MaynstallElements.findChildren(catalog, "root")) { //$NON-NLS-1$
			List<ClientCatalogCategory> categories = new ArrayList<ClientCatalogCategory>();
			for (Element category : MaynstallElements.findChildren(root, "category")) { //$NON-NLS-1$
				List<ClientCatalogSoftware> entries = new ArrayList<ClientCatalogSoftware>();
				for (Element entry : MaynstallElements.findChildren(category, "entry")) { //$NON-NLS-1$
					ClientCatalogSoftware found = software.get(Integer.valueOf(entry.getAttribute("software"))); //$NON-NLS-1$
					if (found != null)
						entries.add(found);
				}
				categories.add(new ClientCatalogCategory(attribute(category, "title"), image(category), entries)); //$NON-NLS-1$
			}
			roots.add(new ClientCatalogRoot(attribute(root, "title"), image(root), //$NON-NLS-1$
					attribute(root, "visibility-filter"), categories)); //$NON-NLS-1$
		}
		for (Element site : MaynstallElements.findChildren(catalog, "public-site")) { //$NON-NLS-1$
			URI uri = uri(site.getAttribute("uri")); //$NON-NLS-1$
			String name = attribute(site, "name"); //$NON-NLS-1$
			publicSites.add(new ClientCatalogPublicSite(name != null ? name : uri.toString(), uri));
		}
	}

	private void readSoftware(Element entry) {
		int id = Integer.parseInt(entry.getAttribute("id")); //$NON-NLS-1$
		Set<URI> sites = new LinkedHashSet<URI>();
		for (Element site : MaynstallElements.findChildren(entry, "site")) //$NON-NLS-1$
			sites.add(uri(site.getAttribute("uri"))); //$NON-NLS-1$
		Set<ImpliedSoftware> implied = new LinkedHashSet<ImpliedSoftware>();
		for (Element implies : MaynstallElements.findChildren(entry, "implies")) //$NON-NLS-1$
			implied.add(new ImpliedSoftware(implies.getAttribute("id"))); //$NON-NLS-1$
		Element description = MaynstallElements.findFirstChild(entry, "description"); //$NON-NLS-1$
		software.put(id, new ClientCatalogSoftware(id, attribute(entry, "title"), //$NON-NLS-1$
				description != null ? description.getTextContent() : null, image(entry),
				!"false".equals(entry.getAttribute("public")), sites, //$NON-NLS-1$ //$NON-NLS-2$
				capabilities(entry, "requires"), capabilities(entry, "optional"), implied)); //$NON-NLS-1$ //$NON-NLS-2$
	}

	private static Set<ClientCatalogSoftwareRequiredCapability> capabilities(Element entry, String name) {
		Set<ClientCatalogSoftwareRequiredCapability> result = new LinkedHashSet<ClientCatalogSoftwareRequiredCapability>();
		for (Element capability : MaynstallElements.findChildren(entry, name)) {
			String range = attribute(capability, "range"); //$NON-NLS-1$
			result.add(new ClientCatalogSoftwareRequiredCapability(capability.getAttribute("namespace"), //$NON-NLS-1$
					capability.getAttribute("name"), range != null ? VersionRange.create(range) : null, //$NON-NLS-1$
					attribute(capability, "filter"))); //$NON-NLS-1$
		}
		return result;
	}

	/** The attribute's value, or null when the element has none. */
	private static String attribute(Element element, String name) {
		return element.hasAttribute(name) ? element.getAttribute(name) : null;
	}

	/** The Base64 data of the element's image child, or null. */
	private static byte[] image(Element element) {
		Element image = MaynstallElements.findFirstChild(element, "image"); //$NON-NLS-1$
		if (image == null || image.getTextContent().trim().length() == 0)
			return null;
		return Base64.getMimeDecoder().decode(image.getTextContent().trim());
	}

	private static URI uri(String text) {
		try {
			return new URI(text);
		} catch (URISyntaxException e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}

	/** The roots, in display order, including those that a visibility filter hides. */
	public List<ClientCatalogRoot> getRoots() {
		return Collections.unmodifiableList(roots);
	}

	/** The realm's public update sites, by name. */
	public SortedSet<ClientCatalogPublicSite> getPublicSites() {
		return Collections.unmodifiableSortedSet(publicSites);
	}

	/** The software of this catalog id, or null when the catalog has none. */
	public ClientCatalogSoftware getSoftwareByID(int id) {
		return software.get(id);
	}

	/**
	 * The software of this catalog id, or null. The server sends each entry complete, so the
	 * entry is the same whether or not full detail is asked for.
	 */
	public ClientCatalogSoftware getSoftwareByID(int id, boolean fullDetail) {
		return getSoftwareByID(id);
	}

	/**
	 * The software whose catalog id is the given text (as {@link ImpliedSoftware#getId()} and the
	 * popular-software property hold it), or null when it is not one of this catalog's ids.
	 */
	public ClientCatalogSoftware getSoftwareBySoftwareID(String softwareID) {
		try {
			return getSoftwareByID(Integer.parseInt(softwareID.trim()));
		} catch (NumberFormatException e) {
			return null;
		}
	}
}
