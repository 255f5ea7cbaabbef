package unnamed;

/** A result an ApiResultHolder carries. */
public interface ApiResult {
}
