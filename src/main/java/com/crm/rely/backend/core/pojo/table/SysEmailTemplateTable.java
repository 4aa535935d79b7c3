package com.crm.rely.backend.core.pojo.table;

import lombok.Data;

/**
 * A row of sys_email_template.
 */
@Data
public class SysEmailTemplateTable {

    /** 代码 */
    private String code;
    /** 模板内容 */
    private String content;
    /** 发件配置ID, comma-separated */
    private String emailConfigId;

}
