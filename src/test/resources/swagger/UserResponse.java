package demo;

/**
 * 用户响应
 */
public class UserResponse {

    /**
     * 编号
     */
    private Long id;
}
