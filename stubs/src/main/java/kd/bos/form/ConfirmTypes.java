package kd.bos.form;

/** Stand-in for the host platform's confirm kinds. */
public enum ConfirmTypes {
    Save
}
