// Stand-in of the host platform (kd.bos); not the platform itself.
package kd.bos.report;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.control.Control;
import kd.bos.form.events.HyperLinkClickListener;

/** The report's row grid: the rows of the last query and its hyperlink listeners. */
public class ReportList extends Control {
    private final List<HyperLinkClickListener> hyperClickListeners = new ArrayList<>();
    private DynamicObjectCollection rows = new DynamicObjectCollection();

    public void addHyperClickListener(HyperLinkClickListener l) { hyperClickListeners.add(l); }

    public List<HyperLinkClickListener> getHyperClickListeners() { return hyperClickListeners; }

    public DynamicObjectCollection getRows() { return rows; }

    public void setRows(DynamicObjectCollection rows) { this.rows = rows; }
}
