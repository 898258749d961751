/*
 * Swing ActionListener that passes each event unchanged to onStopClicked of the gMain given at
 * construction.
 */
package norderia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class StopActionForwarder implements ActionListener {
    final gMain target;

    StopActionForwarder(gMain target) {
        this.target = target;
    }

    @Override
    public void actionPerformed(ActionEvent ev) {
        target.onStopClicked(ev);
    }
}
