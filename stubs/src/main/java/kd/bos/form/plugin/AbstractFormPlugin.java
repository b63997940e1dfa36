// Stand-in of the host platform (kd.bos); not the platform itself.
package kd.bos.form.plugin;

import java.util.EventObject;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.IDataModelChangeListener;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;

/** Base of form plug-ins: access to the view and model, and every hook with an empty body. */
public class AbstractFormPlugin implements ClickListener, ItemClickListener, IDataModelChangeListener {
    private IFormView view;

    public IFormView getView() { return view; }

    /** Set by the form runtime when the plug-in is bound to its view. */
    public void setView(IFormView view) { this.view = view; }

    protected IDataModel getModel() { return view.getModel(); }

    protected IPageCache getPageCache() { return view.getPageCache(); }

    protected <T extends Control> T getControl(String key) { return view.getControl(key); }

    protected void addClickListeners(String... keys) {
        for (String k : keys) {
            Control c = view.getControl(k);
            c.addClickListener(this);
        }
    }

    public void initialize() { }
    public void registerListener(EventObject e) { }
    public void onGetControl(OnGetControlArgs e) { }
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) { }
    public void afterCreateNewData(EventObject e) { }
    public void beforeBindData(EventObject e) { }
    public void afterBindData(EventObject e) { }
    @Override
    public void propertyChanged(PropertyChangedArgs e) { }
    @Override
    public void click(EventObject evt) { }
    @Override
    public void itemClick(ItemClickEvent evt) { }
    public void beforeDoOperation(BeforeDoOperationEventArgs args) { }
    public void afterDoOperation(AfterDoOperationEventArgs args) { }
    public void confirmCallBack(MessageBoxClosedEvent evt) { }
    public void closedCallBack(ClosedCallBackEvent evt) { }
    public void beforeClosed(BeforeClosedEvent e) { }
    public void customEvent(CustomEventArgs e) { }
}
