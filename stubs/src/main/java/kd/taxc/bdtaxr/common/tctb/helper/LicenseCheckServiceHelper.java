package kd.taxc.bdtaxr.common.tctb.helper;

import kd.bos.form.IFormView;

/**
 * Stand-in for the licence server: there is none here, so every check refuses (returns true, the
 * check failed) and says why. No key, setting, date or data passes it.
 */
public class LicenseCheckServiceHelper {

    public static boolean check(String orgId, IFormView view, String product) {
        view.showErrorNotification("许可校验未通过：本环境没有许可服务，组织" + orgId + "不能使用" + product + "。");
        return true;
    }
}
