package it.nrw.de.ovds.controller;

import it.nrw.de.ovds.view.LoginDialog;
import it.nrw.de.ovds.view.MainFrame;

import javax.swing.SwingUtilities;

/**
 * Startet die Anwendung: Hauptfenster mit modalem Login-Dialog.
 */
public class WindowController {

	public static void main(String[] args) {
		MainController.initApp();
		SwingUtilities.invokeLater(() -> {
			MainFrame mainFrame = new MainFrame();
			// SessionManager.logout sucht das Hauptfenster unter diesem Namen
			mainFrame.setName("mainView");
			mainFrame.setVisible(true);
			LoginDialog loginDialog = new LoginDialog(mainFrame);
			loginDialog.setVisible(true);
		});
	}
}
