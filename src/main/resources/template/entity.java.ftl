package ${package.Entity};

<#list table.importPackages as pkg>
import ${pkg};
</#list>
<#if entityLombokModel>
import lombok.Data;
</#if>

/**
 * ${table.comment!}
 *
 * @author ${author}
 * @since ${date}
 */
<#if entityLombokModel>
@Data
</#if>
@TableName("${table.name}")
public class ${entity}<#if entitySerialVersionUID> implements Serializable</#if> {
<#if entitySerialVersionUID>

    private static final long serialVersionUID = 1L;
</#if>
<#list table.fields as field>

<#if field.comment?has_content>
    /**
     * ${field.comment}
     */
</#if>
<#if field.keyFlag>
    @TableId(value = "${field.annotationColumnName}"<#if field.keyIdentityFlag>, type = IdType.AUTO</#if>)
<#else>
    @TableField("${field.annotationColumnName}")
</#if>
<#if field.logicDeleteField>
    @TableLogic
</#if>
    private ${field.propertyType} ${field.propertyName};
</#list>
<#if entityColumnConstant>

<#list table.fields as field>
    public static final String ${field.name?upper_case} = "${field.name}";
</#list>
</#if>
}
