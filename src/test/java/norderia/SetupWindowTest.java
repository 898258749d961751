package norderia;

import static norderia.TestStandIns.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import com.jahastech.jahaslib.LibFile;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The setup window on a real display (Xvfb): typing, clicking and reading its dialogs.
 */
class SetupWindowTest {
    private gMain window;

    /**
     * Walks depth-first in component order, so index 0 is the first such component in the tree.
     */
    private static <T extends Component> List<T> find(Container c, Class<T> type, List<T> found) {
        for (Component child : c.getComponents()) {
            if (type.isInstance(child)) {
                found.add(type.cast(child));
            }
            if (child instanceof Container) {
                find((Container) child, type, found);
            }
        }
        return found;
    }

    private JButton button(String text) {
        return find(window, JButton.class, new ArrayList<>()).stream()
                .filter(b -> b.getText().equals(text)).findFirst().orElseThrow();
    }

    /**
     * The first text field is the server and the second is the token. Setting them on the EDT and
     * waiting makes the text present before any click.
     */
    private void type(String server, String token) throws Exception {
        List<JTextField> fields = find(window, JTextField.class, new ArrayList<>());
        SwingUtilities.invokeAndWait(() -> {
            fields.get(0).setText(server);
            fields.get(1).setText(token);
        });
    }

    /** Clicks the button and returns the message of the dialog it shows, closing the dialog. */
    private String clickForDialog(String text) throws Exception {
        JButton b = button(text);
        // invokeLater, not invokeAndWait: the click opens a modal dialog, and waiting on it from
        // here would hang until the dialog is closed.
        SwingUtilities.invokeLater(b::doClick);
        JDialog[] dialog = new JDialog[1];
        waitFor("a dialog", 20, () -> {
            for (Window w : Window.getWindows()) {
                // Any showing JDialog is taken, and the last one found wins.
                if (w instanceof JDialog && w.isShowing()) {
                    dialog[0] = (JDialog) w;
                }
            }
            return dialog[0] != null;
        });
        // A message dialog has one button, OK, so the first button closes it.
        String message = find(dialog[0], JOptionPane.class, new ArrayList<>()).get(0).getMessage().toString();
        JButton ok = find(dialog[0], JButton.class, new ArrayList<>()).get(0);
        SwingUtilities.invokeAndWait(ok::doClick);
        return message;
    }

    private void open(String cfg) throws Exception {
        TestHome.useConfig(cfg);
        SwingUtilities.invokeAndWait(() -> {
            window = new gMain();
            window.setVisible(true);
        });
    }

    @AfterEach
    void close() throws Exception {
        SwingUtilities.invokeAndWait(window::dispose);
    }

    @Test
    void saveRefusesBadValuesAndKeepsOtherKeys() throws Exception {
        open("server=192.0.2.10\ntoken=abcd1234\nlocal_dns=10.53.0.53\n");
        assertEquals("NordeRia", window.getTitle());
        assertEquals("192.0.2.10", find(window, JTextField.class, new ArrayList<>()).get(0).getText());

        type("192.0.2.0/24", "abcd1234");
        assertEquals("Invalid server IP!", clickForDialog("Save"));
        type("127.0.0.1", "abc");
        assertEquals("Invalid login token!", clickForDialog("Save"));

        // Spaces around the server are trimmed before saving. local_dns, which the test never
        // types, must survive the save.
        type(" 127.0.0.1 ", "efgh5678");
        // Valid input shows no dialog, so waiting on the click is safe here.
        SwingUtilities.invokeAndWait(button("Save")::doClick);
        Properties saved = LibFile.readProperties(AppPaths.cfgFile);
        assertEquals("127.0.0.1", saved.getProperty("server"));
        assertEquals("efgh5678", saved.getProperty("token"));
        assertEquals("10.53.0.53", saved.getProperty("local_dns"));
    }

    @Test
    void testChecksTheNewlySavedServer() throws Exception {
        Filter filter = new Filter().start();
        try {
            open("server=127.0.0.2\ntoken=abcd1234\n");
            type("127.0.0.1", TOKEN);
            assertEquals("Test succeed!", clickForDialog("Test"));
            assertTrue(filter.output().contains("signal domain=version.signal.vendor.example"));
            type("127.0.0.1", "wrong123");
            assertEquals("Login error! IP = 127.0.0.1", clickForDialog("Test"));
        } finally {
            filter.stop();
        }
    }
}
