/* Stand-in for the install4j API (outside library, not served by any registry): a component on an installer screen. */
package com.install4j.api.formcomponents;

public interface FormComponent {
}
