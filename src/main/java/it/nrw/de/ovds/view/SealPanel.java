/*
 * Shows the stored records in a table and lets the user seal one of them. The fetch button asks
 * MainController to load the records and puts the resulting array into the table model. Selecting
 * a row stores that row's UUID in MainController, and the seal button is enabled only when the row
 * has no seal yet. The seal button checks the smartcard status first; it then either opens
 * CreateSealDialog for the table or shows an error and clears the selection. A custom renderer
 * wraps text in each cell and resizes row heights to fit.
 */
package it.nrw.de.ovds.view;

import it.nrw.de.ovds.controller.MainController;
import it.nrw.de.ovds.controller.SmartcardController;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableCellRenderer;

public class SealPanel extends JPanel {

	private static final long serialVersionUID = -8564773236031163215L;
	private JTable table;
	/**
	 * Enabled and disabled only by the row selection listener, which runs after every selection
	 * change.
	 */
	JButton sealButton;

	public SealPanel() {
		initUI();
	}

	private void initUI() {
		GroupLayout groupLayout = new GroupLayout(this);
		this.setLayout(groupLayout);

		// Button zum Lesen der Datensätze
		JButton initDataButton = new JButton("Datensätze abrufen");
		initDataButton.addActionListener(new InitSealDataListener());

		// Button zum Anbringen eines Siegels an einem Datensatz
		sealButton = new JButton("Siegel erstellen");
		sealButton.addActionListener(new CreateSealListener());
		// Starts disabled because no row is selected yet.
		sealButton.setEnabled(false);

		// Tabelle zur Anzeige der Datensätze
		table = new JTable(new SealDataTableModel());
		// Single selection ensures getSelectedRow names the one row whose UUID is stored.
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		table.setPreferredScrollableViewportSize(new Dimension(500, 500));
		table.setGridColor(new Color(218, 218, 218));
		table.setRowHeight(30);
		table.getSelectionModel().addListSelectionListener(
				new RowSelectionListener());

		// Zeilenumbruch in Zellen aktivieren
		int columnCount = table.getColumnModel().getColumnCount();
		// Each column gets its own renderer instance, so every cell is drawn with word wrap.
		for (int i = 0; i < columnCount; i++) {
			table.getColumnModel().getColumn(i)
					.setCellRenderer(new WordWrapCellRenderer());
		}

		// Scrollbar
		JScrollPane scrollPane = new JScrollPane(table,
				JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
				JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);

		groupLayout.setAutoCreateGaps(true);
		groupLayout.setAutoCreateContainerGaps(true);

		// Anordnung horizontal
	    groupLayout.setHorizontalGroup(
	        groupLayout.createSequentialGroup()
	        	.addGroup(groupLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
	        			.addComponent(scrollPane)
	        			.addGroup(groupLayout.createSequentialGroup()
	            			.addComponent(initDataButton)
	            			.addComponent(sealButton)
	            		)
	        	)
	    );

	    // Anordnung vertikal
	    groupLayout.setVerticalGroup(
		    groupLayout.createSequentialGroup()
		    	.addComponent(scrollPane)
		        .addGroup(groupLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
		            .addComponent(initDataButton)
		            .addComponent(sealButton)
		       )
	    );

	    // Makes both buttons the same width.
	    groupLayout.linkSize(SwingConstants.HORIZONTAL, initDataButton, sealButton);
	}

	private class RowSelectionListener implements ListSelectionListener {
		@Override
		public void valueChanged(final ListSelectionEvent e) {
			// Auswertung im Event Dispatch Thread
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					// Skips the intermediate events sent while a selection is still being dragged,
					// so only the final row is used.
					if (e.getValueIsAdjusting()) {
						return;
					}

					ListSelectionModel lsm = (ListSelectionModel) e.getSource();
					if (lsm.isSelectionEmpty()) {
						// Keine Zeile in der Tabelle selektiert
						MainController.setSelectedData(null);
						sealButton.setEnabled(false);
					} else {
						// Selektion der UUID in der aktuell ausgewählten Zeile
						int uuidColumn = 0;
						// Column 0 holds the UUID and column 4 holds the seal state; both are read
						// from the model at the selected row.
						int row = table.getSelectedRow();
						String uuid = table.getModel()
								.getValueAt(row, uuidColumn).toString();
						MainController.setSelectedData(uuid);

						// Button für das Erstellen eines Siegels ist nur
						// verfügbar, wenn noch kein Siegel vorhanden ist
						int sealCreatedColumn = 4;
						String sealCreated = table.getModel()
								.getValueAt(row, sealCreatedColumn).toString();
						// Only the exact text "nein" enables the button; any other value,
						// including different capitalisation, leaves it disabled.
						if ("nein".equals(sealCreated)) {
							sealButton.setEnabled(true);
						} else {
							sealButton.setEnabled(false);
						}
					}
				}
			});
		}
	}

	// löst Abfrage der Datensätze aus
	private class InitSealDataListener implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent e) {
			// The returned status decides whether the table is filled or an error dialog is shown.
			MainController.InitSealDataStatus status = MainController.initSealData();
			switch (status) {
			case SUCCESS:
				Object[][] data = MainController.getSealDataArray();
				SealDataTableModel model = (SealDataTableModel) table
						.getModel();
				// Replaces the model's rows in place, and fireTableDataChanged makes the table
				// redraw them.
				model.setData(data);
				table.setModel(model);
				model.fireTableDataChanged();
				// An empty result still clears the table, and the message explains why nothing
				// appears.
				if (data.length == 0) {
					JOptionPane.showMessageDialog(SealPanel.this,
							"Keine Datensätze vorhanden.");
				}
				break;
			case CONNECTION_ERROR:
				JOptionPane.showMessageDialog(SealPanel.this,
						"Verbindung konnte nicht hergestellt werden.",
						"Login fehlgeschlagen", JOptionPane.ERROR_MESSAGE);
				break;
			default:
				JOptionPane.showMessageDialog(SealPanel.this,
						"Es ist ein Fehler aufgetreten.", "Fehler.",
						JOptionPane.ERROR_MESSAGE);
				break;
			}
		}
	}

	// löst Aufforderung zum Anbringen eines Siegels aus
	private class CreateSealListener implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent e) {
			
			SmartcardController.SmartCardStatus status = MainController.getSmartcardStatus();
			

			// Only SUCCESS opens the dialog; every other status, including ones the switch does
			// not list, leads to an error message.
			if (SmartcardController.SmartCardStatus.SUCCESS.equals(status)) {
				CreateSealDialog certDialog = new CreateSealDialog(table);
				certDialog.setVisible(true);
			} else {
				String message;
				
				switch (status) {
					case ERROR:
						message = "Es ist ein Fehler aufgetreten.";
						break;
					case TERMINAL_NOT_FOUND:
						message = "Terminal wurde nicht gefunden.";
						break;
					case UNSUPPORTED_SMARTCARD:
						message = "Siegelkarte wird nicht unterstützt.";
						break;
					case NO_SMARTCARD_INSERTED:
						message = "Keine Siegelkarte vorhanden.";
						break;
					default:
						message = "Es ist ein Fehler aufgetreten.";
						break;
				}
				
				// Clearing the selection makes the row listener clear the stored UUID and disable
				// the seal button before the error is shown.
				table.clearSelection();
				JOptionPane.showMessageDialog(
						SealPanel.this, message,
						"Fehler", JOptionPane.ERROR_MESSAGE);
			}
		}
	}

	private class WordWrapCellRenderer extends JTextArea implements
			TableCellRenderer {

		private static final long serialVersionUID = -1729031066158839311L;

		WordWrapCellRenderer() {
			setLineWrap(true);
			setWrapStyleWord(true);
		}

		@Override
		public Component getTableCellRendererComponent(JTable table,
				Object value, boolean isSelected, boolean hasFocus, int row,
				int column) {
			// Fixing the width to the column width makes getPreferredSize return the height of the
			// wrapped text.
			setText(value.toString());
			setFont(table.getFont());
			setSize(table.getColumnModel().getColumn(column).getWidth(),
					getPreferredSize().height);

			// Reihenhöhe an Inhalt anpassen: Spalte 0 setzt die Höhe der höchsten Zelle der Reihe,
			// die übrigen Spalten vergrößern sie nur
			int rowHeight, prefHeight;
			rowHeight = table.getRowHeight(row);
			prefHeight = getPreferredSize().height;
			// When column 0 is drawn, every other cell in the row is measured the same way, and
			// the largest height is kept. For example, if column 0 needs 30 px and column 2 wraps
			// to 60 px, the row becomes 60 px.
			if (column == 0) {
				for (int i = 1; i < table.getColumnCount(); i++) {
					setText(table.getValueAt(row, i).toString());
					setSize(table.getColumnModel().getColumn(i).getWidth(), Short.MAX_VALUE);
					prefHeight = Math.max(prefHeight, getPreferredSize().height);
				}
				// The text and size are set back to this cell's own value after the other cells
				// have been measured.
				setText(value.toString());
				setSize(table.getColumnModel().getColumn(column).getWidth(), prefHeight);
			}
			// Only column 0 may shrink a row, because it has measured the whole row. The other
			// columns can only grow it, so they never undo each other's heights.
			if (rowHeight != prefHeight && (column == 0 || rowHeight < prefHeight)) {
				table.setRowHeight(row, prefHeight);
			}

			// The selection colours are copied from the table, so a text area used as a cell looks
			// like a normal table cell.
			if (isSelected) {
				setBackground(table.getSelectionBackground());
				setForeground(table.getSelectionForeground());
			} else {
				setBackground(table.getBackground());
				setForeground(table.getForeground());
			}
			return this;
		}

	}
}
