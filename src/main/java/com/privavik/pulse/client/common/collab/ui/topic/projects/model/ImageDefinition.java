/*
 * Holds one image as an ID plus raw bytes. It is read from a memento whose text data carries the
 * Base64 form and written back the same way. Projects, working sets and items find it by ID
 * through their owning project set, and cloneFor binds it to another set.
 */
package com.privavik.pulse.client.common.collab.ui.topic.projects.model;

import java.io.UnsupportedEncodingException;
// The image bytes are kept as text with java.util's MIME Base64 coder.
import java.util.Base64;

import org.eclipse.ui.IMemento;

public class ImageDefinition {
    private TeamProjectSetDefinition projectSet;
    private String id;
    private byte[] data;

    private ImageDefinition() {
        // empty constructor, used when cloning
    }

    public ImageDefinition(TeamProjectSetDefinition projectSet,
                           IMemento memento) {
        this.projectSet = projectSet;
        this.id = memento.getString("id");
        try {
            // The MIME decoder skips line breaks, so the wrapped text that the MIME encoder in
            // saveTo produces reads back to the same bytes.
            this.data = Base64.getMimeDecoder().decode(memento.getTextData().getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new Error(e);
        }
    }

    public void saveTo(IMemento memento) {
        memento.putString("id", id);
        try {
            memento.putTextData(new String(Base64.getMimeEncoder().encode(data), "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new Error(e);
        }
    }

    public TeamProjectSetDefinition getProjectSet() {
        return projectSet;
    }

    public byte[] getData() {
        return data;
    }

    public String getID() {
        return id;
    }

    public ImageDefinition cloneFor(TeamProjectSetDefinition projectSet) {
        ImageDefinition newImage = new ImageDefinition();
        // The byte array is shared with the source, not copied, and getData hands out this same
        // array as well.
        newImage.data = this.data;
        newImage.id = this.id;
        newImage.projectSet = projectSet;
        return newImage;
    }

}
