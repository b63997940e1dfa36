// Stand-in of the host platform (kd.bos); not the platform itself.
package kd.bos.form;

import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;

public interface IFormView {
    FormShowParameter getFormShowParameter();
    IFormView getParentView();
    String getPageId();
    IPageCache getPageCache();
    IDataModel getModel();
    <T> T getService(Class<T> type);
    <T extends Control> T getControl(String key);
    void addCustomControls(String... keys);
    void createControlIndex(List<Control> controls);
    void showForm(FormShowParameter p);
    void close();
    void returnDataToParent(Object data);
    Object invokeOperation(String opKey);
    void updateView(String key);
    void updateControlMetadata(String key, Map<String, Object> meta);
    void setVisible(Boolean visible, String... keys);
    void setEnable(Boolean enable, String... keys);
    void showTipNotification(String msg);
    void showErrorNotification(String msg);
    void showSuccessNotification(String msg);
    void showMessage(String msg);
    void showMessage(String msg, String detail, MessageTypes type);
    void showOperationResult(OperationResult r, String opName);
    void showConfirm(String msg, MessageBoxOptions o, ConfirmCallBackListener l);
    void showConfirm(String msg, MessageBoxOptions o, ConfirmTypes t, ConfirmCallBackListener l);
    void showConfirm(String title, String msg, MessageBoxOptions o, ConfirmTypes t, ConfirmCallBackListener l);
    void showConfirm(String msg, String detail, MessageBoxOptions o, ConfirmTypes t, ConfirmCallBackListener l,
                     Map<Integer, String> btnCaptions, String customValue);
}
