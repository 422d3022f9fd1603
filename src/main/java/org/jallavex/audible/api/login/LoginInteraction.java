package org.jallavex.audible.api.login;

/**
 * Supplies the user's input for each login step.
 */
public interface LoginInteraction {

    // Takes the current login state for the given kind of step and returns it with the user's input, or null to cancel.
    public InputOutputs getInteraction(LoginInteractionKind kind, InputOutputs io);
}
