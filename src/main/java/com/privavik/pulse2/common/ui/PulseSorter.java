package com.privavik.pulse2.common.ui;

import org.eclipse.jface.viewers.ViewerSorter;

/**
 * The sorter of the client's viewers: elements in order of their labels.
 */
public class PulseSorter extends ViewerSorter {
}
