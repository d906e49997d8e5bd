/*
 * Modal login window that collects user name, password and an optional proxy host and port, hands
 * the proxy choice and the credentials to MainController, and reacts to the returned login status.
 * The constructor builds the form and then fills the proxy controls from MainController. Both that
 * load step and the proxy checkbox listener decide whether the host and port fields can be edited.
 * The login listener checks the input, saves the proxy settings, attempts the login and wipes the
 * credential fields. On success it disposes the dialog; otherwise it shows a German message and
 * the dialog stays open.
 */
package it.nrw.de.ovds.view;

import it.nrw.de.ovds.controller.MainController;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

/**
 * Because the dialog is application-modal, a caller's setVisible(true) blocks until the dialog is
 * disposed after a successful login.
 */
public class LoginDialog extends JDialog {
		
	private static final long serialVersionUID = 1L;
	/**
	 * Inputs read by the inner listeners; the proxy fields are never disabled, only switched
	 * between editable and read-only.
	 */
	JTextField userTextField;
	JPasswordField passwordField;
	JCheckBox useProxy;
	JTextField proxyHostField;
	JTextField proxyPortField;
	JButton loginButton;
	
		
	public LoginDialog(Frame parent) {
		super(parent);
		// initUI must run first because loadProxySettings writes into the fields it creates.
		initUI();
		loadProxySettings();
	}

	private void initUI() {
		getContentPane().setBackground(Color.white);
		setTitle("Login");
		setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
		// Closing is handled by the window listener added at the end of initUI, which exits the
		// whole program, so the window cannot simply be dismissed without logging in.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		
		Container contentPane = this.getContentPane();
		GroupLayout groupLayout = new GroupLayout(contentPane);
		contentPane.setLayout(groupLayout);
		
		//initialize components
		JLabel userLabel = new JLabel("Benutzername:");
		userTextField = new JTextField(20);
		JLabel passwordLabel = new JLabel("Passwort:");
		passwordField = new JPasswordField(20);
		// Blank label that fills the label column in the checkbox row so every row keeps a cell on
		// both sides.
		JLabel useProxyLbl = new JLabel("");
		useProxy = new JCheckBox("Proxy verwenden");
		useProxy.setOpaque(false);
		useProxy.addItemListener(new UseProxyItemListener());
		JLabel proxyHostLbl = new JLabel("Proxy-Host:");
		proxyHostField = new JTextField(20);
		JLabel proxyPortLbl = new JLabel("Proxy-Port:");
		proxyPortField = new JTextField(20);
		// Blank label that fills the label column next to the login button.
		JLabel emptyLabel = new JLabel("");
		loginButton = new JButton("Login");
		JSeparator separator1 = new JSeparator();
		JSeparator separator2 = new JSeparator();
		loginButton.addActionListener(new LoginListener());
		//register link
		JLabel registerLabel = new JLabel("Zugang beantragen:");
		JLabel registerLink = new JLabel("<html><a href=\"\">https://signer-portal.example/register</a></html>");
		registerLink.setCursor(new Cursor(Cursor.HAND_CURSOR));
		registerLink.addMouseListener(new LinkListener());
		
		// create the layout
        groupLayout.setAutoCreateGaps(true);
        groupLayout.setAutoCreateContainerGaps(true);
		
        // Two columns: trailing-aligned labels on the left and inputs on the right; each text
        // field has a maximum of PREFERRED_SIZE, so it does not stretch when the dialog grows.
        groupLayout.setHorizontalGroup(
        		groupLayout.createSequentialGroup()
	        		.addGroup(groupLayout.createParallelGroup(GroupLayout.Alignment.TRAILING)
	        				.addComponent(userLabel)
	        				.addComponent(passwordLabel)
	        				.addComponent(useProxyLbl)
	        				.addComponent(proxyHostLbl)
	        				.addComponent(proxyPortLbl)
	        				.addComponent(emptyLabel)
	        				.addComponent(separator1)
	        				.addComponent(registerLabel)
	        				)
	        		.addGroup(groupLayout.createParallelGroup()
	        				.addComponent(userTextField, GroupLayout.DEFAULT_SIZE, 
			                        GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
	        				.addComponent(passwordField, GroupLayout.DEFAULT_SIZE, 
	                                GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
	                        .addComponent(useProxy)
	                        .addComponent(proxyHostField, GroupLayout.DEFAULT_SIZE, 
	                                GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
	                        .addComponent(proxyPortField, GroupLayout.DEFAULT_SIZE, 
	                                GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
	        				.addComponent(loginButton)
	        				.addComponent(separator2)
	        				.addComponent(registerLink)
	        				)
        			);
        // Each row pairs one label with its input on a common baseline; the two separators share
        // one row so the rule spans both columns.
        groupLayout.setVerticalGroup(
        		groupLayout.createSequentialGroup()
        		.addGroup(groupLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
        				.addComponent(userLabel)
        				.addComponent(userTextField)
        				)
        		.addGroup(groupLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
        				.addComponent(passwordLabel)
        				.addComponent(passwordField)
        				)
        		.addGroup(groupLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
        				.addComponent(useProxyLbl)
        				.addComponent(useProxy)
        				)
        		.addGroup(groupLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
        				.addComponent(proxyHostLbl)
        				.addComponent(proxyHostField)
        				)
        		.addGroup(groupLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
        				.addComponent(proxyPortLbl)
        				.addComponent(proxyPortField)
        				)
        		.addGroup(groupLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
        				.addComponent(emptyLabel)
        				.addComponent(loginButton)
        				)
        		.addGroup(groupLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
	                    .addComponent(separator1)
	                    .addComponent(separator2)
	                    )
        		.addGroup(groupLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
	                    .addComponent(registerLabel)
	                    .addComponent(registerLink)
	                    )
        		);

        //give the labels and the input fields equal horizontal sizes
        groupLayout.linkSize(SwingConstants.HORIZONTAL, new Component[] {userLabel, passwordLabel, proxyHostLbl, proxyPortLbl, registerLabel});
        // linkSize gives every component in a list the width of the widest one, so the labels line
        // up and so do the inputs.
        groupLayout.linkSize(SwingConstants.HORIZONTAL, new Component[] {userTextField, passwordField, proxyHostField, proxyPortField, registerLink});
		
		// pack sizes the dialog from the layout before it is centred on screen, because centring
		// uses the current size.
		pack();
		setLocationRelativeTo(null);
		
		addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                System.exit(0);
            }
        });
		
	}
	
	/**
	 * Takes the stored host, port and flag from MainController; the text is filled in even when
	 * the proxy is off, and the fields are then made read-only.
	 */
	private void loadProxySettings() {
		proxyPortField.setText(MainController.getProxyPort());
		proxyHostField.setText(MainController.getProxyHost());
		if(MainController.useProxy()) {
			useProxy.setSelected(true);
			proxyHostField.setEditable(true);
			proxyPortField.setEditable(true);
		} else {
			useProxy.setSelected(false);
			proxyHostField.setEditable(false);
			proxyPortField.setEditable(false);
		}
		
	}

	private class LoginListener implements ActionListener {

		@Override
		public void actionPerformed(ActionEvent e) {
			if (e.getSource() == loginButton) {
				//check fields not empty
				String username = userTextField.getText();
				char[] password = passwordField.getPassword();
				// Nothing is sent to MainController unless both a user name and a password are
				// present.
				if (username == null || username.isEmpty() || password == null || password.length == 0) {
					JOptionPane.showMessageDialog(
							LoginDialog.this, 
							"Bitte geben Sie Benutzernamen und Passwort ein.",
							"Eingaben fehlen", 
							JOptionPane.WARNING_MESSAGE);
					return;
				}
				
				boolean useProxySelected = useProxy.isSelected();
				String proxyHost = proxyHostField.getText();
				String proxyPort = proxyPortField.getText();
				// Host and port are required only when the box is ticked, and they are checked
				// only for emptiness; when the box is unticked, whatever text the fields hold is
				// still passed on below.
				if(useProxySelected && (proxyHost.isEmpty() || proxyPort.isEmpty())) {
					JOptionPane.showMessageDialog(
							LoginDialog.this, 
							"Bitte geben Sie die vollständige Proxy Konfiguration ein.",
							"Eingaben fehlen", 
							JOptionPane.WARNING_MESSAGE);
					return;
				}
				
				// The proxy settings go to MainController before the login attempt, so they are
				// handed over even if the login then fails.
				MainController.saveUserProxySettings(useProxySelected, proxyHost, proxyPort);
				//do login
				MainController.LoginStatus status = MainController.handleLogin(username, password);
				// Both credential fields are cleared after every attempt, so after a failed login
				// the user must type both again.
				userTextField.setText("");
				passwordField.setText("");
				// Overwrites the local password array after the login call so its characters do
				// not stay in memory.
				Arrays.fill( password, '0' ); //clear password
				// SUCCESS closes the dialog, which releases a caller blocked on it. Every other
				// status leaves the dialog open with a message, and default covers any status not
				// listed here.
				switch(status) {
				case SUCCESS:
					LoginDialog.this.dispose();
					break;
				case INCORRECT_LOGIN_DATA:
					JOptionPane.showMessageDialog(
							LoginDialog.this, 
							"Benutzername oder Passwort nicht korrekt.",
							"Login fehlgeschlagen", 
							JOptionPane.ERROR_MESSAGE);
					break;
				case CONNECTION_ERROR:
					JOptionPane.showMessageDialog(
							LoginDialog.this, 
							"Verbindung konnte nicht hergestellt werden.",
							"Login fehlgeschlagen", 
							JOptionPane.ERROR_MESSAGE);
					break;
				default:
					JOptionPane.showMessageDialog(
							LoginDialog.this, 
							"Es ist ein Fehler aufgetreten.",
							"Login fehlgeschlagen", 
							JOptionPane.ERROR_MESSAGE);
					break;
				}
			}
		}
	}
	
	/**
	 * Opens the registration page in the system browser on any click on the link label; a
	 * malformed URI or a failed launch is only printed to the error stream.
	 */
	private class LinkListener extends MouseAdapter {
		 
		 @Override
		 public void mouseClicked(MouseEvent e) {
			 try {
				 Desktop.getDesktop().browse(new URI("https://signer-portal.example/register"));
			 } catch (URISyntaxException | IOException ex) {
				 ex.printStackTrace();
			 }
		}
	 }
	
	/**
	 * Turns the checkbox state into the editability of the two proxy fields, the same rule
	 * loadProxySettings applies at start.
	 */
	private class UseProxyItemListener implements ItemListener {
		@Override
		public void itemStateChanged(ItemEvent e) {
			if (e.getStateChange() == ItemEvent.SELECTED) {
				proxyHostField.setEditable(true);
				proxyPortField.setEditable(true);
			} else {
				proxyHostField.setEditable(false);
				proxyPortField.setEditable(false);
			}
		}
	}
}
