/*
 * Forwards each focus-lost event to onServerFocusLost on the gMain instance given at construction;
 * focus-gained events do nothing here.
 */
package norderia;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

class MainFocusLostAdapter extends FocusAdapter {
    final gMain main;

    MainFocusLostAdapter(gMain main) {
        this.main = main;
    }

    @Override
    public void focusLost(FocusEvent e) {
        main.onServerFocusLost(e);
    }
}
