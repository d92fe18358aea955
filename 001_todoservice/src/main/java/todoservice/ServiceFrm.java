package todoservice;

import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.GridLayout;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import rSet.validKey;

/* ServiceFrm is the service window: an undecorated frame holding PanelMain, which draws its own title bar */
public class ServiceFrm extends JFrame {

    PanelMain panelMain;

    public ServiceFrm() {
        // With no system title bar, moving the window rests on PanelMain's own title bar.
        setUndecorated(true);
        // Closing ends only this window's JVM; the server runs as a separate process.
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        panelMain = new PanelMain();
        panelMain.setPreferredSize(new Dimension(260, 315));
        add(panelMain);
        pack();
        // Centring must follow pack, which fixes the size from the 260 x 315 panel.
        setLocationRelativeTo(null);
        // showStatus and showRegistration read panelMain's fields, so both must follow its
        // creation.
        showStatus();
        showRegistration(new validKey().KeyValidation("", ""));
    }

    public static void main(String[] args) {
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                // frameObj must be set before ServiceStart or ServiceStop is made, since their
                // constructors call it.
                GlobalFields.frameObj = new ServiceFrm();
                GlobalFields.frameObj.setVisible(true);
            }
        });
    }

    /**
     * @return whether the server accepts connections on port 15110 of this machine
     */
    static boolean isServerRunning() {
        try {
            // Any listener that accepts on port 15110 counts as running; the test connection is
            // closed at once.
            new Socket(InetAddress.getLoopbackAddress(), 15110).close();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Shows the server's status, hides the spinner and enables the buttons that fit
     */
    void showStatus() {
        boolean running = isServerRunning();
        panelMain.Status.setText(running ? "Running" : "Stopped");
        panelMain.start.setEnabled(!running);
        panelMain.stop.setEnabled(running);
        panelMain.restart.setEnabled(running);
        panelMain.setImage(false);
    }

    /**
     * Disables the buttons and shows the spinner while the server starts or stops
     */
    void setBusy() {
        panelMain.start.setEnabled(false);
        panelMain.stop.setEnabled(false);
        panelMain.restart.setEnabled(false);
        panelMain.setImage(true);
    }

    void showRegistration(String result) {
        // The company shows only when validKey answers "Register", with letter case and
        // surrounding spaces ignored.
        panelMain.lblcompany.setText(result.trim().equalsIgnoreCase("Register") ? GlobalFields.comname : "Not registered");
        panelMain.lblversion.setText("Version " + GlobalFields.version);
    }

    /**
     * Asks for the company name and the registration key and tells whether the key is accepted
     */
    void showRegistrationForm() {
        JTextField company = new JTextField();
        JTextField key = new JTextField();
        JPanel form = new JPanel(new GridLayout(4, 1));
        form.add(new JLabel("Company name :"));
        form.add(company);
        form.add(new JLabel("Registration key :"));
        form.add(key);
        if (JOptionPane.showConfirmDialog(this, form, "Register", JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.PLAIN_MESSAGE) == JOptionPane.OK_OPTION) {
            // The confirm dialog is modal, so this runs only after OK is pressed.
            String result = new validKey().KeyValidation(company.getText(), key.getText());
            showRegistration(result);
            if (result.trim().equalsIgnoreCase("Register")) {
                JOptionPane.showMessageDialog(this, "Registered to " + GlobalFields.comname);
            } else {
                JOptionPane.showMessageDialog(this, "The key was not accepted: this copy is not registered.");
            }
        }
    }

    void Restart() {
        panelMain.Status.setText("Processing....");
        // The status set here is replaced once the new server has started and ServiceStart calls
        // showStatus.
        new ServiceStop(true);
    }

    /**
     * Closes the window and ends the window program; the server keeps running
     */
    void ExitFrame() {
        // Only this JVM ends; the server process keeps running.
        dispose();
        System.exit(0);
    }
}
