package com.crm.rely.backend.core.pojo.table;

import lombok.Data;

/**
 * A row of sys_config.
 */
@Data
public class SysConfigTable {

    /** 代码 */
    private String code;
    /** 值 */
    private String value;

}
