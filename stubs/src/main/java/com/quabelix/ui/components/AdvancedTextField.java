// Stand-in for the maker's shared framework (not the original): a text field bound to a parameter.
package com.quabelix.ui.components;

import com.quabelix.model.Model;

import javax.swing.JTextField;

/**
 * A text field showing a parameter and storing every edit in it.
 */
public class AdvancedTextField extends JTextField {

    /**
     * @param model the application model
     * @param param the parameter name
     */
    public AdvancedTextField(Model model, String param) {
        super(model.getParam(param), 20);
        TextComponentUtils.link(this, text -> model.setParam(param, text));
    }
}
