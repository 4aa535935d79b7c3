package com.crm.rely.backend.core.entity.base;

import java.util.Date;
import java.util.List;

import lombok.Data;

/**
 * Criteria of a confirmation run, and the parameter object of the report queries.
 */
@Data
public class BaseIbReportListEntity {

    /** 开始时间 */
    private Date startDate;
    /** 结束时间 */
    private Date endDate;
    /** 账号列表 */
    private List<Long> logins;
    /** 最小账号 */
    private Long minLogin;
    /** 最大账号 */
    private Long maxLogin;

}
