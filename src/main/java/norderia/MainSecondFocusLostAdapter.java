/*
 * Forwards each focus-lost event to onTokenFocusLost on the gMain instance given at construction;
 * focus-gained events do nothing here.
 */
package norderia;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

class MainSecondFocusLostAdapter extends FocusAdapter {
    final gMain main;

    MainSecondFocusLostAdapter(gMain main) {
        this.main = main;
    }

    @Override
    public void focusLost(FocusEvent e) {
        main.onTokenFocusLost(e);
    }

}
