// Stand-in for the maker's shared framework (not the original): message and input dialogs whose texts come from the bundle.
package com.quabelix.ui;

import com.quabelix.model.Model;

import java.awt.Color;
import java.text.MessageFormat;
import java.util.function.Function;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;

import net.miginfocom.swing.MigLayout;

/**
 * Dialogs whose texts are the bundle keys <code>&lt;key&gt;.text</code> (message or label) and
 * <code>&lt;key&gt;.title</code>.
 */
public final class DialogUtils {

    private DialogUtils() {
    }

    /**
     * Shows an information message; the text is formatted with the arguments
     * ({0}-style with {@link MessageFormat}, %s-style with {@link String#format}). Can be called
     * from any thread.
     * @param model the application model
     * @param key the bundle key prefix
     * @param args the arguments of the text
     */
    public static void showMessage(Model model, String key, Object... args) {
        String text = model.getRscString(key + ".text");
        if (args.length > 0 && text.contains("{0")) {
            text = MessageFormat.format(text, args);
        } else if (args.length > 0 && text.contains("%")) {
            text = String.format(text, args);
        }
        String message = text;
        AsyncUIUtils.runOnEventThread(() -> JOptionPane.showMessageDialog(model.getApp().getUserInterface(), message,
                model.getRscString(key + ".title"), JOptionPane.INFORMATION_MESSAGE));
    }

    /**
     * Asks for a text. The field starts with the parameter
     * <code>TextField.&lt;key&gt;.Value</code>, which keeps the accepted text. While the validator
     * returns a message, the message is shown and the dialog asks again.
     * @param model the application model
     * @param key the bundle key prefix (label and title)
     * @param validator returns an error message, or null or "" when the value is valid; may be null
     * @param actions extra buttons shown after the field
     * @return the accepted text, null when cancelled
     */
    public static String showInputDialog(Model model, String key, Function<Object, String> validator, Action[] actions) {
        String param = "TextField." + key + ".Value";
        JTextField field = new JTextField(model.getParam(param), 25);
        field.addAncestorListener(new AncestorListener() {
            @Override
            public void ancestorAdded(AncestorEvent event) {
                field.requestFocusInWindow();
                field.selectAll();
            }

            @Override
            public void ancestorRemoved(AncestorEvent event) {
            }

            @Override
            public void ancestorMoved(AncestorEvent event) {
            }
        });
        JLabel errorLabel = new JLabel();
        errorLabel.setForeground(Color.RED);
        errorLabel.setVisible(false);
        JPanel panel = new JPanel(new MigLayout("insets 0"));
        panel.add(new JLabel(model.getRscString(key + ".text")), "wrap");
        panel.add(field, "split " + (actions.length + 1) + ", growx, pushx");
        for (Action action : actions) {
            panel.add(new JButton(action));
        }
        panel.add(errorLabel, "newline");
        while (true) {
            int choice = JOptionPane.showConfirmDialog(model.getApp().getUserInterface(), panel,
                    model.getRscString(key + ".title"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
            if (choice != JOptionPane.OK_OPTION) {
                return null;
            }
            String value = field.getText();
            String error = validator != null ? validator.apply(value) : null;
            if (error == null || error.isEmpty()) {
                model.setParam(param, value);
                return value;
            }
            errorLabel.setText(error);
            errorLabel.setVisible(true);
        }
    }
}
