package demo;

/**
 * 用户接口
 *
 * @author tom
 */
public class UserApi {

    /**
     * 查询用户
     *
     * @author jerry
     */
    public UserResponse get(UserRequest request) {
        return null;
    }

    public void bare() {
    }
}
