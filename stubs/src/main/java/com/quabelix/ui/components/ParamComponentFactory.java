// Stand-in for the maker's shared framework (not the original): components bound to parameters.
package com.quabelix.ui.components;

import com.quabelix.model.Model;
import com.quabelix.model.Node;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.Arrays;
import java.util.function.Consumer;

import javax.swing.AbstractButton;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Components showing a parameter and storing the user's changes in it.
 */
public final class ParamComponentFactory {

    private ParamComponentFactory() {
    }

    /**
     * @param model the application model
     * @param labelKey the bundle key of the check box text
     * @param param the boolean parameter ("true"/"false")
     * @param onChange receives the new value after each change
     * @param defaultValue the value when the parameter is unset
     * @return a check box bound to the parameter
     */
    public static AbstractButton getYesNoComponent(Model model, String labelKey, String param, Consumer<Boolean> onChange,
            boolean defaultValue) {
        String label = model.getRscString(labelKey);
        JCheckBox checkBox = new JCheckBox(label.isEmpty() ? param : label, model.getBoolParam(param, defaultValue));
        checkBox.addItemListener(e -> {
            model.setParam(param, String.valueOf(checkBox.isSelected()));
            onChange.accept(checkBox.isSelected());
        });
        return checkBox;
    }

    /**
     * @param model the application model
     * @param param the boolean parameter, false when unset
     * @return a check box labelled with the bundle text <code>Settings.&lt;param&gt;.text</code>,
     *         bound to the parameter
     */
    public static AbstractButton getYesNoComponent(Model model, String param) {
        return getYesNoComponent(model, "Settings." + param + ".text", param, value -> {
        }, false);
    }

    /**
     * @param model the application model
     * @param param the parameter, holding one of the values
     * @param values the values to choose from, shown with the bundle text
     *        <code>Settings.&lt;param&gt;.&lt;value&gt;.text</code> when there is one
     * @return a combo box bound to the parameter (showing the first value when the parameter is
     *         not one of the values)
     */
    public static JComboBox<String> getComboBox(Model model, String param, String[] values) {
        JComboBox<String> comboBox = new JComboBox<>(values);
        if (Arrays.asList(values).contains(model.getParam(param))) {
            comboBox.setSelectedItem(model.getParam(param));
        }
        comboBox.setRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
                    boolean cellHasFocus) {
                String text = model.getRscString("Settings." + param + "." + value + ".text");
                return super.getListCellRendererComponent(list, text.isEmpty() ? value : text, index, isSelected,
                        cellHasFocus);
            }
        });
        comboBox.addActionListener(e -> {
            if (comboBox.getSelectedItem() != null) {
                model.setParam(param, comboBox.getSelectedItem().toString());
            }
        });
        return comboBox;
    }

    /**
     * @param model the application model
     * @param nodeParam the node parameter, a list of texts
     * @return an editable list, one entry per line (blank lines ignored), stored in the node
     *         parameter after each edit
     */
    public static JPanel createListPanel(Model model, String nodeParam) {
        Node<String> node = model.getParamNode(nodeParam, true);
        StringBuilder text = new StringBuilder();
        Node.Elements elements = node.getElements();
        for (int i = 0; i < elements.size(); i++) {
            if (!(elements.get(i) instanceof Node)) {
                text.append((String) elements.get(i)).append('\n');
            }
        }
        JTextArea textArea = new JTextArea(text.toString(), 8, 40);
        TextComponentUtils.link(textArea, content -> {
            Node<String> newNode = new Node<>(nodeParam);
            for (String line : content.split("\n")) {
                if (!line.isBlank()) {
                    newNode.addElement(line.trim());
                }
            }
            model.setParamNode(newNode, true);
        });
        JPanel panel = new JPanel(new BorderLayout());
        panel.add(new JScrollPane(textArea));
        return panel;
    }
}
