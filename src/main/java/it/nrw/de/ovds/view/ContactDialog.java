/*
 * Modal contact dialog that shows a bundled HTML contact page read-only in a JEditorPane and
 * passes clicked links to the desktop browser. initUI, called once from the constructor, loads the
 * page, registers the link listener and lays out the single pane with GroupLayout. It then packs
 * the dialog to a 400x400 content area and positions it over the parent frame.
 */
package it.nrw.de.ovds.view;

import java.awt.Color;
import java.awt.Container;
import java.awt.Desktop;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.io.IOException;
import java.net.URL;

import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.WindowConstants;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.html.HTMLEditorKit;

public class ContactDialog extends JDialog {

    private static final long serialVersionUID = 3659053031400000184L;

    public ContactDialog(Frame parent) {
        super(parent);
        initUI();
    }

    private void initUI() {
        getContentPane().setBackground(new Color(234, 239, 246));
        setTitle("Kontakt");

        // Resolved from the classpath root because of the leading slash, independent of this
        // class's package.
        ImageIcon icon = new ImageIcon(getClass().getResource("/resources/icons/contact.png"));
        setIconImage(icon.getImage());

        JEditorPane editorPane = new JEditorPane();
        editorPane.setEditable(false);
        // Transparent so the content pane's light blue background is visible behind the page.
        editorPane.setOpaque(false);
        editorPane.setContentType("text/html;charset=UTF-8");
        editorPane.setEditorKit(new HTMLEditorKit());
        editorPane.setEnabled(true);

        URL url = getClass().getResource("/resources/html/contact.html");
        try {
            editorPane.setPage(url);
        } catch (IOException e) {
            editorPane.setText("<html>Inhalte können nicht angezeigt werden.</html>");
        }

        LinkListener linkListener = new LinkListener();
        // Link clicks reach this listener only because the pane is not editable; editable panes
        // fire no hyperlink events.
        editorPane.addHyperlinkListener(linkListener);

        Container contentPane = getContentPane();
        GroupLayout groupLayout = new GroupLayout(contentPane);

        contentPane.setLayout(groupLayout);
        // pack below takes its size from this, as the pane is the only component apart from the
        // automatic container gaps.
        contentPane.setPreferredSize(new Dimension(400, 400));

        groupLayout.setAutoCreateContainerGaps(true);
        groupLayout.setAutoCreateGaps(true);
        groupLayout.setHorizontalGroup(
                groupLayout.createParallelGroup(GroupLayout.Alignment.CENTER)
                        .addComponent(editorPane));
        groupLayout.setVerticalGroup(
                groupLayout.createSequentialGroup()
                        .addComponent(editorPane)
        );
        // Called after both layout groups are set, otherwise the packed size would ignore the
        // pane.
        pack();

        // While shown, every other window of the application stays blocked from input.
        setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        // Placed after pack so the packed size is centred over the parent, or on the screen when
        // the parent is null.
        setLocationRelativeTo(getParent());
    }

    /**
     * Handles only ACTIVATED events (clicks), so moving the mouse over a link does nothing. A link
     * without a valid URI, or a browse call that fails, lands in the catch and only prints a stack
     * trace.
     */
    private class LinkListener implements HyperlinkListener {
        @Override
        public void hyperlinkUpdate(HyperlinkEvent e) {
            if (HyperlinkEvent.EventType.ACTIVATED.equals(e.getEventType())) {
                Desktop desktop = Desktop.getDesktop();
                try {
                    desktop.browse(e.getURL().toURI());
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }
}
