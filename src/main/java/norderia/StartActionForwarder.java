/*
 * Swing ActionListener that passes each event unchanged to onStartClicked of the gMain given at
 * construction.
 */
package norderia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class StartActionForwarder implements ActionListener {
    final gMain target;

    StartActionForwarder(gMain target) {
        this.target = target;
    }

    @Override
    public void actionPerformed(ActionEvent ev) {
        target.onStartClicked(ev);
    }
}
