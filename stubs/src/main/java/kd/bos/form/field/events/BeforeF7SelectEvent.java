// Stand-in of the host platform (kd.bos); not the platform itself.
package kd.bos.form.field.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.FormShowParameter;
import kd.bos.orm.query.QFilter;

public class BeforeF7SelectEvent extends EventObject {
    private final IDataEntityProperty property;
    private final FormShowParameter formShowParameter;
    private List<QFilter> customQFilters = new ArrayList<>();
    private boolean cancel;

    public BeforeF7SelectEvent(Object source, IDataEntityProperty property, FormShowParameter p) {
        super(source);
        this.property = property;
        this.formShowParameter = p;
    }

    public IDataEntityProperty getProperty() { return property; }
    public FormShowParameter getFormShowParameter() { return formShowParameter; }
    public void setCustomQFilters(List<QFilter> filters) { this.customQFilters = filters == null ? new ArrayList<QFilter>() : filters; }
    public List<QFilter> getCustomQFilters() { return customQFilters; }
    public void addCustomQFilter(QFilter f) { customQFilters.add(f); }
    public void setCancel(boolean c) { this.cancel = c; }
    public boolean isCancel() { return cancel; }
}
