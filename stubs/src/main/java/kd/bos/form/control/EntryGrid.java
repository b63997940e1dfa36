// Stand-in of the host platform (kd.bos); not the platform itself.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.container.Container;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickListener;

/** Entry grid: selected rows and the listeners of its cells, hyperlinks and rows. */
public class EntryGrid extends Container {
    private int[] selectRows = new int[0];
    private final List<CellClickListener> cellClickListeners = new ArrayList<>();
    private final List<HyperLinkClickListener> hyperClickListeners = new ArrayList<>();
    private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();

    public int[] getSelectRows() { return selectRows.clone(); }

    /** Selects rows as a click in the grid does; the first becomes the model's current row. */
    public void selectRows(int... rows) {
        this.selectRows = rows == null ? new int[0] : rows.clone();
        if (model != null && selectRows.length > 0) {
            ((kd.bos.entity.datamodel.AbstractFormDataModel) model).setEntryCurrentRowIndex(key, selectRows[0]);
        }
    }

    public void addCellClickListener(CellClickListener l) { cellClickListeners.add(l); }
    public void addHyperClickListener(HyperLinkClickListener l) { hyperClickListeners.add(l); }
    public void addRowClickListener(RowClickEventListener l) { rowClickListeners.add(l); }
    public List<CellClickListener> getCellClickListeners() { return cellClickListeners; }
    public List<HyperLinkClickListener> getHyperClickListeners() { return hyperClickListeners; }
    public List<RowClickEventListener> getRowClickListeners() { return rowClickListeners; }
}
