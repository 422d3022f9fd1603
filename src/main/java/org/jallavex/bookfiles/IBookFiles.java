/*
 * Declares an empty public interface with no methods or constants.
 */
package org.jallavex.bookfiles;

public interface IBookFiles {

}
