// Stand-in of the host platform (kd.bos); not the platform itself.
package kd.bos.list;

import kd.bos.entity.filter.ControlFilters;
import kd.bos.form.IFormView;

public interface IListView extends IFormView {
    ControlFilters getControlFilters();
}
