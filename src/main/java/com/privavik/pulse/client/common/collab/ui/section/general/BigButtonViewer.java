/*
 * Displays a right-aligned text hyperlink with an image hyperlink beside it and reports activation
 * of either as an SWT SelectionEvent to the registered listeners. A String input becomes the link
 * text; null or empty text hides the whole row and disables the image link. setEnabled combines
 * with the text to decide enablement and underlining. An optional layout callback lets the owner
 * relayout after the text changes.
 */
package com.privavik.pulse.client.common.collab.ui.section.general;

import java.util.HashSet;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.TypedEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Hyperlink;
import org.eclipse.ui.forms.widgets.ImageHyperlink;

public class BigButtonViewer extends Viewer {

  private Object input;
  private Composite composite;
  private Hyperlink runText;
  private ImageHyperlink runButton;
  /**
   * A set, so adding the same listener twice still notifies it once. The order of notification is
   * not defined.
   */
  private HashSet<SelectionListener> listeners;
  private Runnable layoutRunnable;
  private String text;
  /**
   * Caller-set enabled flag, combined with whether there is text every time updateText runs.
   */
  private boolean overallEnabled = true;

  public BigButtonViewer(Composite parent, int style, FormToolkit toolkit) {
    listeners = new HashSet<SelectionListener>();
    createContents(parent, toolkit);
  }

  private void createContents(Composite parent, FormToolkit toolkit) {
    composite = toolkit.createComposite(parent);
    GridLayout layout = new GridLayout(2, false);
    layout.marginHeight = 0;
    layout.marginWidth = 0;
    layout.marginBottom = 4;
    layout.horizontalSpacing = 4;
    composite.setLayout(layout);

    runText = toolkit.createHyperlink(composite, "Launch now", SWT.NONE);
    runText.setLayoutData(new GridData(SWT.END, SWT.CENTER, true, false));
    // A single listener is shared by both links, so clicking either one fires the same selection.
    HyperlinkAdapter listener = new HyperlinkAdapter() {
      @Override
      public void linkActivated(HyperlinkEvent e) {
        fireSelection(e);
      }
    };
    runText.addHyperlinkListener(listener);

    runButton = toolkit.createImageHyperlink(composite, SWT.NONE);
    runButton.setBackground(composite.getBackground());
    runButton.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false));
    runButton.addHyperlinkListener(listener);
  }

  /**
   * The incoming event is not used. A new SWT Event is built with the composite as widget and
   * item, its current bounds and doit true, then wrapped as a SelectionEvent for each listener.
   */
  protected void fireSelection(TypedEvent e) {
    if (listeners.isEmpty())
      return;
    Event event = new Event();
    event.item = composite;
    event.x = composite.getBounds().x;
    event.y = composite.getBounds().y;
    event.width = composite.getBounds().width;
    event.height = composite.getBounds().height;
    event.doit = true;
    event.widget = composite;

    SelectionEvent selectionEvent = new SelectionEvent(event);

    for (SelectionListener listener : listeners)
      listener.widgetSelected(selectionEvent);
  }

  @Override
  public Control getControl() {
    return composite;
  }

  @Override
  public Object getInput() {
    return input;
  }

  @Override
  public ISelection getSelection() {
    return null;
  }

  @Override
  public void refresh() {
    if (composite.isDisposed())
      return;
    composite.layout(true);
  }

  @Override
  public void setInput(Object newInput) {
    if (composite.isDisposed())
      return;
    // Every input is stored, but only String inputs change the displayed text.
    Object oldInput = input;
    input = newInput;
    inputChanged(newInput, oldInput);
  }

  protected void inputChanged(Object newInput, Object oldInput) {
    if (newInput instanceof String) {
      // Returns without updating when the link already shows this text.
      if (!runText.getText().equals(newInput)) {
        text = (String) newInput;
        updateText();
      }
    }
  }

  /**
   * Redraw is suspended while the text and state change, and the layout callback runs before
   * drawing resumes. Visibility is applied last, and any null or empty text hides the composite.
   */
  private void updateText() {
    composite.setRedraw(false);
    String newText = text;
    boolean visible = newText != null && !"".equals(newText);
    runButton.setEnabled(visible && overallEnabled);
    runText.setText(newText);
    runText.setUnderlined(overallEnabled);
    runText.setEnabled(overallEnabled);
    if (layoutRunnable != null) {
      layoutRunnable.run();
    }
    composite.setRedraw(true);
    composite.setVisible(visible);
  }

  public void setLayoutRunnable(Runnable layoutRunnable) {
    this.layoutRunnable = layoutRunnable;
  }

  @Override
  public void setSelection(ISelection selection, boolean reveal) {
  }

  public void setImage(Image image) {
    if (composite.isDisposed())
      return;
    runButton.setImage(image);
  }

  public void addSelectionListener(SelectionListener listener) {
    listeners.add(listener);
  }

  /**
   * Reapplies the current text so the button, link and underline reflect the new flag right away.
   */
  public void setEnabled(boolean enabled) {
    if (composite.isDisposed())
      return;
    this.overallEnabled = enabled;
    updateText();
  }
}
