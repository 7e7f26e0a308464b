/*
 * Runs the swagger and swagger-v3 mojos on copies of the UserApi, UserRequest and UserResponse
 * sources in a temporary basedir, then checks the rewritten files. mojo builds a mojo by
 * reflection and sets basedir and the three class suffixes the way Maven would. runOnUserSources
 * copies the resources and runs the mojo once. The tests check the imports and annotations taken
 * from class, method and field Javadoc, that a second run changes nothing, and that a description
 * repeated in two models is reported once on System.err.
 */
package com.lorvato.swagger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.io.resource.ResourceUtil;
import cn.hutool.core.util.ReflectUtil;
import cn.hutool.core.util.StrUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.apache.maven.plugin.AbstractMojo;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * @description swagger 与 swagger-v3 目标：按 Maven 的配置方式运行 mojo，检查写回磁盘的注解
 **/
class SwaggerMojoTest {

    /**
     * 创建 mojo，参数按 Maven 的方式注入（basedir 与各后缀的默认值）
     *
     * @param mojoClass mojo 类
     * @param basedir   模块路径
     * @return mojo
     */
    private static AbstractMojo mojo(Class<? extends AbstractMojo> mojoClass, File basedir) {
        // The mojo class needs a no-argument constructor.
        AbstractMojo mojo = ReflectUtil.newInstance(mojoClass);
        ReflectUtil.setFieldValue(mojo, "basedir", basedir.getAbsolutePath());
        // The tests rely on these lower-case suffixes picking out UserApi, UserRequest and
        // UserResponse.
        ReflectUtil.setFieldValue(mojo, "apiClassSuffix", "api");
        ReflectUtil.setFieldValue(mojo, "requestClassSuffix", "request");
        ReflectUtil.setFieldValue(mojo, "responseClassSuffix", "response");
        return mojo;
    }

    /**
     * 复制 UserApi、UserRequest、UserResponse 源码到模块路径并运行 mojo
     *
     * @param mojoClass mojo 类
     * @param basedir   模块路径
     */
    private static void runOnUserSources(Class<? extends AbstractMojo> mojoClass, File basedir) throws Exception {
        // The contents of the swagger resource directory are copied straight into basedir with
        // overwrite on, so the files sit at basedir/UserApi.java and so on.
        FileUtil.copyContent(FileUtil.file(ResourceUtil.getResource("swagger")), basedir, true);
        mojo(mojoClass, basedir).execute();
    }

    @Test
    void swaggerAnnotatesApiAndModelsFromJavadoc(@TempDir File basedir) throws Exception {
        runOnUserSources(SwaggerGeneratorMojo.class, basedir);
        String api = FileUtil.readUtf8String(new File(basedir, "UserApi.java"));
        assertTrue(api.contains("import io.swagger.annotations.Api;\n"
                + "import com.github.xiaoymin.knife4j.annotations.ApiSupport;\n"
                + "import com.github.xiaoymin.knife4j.annotations.ApiOperationSupport;\n"
                + "import io.swagger.annotations.ApiOperation;\n"), api);
        // The first Javadoc line becomes the tag, and the @author tag becomes the ApiSupport
        // author.
        assertTrue(api.contains("@Api(tags = \"用户接口\")\n@ApiSupport(author = \"tom\")\npublic class UserApi"), api);
        assertTrue(api.contains("@ApiOperationSupport(author = \"jerry\")\n    @ApiOperation(value = \"查询用户\")\n"
                + "    public UserResponse get("), api);
        // bare() has no Javadoc, so it gets no annotation and the blank line before it stays.
        assertTrue(api.contains("    }\n\n    public void bare()"), api);
        String request = FileUtil.readUtf8String(new File(basedir, "UserRequest.java"));
        assertTrue(request.contains("import io.swagger.annotations.ApiModel;\nimport io.swagger.annotations.ApiModelProperty;\n"), request);
        assertTrue(request.contains("@ApiModel(value = \"用户请求\")\npublic class UserRequest"), request);
        // The quote and backslash in the Javadoc 用户名，如 "a\b" are escaped in the annotation string
        // as \"a\\b\". age has no Javadoc and stays bare.
        assertTrue(request.contains("@ApiModelProperty(value = \"用户名，如 \\\"a\\\\b\\\"\")\n    private String name;\n\n    private int age;"), request);
        String response = FileUtil.readUtf8String(new File(basedir, "UserResponse.java"));
        assertTrue(response.contains("@ApiModelProperty(value = \"编号\")\n    private Long id;"), response);
    }

    @Test
    void swaggerV3AnnotatesApiAndModelsFromJavadoc(@TempDir File basedir) throws Exception {
        runOnUserSources(SwaggerV3GeneratorMojo.class, basedir);
        String api = FileUtil.readUtf8String(new File(basedir, "UserApi.java"));
        assertTrue(api.contains("import io.swagger.v3.oas.annotations.tags.Tag;\nimport io.swagger.v3.oas.annotations.Operation;\n"), api);
        // In v3 the class comment becomes @Tag's name, the method comment becomes @Operation's
        // summary, and field comments become @Schema titles.
        assertTrue(api.contains("@Tag(name = \"用户接口\")\npublic class UserApi"), api);
        assertTrue(api.contains("@Operation(summary = \"查询用户\")\n    public UserResponse get("), api);
        assertTrue(api.contains("    }\n\n    public void bare()"), api);
        String request = FileUtil.readUtf8String(new File(basedir, "UserRequest.java"));
        assertTrue(request.contains("import io.swagger.v3.oas.annotations.media.Schema;\n"), request);
        assertTrue(request.contains("@Schema(title = \"用户名，如 \\\"a\\\\b\\\"\")\n    private String name;\n\n    private int age;"), request);
        String response = FileUtil.readUtf8String(new File(basedir, "UserResponse.java"));
        assertTrue(response.contains("@Schema(title = \"编号\")\n    private Long id;"), response);
    }

    @ParameterizedTest
    @ValueSource(classes = {SwaggerGeneratorMojo.class, SwaggerV3GeneratorMojo.class})
    void secondRunKeepsAnnotationsWithoutRepeating(Class<? extends AbstractMojo> mojoClass, @TempDir File basedir)
            throws Exception {
        // The first run's output is kept so the second run can be compared with it byte for byte.
        runOnUserSources(mojoClass, basedir);
        String api = FileUtil.readUtf8String(new File(basedir, "UserApi.java"));
        String request = FileUtil.readUtf8String(new File(basedir, "UserRequest.java"));
        // A second run on files that are already annotated must not add the annotations again.
        mojo(mojoClass, basedir).execute();
        assertEquals(api, FileUtil.readUtf8String(new File(basedir, "UserApi.java")));
        assertEquals(request, FileUtil.readUtf8String(new File(basedir, "UserRequest.java")));
    }

    @ParameterizedTest
    @ValueSource(classes = {SwaggerGeneratorMojo.class, SwaggerV3GeneratorMojo.class})
    void duplicateModelDescriptionIsLogged(Class<? extends AbstractMojo> mojoClass, @TempDir File basedir)
            throws Exception {
        // StrUtil.format fills the {} placeholder with the class name, so both classes share the
        // class Javadoc 重复的描述.
        String model = "package demo;\n\n/**\n * 重复的描述\n */\npublic class {} {\n\n    /**\n     * 名称\n     */\n"
                + "    private String name;\n}\n";
        // The Request and Response suffixes make both files models, which is needed for the
        // duplicate check to see them.
        FileUtil.writeUtf8String(StrUtil.format(model, "OrderRequest"), new File(basedir, "OrderRequest.java"));
        FileUtil.writeUtf8String(StrUtil.format(model, "OrderResponse"), new File(basedir, "OrderResponse.java"));
        PrintStream err = System.err;
        ByteArrayOutputStream logged = new ByteArrayOutputStream();
        // The mojo runs without Maven, so its default log writes to System.err, which is captured
        // here.
        System.setErr(new PrintStream(logged, true, "UTF-8"));
        try {
            mojo(mojoClass, basedir).execute();
        } finally {
            System.setErr(err);
        }
        // The two classes share one description, and it must be reported exactly once.
        assertEquals(1, StrUtil.count(logged.toString("UTF-8"), "model 描述注释的注释内容重复"), logged.toString("UTF-8"));
    }
}
