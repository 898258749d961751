/*
 * Forwards each action event to onTokenAction on the gMain instance given at construction, adding
 * no logic of its own.
 */
package norderia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class MainSecondActionListener implements ActionListener {
    final gMain main;

    MainSecondActionListener(gMain main) {
        this.main = main;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        main.onTokenAction(e);
    }

}
