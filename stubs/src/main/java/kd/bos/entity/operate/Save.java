package kd.bos.entity.operate;

/** Stand-in for the host platform's save operation, the source of a save's events. */
public class Save {
}
