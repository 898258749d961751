package norderia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ActionForwarderC implements ActionListener {
    final gMain target;

    ActionForwarderC(gMain target) {
        this.target = target;
    }

    @Override
    public void actionPerformed(ActionEvent ev) {
        target.onSaveClicked(ev);
    }
}
