package org.jallavex.desktop.swt.manager.player;

import java.util.EnumMap;
import java.util.function.Supplier;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.jallavex.books.Book;
import org.jallavex.player.PlayerListener;
import org.jallavex.player.PlayerStatus;

/**
 * Tool bar with the player buttons, from show_chapters to set_player_speed in PlayerCmd order.
 * Buttons run their command on the player; volume and speed open the AudioControls slider below
 * the button. Icons and enabled states follow the player's status. When a book source is given,
 * Play while stopped plays that book instead of the selected one.
 */
public class PlayerToolBar implements PlayerListener {
    private static final Log LOG = LogFactory.getLog(PlayerToolBar.class);
    static final int DEFAULT_IMAGE_SIZE = 16;

    public final ToolBar toolBar;
    final Player player;
    final Supplier<Book> bookSource;
    final int imgSize;
    final EnumMap<PlayerCmd, ToolItem> items = new EnumMap<>(PlayerCmd.class);
    /**
     * Images are made once per icon and kept, since Player.getImage may hand out a shared image.
     */
    final EnumMap<PlayerIcon, Image> images = new EnumMap<>(PlayerIcon.class);

    public PlayerToolBar(Composite parent, Player player, int style, int imgSize, Supplier<Book> bookSource) {
        this.player = player;
        this.bookSource = bookSource;
        this.imgSize = imgSize > 0 ? imgSize : DEFAULT_IMAGE_SIZE;
        toolBar = new ToolBar(parent, SWT.FLAT | style);

        for (PlayerCmd cmd : PlayerCmd.values()) {
            if (cmd == PlayerCmd.start_audio) break; // the tool bar commands come first
            ToolItem item = new ToolItem(toolBar, SWT.PUSH);
            item.setToolTipText(cmd.displayable());
            item.setData(cmd);
            item.addListener(SWT.Selection, e -> run(cmd, item));
            items.put(cmd, item);
        }
        player.setListener(this);
        update(player.getStatus());
    }

    public void setLayoutData(GridData gd) {
        toolBar.setLayoutData(gd);
    }

    private void run(PlayerCmd cmd, ToolItem item) {
        switch (cmd) {
            case set_player_volume:
            case set_player_speed: {
                Rectangle r = item.getBounds();
                Point p = toolBar.toDisplay(r.x, r.y + r.height);
                AudioControls.displaySlider(p, cmd, player);
                break;
            }
            case play_pause: {
                Book b = bookSource != null ? bookSource.get() : null;
                if (b != null && player.isStopped()) {
                    player.play(b);
                } else {
                    player.execute(cmd);
                }
                break;
            }
            default:
                player.execute(cmd);
                break;
        }
        update(player.getStatus());
    }

    private Image image(PlayerCmd cmd) {
        PlayerIcon icon = player.getIcon(cmd);
        Image i = images.get(icon);
        if (i == null || i.isDisposed()) {
            i = player.getImage(cmd, true, imgSize);
            images.put(icon, i);
        }
        return i;
    }

    /**
     * Sets each button's icon (or the speed text) and enabled state.
     */
    void update(PlayerStatus status) {
        if (toolBar.isDisposed()) return;
        for (PlayerCmd cmd : items.keySet()) {
            ToolItem item = items.get(cmd);
            boolean enabled = player.isEnabled(cmd) || (cmd == PlayerCmd.play_pause && bookSource != null && bookSource.get() != null);
            if (cmd.hasImage()) {
                try {
                    Image i = image(cmd);
                    if (item.getImage() != i) item.setImage(i);
                } catch (RuntimeException e) {
                    LOG.error("player icon " + cmd, e);
                    item.setText(cmd.displayable());
                }
            } else {
                item.setText(player.getSpeedText().trim());
            }
            if (cmd == PlayerCmd.play_pause) {
                item.setToolTipText((player.isPlaying() ? PlayerCmd.pause_audio : PlayerCmd.start_audio).displayable());
            }
            item.setEnabled(enabled);
        }
    }

    @Override
    public void statusChanged(PlayerStatus status) {
        update(status);
    }
}
