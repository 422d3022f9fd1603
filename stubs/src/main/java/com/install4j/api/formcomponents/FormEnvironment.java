/* Stand-in for the install4j API (outside library, not served by any registry): the form a component lies on. */
package com.install4j.api.formcomponents;

public interface FormEnvironment {
}
