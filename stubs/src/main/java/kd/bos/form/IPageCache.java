package kd.bos.form;

/** Stand-in for the host platform's page cache: strings per page, plus big objects. */
public interface IPageCache {

    String get(String key);

    void put(String key, String value);

    void remove(String key);

    String getBigObject(String key);

    void putBigObject(String key, String value);
}
