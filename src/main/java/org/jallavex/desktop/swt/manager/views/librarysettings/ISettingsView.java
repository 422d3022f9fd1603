/*
 * A contract for a panel that validates, loads into, reads back from and refreshes an object.
 */
package org.jallavex.desktop.swt.manager.views.librarysettings;

public interface ISettingsView<E> {

    String validate(E object);

    void populate(E object);

    E fetch(E object);


    void refresh(E object);


}
