@startuml
<#list tables as table>
entity "${table.tableName}${table.tableComment!}" {
<#list table.columnInfos as column>
    ${column.columnName} : ${column.columnComment!}
</#list>
}
</#list>
@enduml
