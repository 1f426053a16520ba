package kd.taxc.bdtaxr.common.taxdeclare;

import kd.bos.form.IFormView;
import kd.bos.form.control.Label;

/** Stand-in for the tax base module's step bar: the label "steps" shows focus, count and status. */
public class DeclareStepsUtils {

    public static void resetSteps(int count, String focuspage, String status, IFormView view) {
        Label steps = view.getControl("steps");
        if (steps != null) {
            steps.setText("第" + focuspage + "步/共" + count + "步，状态" + status);
        }
    }

    public static void resetParentSteps(int count, String focuspage, String status, IFormView view) {
        if (view.getParentView() != null) {
            resetSteps(count, focuspage, status, view.getParentView());
        }
    }
}
