package org.jallavex.desktop.swt.manager.player;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.widgets.Composite;
import org.jallavex.books.Book;
import org.jallavex.desktop.swt.layout.GridComposite;
import org.jallavex.player.PlayerListener;
import org.jallavex.player.PlayerState;
import org.jallavex.player.PlayerStatus;

/**
 * Base of the player views: a composite whose PlayerLabels follow the player's status. LABEL1 shows
 * the playing book, or the book Play would start when stopped; POSITION_TIME shows the position in
 * the book while playing or paused.
 */
public class PlayerViewBase extends GridComposite implements PlayerListener {
    protected final Player player;
    final List<PlayerLabel> labels = new ArrayList<>();

    public PlayerViewBase(Composite parent, Player player, int style) {
        super(parent, style);
        this.player = player;
        // Player has no way to remove a listener, so a disposed view ignores the updates.
        player.setListener(this);
    }

    public PlayerLabel newPlayerLabel(Composite parent, GUIElement element, int minChars) {
        PlayerLabel l = new PlayerLabel(parent, element, minChars);
        labels.add(l);
        return l;
    }

    /**
     * Text of an element for a status.
     */
    String getText(GUIElement e, PlayerStatus s) {
        switch (e) {
            case POSITION_TIME:
                if (s == null || s.state == PlayerState.STOPPED || s.getBook() == null) return "";
                return player.formatTime(s.getAbsolutePosition());
            case LABEL1: {
                Book b = s != null ? s.getBook() : null;
                if (b == null && (s == null || s.state == PlayerState.STOPPED)) b = selectedBook();
                return b != null ? b.getFullTitle() : "";
            }
            default:
                return "";
        }
    }

    private Book selectedBook() {
        try {
            return player.getSelectedBook();
        } catch (RuntimeException e) {
            // No GUI or library yet.
            return null;
        }
    }

    @Override
    public void statusChanged(PlayerStatus status) {
        if (isDisposed()) return;
        for (PlayerLabel l : labels) {
            if (!l.label.isDisposed()) l.setText(getText(l.element, status));
        }
    }
}
