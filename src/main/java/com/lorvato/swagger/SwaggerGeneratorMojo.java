/*
 * Maven goal "swagger" rewrites Java sources in place, turning their Javadoc into Swagger and
 * Knife4j annotations. execute makes two passes over the files under basedir: first those whose
 * name ends with apiClassSuffix, then those ending with requestClassSuffix or responseClassSuffix.
 * Each file is parsed with JavaParser, and its primary type gets annotations built from class,
 * method or field Javadoc descriptions and @author tags, plus the matching imports. A file is
 * saved only when its printed source changed, and annotations that already exist under the same
 * name are kept. descriptionSet is shared by all model classes of a run so that duplicate model
 * descriptions can be reported.
 */
package com.lorvato.swagger;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.io.FileUtil;
import cn.hutool.core.util.StrUtil;

import com.github.javaparser.StaticJavaParser;
import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.ImportDeclaration;
import com.github.javaparser.ast.NodeList;
import com.github.javaparser.ast.body.ClassOrInterfaceDeclaration;
import com.github.javaparser.ast.body.FieldDeclaration;
import com.github.javaparser.ast.body.MethodDeclaration;
import com.github.javaparser.ast.comments.JavadocComment;
import com.github.javaparser.ast.expr.MemberValuePair;
import com.github.javaparser.ast.expr.Name;
import com.github.javaparser.ast.expr.NormalAnnotationExpr;
import com.github.javaparser.ast.expr.StringLiteralExpr;
import com.github.javaparser.ast.nodeTypes.NodeWithName;
import com.github.javaparser.javadoc.Javadoc;
import com.github.javaparser.javadoc.JavadocBlockTag;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;

/**
 * @description 根据代码注释添加 swagger 注解
 **/
@Mojo(name = "swagger")
public class SwaggerGeneratorMojo extends AbstractMojo {

    /**
     * Added to every processed api class, even one without Javadoc, whether or not each annotation
     * was actually added; addDefaultImport skips names already imported.
     */
    private static final List<String> API_DEFAULT_IMPORTS =
            Lists.newArrayList("io.swagger.annotations.Api",
                    "com.github.xiaoymin.knife4j.annotations.ApiSupport",
                    "com.github.xiaoymin.knife4j.annotations.ApiOperationSupport",
                    "io.swagger.annotations.ApiOperation");

    /**
     * Used for a model class that has a non-blank class description and at least one field.
     */
    private static final List<String> MODEL_DEFAULT_IMPORTS =
            Lists.newArrayList("io.swagger.annotations.ApiModel",
                    "io.swagger.annotations.ApiModelProperty");

    /**
     * Used for a model class that has fields but no class description, so only the field
     * annotation is imported.
     */
    private static final List<String> MODEL_FIELD_DEFAULT_IMPORTS =
            Lists.newArrayList("io.swagger.annotations.ApiModelProperty");

    /**
     * Kept by this mojo instance: it gathers model descriptions from every class in one run.
     */
    private Set<String> descriptionSet = new HashSet<>();

    /**
     * 父模块基础路径
     */
    @Parameter(defaultValue = "${basedir}")
    private String basedir;
    /**
     * api类后缀
     */
    @Parameter(name = "apiClassSuffix", defaultValue = "api")
    private String apiClassSuffix;
    /**
     * 请求参数类后缀
     */
    @Parameter(name = "requestClassSuffix", defaultValue = "request")
    private String requestClassSuffix;
    /**
     * 响应参数类后缀
     */
    @Parameter(name = "responseClassSuffix", defaultValue = "response")
    private String responseClassSuffix;

    /**
     * 根据后缀加载基础路径下面的所有类
     *
     * @param suffixes 类后缀
     * @return 加载结果
     */
    private List<CompilationUnit> loadClassBySuffix(String basePath, String... suffixes) {
        // loopFiles searches basePath recursively. A file qualifies when its extension is java and
        // its name without extension ends with any suffix, ignoring case. With suffix api,
        // UserApi.java and userAPI.java both match, and so does any name merely ending in api,
        // such as Rapi.java.
        return FileUtil.loopFiles(basePath, pathname -> StrUtil.endWithAnyIgnoreCase(FileUtil.mainName(pathname),
                        suffixes) &&
                        StrUtil.equalsIgnoreCase(FileUtil.extName(pathname), "java")).stream()
                .map(file -> {
                    // A parse failure yields a null entry instead of stopping the run: a vanished
                    // file is dropped silently and any other error is logged with its path, so
                    // callers must skip nulls.
                    try {
                        return StaticJavaParser.parse(file);
                    } catch (FileNotFoundException e) {
                        return null;
                    } catch (Exception e) {
                        this.getLog().error("生成失败:" + file.getAbsolutePath(), e);
                        return null;
                    }
                }).collect(Collectors.toList());
    }

    /**
     * 添加默认 import
     *
     * @param compilationUnit 编译单元
     * @param defaultImports  默认 import 配置
     */
    private static void addDefaultImport(CompilationUnit compilationUnit, List<String> defaultImports) {
        // Imports are compared by name text, and a wildcard import such as
        // io.swagger.annotations.* has the name io.swagger.annotations. It therefore matches no
        // entry, and the single-type imports are still added.
        NodeList<ImportDeclaration> imports = compilationUnit.getImports();
        List<String> importsByCode = imports.stream().map(NodeWithName::getNameAsString).collect(Collectors.toList());
        for (String defaultImport : defaultImports) {
            if (!CollUtil.contains(importsByCode, defaultImport)) {
                compilationUnit.addImport(defaultImport);
            }
        }
    }

    /**
     * 创建 swagger 注解
     *
     * @param annotationName 注解名称
     * @param paramName      注解参数名称
     * @param paramValue     注解参数值
     * @return 注解对象
     */
    private static NormalAnnotationExpr createAnnotation(String annotationName, String paramName, String paramValue) {
        // Produces @annotationName(paramName = "paramValue") with the simple name only, which is
        // why the matching imports are added afterwards. The value is escaped as a Java string.
        return new NormalAnnotationExpr(new Name(annotationName),
                new NodeList<>(new MemberValuePair(paramName, new StringLiteralExpr().setString(paramValue))));
    }

    /**
     * The api pass runs before the model pass; both search the same basedir tree and write their
     * changes back into it.
     */
    @Override
    public void execute() throws MojoExecutionException, MojoFailureException {
        // 生成 api swagger 注解
        generateSwaggerAnnotation(true);
        // 生成 model swagger 注解
        generateSwaggerAnnotation(false);
    }

    /**
     * isApi chooses both the file suffixes and the handler: the api pass matches apiClassSuffix
     * alone, while the model pass matches either the request or the response suffix.
     */
    private void generateSwaggerAnnotation(boolean isApi) {
        String basePath = basedir + File.separator;
        List<CompilationUnit> compilationUnitList;
        if (isApi) {
            compilationUnitList = loadClassBySuffix(basePath, apiClassSuffix);
        } else {
            compilationUnitList = loadClassBySuffix(basePath, requestClassSuffix, responseClassSuffix);
        }
        if (!CollUtil.isEmpty(compilationUnitList)) {
            for (CompilationUnit compilationUnit : compilationUnitList) {
                // Null entries here come from files that loadClassBySuffix could not parse.
                if (Objects.nonNull(compilationUnit)) {
                    // The source is printed before any change so that the later comparison, which
                    // ignores case, can tell whether annotations or imports were added.
                    String oldCode = compilationUnit.toString();
                    // Only the primary type, named after the file, is handled. A file without one,
                    // or whose primary type is an enum or record rather than a class or interface,
                    // is left unchanged.
                    compilationUnit.getClassByName(compilationUnit.getPrimaryTypeName().orElse(StrUtil.EMPTY))
                            .ifPresent(classOrInterfaceDeclaration -> {
                                // 根据注释生成 swagger 注解
                                if (isApi) {
                                    generatorApiSwagger(compilationUnit, classOrInterfaceDeclaration);
                                } else {
                                    generatorModelSwagger(compilationUnit, classOrInterfaceDeclaration);
                                }
                            });
                    // 保存修改
                    if (!StrUtil.equalsIgnoreCase(compilationUnit.toString(), oldCode)) {
                        // The unit was parsed from a file, so it has storage, and save writes
                        // JavaParser's printed form back to that file; the formatting of the whole
                        // file may change.
                        compilationUnit.getStorage().ifPresent(CompilationUnit.Storage::save);
                    }
                }
            }
        }
    }

    /**
     * 生成api swagger
     *
     * @param compilationUnit            编译单元
     * @param classOrInterfaceDeclaration api类
     */
    private void generatorApiSwagger(CompilationUnit compilationUnit, ClassOrInterfaceDeclaration
            classOrInterfaceDeclaration) {
        // 处理api类
        apiClassHandler(classOrInterfaceDeclaration);
        // 处理api类方法
        methodHandler(classOrInterfaceDeclaration);
        // 添加 default import
        addDefaultImport(compilationUnit, API_DEFAULT_IMPORTS);
    }

    /**
     * 处理api类
     *
     * @param classOrInterfaceDeclaration api类
     */
    public void apiClassHandler(ClassOrInterfaceDeclaration classOrInterfaceDeclaration) {
        // A class without Javadoc gets nothing here. A Javadoc reading "User endpoints" with
        // @author dev1 yields @Api(tags = "User endpoints") and @ApiSupport(author = "dev1").
        Optional<JavadocComment> javadocCommentOpt = classOrInterfaceDeclaration.getJavadocComment();
        if (javadocCommentOpt.isPresent()) {
            Javadoc javadoc = javadocCommentOpt.get().parse();
            // Tags are grouped by name so that the first @author can be picked; any further
            // @author tags are ignored.
            Map<String, List<JavadocBlockTag>> collect =
                    javadoc.getBlockTags().stream().collect(Collectors.groupingBy(JavadocBlockTag::getTagName));
            List<JavadocBlockTag> authorList = collect.get("author");
            String author = null;
            if (!CollUtil.isEmpty(authorList)) {
                // 获取@author
                author = authorList.get(0).getContent().toText();
            }
            // 获取 api 描述
            String description = javadoc.getDescription().toText();
            // 判断是否添加 api 注解
            if (StrUtil.isNotBlank(description) &&
                    !classOrInterfaceDeclaration.getAnnotationByName("Api").isPresent()) {
                // The Api and ApiSupport checks are independent, so a class may gain one
                // annotation while the other is skipped.
                classOrInterfaceDeclaration.addAnnotation(createAnnotation("Api", "tags", description));
            } else {
                // This message is logged both when the description is blank and when @Api is
                // already present.
                this.getLog().info(classOrInterfaceDeclaration.getNameAsString() + " -> 没有模块描述注释或已经有注解，跳过生成");
            }
            // 判断是否添加 author 注解
            if (StrUtil.isNotBlank(author) &&
                    !classOrInterfaceDeclaration.getAnnotationByName("ApiSupport").isPresent()) {
                classOrInterfaceDeclaration.addAnnotation(createAnnotation("ApiSupport", "author", author));
            } else {
                this.getLog().info(classOrInterfaceDeclaration.getNameAsString() + " -> 没有模块作者注释或已经有注解，跳过生成");
            }
        }
    }

    /**
     * 生成 model swagger
     *
     * @param compilationUnit            编译单元
     * @param classOrInterfaceDeclaration model类
     */
    public void generatorModelSwagger(CompilationUnit compilationUnit, ClassOrInterfaceDeclaration
            classOrInterfaceDeclaration) {
        // A model class without Javadoc is skipped entirely, including its fields and imports,
        // even if its fields carry Javadoc.
        Optional<JavadocComment> javadocCommentOpt = classOrInterfaceDeclaration.getJavadocComment();
        if (javadocCommentOpt.isPresent()) {
            Javadoc javadoc = javadocCommentOpt.get().parse();
            // 获取 model 描述
            String description = javadoc.getDescription().toText();
            boolean descriptionNotBlank = StrUtil.isNotBlank(description);
            // A non-blank description already seen in an earlier model class of this run is logged
            // as an error, but processing continues. The comparison is by exact text, and both
            // classes still get the same @ApiModel value.
            if (descriptionNotBlank && descriptionSet.contains(description)) {
                this.getLog().error(classOrInterfaceDeclaration.getNameAsString() + " -> model 描述注释的注释内容重复，请立即处理！");
            }
            if (descriptionNotBlank) {
                descriptionSet.add(description);
            }
            // When @ApiModel is already present nothing is logged; only a blank description is
            // reported.
            if (descriptionNotBlank &&
                    !classOrInterfaceDeclaration.getAnnotationByName("ApiModel").isPresent()) {
                classOrInterfaceDeclaration.addAnnotation(createAnnotation("ApiModel", "value", description));
            } else if (!descriptionNotBlank) {
                this.getLog().info(classOrInterfaceDeclaration.getNameAsString() + " -> 没有 model 描述注释，跳过生成");
            }
            // getFields lists only fields declared directly in this class, not inherited ones or
            // those of nested types.
            List<FieldDeclaration> fields = classOrInterfaceDeclaration.getFields();
            for (FieldDeclaration field : fields) {
                // Fields without Javadoc are skipped silently. A declaration such as int a, b gets
                // one annotation and is logged by its first variable name.
                field.getJavadocComment().ifPresent(it -> {
                    Javadoc fieldJavadoc = it.parse();
                    String fieldDescription = fieldJavadoc.getDescription().toText();
                    boolean fieldDescriptionNotBlank = StrUtil.isNotBlank(fieldDescription);
                    if (fieldDescriptionNotBlank &&
                            !field.getAnnotationByName("ApiModelProperty").isPresent()) {
                        field.addAnnotation(createAnnotation("ApiModelProperty", "value", fieldDescription));
                    } else if (!fieldDescriptionNotBlank) {
                        this.getLog().info(classOrInterfaceDeclaration.getNameAsString() + "#" + field.getVariables()
                                .get(0).getNameAsString() + " -> 没有属性描述注释或已经有注解，跳过生成");
                    }
                });
            }
            // 添加 default import
            if (CollUtil.isNotEmpty(fields)) {
                // The import set depends on the class description, not on which annotations were
                // added: with one, ApiModel and ApiModelProperty are imported; without one, only
                // ApiModelProperty.
                if (descriptionNotBlank) {
                    addDefaultImport(compilationUnit, MODEL_DEFAULT_IMPORTS);
                } else {
                    addDefaultImport(compilationUnit, MODEL_FIELD_DEFAULT_IMPORTS);
                }
            }
        }
    }

    /**
     * 处理api类方法
     *
     * @param classOrInterfaceDeclaration api类
     */
    public void methodHandler(ClassOrInterfaceDeclaration classOrInterfaceDeclaration) {
        // Each method with Javadoc can receive @ApiOperationSupport from its first @author tag and
        // @ApiOperation from its description, checked independently. Methods without Javadoc are
        // skipped and nothing is logged.
        List<MethodDeclaration> methods = classOrInterfaceDeclaration.getMethods();
        for (MethodDeclaration method : methods) {
            Optional<JavadocComment> methodJavadocCommentOpt = method.getJavadocComment();
            if (methodJavadocCommentOpt.isPresent()) {
                JavadocComment javadocComment = methodJavadocCommentOpt.get();
                Javadoc methodJavadoc = javadocComment.parse();
                // 获取方法描述
                String methodDescription = methodJavadoc.getDescription().toText();
                Map<String, List<JavadocBlockTag>> methodTagGroup =
                        methodJavadoc.getBlockTags().stream().collect(Collectors.groupingBy(JavadocBlockTag::getTagName));
                List<JavadocBlockTag> methodAuthorList = methodTagGroup.get("author");
                String methodAuthor = null;
                // Without any @author tag the method gets no author annotation and a skip message
                // is logged instead.
                if (!CollUtil.isEmpty(methodAuthorList)) {
                    // 获取@author
                    methodAuthor = methodAuthorList.get(0).getContent().toText();
                    // 判断是否添加 methodAuthor 注解
                    boolean methodAuthorNotBlank = StrUtil.isNotBlank(methodAuthor);
                    // An existing @ApiOperationSupport is left alone and nothing is logged; only a
                    // blank author text is reported.
                    if (methodAuthorNotBlank &&
                            !method.getAnnotationByName("ApiOperationSupport").isPresent()) {
                        method.addAnnotation(createAnnotation("ApiOperationSupport", "author", methodAuthor));
                    } else if (!methodAuthorNotBlank) {
                        this.getLog().info(classOrInterfaceDeclaration.getNameAsString() + "#" + method
                                .getNameAsString() + " -> 没有方法作者注释，跳过生成");
                    }
                } else {
                    this.getLog().info(classOrInterfaceDeclaration.getNameAsString() + "#" + method.getNameAsString()
                            + " -> 没有方法作者注释或已经有注解，跳过生成");
                }
                // 判断是否添加 methodDescription 注解
                boolean methodDescriptionNotBlank = StrUtil.isNotBlank(methodDescription);
                // A method Javadoc reading "List users" yields @ApiOperation(value = "List
                // users"). The value is escaped as a string literal, so quotes inside the
                // description still give valid Java.
                if (methodDescriptionNotBlank &&
                        !method.getAnnotationByName("ApiOperation").isPresent()) {
                    method.addAnnotation(createAnnotation("ApiOperation", "value", methodDescription));
                } else if (!methodDescriptionNotBlank) {
                    this.getLog().info(classOrInterfaceDeclaration.getNameAsString() + "#" + method.getNameAsString()
                            + " -> 没有方法描述注释，跳过生成");
                }
            }
        }
    }
}
