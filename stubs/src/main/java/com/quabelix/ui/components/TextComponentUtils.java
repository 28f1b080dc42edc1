// Stand-in for the maker's shared framework (not the original): listens to the text of text components.
package com.quabelix.ui.components;

import java.util.function.Consumer;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

/**
 * Text component helpers.
 */
public final class TextComponentUtils {

    private TextComponentUtils() {
    }

    /**
     * @param textComponent the text component
     * @param onChange receives the whole text after each change
     */
    public static void link(JTextComponent textComponent, Consumer<String> onChange) {
        textComponent.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                onChange.accept(textComponent.getText());
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                onChange.accept(textComponent.getText());
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                onChange.accept(textComponent.getText());
            }
        });
    }
}
