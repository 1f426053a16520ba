package kd.bos.dataentity.resource;

/** Stand-in for the host platform's resource manager: the text given is the text shown. */
public class ResManager {

    public static String loadKDString(String text, String key, String bundle, Object... args) {
        return text;
    }
}
