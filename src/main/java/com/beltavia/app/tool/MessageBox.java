/*
 * Shows parentless Swing message and confirm dialogs, each titled with the application's full
 * name.
 */
package com.beltavia.app.tool;

import javax.swing.JOptionPane;

public class MessageBox {
	public static void showInfoMessage(String message) {
		JOptionPane.showMessageDialog(null, message, Upgrade.APP_FULL_NAME, JOptionPane.INFORMATION_MESSAGE);
	}

	public static void showErrorMessage(String message) {
		JOptionPane.showMessageDialog(null, message, Upgrade.APP_FULL_NAME, JOptionPane.ERROR_MESSAGE);
	}

	public static int showConfirmDialog(String question, int option_type) {
		// Returns the JOptionPane constant of the pressed button, or CLOSED_OPTION if the dialog
		// is dismissed.
		return JOptionPane.showConfirmDialog(null, question, Upgrade.APP_FULL_NAME, option_type);
	}
}
