package kd.taxc.bdtaxr.common.dto;

/** Stand-in for the tax base module's service result: success flag, data and message; the services here succeed. */
public class TaxResult<T> {

    private final boolean success;
    private final T data;
    private final String message;

    private TaxResult(boolean success, T data, String message) {
        this.success = success;
        this.data = data;
        this.message = message;
    }

    public static <T> TaxResult<T> success(T data) {
        return new TaxResult<>(true, data, null);
    }

    public boolean isSuccess() {
        return success;
    }

    public T getData() {
        return data;
    }

    public String getMessage() {
        return message;
    }
}
