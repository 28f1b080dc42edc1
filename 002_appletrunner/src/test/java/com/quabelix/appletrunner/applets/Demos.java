package com.quabelix.appletrunner.applets;

import javafx.application.Application;
import javafx.scene.Scene;
import javafx.scene.layout.StackPane;
import javafx.scene.text.Font;
import javafx.scene.text.Text;
import javafx.stage.Stage;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The Swing and JavaFX classes the test pages name.
 */
public final class Demos {

    private Demos() {
    }

    /**
     * The Text is a direct child of the root, where the tests' scene check looks for it.
     */
    static StackPane text(String text) {
        Text node = new Text(text);
        node.setFont(Font.font(24));
        return new StackPane(node);
    }

    /** Static methods giving a Swing panel and a Swing frame. */
    public static final class SwingDemo {
        /**
         * args come from the Args parameter split on commas, so "a,b" gives "Swing panel a+b".
         */
        public static JPanel panel(String[] args) {
            JPanel panel = new JPanel();
            panel.add(new JLabel("Swing panel " + String.join("+", args)));
            return panel;
        }

        /**
         * Returned unshown; the Swing applet takes care of the frame.
         */
        public static JFrame frame() {
            JFrame frame = new JFrame("Demo frame");
            frame.getContentPane().add(new JLabel("Swing frame"));
            return frame;
        }
    }

    /** An application the JavaFX applet creates and starts. */
    public static final class FxDemo extends Application {
        @Override
        public void start(Stage stage) {
            stage.setScene(new Scene(text("JavaFX application"), 300, 100));
            stage.show();
        }
    }

    /** An application that launches itself, its instance and stage read through static getters. */
    public static final class FxLaunchedDemo extends Application {
        /**
         * Static, so getInstance and getStage can reach them. Both stay null until start has run.
         */
        private static FxLaunchedDemo instance;
        private static Stage stage;

        public static FxLaunchedDemo getInstance() {
            return instance;
        }

        public static Stage getStage() {
            return stage;
        }

        @Override
        public void start(Stage primaryStage) {
            primaryStage.setScene(new Scene(text("JavaFX launched " + String.join("+", getParameters().getRaw())), 300, 100));
            primaryStage.show();
            // Set after show, so a non-null stage is already showing.
            stage = primaryStage;
            instance = this;
        }
    }

    /** A static method giving a scene. */
    public static final class SceneDemo {
        public static Scene scene(String[] args) {
            return new Scene(text("JavaFX scene " + String.join("+", args)), 300, 100);
        }
    }
}
