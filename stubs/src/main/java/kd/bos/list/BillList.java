// Stand-in of the host platform (kd.bos); not the platform itself.
package kd.bos.list;

import kd.bos.form.control.Control;
import kd.bos.mvc.list.ListView;

/** The grid of a list ("billlistap"). */
public class BillList extends Control {
    /** Reads the rows again with the list's filters. */
    public void refresh() { ((ListView) getView()).refresh(); }
}
