// Stand-in of the host platform (kd.bos); not the platform itself.
package kd.bos.entity.api;

/** Result of an API call such as an import save. */
public class ApiResult {
    private boolean success;
    private String message;
    private String errorCode;
    private Object data;

    public static ApiResult success(Object data) {
        ApiResult r = new ApiResult();
        r.success = true;
        r.data = data;
        return r;
    }

    public static ApiResult fail(String message) {
        ApiResult r = new ApiResult();
        r.success = false;
        r.message = message;
        r.errorCode = "400";
        return r;
    }

    public boolean getSuccess() { return success; }
    public String getMessage() { return message; }

    @Override
    public String toString() { return "ApiResult[success=" + success + ", message=" + message + ", data=" + data + "]"; }
}
