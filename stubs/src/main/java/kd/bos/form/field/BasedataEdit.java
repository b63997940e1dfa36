// Stand-in of the host platform (kd.bos); not the platform itself.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectListener;

public class BasedataEdit extends FieldEdit {
    private final List<BeforeF7SelectListener> beforeF7SelectListeners = new ArrayList<>();
    private final List<AfterF7SelectListener> afterF7SelectListeners = new ArrayList<>();

    public void addBeforeF7SelectListener(BeforeF7SelectListener l) { beforeF7SelectListeners.add(l); }
    public void addAfterF7SelectListener(AfterF7SelectListener l) { afterF7SelectListeners.add(l); }
    public List<BeforeF7SelectListener> getBeforeF7SelectListeners() { return beforeF7SelectListeners; }
    public List<AfterF7SelectListener> getAfterF7SelectListeners() { return afterF7SelectListeners; }
}
