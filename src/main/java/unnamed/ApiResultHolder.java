/*
 * Gives access to the ApiResult held by the implementing object.
 */
package unnamed;

public interface ApiResultHolder {
    ApiResult getApiResult();
}
