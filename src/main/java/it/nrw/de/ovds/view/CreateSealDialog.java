/*
 * Modal three-step wizard that checks the smartcard certificate, takes a PIN, and then creates and
 * transmits a seal for the selected seal data. The steps are cards in one CardLayout. The
 * constructor builds all three cards and runs the certificate check at once. "Weiter" reads the
 * PIN status and shows the PIN card. PinKeyListener enables "Siegel erzeugen" only for a valid
 * PIN; that button verifies the PIN and, on success, shows the transmit card and refreshes the
 * caller's table model. The cancel and close buttons clear the table selection and dispose the
 * dialog.
 */
package it.nrw.de.ovds.view;

import it.nrw.de.ovds.controller.MainController;
import it.nrw.de.ovds.controller.SmartcardController;
import it.nrw.de.ovds.model.SealData;

import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;
import javax.swing.border.TitledBorder;

/**
 * Dialog fuer den Vorgang zum Erstellen und Uebertragen einens Siegesl
 */
public class CreateSealDialog extends JDialog {

    private static final long serialVersionUID = -4353331471348583831L;
    /**
     * Card names for cardLayout.show; each card is registered under exactly these strings in
     * initUI, so both places must use the same constant.
     */
    static final String CERTPANEL = "Zertifikat prüfen";
    static final String PINPANEL = "Pin prüfen";
    static final String TRANSMITPANEL = "Siegel übertragen";

    private CardLayout cardLayout;
    private JPanel cardPanel;
    /**
     * Enabled only when the certificate check in initCertificate returns SUCCESS, so the wizard
     * cannot reach the PIN card otherwise.
     */
    private JButton nextBtn;
    /**
     * Enabled only while the PIN field holds 6 to 12 digits (see PinKeyListener), and disabled
     * again after a failed verification.
     */
    private JButton creatSealBtn;
    private JLabel certStatus;
    private JLabel certRef;
    private JLabel pinStatus;
    private JPasswordField pinPWField;
    private JLabel sealDataUUID;
    private JLabel sealStatus;
    /**
     * Table of the calling window; the dialog clears its selection when it closes and replaces its
     * model data after a successful seal.
     */
    private JTable table;

    /**
     * Konstruktor
     */
    public CreateSealDialog(JTable table) {
        this.table = table;
        // The table is assigned first so the listeners built in initUI can use it.
        initUI();
    }

    private void initUI() {
        setTitle("Siegel erzeugen");
        // APPLICATION_MODAL blocks input to the other windows of the application while the dialog
        // is shown.
        setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
        // The window's close button does nothing, so the dialog only closes through the
        // "Abbrechen" or "Schließen" buttons, which also clear the table selection.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        ImageIcon icon = new ImageIcon(getClass().getResource("/resources/icons/sign.png"));
        setIconImage(icon.getImage());
        Container contentPane = getContentPane();

        cardPanel = new JPanel();

        GroupLayout groupLayout = new GroupLayout(contentPane);
        contentPane.setLayout(groupLayout);
        groupLayout.setAutoCreateGaps(true);
        groupLayout.setAutoCreateContainerGaps(true);

        groupLayout.setHorizontalGroup(groupLayout.createSequentialGroup().
                addGroup(groupLayout.createParallelGroup(GroupLayout.Alignment.LEADING).
                        addComponent(cardPanel)));

        groupLayout.setVerticalGroup(groupLayout.createSequentialGroup().addComponent(cardPanel));

        cardLayout = new CardLayout();
        cardPanel.setLayout(cardLayout);

        // Each create method also assigns the label and button fields it builds, and
        // initCertificate below relies on nextBtn and the cert labels already existing.
        cardPanel.add(createCertPanel(), CERTPANEL);
        cardPanel.add(createPinPanel(), PINPANEL);
        cardPanel.add(createSealTransmitPanel(), TRANSMITPANEL);

        cardLayout.show(cardPanel, CERTPANEL);

        // Runs the certificate check synchronously during construction, before the dialog is
        // shown, so the first card already shows the result.
        initCertificate();
        // Packing after all cards are added sizes the dialog to the largest card, since
        // CardLayout's preferred size covers every card.
        pack();
        setLocationRelativeTo(null);
    }

    private JPanel createSealTransmitPanel() {
        JPanel transmitStatusPanel = new JPanel();
        // All three status panels use the same 350x100 preferred size, so switching cards does not
        // change the dialog size.
        transmitStatusPanel.setPreferredSize(new Dimension(350, 100));
        TitledBorder titleBorder = BorderFactory.createTitledBorder("Status Siegel");
        transmitStatusPanel.setBorder(titleBorder);

        GroupLayout groupLayout = new GroupLayout(transmitStatusPanel);
        transmitStatusPanel.setLayout(groupLayout);
        groupLayout.setAutoCreateGaps(true);
        groupLayout.setAutoCreateContainerGaps(true);

        JLabel sealDataLbl = new JLabel("Siegeldaten-UUID:");
        // The UUID is read once when the dialog is built, so MainController must already hold a
        // selected seal with a non-null SealData at construction.
        SealData sealData = MainController.getSelectedSealData();
        sealDataUUID = new JLabel(sealData.getUuid());

        JLabel sealedLbl = new JLabel("Status:");
        sealStatus = new JLabel();

        groupLayout.setHorizontalGroup(groupLayout.createSequentialGroup()
                .addGroup(groupLayout.createParallelGroup()
                        .addComponent(sealDataLbl)
                        .addComponent(sealedLbl))
                .addGroup(groupLayout.createParallelGroup()
                        .addComponent(this.sealDataUUID)
                        .addComponent(this.sealStatus))
        );

        groupLayout.setVerticalGroup(groupLayout.createSequentialGroup()
                .addGroup(groupLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                        .addComponent(sealDataLbl)
                        .addComponent(this.sealDataUUID))
                .addGroup(groupLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                        .addComponent(sealedLbl)
                        .addComponent(this.sealStatus))
                .addGroup(groupLayout.createParallelGroup(GroupLayout.Alignment.BASELINE))
        );

        // Linking sizes gives both labels, and both value labels, one shared width so the two rows
        // line up.
        groupLayout.linkSize(SwingConstants.HORIZONTAL, sealDataLbl, sealedLbl);
        groupLayout.linkSize(SwingConstants.HORIZONTAL, sealDataUUID, sealStatus);

        JPanel transmitPanel = new JPanel();
        GroupLayout groupLayout2 = new GroupLayout(transmitPanel);
        groupLayout2.setAutoCreateGaps(true);
        groupLayout2.setAutoCreateContainerGaps(true);
        transmitPanel.setLayout(groupLayout2);

        JPanel btnPanel = new JPanel();
        btnPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
        // The listener keeps no state, so each panel can use its own instance; it dispatches on
        // the button's action command, which defaults to the button text.
        WizardListener wizardListener = new WizardListener();
        JButton closeBtn = new JButton("Schließen");
        closeBtn.addActionListener(wizardListener);
        btnPanel.add(closeBtn);

        groupLayout2.setHorizontalGroup(groupLayout2.createSequentialGroup()
                .addGroup(groupLayout2.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addComponent(transmitStatusPanel)
                        .addComponent(btnPanel))
        );

        groupLayout2.setVerticalGroup(groupLayout2.createSequentialGroup()
                .addComponent(transmitStatusPanel)
                .addComponent(btnPanel)
        );

        // Gives the button row the same width as the status panel, so the right-aligned FlowLayout
        // puts the button at the panel's right edge.
        groupLayout2.linkSize(SwingConstants.HORIZONTAL, transmitStatusPanel, btnPanel);

        pack();
        return transmitPanel;
    }

    private JPanel createCertPanel() {
        TitledBorder titleBorder = BorderFactory.createTitledBorder("Zertifikat");
        JPanel certStatusPanel = new JPanel();
        certStatusPanel.setPreferredSize(new Dimension(350, 100));
        certStatusPanel.setBorder(titleBorder);

        GroupLayout groupLayout = new GroupLayout(certStatusPanel);
        certStatusPanel.setLayout(groupLayout);
        groupLayout.setAutoCreateGaps(true);
        groupLayout.setAutoCreateContainerGaps(true);

        JLabel certStatusLbl = new JLabel("Status Zertifkat:");
        certStatus = new JLabel();

        JLabel certRefLbl = new JLabel("Zertifkatsreferenz:");
        certRef = new JLabel();

        groupLayout.setHorizontalGroup(groupLayout.createSequentialGroup()
                .addGroup(groupLayout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                        .addComponent(certStatusLbl)
                        .addComponent(certRefLbl))
                .addGroup(groupLayout.createParallelGroup()
                        .addComponent(this.certStatus)
                        .addComponent(this.certRef))
        );
        groupLayout.setVerticalGroup(groupLayout.createSequentialGroup()
                .addGroup(groupLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                        .addComponent(certStatusLbl)
                        .addComponent(this.certStatus))
                .addGroup(groupLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                        .addComponent(certRefLbl)
                        .addComponent(this.certRef))
        );

        groupLayout.linkSize(SwingConstants.HORIZONTAL, certStatusLbl, certRefLbl);
        groupLayout.linkSize(SwingConstants.HORIZONTAL, certStatus, certRef);

        JPanel certPanel = new JPanel();
        GroupLayout groupLayout2 = new GroupLayout(certPanel);
        groupLayout2.setAutoCreateGaps(true);
        groupLayout2.setAutoCreateContainerGaps(true);
        certPanel.setLayout(groupLayout2);

        JPanel btnPanel = new JPanel();
        btnPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));

        // "Weiter" and "Abbrechen" are matched by their exact text in WizardListener, so renaming
        // a button means changing the comparison there too.
        WizardListener wizardListener = new WizardListener();
        nextBtn = new JButton("Weiter");
        nextBtn.addActionListener(wizardListener);
        JButton cancelBtn = new JButton("Abbrechen");
        cancelBtn.addActionListener(wizardListener);
        btnPanel.add(nextBtn);
        btnPanel.add(cancelBtn);

        groupLayout2.setHorizontalGroup(groupLayout2.createSequentialGroup()
                .addGroup(groupLayout2.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addComponent(certStatusPanel)
                        .addComponent(btnPanel))
        );

        groupLayout2.setVerticalGroup(groupLayout2.createSequentialGroup()
                .addComponent(certStatusPanel)
                .addComponent(btnPanel)
        );

        groupLayout2.linkSize(SwingConstants.HORIZONTAL, certStatusPanel, btnPanel);
        pack();
        return certPanel;
    }

    private JPanel createPinPanel() {
        JPanel enterPinPanel = new JPanel();
        enterPinPanel.setPreferredSize(new Dimension(350, 100));
        TitledBorder titleBorder = BorderFactory.createTitledBorder("PIN");
        enterPinPanel.setBorder(titleBorder);

        GroupLayout groupLayout = new GroupLayout(enterPinPanel);
        enterPinPanel.setLayout(groupLayout);
        groupLayout.setAutoCreateGaps(true);
        groupLayout.setAutoCreateContainerGaps(true);


        JLabel enterPinLbl = new JLabel("Eingabe PIN:");
        pinPWField = new JPasswordField(15);
        pinPWField.setToolTipText("Zahlen 0-9, Länge 6-12 Zeichen");
        // The key listener re-checks the field after each key release and enables or disables
        // creatSealBtn.
        pinPWField.addKeyListener(new PinKeyListener());

        JLabel pinStatusLbl = new JLabel("Status PIN:");
        pinStatus = new JLabel();

        groupLayout.setHorizontalGroup(groupLayout.createSequentialGroup()
                .addGroup(groupLayout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                        .addComponent(pinStatusLbl)
                        .addComponent(enterPinLbl))
                .addGroup(groupLayout.createParallelGroup()
                        .addComponent(this.pinStatus)
                        .addComponent(this.pinPWField))
        );

        groupLayout.setVerticalGroup(groupLayout.createSequentialGroup()
                .addGroup(groupLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                        .addComponent(pinStatusLbl)
                        .addComponent(this.pinStatus))
                .addGroup(groupLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                        .addComponent(enterPinLbl)
                        .addComponent(this.pinPWField))
        );

        groupLayout.linkSize(SwingConstants.HORIZONTAL, pinStatusLbl, enterPinLbl);
        groupLayout.linkSize(SwingConstants.HORIZONTAL, pinStatus, pinPWField);

        JPanel pinPanel = new JPanel();
        GroupLayout groupLayout2 = new GroupLayout(pinPanel);
        groupLayout2.setAutoCreateGaps(true);
        groupLayout2.setAutoCreateContainerGaps(true);
        pinPanel.setLayout(groupLayout2);

        JPanel btnPanel = new JPanel();
        btnPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));

        WizardListener wizardListener = new WizardListener();
        // The button text is also the action command that WizardListener compares against.
        creatSealBtn = new JButton("Siegel erzeugen");
        creatSealBtn.addActionListener(wizardListener);
        creatSealBtn.setEnabled(false); // init disabled
        JButton cancelBtn = new JButton("Abbrechen");
        cancelBtn.addActionListener(wizardListener);
        btnPanel.add(creatSealBtn);
        btnPanel.add(cancelBtn);

        groupLayout2.setHorizontalGroup(groupLayout2.createSequentialGroup()
                .addGroup(groupLayout2.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addComponent(enterPinPanel)
                        .addComponent(btnPanel))
        );

        groupLayout2.setVerticalGroup(groupLayout2.createSequentialGroup()
                .addComponent(enterPinPanel)
                .addComponent(btnPanel)
        );

        groupLayout2.linkSize(SwingConstants.HORIZONTAL, enterPinPanel, btnPanel);
        pack();
        return pinPanel;
    }

    private void initCertificate() {
        // Only SUCCESS enables "Weiter"; ERROR, UNKNOWN_CERTIFICATE and any other value show a
        // message and keep the wizard on the certificate card.
        SmartcardController.CertificateStatus certificateStatus = MainController.initCertificate();
        String status;

        switch (certificateStatus) {
            case SUCCESS:
                status = "Zertifikat ist gültig.";
                nextBtn.setEnabled(true);
                break;
            case ERROR:
                status = "Es ist ein Fehler aufgetreten.";
                nextBtn.setEnabled(false);
                break;
            case UNKNOWN_CERTIFICATE:
                status = "Unbekanntes Zertifikat.";
                nextBtn.setEnabled(false);
                break;
            default:
                status = "Es ist ein Fehler aufgetreten.";
                nextBtn.setEnabled(false);
        }
        certStatus.setText(status);

        // The certificate reference is shown whatever the status was.
        String ref = MainController.getCertRef();
        certRef.setText(ref);
    }

    /**
     * Called on each move to the PIN card and after each failed verification, so the shown status
     * and the field's editability follow the card's latest state.
     */
    private void initPinStatus() {
        String status = MainController.getPinStatus();

        // Only the exact text "PIN ist gesperrt." locks the field; any other status, including
        // error texts, leaves it editable. The status must not be null.
        if (status.equals("PIN ist gesperrt.")) {
            pinPWField.setEditable(false);
        } else {
            pinPWField.setEditable(true);
        }
        pinStatus.setText(status);
    }

    /**
     * Actionlistener fuer den Wizard
     */
    private class WizardListener implements ActionListener {
        @Override
        public void actionPerformed(ActionEvent e) {
            // The action command defaults to the button text, so the two "Abbrechen" buttons share
            // one branch.
            String actionCommand = e.getActionCommand();

            // Abbrechen Button
            if ("Abbrechen".equals(actionCommand)) {
                table.clearSelection();
                dispose();

            // Schliessen Button
            } else if ("Schließen".equals(actionCommand)) {
                table.clearSelection();
                dispose();

            // Weiter Button
            } else if ("Weiter".equals(actionCommand)) {
                // The PIN status is read before the card switch, so the PIN card opens with the
                // current status and field editability.
                initPinStatus();
                cardLayout.show(cardPanel, PINPANEL);

            // Siegel erzeugen Button
            } else if ("Siegel erzeugen".equals(actionCommand)) {
                // The PIN is taken from the field at the click; the button can only be enabled if
                // PinKeyListener last saw 6 to 12 digits.
                char[] pin = pinPWField.getPassword();
                boolean success = MainController.verifyPin(pin);

                if (success) {
                    // The transmit card is shown first, and its status label is filled once
                    // createAndTransmitSeal returns.
                    cardLayout.show(cardPanel, TRANSMITPANEL);

                    // Siegel erstellen und uebertragen
                    MainController.SealStatus status = MainController.createAndTransmitSeal();
                    switch (status) {
                        case SUCCESS:
                            sealStatus.setText("Siegel wurde erstellt und übermittelt.");
                            // On success the table data is reloaded from MainController and set
                            // into the existing model; the cast requires the table to use a
                            // SealDataTableModel.
                            Object[][] data = MainController.getSealDataArray();
                            SealDataTableModel model = (SealDataTableModel) table.getModel();
                            model.setData(data);
                            table.setModel(model);
                            // Notifies the table that all rows may have changed, so it repaints
                            // with the new data.
                            model.fireTableDataChanged();
                            break;
                        case ERROR:
                            // Each failure status leaves the dialog on the transmit card, where
                            // only "Schließen" remains to close it.
                            sealStatus.setText("Es ist ein Fehler aufgetreten.");
                            break;
                        case TRANSMISSION_ERROR:
                            sealStatus.setText("Siegel konnte nicht übermittelt werden.");
                            break;
                        case CREATION_ERROR:
                            sealStatus.setText("Siegel konnte nicht erstellt werden.");
                            break;
                        case INVALID_INPUT:
                            sealStatus.setText("Siegel ist ungültig.");
                            break;
                        default:
                            sealStatus.setText("Es ist ein Fehler aufgetreten.");
                    }
                // PIN ist nicht korrekt, zurück zur PIN Panel mit entsprechender Meldung
                } else {
                    // A failed verification shows the newly read PIN status, makes the field
                    // read-only once the PIN is blocked, and empties the field.
                    // The button is disabled because an empty field no longer meets the PIN rule.
                    initPinStatus();
                    pinPWField.setText("");
                    creatSealBtn.setEnabled(false);
                    cardLayout.show(cardPanel, PINPANEL);
                }
            }
        }
    }

    /**
     * KeyListener fuer das Passwortfeld zum Eintragen des Pins, der Button zum Erzeugen des Siegels (creatSealBtn)
     * wird nur dann freigegeben, wenn der Pin den Vorgaben entspricht
     */
    private class PinKeyListener implements KeyListener {

        @Override
        public void keyTyped(KeyEvent e) {
            // Not needed
        }

        @Override
        public void keyPressed(KeyEvent e) {
            // Not needed
        }

        @Override
        public void keyReleased(KeyEvent e) {
            // The source is the PIN field, the only component this listener is added to.
            JPasswordField pwField = (JPasswordField) e.getSource();
            char[] pw = pwField.getPassword();
            String pinString = String.valueOf(pw);

            // The regex requires at least one character and only ASCII digits, and the length must
            // be 6 to 12. For example, "123456" enables the button, while "12345" (too short),
            // "12a456" (a letter) and an empty field disable it.
            if (pinString.matches("[0-9]+") && pw.length >= 6 && pw.length <= 12) {
                creatSealBtn.setEnabled(true);
            } else {
                creatSealBtn.setEnabled(false);
            }
        }
    }
}
