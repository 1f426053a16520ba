package kd.bos.form.plugin;

/** Stand-in for the host platform's form plug-in interface. */
public interface IFormPlugin {

    String getPluginName();
}
