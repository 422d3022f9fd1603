/*
 * Combo of path macros such as {title} or {author_first}; picking one passes its text to the
 * consumer and then blanks the combo again after a delay of 500, so it works as a picker rather
 * than holding a value.
 */
package org.jallavex.desktop.swt.manager.views.librarysettings;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.eclipse.swt.widgets.Combo;
import org.jallavex.books.BookElement;
import org.jallavex.desktop.swt.gui.SWTAsync;
import org.jallavex.desktop.swt.layout.GridComposite;

public class PathMacroCombo {
    public final Combo combo;
    final Consumer<String> consumer;
    final ArrayList<String> items = new ArrayList<>();

    public PathMacroCombo(GridComposite c, Consumer<String> consumer) {
        this.consumer = consumer;
        combo = c.newCombo(null, getDisplayNames(), null, s -> changed(s.toString()));
    }

    private void changed(String s) {
        consumer.accept(s.toString());
        SWTAsync.runLater(() -> {
            combo.setText("");
            combo.clearSelection();
        }, 500);
    }

    /**
     * Builds the macro from the enum constant name plus suffix, e.g. author with _first gives
     * {author_first}, and records it in items.
     */
    String add(BookElement e, String suffix) {
        // macro wraps the element name in braces
        String out = "{";
        out += e.name();
        out += suffix;
        out += "}";
        items.add(out);
        return out;
    }

    void add(BookElement e) {
        add(e, "");
    }

    void addBoth(BookElement e) {
        add(e, "_first");
        add(e);
    }

    /**
     * Rebuilds items from scratch and returns that same list; the first entry is blank and the
     * last is a plain slash.
     */
    List<String> getDisplayNames() {
        items.clear();
        items.add(""); // nothing

        add(BookElement.title);


        add(BookElement.title, "_unique");
        add(BookElement.series_name);
        addBoth(BookElement.author);

        add(BookElement.genre, "_first");
        add(BookElement.language);

        add(BookElement.asin);
        add(BookElement.release_date);

        items.add("/");

        return items;
    }

    /**
     * Hides and disables together, so a disabled combo is never shown.
     */
    public void setEnabled(boolean e) {
        combo.setVisible(e);
        combo.setEnabled(e);
    }
}
