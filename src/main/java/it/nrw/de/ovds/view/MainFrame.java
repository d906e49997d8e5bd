/*
 * Main application window with a card panel that switches between a welcome page and a
 * seal-creation page, plus File and Help menus. The showWelcomePage flag is read from
 * MainController when the frame is created and decides which card is shown first. The menu
 * listeners switch cards, open the help dialogs or the user manual in the browser, and exit the
 * program. One listener keeps the "show on start" checkbox in the menu and the one on the welcome
 * panel in step with the value held by MainController.
 */
package it.nrw.de.ovds.view;

import it.nrw.de.ovds.controller.MainController;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Desktop;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;

public class MainFrame extends JFrame {
	
	
	private static final long serialVersionUID = -4787049471019677162L;
	private WelcomePanel welcomePanel;
	/**
	 * Field initialisers run before the constructor body, so this value is already set when initUI
	 * picks the first card and createMenuBar sets the checkbox.
	 */
	boolean showWelcomePage = MainController.getShowWelcomePage();
	JCheckBoxMenuItem showWelcomeMenuItem;
	JPanel mainPanel;
	/**
	 * Card keys for mainPanel; every show call must use exactly these strings.
	 */
	public static final String WELCOMEPANEL = "Willkommen";
	public static final String SEALPANEL = "Siegel erstellen";
	
	

	public MainFrame() {
		initUI();
	}

	private void initUI() {
		setTitle("OVDS Siegelkarten Signer");
		setSize(1200, 900);
		// Closing the frame, like the Schließen menu item, ends the whole program.
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		setLocationRelativeTo(null);
		// createMenuBar also sets the window icon as a side effect.
		setJMenuBar(createMenuBar());
		
		//card layout - all panels are instantiated beforehand
		CardLayout cardLayout = new CardLayout();
		mainPanel = new JPanel(cardLayout); 
		welcomePanel = new WelcomePanel();
		add(welcomePanel);
		SealPanel signPanel = new SealPanel();
		add(signPanel);
		
		mainPanel.add(welcomePanel, WELCOMEPANEL);
		mainPanel.add(signPanel, SEALPANEL);
		// PAGE_START places the card panel at the top of the window at its preferred height rather
		// than filling the whole frame.
		getContentPane().add(mainPanel, BorderLayout.PAGE_START);
		
		
		//the welcome screen is shown on start until the checkbox is unchecked
		if (showWelcomePage) {
			cardLayout.show(mainPanel, WELCOMEPANEL);
		} else {
			cardLayout.show(mainPanel, SEALPANEL);
		}
	}
	
	private JMenuBar createMenuBar() {
		
		//window icon
		ImageIcon icon = new ImageIcon(getClass().getResource("/resources/graphics/logo.png"));
		setIconImage(icon.getImage());
		
		JMenuBar menuBar = new JMenuBar();

		JMenu fileMenu = new JMenu("Datei");
		//the seal menu item switches to the seal panel
		ImageIcon signIcon = new ImageIcon(getClass().getResource("/resources/icons/sign.png"), "Signieren");
		JMenuItem signMenuItem = new JMenuItem("Siegel erstellen", signIcon);
		signMenuItem.addActionListener(new SealMenuActionListener());
		
		ImageIcon closeIcon = new ImageIcon(getClass().getResource("/resources/icons/logout.png"), "Schließen");
		//logout will terminate the application
		JMenuItem logoutMenuItem = new JMenuItem("Schließen", closeIcon);
		logoutMenuItem.addActionListener(event -> System.exit(0));
		
		
		fileMenu.add(signMenuItem);
		fileMenu.addSeparator();
		fileMenu.add(logoutMenuItem);
		menuBar.add(fileMenu);
		
		JMenu helpMenu = new JMenu("Hilfe");
		//create every menu item with an instance of HelpMenuActionListener
		HelpMenuActionListener helpActionListener = new HelpMenuActionListener();
		
		ImageIcon userGuideIcon = new ImageIcon(getClass().getResource("/resources/icons/user_guide.png"), "Anleitung");
		JMenuItem userGuideMenuItem = new JMenuItem("Download Benutzerhandbuch", userGuideIcon);
		userGuideMenuItem.addActionListener(helpActionListener);
		
		ImageIcon aboutOVDSIcon = new ImageIcon(getClass().getResource("/resources/icons/about_ovds.png"), "Über OVDS Siegelkarten Signer");
		JMenuItem aboutOVDSMenuItem = new JMenuItem("Über OVDS Siegelkarten Signer", aboutOVDSIcon);
		aboutOVDSMenuItem.addActionListener(helpActionListener);
		
		ImageIcon contactIcon = new ImageIcon(getClass().getResource("/resources/icons/contact.png"), "Kontakt");
		JMenuItem contactMenuItem = new JMenuItem("Kontakt", contactIcon);
		contactMenuItem.addActionListener(helpActionListener);
		
		ImageIcon welcomeIcon = new ImageIcon(getClass().getResource("/resources/icons/welcome_page.png"), "Willkommensseite");
		JMenuItem welcomeMenuItem = new JMenuItem("Willkommensseite", welcomeIcon);
		welcomeMenuItem.addActionListener(helpActionListener);
		
		showWelcomeMenuItem = new JCheckBoxMenuItem("Willkommensseite beim Start anzeigen");
		// Starts in the state read from MainController when the frame was created.
		showWelcomeMenuItem.setSelected(showWelcomePage);
		showWelcomeMenuItem.addItemListener(new WelcomeMenuItemListener());
		
		
		helpMenu.add(userGuideMenuItem);
		helpMenu.addSeparator();
		helpMenu.add(aboutOVDSMenuItem);
		helpMenu.add(contactMenuItem);
		helpMenu.add(welcomeMenuItem);
		helpMenu.addSeparator();
		helpMenu.add(showWelcomeMenuItem);
		
		menuBar.add(helpMenu);
		
		return menuBar;
	}
	
	private class WelcomeMenuItemListener implements ItemListener {
		//when the checkbox associated to the welcome page is pressed, it will be either checked or unchecked
		
		@Override
		public void itemStateChanged(ItemEvent e) {
			if(e.getStateChange() == ItemEvent.SELECTED) {
				MainController.setShowWelcomePage(true);
			} else {
				MainController.setShowWelcomePage(false);
			}
			
			showWelcomePage = MainController.getShowWelcomePage();
			//synchronize the state of the two checkboxes 
			showWelcomeMenuItem.setSelected(showWelcomePage);
			welcomePanel.getShowWelcomeCheckBox().setSelected(showWelcomePage);
		}
	}
	
	private class SealMenuActionListener implements ActionListener {
		//switches to the SEALPANEL card
		
		@Override
		public void actionPerformed(ActionEvent e) {
			// Relies on mainPanel keeping the CardLayout set in initUI.
			CardLayout cardLayout = (CardLayout) mainPanel.getLayout();
			cardLayout.show(mainPanel, SEALPANEL);
		}
	}
	
	private class HelpMenuActionListener implements ActionListener{

		@Override
		public void actionPerformed(ActionEvent e) {
			String cmd = e.getActionCommand();
			if ("Download Benutzerhandbuch".equals(cmd)) {
				Desktop desktop = Desktop.getDesktop();
				try {
					URL manualURL = new URL("https://signer-portal.example/testCA/Benutzerhandbuch-Siegelkarten-Signer.pdf");
					desktop.browse(manualURL.toURI());
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			} else if ("Über OVDS Siegelkarten Signer".equals(cmd)) {
				// A new dialog is created on every click.
				AboutOVDSDialog aboutOVDSDialog = new AboutOVDSDialog(MainFrame.this);
				aboutOVDSDialog.setVisible(true);
			} else if ("Kontakt".equals(cmd)) {
				ContactDialog contactDialog = new ContactDialog(MainFrame.this);
				contactDialog.setVisible(true);
			} else if ("Willkommensseite".equals(cmd)) {
				//switch to the WELCOMEPANEL card
				CardLayout cardLayout = (CardLayout) mainPanel.getLayout();
				cardLayout.show(mainPanel, WELCOMEPANEL);
			} 
			
		}
		
	}

	public JPanel getMainPanel() {
		return mainPanel;
	}

	/**
	 * Updates only the field; the menu checkbox and MainController are left unchanged.
	 */
	public void setShowWelcomePage(boolean showWelcomePage) {
		this.showWelcomePage = showWelcomePage;
	}

	public JCheckBoxMenuItem getShowWelcomeMenuItem() {
		return showWelcomeMenuItem;
	}

	
	
}
