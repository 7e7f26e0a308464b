/*
 * Runs the mp mojo end to end against a real database, and the whole class is skipped when
 * YMBL_TEST_DB_URL is unset. A BeforeAll step recreates two tables. generate sets the mojo's Maven
 * parameters by reflection and sends the table names through System.in. The tests then check the
 * files written to the sibling dao module. The first test also compiles most of the generated
 * sources with the system Java compiler against the test classpath.
 */
package com.lorvato.mybatisplus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.util.ReflectUtil;
import cn.hutool.db.Db;
import cn.hutool.db.ds.simple.SimpleDataSource;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * @description mp 目标：控制台回答表名，读取 MariaDB 中测试建的表，生成代码到同级 dao 模块
 **/
class MpGeneratorMojoTest {

    /**
     * 测试库的 JDBC 链接，由 README 的测试命令设置
     */
    private static final String DB_URL = System.getenv("YMBL_TEST_DB_URL");

    @BeforeAll
    static void createTables() throws Exception {
        // A failed assumption in BeforeAll marks every test in the class as skipped rather than
        // failed.
        Assumptions.assumeTrue(DB_URL != null, "YMBL_TEST_DB_URL is not set");
        Db db = Db.use(new SimpleDataSource(DB_URL, "ymbl", "ymbl"));
        // Dropping first lets reruns start from the same schema.
        db.execute("DROP TABLE IF EXISTS mp_user, mp_order");
        // enabled is TINYINT(1) so the Integer mapping can be checked, is_del is there for the
        // @TableLogic check, and create_time has no comment.
        db.execute("CREATE TABLE mp_user (id BIGINT AUTO_INCREMENT PRIMARY KEY COMMENT '主键',"
                + " user_name VARCHAR(32) COMMENT '用户名', enabled TINYINT(1) COMMENT '是否启用',"
                + " is_del TINYINT(1) NOT NULL DEFAULT 0 COMMENT '是否删除', create_time DATETIME) COMMENT '用户'");
        // mp_order's id has no comment, so its generated field has no description.
        db.execute("CREATE TABLE mp_order (id BIGINT AUTO_INCREMENT PRIMARY KEY, user_id BIGINT COMMENT '用户')"
                + " COMMENT '订单'");
    }

    /**
     * 按 Maven 的配置方式运行 mojo，控制台输入 tables
     *
     * @param basedir     当前模块路径
     * @param tablePrefix 表名前缀，null 表示未配置
     * @param tables      控制台输入的表名
     */
    private static void generate(File basedir, String tablePrefix, String tables) throws Exception {
        // The mojo is built without Maven, so these string names must match MpGeneratorMojo's
        // field names exactly.
        MpGeneratorMojo mojo = new MpGeneratorMojo();
        ReflectUtil.setFieldValue(mojo, "dbUrl", DB_URL);
        ReflectUtil.setFieldValue(mojo, "dbUserName", "ymbl");
        ReflectUtil.setFieldValue(mojo, "dbPassword", "ymbl");
        ReflectUtil.setFieldValue(mojo, "author", "ymbl_maven_plugin");
        // basedir is dir/web, but the assertions look in dir/app-dao, so the mojo places
        // daoModuleName next to basedir rather than inside it.
        ReflectUtil.setFieldValue(mojo, "basedir", basedir.getAbsolutePath());
        ReflectUtil.setFieldValue(mojo, "daoPackageName", "com.demo");
        ReflectUtil.setFieldValue(mojo, "daoModuleName", "app-dao");
        ReflectUtil.setFieldValue(mojo, "isFileOverride", "false");
        // With null, the field keeps the mojo's own initial value, like a pom that leaves
        // tablePrefix unset.
        if (tablePrefix != null) {
            ReflectUtil.setFieldValue(mojo, "tablePrefix", tablePrefix);
        }
        InputStream in = System.in;
        // The trailing newline ends the single line the mojo reads, and System.in is restored in
        // finally so later tests do not read the fake stream.
        System.setIn(new ByteArrayInputStream((tables + "\n").getBytes(StandardCharsets.UTF_8)));
        try {
            mojo.execute();
        } finally {
            System.setIn(in);
        }
    }

    @Test
    void generatesDaoModuleThatCompiles(@TempDir File dir) throws Exception {
        // With prefix "mp_", mp_user gives UserDO, UserMapper and UserDAOImpl, while @TableName
        // still holds the full table name.
        generate(new File(dir, "web"), "mp_", "mp_user;mp_order");
        File java = new File(dir, "app-dao/src/main/java/com/demo/dao");
        String entity = FileUtil.readUtf8String(new File(java, "entity/UserDO.java"));
        assertTrue(entity.contains("package com.demo.dao.entity;\n"), entity);
        assertTrue(entity.contains("/**\n * 用户\n *\n * @author ymbl_maven_plugin\n"), entity);
        assertTrue(entity.contains("@Data\n@TableName(\"mp_user\")\npublic class UserDO implements Serializable {"), entity);
        // AUTO_INCREMENT on id gives IdType.AUTO, and the column comment becomes the field's
        // Javadoc.
        assertTrue(entity.contains("     * 主键\n     */\n    @TableId(value = \"id\", type = IdType.AUTO)\n    private Long id;"), entity);
        assertTrue(entity.contains("@TableField(\"user_name\")\n    private String userName;"), entity);
        // A tinyint(1) column becomes Integer, not Boolean.
        assertTrue(entity.contains("@TableField(\"enabled\")\n    private Integer enabled;"), entity);
        // is_del is the only column that gets @TableLogic.
        assertTrue(entity.contains("@TableField(\"is_del\")\n    @TableLogic\n    private Integer isDel;"), entity);
        assertTrue(entity.contains("private Date createTime;"), entity);
        // Each column also gets an upper-case constant that holds its column name.
        assertTrue(entity.contains("public static final String USER_NAME = \"user_name\";"), entity);
        assertTrue(new File(dir, "app-dao/src/main/resources/mapper/UserMapper.xml").isFile());
        assertTrue(new File(java, "repository/impl/UserDAOImpl.java").isFile());
        // DAOImpl needs Spring's @Service; the rest compiles against mybatis-plus and Lombok
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-proc:none", "-encoding", "UTF-8",
                "-cp", System.getProperty("java.class.path"), "-d", new File(dir, "classes").getPath(),
                new File(java, "entity/UserDO.java").getPath(), new File(java, "entity/OrderDO.java").getPath(),
                new File(java, "mapper/UserMapper.java").getPath(), new File(java, "mapper/OrderMapper.java").getPath(),
                new File(java, "repository/UserDAO.java").getPath(), new File(java, "repository/OrderDAO.java").getPath()));
    }

    @Test
    void leftOutPrefixKeepsTableNames(@TempDir File dir) throws Exception {
        // With no prefix configured, mp_order keeps its whole name and becomes MpOrderDO.
        generate(new File(dir, "web"), null, "mp_order");
        assertTrue(new File(dir, "app-dao/src/main/java/com/demo/dao/entity/MpOrderDO.java").isFile());
    }
}
