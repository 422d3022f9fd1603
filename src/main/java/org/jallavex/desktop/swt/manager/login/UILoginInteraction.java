package org.jallavex.desktop.swt.manager.login;

import org.jallavex.audible.api.login.InputOutputs;
import org.jallavex.audible.api.login.LoginInteraction;
import org.jallavex.audible.api.login.LoginInteractionKind;
import org.jallavex.desktop.swt.manager.AudibleGUI;

public class UILoginInteraction implements LoginInteraction {

	@Override
	public InputOutputs getInteraction(LoginInteractionKind k, InputOutputs in) {
		// Shows the login dialog on the main shell. Returns null when the user cancels.
		return LoginDialog.showDialog(AudibleGUI.instance.getShell(), k, in);
	}

}
