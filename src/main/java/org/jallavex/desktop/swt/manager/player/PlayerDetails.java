package org.jallavex.desktop.swt.manager.player;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.jallavex.books.Book;
import org.jallavex.books.Chapter;
import org.jallavex.books.Chapters;
import org.jallavex.desktop.swt.layout.GridComposite;
import org.jallavex.desktop.swt.util.shop.FontShop;
import org.jallavex.player.PlayerStatus;

/**
 * Popup listing a book's chapters with their start times. The chapter being played is selected;
 * choosing a chapter (click or Enter) plays the book from its start. Escape or leaving the popup
 * closes it.
 */
public class PlayerDetails {

    public static void displayDetails(Point pos, Book book, Player player) {
        Chapters chapters = book.getChapters();
        if (chapters == null || chapters.isEmpty()) return;
        List<Chapter> list = chapters.flatten();

        Display display = Display.getCurrent();
        Shell shell = new Shell(display.getActiveShell(), SWT.ON_TOP | SWT.TOOL | SWT.RESIZE);
        shell.setText(book.getFullTitle());
        shell.setLayout(new GridLayout(1, false));

        Label title = new Label(shell, SWT.NONE);
        title.setText(book.getFullTitle().replace("&", "&&"));
        title.setFont(FontShop.instance.tableFontBold());
        title.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        Table table = new Table(shell, SWT.SINGLE | SWT.FULL_SELECTION | SWT.V_SCROLL | SWT.BORDER);
        table.setFont(FontShop.instance.tableFont());
        GridComposite.setAccessibleName(table, book.getFullTitle());
        GridData gd = new GridData(GridData.FILL_BOTH);
        gd.heightHint = Math.min(list.size(), 15) * table.getItemHeight() + 4;
        table.setLayoutData(gd);
        TableColumn name = new TableColumn(table, SWT.LEFT);
        TableColumn start = new TableColumn(table, SWT.RIGHT);

        PlayerStatus status = player.getStatus();
        long position = book.equals(status.getBook()) ? status.getAbsolutePosition() : -1;
        int current = -1;
        for (int i = 0; i < list.size(); i++) {
            Chapter c = list.get(i);
            TableItem item = new TableItem(table, SWT.NONE);
            item.setText(new String[]{c.getTitle(), Chapter.formatHourMinuteSeconds(c.start_ms())});
            item.setData(c);
            if (position >= 0 && c.contains(position)) current = i;
        }
        name.pack();
        start.pack();
        if (current >= 0) {
            table.setSelection(current);
            table.showSelection();
        }

        Runnable play = () -> {
            int i = table.getSelectionIndex();
            if (i < 0) return;
            Chapter c = list.get(i);
            shell.close();
            player.play(book, c);
        };
        table.addListener(SWT.MouseUp, e -> {
            if (table.getItem(new Point(e.x, e.y)) != null) play.run();
        });
        table.addListener(SWT.DefaultSelection, e -> play.run());
        table.addListener(SWT.Traverse, e -> {
            if (e.detail == SWT.TRAVERSE_ESCAPE) shell.close();
        });
        shell.addListener(SWT.Deactivate, e -> shell.close());

        shell.pack();
        // Keep the popup on the screen that holds pos.
        Rectangle s = shell.getBounds();
        Rectangle screen = display.getClientArea();
        for (org.eclipse.swt.widgets.Monitor m : display.getMonitors()) {
            if (m.getBounds().contains(pos)) screen = m.getClientArea();
        }
        int x = Math.max(screen.x, Math.min(pos.x, screen.x + screen.width - s.width));
        int y = Math.max(screen.y, Math.min(pos.y, screen.y + screen.height - s.height));
        shell.setLocation(x, y);
        shell.open();
        table.setFocus();
    }
}
