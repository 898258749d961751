/*
 * Forwards each action event it receives to onTestClicked on the gMain instance given at
 * construction, unchanged.
 */
package norderia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class MainDirectActionListener implements ActionListener {
    final gMain main;

    MainDirectActionListener(gMain main) {
        this.main = main;
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        main.onTestClicked(event);
    }
}
