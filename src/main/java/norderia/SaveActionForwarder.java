/*
 * Swing ActionListener that passes each event unchanged to onSaveClicked of the gMain given at
 * construction.
 */
package norderia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class SaveActionForwarder implements ActionListener {
    final gMain target;

    SaveActionForwarder(gMain target) {
        this.target = target;
    }

    @Override
    public void actionPerformed(ActionEvent ev) {
        target.onSaveClicked(ev);
    }
}
