/*
 * Opens the one service window that all tests share, through ServiceFrm.main, with user.home
 * pointing to a fresh temp folder. The server that ServiceStart launches gets that folder as
 * -Duser.home, so endServer can find it by command line afterwards. Helpers run every Swing read
 * and click on the event thread with invokeAndWait. They poll with waitFor, because status changes
 * arrive later from background threads. Each test starts from the frame's current state, so a test
 * that leaves the server running or registers a key changes what the others see.
 */
package todoservice;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/* The service window under a display, driven through its own buttons */
public class ServiceWindowTest {

    static String home;

    @BeforeClass
    public static void openWindow() throws Exception {
        // Set before the window opens, because ServiceStart copies user.home into the server's
        // command line, which keeps the server's files in the temp folder.
        home = Files.createTempDirectory("service-window-home").toString();
        System.setProperty("user.home", home);
        // main only queues the frame's creation with invokeLater, so frameObj can still be null
        // here, hence the wait.
        ServiceFrm.main(new String[0]);
        waitFor(() -> GlobalFields.frameObj != null && GlobalFields.frameObj.isShowing());
    }

    @AfterClass
    public static void endServer() {
        // Ends any server a test left running. Only processes started with the temp home path on
        // their command line match.
        ProcessHandle.allProcesses()
                .filter(p -> p.info().commandLine().orElse("").contains(home))
                .forEach(ProcessHandle::destroy);
    }

    /**
     * Checks the condition on the event thread up to 300 times, 100 ms apart, about 30 seconds in
     * all, then fails.
     */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 300; i++) {
            if (onEdt(condition)) {
                return;
            }
            Thread.sleep(100);
        }
        fail("timed out");
    }

    /**
     * The list carries the result out of the lambda. A checked exception is wrapped, so
     * invokeAndWait reports it as an InvocationTargetException.
     */
    static <T> T onEdt(Callable<T> call) throws Exception {
        List<T> result = new ArrayList<T>();
        EventQueue.invokeAndWait(() -> {
            try {
                result.add(call.call());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        return result.get(0);
    }

    static void click(AbstractButton button) throws Exception {
        EventQueue.invokeAndWait(button::doClick);
    }

    /**
     * Depth first through nested containers. It collects matching descendants but never c itself.
     */
    static <T extends Component> List<T> find(Container c, Class<T> type) {
        List<T> found = new ArrayList<T>();
        for (Component child : c.getComponents()) {
            if (type.isInstance(child)) {
                found.add(type.cast(child));
            }
            if (child instanceof Container) {
                found.addAll(find((Container) child, type));
            }
        }
        return found;
    }

    /** the option pane of the dialog that shows a message of this type */
    static JOptionPane showingPane(Class<?> messageType) throws Exception {
        List<JOptionPane> panes = new ArrayList<JOptionPane>();
        // The registration form's message is its JPanel, found as Container, and the result
        // message is a String, so the type tells the two dialogs apart.
        waitFor(() -> {
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && w.isShowing()) {
                    for (JOptionPane p : find((JDialog) w, JOptionPane.class)) {
                        if (messageType.isInstance(p.getMessage())) {
                            panes.add(p);
                            return true;
                        }
                    }
                }
            }
            return false;
        });
        return panes.get(0);
    }

    static JButton button(Container c, String text) {
        for (JButton b : find(c, JButton.class)) {
            if (text.equals(b.getText())) {
                return b;
            }
        }
        throw new AssertionError("no button " + text);
    }

    /** logs in as the first start's admin; returns the open connection */
    static Socket login() throws Exception {
        Socket s = new Socket(InetAddress.getLoopbackAddress(), 15110);
        // Reply Id 2 marks a successful login. A single read of up to 200 bytes is taken as the
        // whole reply.
        s.getOutputStream().write("{\"Id\":1,\"U\":\"admin\",\"P\":\"password\",\"IP\":\"127.0.0.1\"};".getBytes());
        byte[] b = new byte[200];
        s.setSoTimeout(5000);
        int n = s.getInputStream().read(b);
        assertTrue(new String(b, 0, n).contains("\"Id\":2"));
        return s;
    }

    @Test
    public void startRestartAndStopTheServer() throws Exception {
        PanelMain panel = GlobalFields.frameObj.panelMain;
        // Starts as Stopped only when nothing else listens on port 15110.
        assertEquals("Stopped", onEdt(panel.Status::getText));
        assertTrue(panel.start.isEnabled());
        assertFalse(panel.stop.isEnabled() || panel.restart.isEnabled());
        assertEquals("Version 1.0.0.0", panel.lblversion.getText());

        click(panel.start);
        waitFor(() -> "Running".equals(panel.Status.getText()));
        Socket first = login();
        assertFalse(panel.start.isEnabled());

        click(panel.restart);
        // Restart kills the old server, so the first connection must reach end of stream (-1). The
        // 20 second timeout covers the stop and its wait.
        first.setSoTimeout(20000);
        InputStream in = first.getInputStream();
        assertEquals("the server that ran before the restart is gone", -1, in.read());
        waitFor(() -> "Running".equals(panel.Status.getText()));
        login().close();

        click(panel.stop);
        waitFor(() -> "Stopped".equals(panel.Status.getText()));
        assertTrue(panel.start.isEnabled());
        // After stopping, a refused connection is the passing case, so the ConnectException is
        // swallowed.
        try {
            new Socket(InetAddress.getLoopbackAddress(), 15110).close();
            fail("the server still listens");
        } catch (ConnectException e) {
        }
    }

    @Test
    public void aMadeUpKeyIsRefused() throws Exception {
        PanelMain panel = GlobalFields.frameObj.panelMain;
        assertEquals("Not registered", panel.lblcompany.getText());
        // invokeLater, because the click is expected to open a modal form, and invokeAndWait would
        // block until that form closed.
        EventQueue.invokeLater(() -> panel.lblregister.dispatchEvent(new MouseEvent(panel.lblregister,
                MouseEvent.MOUSE_CLICKED, 0, InputEvent.BUTTON1_DOWN_MASK, 5, 5, 1, false, MouseEvent.BUTTON1)));
        JOptionPane form = showingPane(Container.class);
        // The fields come back in the order the form adds them: company name, then key.
        List<JTextField> fields = find(form, JTextField.class);
        EventQueue.invokeAndWait(() -> {
            fields.get(0).setText("Made Up Ltd");
            fields.get(1).setText("1234-5678-9012-3456");
        });
        click(button(form, "OK"));
        JOptionPane message = showingPane(String.class);
        assertTrue(message.getMessage().toString().contains("not registered"));
        click(button(message, "OK"));
        assertEquals("Not registered", onEdt(panel.lblcompany::getText));
        // A refused key leaves comname unset.
        assertNull(GlobalFields.comname);
    }

    @Test
    public void draggingTheTitleMovesTheWindow() throws Exception {
        ServiceFrm frame = GlobalFields.frameObj;
        Point before = onEdt(frame::getLocation);
        JLabel title = null;
        for (JLabel l : find(frame.panelMain, JLabel.class)) {
            if ("ToToDo Server".equals(l.getText())) {
                title = l;
            }
        }
        JLabel bar = title;
        // Pressing at (10,10) and dragging to (40,30) is a move of (30,20), which the frame's
        // location must follow. If no label reads "ToToDo Server", bar is null and this fails.
        EventQueue.invokeAndWait(() -> {
            bar.dispatchEvent(new MouseEvent(bar, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON1_DOWN_MASK, 10, 10, 1, false, MouseEvent.BUTTON1));
            bar.dispatchEvent(new MouseEvent(bar, MouseEvent.MOUSE_DRAGGED, 0, InputEvent.BUTTON1_DOWN_MASK, 40, 30, 0, false));
        });
        assertEquals(new Point(before.x + 30, before.y + 20), onEdt(frame::getLocation));
    }
}
