package demo;

/**
 * 用户请求
 */
public class UserRequest {

    /**
     * 用户名
     */
    private String name;

    private int age;
}
