package demo;

/**
 * 用户请求
 */
public class UserRequest {

    /**
     * 用户名，如 "a\b"
     */
    private String name;

    private int age;
}
