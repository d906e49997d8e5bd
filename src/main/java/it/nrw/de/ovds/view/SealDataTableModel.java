package it.nrw.de.ovds.view;

import javax.swing.table.AbstractTableModel;

/**
 * Tabellenmodell der Siegel-Daten. Eine Zeile enthält in der Reihenfolge von
 * MainController.getSealDataArray: UUID, Erstellungsdatum, Profil, Daten, Siegel erstellt.
 */
public class SealDataTableModel extends AbstractTableModel {

	private static final long serialVersionUID = 1L;
	private static final String[] COLUMN_NAMES = { "ID", "Datum", "Profil", "Daten", "Siegel erstellt" };
	private Object[][] data = new Object[0][];

	public void setData(Object[][] data) {
		this.data = data;
	}

	@Override
	public int getRowCount() {
		return data.length;
	}

	@Override
	public int getColumnCount() {
		return COLUMN_NAMES.length;
	}

	@Override
	public String getColumnName(int column) {
		return COLUMN_NAMES[column];
	}

	@Override
	public Object getValueAt(int row, int column) {
		return data[row][column];
	}
}
