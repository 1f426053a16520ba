package kd.bos.bill;

import kd.bos.form.plugin.AbstractFormPlugin;

/** Stand-in for the host platform's bill plug-in base: a form plug-in whose form saves a record. */
public class AbstractBillPlugIn extends AbstractFormPlugin {
}
