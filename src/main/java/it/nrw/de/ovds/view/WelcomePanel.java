/*
 * Builds the start page, which shows an image, HTML welcome text loaded from the classpath, a
 * start button and a checkbox. Links in the text open in the system browser. The start button
 * finds the enclosing MainFrame and switches its card layout to the seal panel. The checkbox
 * stores the show-on-start setting in MainController and then copies the stored value to
 * MainFrame, its menu item and the checkbox itself.
 */
package it.nrw.de.ovds.view;

import it.nrw.de.ovds.controller.MainController;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Desktop;
import java.awt.FlowLayout;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.IOException;
import java.net.URL;

import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.html.HTMLEditorKit;

public class WelcomePanel extends JPanel {

	private static final long serialVersionUID = 8389545823724162204L;
	CardLayout cardLayout;
	/**
	 * Kept as a field so the getter and the item listener can reach it.
	 */
	JCheckBox showWelcomeCheckBox;

	public WelcomePanel() {
		initUI();
	}

	private void initUI() {

		this.setBackground(new Color(234, 239, 246));

		// Grafik
		ImageIcon infoIcon = new ImageIcon(getClass().getResource(
				"/resources/graphics/info.png"));
		Image image = infoIcon.getImage();
		// The image is scaled to a fixed 759 by 479 pixels, whatever the size of the source file.
		Image scaledImage = image.getScaledInstance(759, 479,
				Image.SCALE_SMOOTH);
		infoIcon = new ImageIcon(scaledImage);
		JLabel infoLbl = new JLabel(infoIcon);

		// Text
		JEditorPane editorPane = new JEditorPane();
		editorPane.setEditable(false);
		editorPane.setOpaque(false);
		editorPane.setContentType("text/html;charset=UTF-8");
		editorPane.setEditorKit(new HTMLEditorKit());
		editorPane.setEnabled(true);
		// Datei enthält Text zur Begrüßung des Nutzers
		URL url = getClass().getResource("/resources/html/welcome.html");
		try {
			// If the page cannot be loaded, a short fallback message is shown instead of leaving
			// the pane blank.
			editorPane.setPage(url);
		} catch (IOException e) {
			editorPane
					.setText("<html>Inhalte können nicht angezeigt werden.</html>");
		}
		// Links im Text öffnen
		LinkListener linkListener = new LinkListener();
		editorPane.addHyperlinkListener(linkListener);

		JButton startBtn = new JButton("Siegel erstellen");
		startBtn.addActionListener(new StartButtonActionListener());

		// "Willkommensseite anzeigen"-Checkbox
		showWelcomeCheckBox = new JCheckBox(
				"Willkommensseite beim Start anzeigen");
		showWelcomeCheckBox.setOpaque(false);
		// The checkbox starts with the value already stored in MainController.
		showWelcomeCheckBox
				.setSelected(MainController.getShowWelcomePage());
		showWelcomeCheckBox
				.addItemListener(new WelcomePageItemListener());
		JPanel startPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 10));
		startPanel.setOpaque(false);
		startPanel.add(showWelcomeCheckBox);

		GroupLayout groupLayout = new GroupLayout(this);
		this.setLayout(groupLayout);

		groupLayout.setAutoCreateGaps(true);
		groupLayout.setAutoCreateContainerGaps(true);

		groupLayout.setHorizontalGroup(groupLayout
				.createSequentialGroup()
				.addGroup(
						groupLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
								.addComponent(editorPane).addComponent(startBtn)
								.addComponent(startPanel))
				.addComponent(infoLbl));

		groupLayout.setVerticalGroup(groupLayout
				.createSequentialGroup()
				.addGroup(
						groupLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
								.addComponent(editorPane).addComponent(infoLbl))
				.addComponent(startBtn).addComponent(startPanel));
	}
	
	private class LinkListener implements HyperlinkListener {

		@Override
		public void hyperlinkUpdate(HyperlinkEvent e) {
			// Only clicks (ACTIVATED) open a link; hovering over a link fires other event types,
			// which are ignored.
			if (HyperlinkEvent.EventType.ACTIVATED.equals(e.getEventType())) {
			     Desktop desktop = Desktop.getDesktop();
			     try {
			        // The default browser opens the link; any failure, such as an unsupported
			        // desktop, is only printed.
			        desktop.browse(e.getURL().toURI());
			     } catch (Exception ex) {
			          ex.printStackTrace();
			     }
			}
		}
		
	}

	// Wechselt zur Ansicht zur Erstellung eines Siegels
	private class StartButtonActionListener implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent e) {
			// The cast requires this panel to be placed inside a MainFrame, because that frame
			// provides the card panel.
			MainFrame mainFrame = (MainFrame) SwingUtilities
				.getWindowAncestor(WelcomePanel.this.getRootPane());
			JPanel mainPanel = mainFrame.getMainPanel();
			CardLayout cardLayout = (CardLayout) mainPanel.getLayout();
			
			cardLayout.show(mainPanel, MainFrame.SEALPANEL);
		}
	}

	// ItemListener für die Checkbox zum Ein- und Ausblenden der Willkommensseite
	private class WelcomePageItemListener implements ItemListener {

		@Override
		public void itemStateChanged(ItemEvent e) {
			// The new checkbox state is written to MainController first.
			if (e.getStateChange() == ItemEvent.SELECTED) {
				MainController.setShowWelcomePage(true);
			} else {
				MainController.setShowWelcomePage(false);
			}
			
			// Wert im MainFrame und Menuitem anpassen
			MainFrame mainFrame = (MainFrame) SwingUtilities
					.getWindowAncestor(WelcomePanel.this.getRootPane());
			// The value is read back from MainController so the frame, the menu item and the
			// checkbox all show the stored value. Setting the checkbox to the state it already has
			// does not fire this listener again.
			boolean showWelcomePage = MainController.getShowWelcomePage();
			mainFrame.setShowWelcomePage(showWelcomePage);
			mainFrame.getShowWelcomeMenuItem().setSelected(showWelcomePage);
			showWelcomeCheckBox.setSelected(showWelcomePage);
		}
		
	}

	/**
	 * Gives code outside this panel access to the checkbox so it can set its state.
	 */
	public JCheckBox getShowWelcomeCheckBox() {
		return showWelcomeCheckBox;
	}
}
