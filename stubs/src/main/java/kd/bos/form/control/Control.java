// Stand-in of the host platform (kd.bos); not the platform itself.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.ClickListener;

/** Base of every control: key, view, model and click listeners. */
public class Control {
    protected String key;
    protected IFormView view;
    protected IDataModel model;
    private final List<ClickListener> clickListeners = new ArrayList<>();

    public Control() { }

    public String getKey() { return key; }
    public void setKey(String key) { this.key = key; }
    public void setModel(IDataModel m) { this.model = m; }
    public void setView(IFormView v) { this.view = v; }
    public IFormView getView() { return view; }

    public void addClickListener(ClickListener l) {
        if (!clickListeners.contains(l)) clickListeners.add(l);
    }

    /** Fired by the host side when the user clicks the control. */
    public void click() {
        EventObject evt = new EventObject(this);
        for (ClickListener l : new ArrayList<>(clickListeners)) l.click(evt);
    }
}
