package com.quabelix.appletrunner.applets.example;

import com.quabelix.appletrunner.AppletRunnerStub;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;

import javax.swing.BoxLayout;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.WindowConstants;

/**
 * Applet to monitor site status using HttpClient.
 */
public class MonitorSite extends JApplet {

    private JLabel statusLabel, resultLabel;
    private JButton checkButton;
    /**
     * Null until the first "Check now" click; each click that starts checking creates a new timer.
     */
    private Timer timer;

    private HttpClient httpClient;
    private HttpRequest request;
    private String siteUrl;

    /**
     * Set the applet content pane.
     * The applet can be also run using the main method.
     */
    @Override
    public void start() {
        String host = getParameter("host");
        // A missing parameter gives null, so the site defaults to localhost:8080.
        if (host == null) {
            host = "localhost";
        }
        String port = getParameter("port");
        if (port == null) {
            port = "8080";
        }
        siteUrl = "http://" + host + ":" + port + "/";

        // Connecting may take up to 3 s, and the whole request up to 5 s.
        httpClient = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).connectTimeout(Duration.ofSeconds(3)).build();
        request = HttpRequest.newBuilder().uri(URI.create(siteUrl)).timeout(Duration.ofSeconds(5)).build();

        JPanel appPanel = new JPanel();
        appPanel.setLayout(new BoxLayout(appPanel, BoxLayout.PAGE_AXIS));
        JPanel labelPanel = new JPanel();
        labelPanel.setAlignmentX(LEFT_ALIGNMENT);
        statusLabel = new JLabel("Is " + siteUrl + " started?");
        resultLabel = new JLabel("No");
        resultLabel.setForeground(Color.RED);
        checkButton = new JButton("Check now");
        checkButton.setAlignmentX(LEFT_ALIGNMENT);
        checkButton.addActionListener((ActionEvent e) -> {
            // The button text holds the state: "Check now" means no timer is running.
            boolean stop = !checkButton.getText().equals("Check now");
            if (stop) {
                timer.stop();
                checkButton.setText("Check now");
            } else {
                timer = new Timer(10000, (ActionEvent e1) -> {
                    checkSite();
                });
                // The first timed check comes 10 s after the click, and then one every 10 s.
                timer.setInitialDelay(10000);
                timer.start();
                checkButton.setText("Stop");
            }
        });
        labelPanel.add(statusLabel);
        labelPanel.add(resultLabel);
        appPanel.add(labelPanel);
        appPanel.add(checkButton);
        setContentPane(appPanel);

        // Checks once right away so the label is current without a click.
        checkSite();
    }

    private void checkSite() {
        // The elapsed time runs until the callback runs on the event thread, so it includes time
        // spent waiting in the event queue.
        long init = System.currentTimeMillis();
        // The response callbacks update the label on the Swing event thread.
        httpClient.sendAsync(request, HttpResponse.BodyHandlers.discarding()).thenApplyAsync(resp -> {
            // Any other status, including a redirect, shows "No".
            if (resp.statusCode() == 200) {
                long time = System.currentTimeMillis() - init;
                resultLabel.setText("Yes! in " + time + " ms.");
                resultLabel.setForeground(Color.GREEN);
            } else {
                resultLabel.setText("No");
                resultLabel.setForeground(Color.RED);
            }
            return resp;
        }, SwingUtilities::invokeLater).exceptionallyAsync((e) -> {
            resultLabel.setText("No");
            resultLabel.setForeground(Color.RED);
            return null;
        }, SwingUtilities::invokeLater);
    }

    @Override
    public void destroy() {
        if (timer != null) {
            timer.stop(); // No checks once the applet is gone
        }
    }

    /**
     * Main method to run the applet as a JFrame for debugging or standalone run.
     * @param args no arguments
     */
    public static final void main(String[] args) {
        final String title = "Monitor Site";
        MonitorSite applet = new MonitorSite();
        applet.setStub(new AppletRunnerStub()); // No parameters: localhost:8080
        // start creates Swing components, so it and the frame setup run on the event thread.
        SwingUtilities.invokeLater(() -> {
            applet.start();
            JFrame frame = new JFrame(title);
            frame.setContentPane(applet.getContentPane());
            frame.pack();
            frame.setSize(frame.getWidth() + 120, frame.getHeight()); // Room for the longer "Yes! in N ms."
            frame.setLocationRelativeTo(null);
            frame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
            frame.setVisible(true);
        });
    }
}
