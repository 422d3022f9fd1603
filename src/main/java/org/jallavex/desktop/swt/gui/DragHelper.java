package org.jallavex.desktop.swt.gui;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.DragSourceAdapter;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.FileTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.widgets.Control;

/**
 * Lets the user drag files out of a control (e.g. onto the desktop or a file manager). Subclasses
 * say which files: getFilesToDrag() returns their absolute paths; a drag starts only when it
 * returns at least one.
 */
public abstract class DragHelper {
    private static final Log LOG = LogFactory.getLog(DragHelper.class);

    final DragSource source;

    public DragHelper(Control control) {
        source = new DragSource(control, DND.DROP_COPY);
        source.setTransfer(new Transfer[]{FileTransfer.getInstance()});
        source.addDragListener(new DragSourceAdapter() {
            @Override
            public void dragStart(DragSourceEvent event) {
                List<String> files = getFilesToDrag();
                event.doit = files != null && !files.isEmpty();
            }

            @Override
            public void dragSetData(DragSourceEvent event) {
                if (FileTransfer.getInstance().isSupportedType(event.dataType)) {
                    List<String> files = getFilesToDrag();
                    LOG.info("Dragging " + files);
                    event.data = files.toArray(new String[0]);
                }
            }
        });
    }

    /**
     * Absolute paths of the files to drag.
     */
    public abstract List<String> getFilesToDrag();
}
