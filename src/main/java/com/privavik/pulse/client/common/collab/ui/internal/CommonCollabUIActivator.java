/*
 * Tracks the running instance of this UI bundle in a static field that is set in start and cleared
 * in stop, so getDefault and every static helper using it need the bundle started. The helpers
 * load images and image descriptors and cache them in the plugin's ImageRegistry, keyed either by
 * bundle path or by a key derived from raw image bytes. They also delegate scoped image lookups to
 * CommonUIActivator and fetch services from the p2 provisioning agent.
 */
package com.privavik.pulse.client.common.collab.ui.internal;

import com.privavik.pulse2.common.ui.CommonUIActivator;
import com.privavik.pulse2.model.properties.PropertyScope;

import java.io.ByteArrayInputStream;
import java.util.zip.CRC32;

import org.eclipse.core.runtime.Platform;
import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

public class CommonCollabUIActivator extends AbstractUIPlugin {

    public static final String PLUGIN_ID = "com.privavik.pulse.client.common.collab.ui"; //$NON-NLS-1$

    private static CommonCollabUIActivator plugin;

    @Override
    public void start(BundleContext context) throws Exception {
        super.start(context);
        // Set only after super.start completes and cleared before super.stop runs, so getDefault
        // returns null outside the started period.
        plugin = this;
    }

    @Override
    public void stop(BundleContext context) throws Exception {
        plugin = null;
        super.stop(context);
    }

    public static CommonCollabUIActivator getDefault() {
        return plugin;
    }

    /**
     * Returns the service of the given type from the running p2 provisioning agent.
     */
    public static <T> T getService(Class<T> type) {
        BundleContext context = getDefault().getBundle().getBundleContext();
        // The agent is looked up as an OSGi service on each call; ungetService in the finally
        // block releases the reference whether or not the lookup throws, while the returned
        // service object stays with the caller.
        ServiceReference<IProvisioningAgent> ref = context.getServiceReference(IProvisioningAgent.class);
        try {
            return context.getService(ref).getService(type);
        } finally {
            context.ungetService(ref);
        }
    }

    public static Image getImage(PropertyScope scope, String path) {
        return CommonUIActivator.getImage(scope, path);
    }

    public static ImageDescriptor getImageDescriptor(PropertyScope scope, String path) {
        return CommonUIActivator.getImageDescriptor(scope, path);
    }

    /**
     * Synchronized on the class, so two threads missing the cache at once do not both create and
     * register an image for the same path. The registry owns the cached image, so callers should
     * not dispose it.
     */
    public synchronized static Image getImage(String path) {
        Image ret = getDefault().getImageRegistry().get(path);
        if(ret != null)
            return ret;
        try {
            // Loads from this bundle's own entry at path; any failure is rethrown as an unchecked
            // RuntimeException wrapping the cause.
            ret = ImageDescriptor.createFromURL(
                    Platform.getBundle(PLUGIN_ID).getEntry(path)).
                    createImage(false);
            getDefault().getImageRegistry().put(path, ret);
            return ret;
        } catch(Throwable e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Uses the same registry and key as getImage(String), but stores a descriptor rather than a
     * created image.
     */
    public synchronized static ImageDescriptor getImageDescriptor(String path) {
        ImageDescriptor ret = getDefault().getImageRegistry().getDescriptor(path);
        if(ret != null)
            return ret;
        try {
            ret = ImageDescriptor.createFromURL(
                    Platform.getBundle(PLUGIN_ID).getEntry(path));
            getDefault().getImageRegistry().put(path, ret);
            return ret;
        } catch(Throwable e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Caches descriptors for raw image bytes under a key built from the length and CRC32 checksum.
     * For example, 1024 bytes with checksum 305419896 give "bytearray-1024-305419896", so
     * identical bytes reuse one descriptor. The bytes are decoded into ImageData immediately, so
     * malformed data fails on the first call.
     */
    public static ImageDescriptor getImageDescriptor(byte[] imgData) {
        CRC32 crc = new CRC32();
        crc.update(imgData);

        String idx = "bytearray-" + imgData.length + "-" + crc.getValue(); //$NON-NLS-1$ //$NON-NLS-2$
        ImageDescriptor ret = getDefault().getImageRegistry().getDescriptor(idx);
        if(ret == null) {
            ret = ImageDescriptor.createFromImageData(
                    new ImageData(new ByteArrayInputStream(imgData)));
            getDefault().getImageRegistry().put(idx, ret);
        }
        return ret;
    }

    /**
     * Always SWT.NONE, meaning no extra style bits.
     */
    public static int getBrowserStyle() {
        return SWT.NONE;
    }
}
