/*
 * Shows job progress text in a read-only, wrapping, scrollable text area. The view registers with
 * the shared job progress manager when built and unregisters when disposed. Each status update is
 * posted to the UI thread and replaces the whole text. A delayed first read picks up any status
 * that existed before the view was created.
 */
package org.jallavex.desktop.swt.manager.views;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.jallavex.desktop.swt.gui.SWTAsync;
import org.jallavex.desktop.swt.layout.GridComposite;
import org.jallavex.queues.AudibleQueues;
import org.jallavex.queues.JobProgressListener;
import org.jallavex.queues.JobProgressManager;
import org.jallavex.queues.JobsStatus;

public class StatusView extends GridComposite implements JobProgressListener {

  final StyledText st;
  final JobProgressManager jpm = AudibleQueues.instance.jobProgressManager;

  public StatusView(Composite parent) {
    super(parent, SWT.NONE, 1, false, GridData.FILL_BOTH);
    st = new StyledText(this, SWT.V_SCROLL | SWT.BORDER | SWT.WRAP | SWT.READ_ONLY | SWT.MULTI);
    GridData gd = new GridData(GridData.FILL_BOTH);
    gd.minimumWidth = 400;
    st.setLayoutData(gd);

    // The listener must be removed on dispose; otherwise the manager keeps calling into a view
    // whose text widget is gone.
    jpm.addListener(this);
    addDisposeListener(e -> {
      jpm.removeListener(this);
    });

    // In case we were created after we already started tasks.
    SWTAsync.runLater(() -> {
      // This runs after the delay passed to runLater, and the view may be disposed by then.
      if (st.isDisposed()) return;
      st.setText(jpm.getStatus().text);
    }, 1000);

    Display d = Display.getCurrent();
    if (d != null) {
      Rectangle cb = d.getBounds();
      int w = cb.width;
    }
  }

  @Override
  public void accessibilityUpdate(JobsStatus jobs) {

    // Updates can arrive on any thread, so the widget is only touched inside the posted task,
    // after checking it still exists.
    SWTAsync.run(() -> {
      if (st.isDisposed()) return;

      st.setText(jobs.text);
    });
  }


  public void _check() {
  }
}
