package com.privavik.pulse.client.common.collab.ui.updatesitelibrary;

import com.privavik.pulse2.client.properties.PropertyServices;
import com.privavik.pulse2.common.ui.providers.CustomUpdateSiteCategory;
import com.privavik.pulse2.model.properties.PropertyScope;

import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.widgets.Control;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Tree of the update-site library: the input is a property scope, whose property
 * "com.privavik.pulse.explorer.update.site.libraries" lists the URIs of library documents
 * (separated by white space). Each library becomes a root folder; while they are read in the
 * background, the only element is {@link #PROCESSING_ELEMENT}. A library document looks like
 *
 * <pre>
 * &lt;library name="Example Library"&gt;
 *   &lt;folder name="Tools"&gt;
 *     &lt;site name="Example Site" uri="https://example.org/updates/"/&gt;
 *   &lt;/folder&gt;
 * &lt;/library&gt;
 * </pre>
 *
 * where a site URI may be relative to the document. A library that cannot be read is shown as
 * its error text. When site contents are shown, a folder that stands for a site also shows the
 * site's categories and units, loaded as {@link URIUpdateSiteContentProvider} does.
 */
public class UpdateSiteLibraryContentProvider extends URIUpdateSiteContentProvider {

	/**
	 * Placeholder row shown while the libraries are read. Label providers match it by identity.
	 */
	public static final Object PROCESSING_ELEMENT = new Object();

	private static final String LIBRARIES_PROPERTY = "com.privavik.pulse.explorer.update.site.libraries"; //$NON-NLS-1$

	private final boolean showSiteContents;
	/** The library roots (folders or error texts), or null while they are read. UI thread only. */
	private List<Object> roots;
	private Job libraryJob;

	/**
	 * @param showSiteContents true to show the contents of the sites, false to show only the
	 *            library's folders and sites
	 */
	public UpdateSiteLibraryContentProvider(boolean showSiteContents) {
		super(null);
		this.showSiteContents = showSiteContents;
	}

	@Override
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		structuredViewer = (StructuredViewer) viewer;
		if (libraryJob != null)
			libraryJob.cancel();
		libraryJob = null;
		roots = new ArrayList<Object>();
		if (newInput instanceof PropertyScope) {
			List<URI> libraries = getLibraryURIs((PropertyScope) newInput);
			if (!libraries.isEmpty()) {
				roots = null;
				libraryJob = new LibraryReaderJob(libraries);
				libraryJob.schedule();
			}
		}
	}

	private List<URI> getLibraryURIs(PropertyScope scope) {
		List<URI> result = new ArrayList<URI>();
		String value = PropertyServices.getProperty(LIBRARIES_PROPERTY, scope, null);
		if (value == null)
			return result;
		for (String uriString : value.trim().split("\\s+")) { //$NON-NLS-1$
			if (uriString.length() == 0)
				continue;
			try {
				result.add(new URI(uriString));
			} catch (URISyntaxException e) {
				Logger.getLogger(getClass().getName()).log(Level.WARNING,
						"Malformed update site library URI: " + uriString, e);
			}
		}
		return result;
	}

	@Override
	public Object[] getElements(Object inputElement) {
		if (!(inputElement instanceof PropertyScope))
			return new Object[0];
		if (roots == null)
			return new Object[] { PROCESSING_ELEMENT };
		return roots.toArray();
	}

	/**
	 * A folder's subfolders, followed, when site contents are shown, by the contents of its site.
	 */
	@Override
	public Object[] getChildren(Object parentElement) {
		if (parentElement instanceof UpdateSiteLibraryFolder) {
			UpdateSiteLibraryFolder folder = (UpdateSiteLibraryFolder) parentElement;
			List<Object> children = new ArrayList<Object>(folder.getChildren());
			if (showSiteContents && folder.hasUpdateSite()) {
				for (Object child : super.getChildren(folder)) {
					// An Uncategorized node is left out when every unit of the site has a category.
					if (child instanceof CustomUpdateSiteCategory
							&& ((CustomUpdateSiteCategory) child).getChildren().length == 0)
						continue;
					children.add(child);
				}
			}
			return children.toArray();
		}
		if (!showSiteContents)
			return new Object[0];
		// The base class does not list the Uncategorized node's units.
		if (parentElement instanceof CustomUpdateSiteCategory)
			return ((CustomUpdateSiteCategory) parentElement).getChildren();
		return super.getChildren(parentElement);
	}

	@Override
	public boolean hasChildren(Object element) {
		if (element instanceof UpdateSiteLibraryFolder) {
			UpdateSiteLibraryFolder folder = (UpdateSiteLibraryFolder) element;
			return folder.hasChildren() || (showSiteContents && folder.hasUpdateSite());
		}
		return showSiteContents && super.hasChildren(element);
	}

	@Override
	public Object getParent(Object element) {
		if (element instanceof UpdateSiteLibraryFolder)
			return ((UpdateSiteLibraryFolder) element).getParent();
		return super.getParent(element);
	}

	@Override
	public void dispose() {
		if (libraryJob != null)
			libraryJob.cancel();
		super.dispose();
	}

	/**
	 * Reads a library document into a root folder.
	 */
	private static UpdateSiteLibraryFolder readLibrary(URI library) throws Exception {
		Element root;
		InputStream in = library.toURL().openStream();
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false); //$NON-NLS-1$
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false); //$NON-NLS-1$
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false); //$NON-NLS-1$
			factory.setXIncludeAware(false);
			root = factory.newDocumentBuilder().parse(in).getDocumentElement();
		} finally {
			in.close();
		}
		String name = root.getAttribute("name"); //$NON-NLS-1$
		UpdateSiteLibraryFolder folder = new UpdateSiteLibraryFolder(name.length() > 0 ? name : library.toString(),
				null, null);
		readChildren(library, root, folder);
		return folder;
	}

	private static void readChildren(URI library, Element element, UpdateSiteLibraryFolder folder) {
		for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (!(node instanceof Element))
				continue;
			Element child = (Element) node;
			String name = child.getAttribute("name"); //$NON-NLS-1$
			if ("folder".equals(child.getTagName())) { //$NON-NLS-1$
				readChildren(library, child, new UpdateSiteLibraryFolder(name, folder, null));
			} else if ("site".equals(child.getTagName())) { //$NON-NLS-1$
				URI uri = library.resolve(child.getAttribute("uri")); //$NON-NLS-1$
				new UpdateSiteLibraryFolder(name, folder, new NamedUpdateSite(name, uri));
			}
		}
	}

	/**
	 * Reads the libraries, then shows them on the UI thread.
	 */
	private final class LibraryReaderJob extends Job {

		private final List<URI> libraries;

		private LibraryReaderJob(List<URI> libraries) {
			super("Reading update site libraries");
			setSystem(true);
			this.libraries = libraries;
		}

		@Override
		protected IStatus run(IProgressMonitor monitor) {
			final List<Object> read = new ArrayList<Object>();
			for (URI library : libraries) {
				if (monitor.isCanceled())
					return Status.CANCEL_STATUS;
				try {
					read.add(readLibrary(library));
				} catch (Exception e) {
					Logger.getLogger(UpdateSiteLibraryContentProvider.class.getName()).log(Level.WARNING,
							"Could not read update site library " + library, e);
					read.add(MessageFormat.format("Could not read the update site library {0}: {1}", library,
							e.getMessage()));
				}
			}
			final Control control = structuredViewer.getControl();
			if (control.isDisposed())
				return Status.OK_STATUS;
			control.getDisplay().asyncExec(new Runnable() {

				public void run() {
					// A newer input may have replaced this job meanwhile.
					if (libraryJob != LibraryReaderJob.this || control.isDisposed())
						return;
					roots = read;
					structuredViewer.refresh();
				}
			});
			return Status.OK_STATUS;
		}
	}
}
