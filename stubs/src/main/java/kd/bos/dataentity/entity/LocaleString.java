package kd.bos.dataentity.entity;

import java.util.Collections;
import java.util.Map;

/** Stand-in for the host platform's multilingual text; serialized as {"zh_CN": text}. */
public class LocaleString {

    private final String text;

    public LocaleString(String text) {
        this.text = text;
    }


    public Map<String, String> toMap() {
        return Collections.singletonMap("zh_CN", text);
    }

    @Override
    public String toString() {
        return text;
    }
}
