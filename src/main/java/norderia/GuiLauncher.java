/*
 * Runnable that creates a gMain window and makes it visible when run.
 */
package norderia;

final class GuiLauncher implements Runnable {
    @Override
    public void run() {
        new gMain().setVisible(true);
    }
}
