/*
 * Offers path-pattern tokens such as "{title}" or "{author_first}" in a combo. Picking one passes
 * its text to the consumer. After a delay the combo is cleared, so the same token can be picked
 * again.
 */
package org.jallavex.desktop.swt.manager.views.librarysettings;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.eclipse.swt.widgets.Combo;
import org.jallavex.books.BookElement;
import org.jallavex.desktop.swt.gui.SWTAsync;
import org.jallavex.desktop.swt.i8n.Translate;
import org.jallavex.desktop.swt.layout.GridComposite;

public class PathMacroCombo {

  final Consumer<String> consumer;
  final ArrayList<String> items = new ArrayList<>();
  public final Combo combo;

  public PathMacroCombo(GridComposite c, Consumer<String> consumer) {
    this.consumer = consumer;


    combo = c.newCombo(null, getDisplayNames(), null, (s) -> changed(s.toString()));
    GridComposite.setAccessibleName(combo, Translate.instance.getTranslation("INSERT_FIELD"));
  }

  private void changed(String s) {
    // Clearing is deferred with runLater rather than done inside the change callback.
    consumer.accept(s.toString());
    SWTAsync.runLater(() -> {
      combo.setText("");
      combo.clearSelection();
    }, 500);
  }

  /**
   * Builds "{" + name + suffix + "}" and also appends it to items; author with "_first" gives
   * "{author_first}".
   */
  String add(BookElement e, String suffix) {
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

  /**
   * Adds the "_first" form before the plain form.
   */
  void addBoth(BookElement e) {
    add(e, "_first");
    add(e);
  }

  /**
   * Rebuilds the shared items list from scratch, starting with an empty entry and ending with "/",
   * and returns that same list.
   */
  List<String> getDisplayNames() {

    items.clear();
    items.add("");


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
   * Disabling also hides the combo.
   */
  public void setEnabled(boolean e) {
    combo.setVisible(e);
    combo.setEnabled(e);

  }

}
