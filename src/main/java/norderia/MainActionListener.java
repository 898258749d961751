/*
 * Forwards each action event it receives to onServerAction on the gMain instance given at
 * construction.
 */
package norderia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class MainActionListener implements ActionListener {
    final gMain main;

    MainActionListener(gMain main) {
        this.main = main;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        main.onServerAction(e);
    }
}
