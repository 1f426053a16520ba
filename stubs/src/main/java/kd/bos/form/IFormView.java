package kd.bos.form;

import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;

/** Stand-in for the host platform's form view: what a person sees of one opened form. */
public interface IFormView {

    IDataModel getModel();

    IPageCache getPageCache();

    FormShowParameter getFormShowParameter();

    IFormView getParentView();

    IFormView getView(String pageId);

    String getEntityId();

    <T> T getService(Class<T> type);

    <T> T getControl(String key);

    void setVisible(Boolean visible, String... keys);

    void setEnable(Boolean enable, String... keys);

    void setEnable(Boolean enable, int row, String... keys);

    void showErrorNotification(String message);

    void showTipNotification(String message);

    void showSuccessNotification(String message);

    void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes types,
                     ConfirmCallBackListener listener, Map<Integer, String> buttonNames);

    void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes types,
                     ConfirmCallBackListener listener, Map<Integer, String> buttonNames, String customValue);

    void showForm(FormShowParameter parameter);

    void updateView();

    void updateView(String key);

    void updateControlMetadata(String key, Map<String, Object> metadata);

    void invokeOperation(String operation);

    void addClientCallBack(String name, int milliseconds);

    void returnDataToParent(Object data);

    void close();
}
