/*
 * Builds a compact player row of toolbar, position time label and a stretching info label, and
 * keeps the latest live instance in a static field. The time label's width is fixed at its
 * minimum, and layout restores that width whenever a pass leaves it narrower. Clicking the info
 * label selects the book the player is on.
 */
package org.jallavex.desktop.swt.manager.player;

import java.util.function.Supplier;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.jallavex.books.Book;
import org.jallavex.books.BookNotifier;
import org.jallavex.desktop.swt.gui.SWTAsync;
import org.jallavex.desktop.swt.layout.GridComposite;
import org.jallavex.player.PlayerStatus;

public class MiniPlayerView extends PlayerViewBase {

    public final PlayerToolBar toolBar;
    private static final Log log = LogFactory.getLog(MiniPlayerView.class);
    /**
     * Set by a new view only when empty or disposed, and cleared on dispose only by the view it
     * holds.
     */
    public static MiniPlayerView instance;
    /**
     * Taken from the time label's minimum width during construction; layout never lets the label
     * end narrower than this.
     */
    int expectedTimeWidth;
    PlayerLabel timeLabel;
    PlayerLabel label1;
    int expectedWidth;


    public MiniPlayerView(Composite p, Player player, int style) {
        this(p, player, style, null);
    }

    public MiniPlayerView(Composite p, Player player, int style, Supplier<Book> bookSource) {
        super(p, player, style);

        initLayout(3, false, 770);
        setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        if (instance == null || instance.isDisposed()) {
            instance = this;
        }

        addDisposeListener(e -> {
            if (instance == this)
                instance = null;
        });

        GridData gd = (GridData) getLayoutData();
        gd.grabExcessHorizontalSpace = true;
        gd.minimumWidth = 100;
        GridComposite.noMargins(this);

        int imgSize = 0;
        toolBar = new PlayerToolBar(this, player, 0, imgSize, bookSource);
        gd = new GridData(SWT.LEFT, SWT.CENTER, false, false);
        toolBar.setLayoutData(gd);

        // keep the time label at its minimum width
        timeLabel = newPlayerLabel(this, GUIElement.POSITION_TIME, 8);
        timeLabel.gd().widthHint = timeLabel.gd().minimumWidth;

        label1 = newPlayerLabel(this, GUIElement.LABEL1, 0);
        gd = new GridData(SWT.FILL, SWT.CENTER, true, false);
        // A zero minimum lets the info label shrink away entirely while it still takes any spare
        // width.
        gd.minimumWidth = 0;

        label1.label.setLayoutData(gd);
        // clicking the label selects the book being played
        label1.label.addListener(SWT.MouseDown, (evt) -> {
            PlayerStatus status = player.getStatus();
            // Nothing is selected when the player has no status or no book.
            if (status != null && status.getBook() != null) {
                BookNotifier.getInstance().selectBook(status.getBook());
            }
        });

        expectedTimeWidth = timeLabel.gd().minimumWidth;

        player.broadcast();

        // Queues one more layout pass so the width check runs after construction finishes.
        SWTAsync.runLater(() -> {
            layout();
        });

    }

    @Override
    public void layout() {
        super.layout();

        // restore the time label width if the layout shrank it
        Rectangle tb = timeLabel.label.getBounds();
        int w = tb.width;
        // If the pass gives the label 40 px against an expected 60, its minimum becomes 60 and its
        // bounds widen to 60, keeping position and height.
        if (w < expectedTimeWidth) {
            timeLabel.gd().minimumWidth = expectedTimeWidth;
            timeLabel.label.setBounds(tb.x, tb.y, expectedTimeWidth, tb.height);
        }
    }


    /**
     * Debug text: this view's bounds followed by GridComposite's description of the control.
     */
    public String inspect() {
        String out = "";
        out = "MiniPlayerView: " + getBounds().toString() + "\n";
        out += GridComposite.inspectControl(this);
        return out;
    }

}
