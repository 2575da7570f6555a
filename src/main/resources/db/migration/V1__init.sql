-- 系统实体表（实体/字段元数据见 linker-metadata.json）

CREATE TABLE `user` (
    `USER_ID`      BIGINT       NOT NULL,
    `LOGIN_NAME`   VARCHAR(255) NULL,
    `PASSWD`       VARCHAR(255) NULL,
    `USER_NAME`    VARCHAR(255) NULL,
    `EMAIL`        VARCHAR(255) NULL,
    `MOBILE_PHONE` VARCHAR(255) NULL,
    `DEPT`         BIGINT       NULL,
    `ROLE_LIST`    VARCHAR(2500) NULL,
    `AVATAR`       TEXT         NULL,
    PRIMARY KEY (`USER_ID`)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

CREATE TABLE `dept` (
    `DEPT_ID`     BIGINT       NOT NULL,
    `DEPT_NAME`   VARCHAR(255) NULL,
    `PARENT_DEPT` BIGINT       NULL,
    PRIMARY KEY (`DEPT_ID`)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

CREATE TABLE `role` (
    `ROLE_ID`     BIGINT       NOT NULL,
    `ROLE_NAME`   VARCHAR(255) NULL,
    `DESCRIPTION` VARCHAR(255) NULL,
    PRIMARY KEY (`ROLE_ID`)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

CREATE TABLE `role_permission` (
    `ROLE_PERMISSION_ID` BIGINT       NOT NULL,
    `ROLE_ID`            BIGINT       NULL,
    `PERMISSION_CODE`    VARCHAR(255) NULL,
    `DEPTH`              INT          NULL,
    `EXTRAS`             TEXT         NULL,
    PRIMARY KEY (`ROLE_PERMISSION_ID`)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

CREATE TABLE `meta_entity` (
    `META_ENTITY_ID`     BIGINT       NOT NULL,
    `NAME`               VARCHAR(255) NULL,
    `PHYSICAL_NAME`      VARCHAR(255) NULL,
    `ENTITY_CODE`        INT          NULL,
    `ID_FIELD`           VARCHAR(255) NULL,
    `CUSTOMIZABLE`       TINYINT(1)   NULL,
    `SYSTEM`             TINYINT(1)   NULL,
    `MAIN_ENTITY`        VARCHAR(255) NULL,
    `LABEL`              VARCHAR(255) NULL,
    `DESCRIPTION`        VARCHAR(255) NULL,
    `NAME_FIELD`         VARCHAR(255) NULL,
    `ICON`               VARCHAR(255) NULL,
    `ENABLE_RECYCLE_BIN` TINYINT(1)   NULL,
    `ENABLE_APPROVAL`    TINYINT(1)   NULL,
    `ENABLE_PERMISSIONS` TINYINT(1)   NULL,
    PRIMARY KEY (`META_ENTITY_ID`)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

CREATE TABLE `meta_field` (
    `META_FIELD_ID`       BIGINT       NOT NULL,
    `NAME`                VARCHAR(255) NULL,
    `PHYSICAL_NAME`       VARCHAR(255) NULL,
    `LABEL`               VARCHAR(255) NULL,
    `ENTITY_CODE`         INT          NULL,
    `FIELD_TYPE`          VARCHAR(255) NULL,
    `CITED`               VARCHAR(255) NULL,
    `CITES`               VARCHAR(255) NULL,
    `DEFAULT_VALUE`       TEXT         NULL,
    `DECIMAL_EXTRA`       TEXT         NULL,
    `INT_EXTRA`           TEXT         NULL,
    `CITE_EXTRA`          TEXT         NULL,
    `SERIAL_NUMBER_EXTRA` TEXT         NULL,
    `CREATABLE`           TINYINT(1)   NULL,
    `MODIFIABLE`          TINYINT(1)   NULL,
    `SYSTEM`              TINYINT(1)   NULL,
    `OPTIONS`             TEXT         NULL,
    PRIMARY KEY (`META_FIELD_ID`)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

CREATE TABLE `dict` (
    `DICT_ID`     BIGINT       NOT NULL,
    `ENTITY_CODE` INT          NULL,
    `FIELD_NAME`  VARCHAR(255) NULL,
    `LABEL`       VARCHAR(255) NULL,
    PRIMARY KEY (`DICT_ID`)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

CREATE TABLE `subject` (
    `SUBJECT_ID`        BIGINT       NOT NULL,
    `NAME`              VARCHAR(255) NULL,
    `FULL_NAME`         VARCHAR(255) NULL,
    `TYPE`              BIGINT       NULL,
    `PARENT_SUBJECT_ID` BIGINT       NULL,
    PRIMARY KEY (`SUBJECT_ID`)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

CREATE TABLE `notification` (
    `NOTIFICATION_ID`   BIGINT       NOT NULL,
    `SENDER`            BIGINT       NULL,
    `RECEIVER`          BIGINT       NULL,
    `CONTENT`           TEXT         NULL,
    `TYPE`              VARCHAR(255) NULL,
    `READ`              TINYINT(1)   NULL,
    `PUSHED`            TINYINT(1)   NULL,
    `RELATE_ID`         VARCHAR(255) NULL,
    `NOTIFICATION_TIME` DATETIME     NULL,
    PRIMARY KEY (`NOTIFICATION_ID`)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

CREATE TABLE `system_parameters` (
    `SYSTEM_PARAMETERS_ID` BIGINT       NOT NULL,
    `PARAMETER_NAME`       VARCHAR(255) NULL,
    `PARAMETER_VALUE`      TEXT         NULL,
    PRIMARY KEY (`SYSTEM_PARAMETERS_ID`)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

CREATE TABLE `open_api_key` (
    `OPEN_API_KEY_ID` BIGINT       NOT NULL,
    `KEY_VALUE`       VARCHAR(255) NULL,
    `DESCRIPTION`     VARCHAR(255) NULL,
    `BIND_USER`       BIGINT       NULL,
    `ENABLED`         TINYINT(1)   NULL,
    `EXPIRE_TIME`     DATETIME     NULL,
    `CREATED_BY`      BIGINT       NULL,
    `CREATED_TIME`    DATETIME     NULL,
    PRIMARY KEY (`OPEN_API_KEY_ID`)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

CREATE TABLE `event_executor` (
    `EVENT_EXECUTOR_ID`     BIGINT       NOT NULL,
    `NAME`                  VARCHAR(255) NULL,
    `SOURCE_ENTITY`         VARCHAR(255) NULL,
    `CONTENT`               TEXT         NULL,
    `EVENT_TIMING`          INT          NULL,
    `PRIORITY`              INT          NULL,
    `EVENT_TYPE`            VARCHAR(255) NULL,
    `CONDITION`             TEXT         NULL,
    `ENABLED`               TINYINT(1)   NULL,
    `EVENT_EXECUTOR_FIELDS` TEXT         NULL,
    PRIMARY KEY (`EVENT_EXECUTOR_ID`)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

CREATE TABLE `layout` (
    `LAYOUT_ID` BIGINT       NOT NULL,
    `ENTITY`    VARCHAR(255) NULL,
    `TYPE`      INT          NULL,
    `ALIGN`     VARCHAR(255) NULL,
    `CONTENT`   TEXT         NULL,
    `SCRIPTS`   TEXT         NULL,
    PRIMARY KEY (`LAYOUT_ID`)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

CREATE TABLE `navigation` (
    `NAVIGATION_ID` BIGINT     NOT NULL,
    `CONTENT`       TEXT       NULL,
    `OWN_USER`      BIGINT     NULL,
    `PUBLIC`        TINYINT(1) NULL,
    PRIMARY KEY (`NAVIGATION_ID`)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

CREATE TABLE `relate_menus` (
    `RELATE_MENU_ID` BIGINT       NOT NULL,
    `ENTITY`         VARCHAR(255) NULL,
    `CONTENT`        TEXT         NULL,
    PRIMARY KEY (`RELATE_MENU_ID`)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

CREATE TABLE `grid_columns` (
    `GRID_COLUMNS_ID` BIGINT       NOT NULL,
    `ENTITY_NAME`     VARCHAR(255) NULL,
    `OWN_USER`        BIGINT       NULL,
    `GRID_COLUMNS`    TEXT         NULL,
    PRIMARY KEY (`GRID_COLUMNS_ID`)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

CREATE TABLE `grid_conditions` (
    `GRID_CONDITIONS_ID` BIGINT       NOT NULL,
    `ENTITY_NAME`        VARCHAR(255) NULL,
    `CONDITION_NAME`     VARCHAR(255) NULL,
    `CONTENT`            TEXT         NULL,
    `OWN_USER`           BIGINT       NULL,
    PRIMARY KEY (`GRID_CONDITIONS_ID`)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

CREATE TABLE `grid_quick_search` (
    `GRID_QUICK_SEARCH_ID` BIGINT       NOT NULL,
    `ENTITY_NAME`          VARCHAR(255) NULL,
    `OWN_USER`             BIGINT       NULL,
    `SEARCH_FIELDS`        TEXT         NULL,
    PRIMARY KEY (`GRID_QUICK_SEARCH_ID`)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

CREATE TABLE `grid_statistics_fields` (
    `GRID_STATISTICS_FIELDS_ID` BIGINT       NOT NULL,
    `ENTITY_NAME`               VARCHAR(255) NULL,
    `OWN_USER`                  BIGINT       NULL,
    `STATISTICS_FIELDS`         TEXT         NULL,
    PRIMARY KEY (`GRID_STATISTICS_FIELDS_ID`)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

CREATE TABLE `panel` (
    `PANEL_ID`   BIGINT       NOT NULL,
    `PANEL_NAME` VARCHAR(255) NULL,
    `GROUP_NAME` VARCHAR(255) NULL,
    `OWN_USER`   BIGINT       NULL,
    `APPLY_ALL`  TINYINT(1)   NULL,
    PRIMARY KEY (`PANEL_ID`)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

CREATE TABLE `panel_component` (
    `COMPONENT_ID`     BIGINT       NOT NULL,
    `COMPONENT_NAME`   VARCHAR(255) NULL,
    `COMPONENT_TYPE`   VARCHAR(255) NULL,
    `PANEL_ID`         BIGINT       NULL,
    `SOURCE_ENTITY`    VARCHAR(255) NULL,
    `CONDITION`        TEXT         NULL,
    `COMPONENT_CONFIG` TEXT         NULL,
    `COMPONENT_LAYOUT` TEXT         NULL,
    PRIMARY KEY (`COMPONENT_ID`)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

CREATE TABLE `approval_process` (
    `APPROVAL_PROCESS_ID`   BIGINT       NOT NULL,
    `APPROVAL_PROCESS_NAME` VARCHAR(255) NULL,
    `ENTITY_NAME`           VARCHAR(255) NULL,
    `ACTIVATE`              TINYINT(1)   NULL,
    `CONDITION`             TEXT         NULL,
    PRIMARY KEY (`APPROVAL_PROCESS_ID`)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

CREATE TABLE `approval_process_step` (
    `APPROVAL_PROCESS_STEP_ID`   BIGINT        NOT NULL,
    `APPROVAL_PROCESS_ID`        BIGINT        NULL,
    `APPROVAL_PROCESS_STEP_NAME` VARCHAR(255)  NULL,
    `POSITION`                   TEXT          NULL,
    `APPROVER`                   VARCHAR(2500) NULL,
    `NEXT_STEPS`                 VARCHAR(2500) NULL,
    `ALLOW_SELECTION_APPROVER`   TINYINT(1)    NULL DEFAULT 0,
    `REMARK`                     TEXT          NULL,
    `CONDITION`                  TEXT          NULL,
    PRIMARY KEY (`APPROVAL_PROCESS_STEP_ID`)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

CREATE TABLE `approval_history` (
    `APPROVAL_HISTORY_ID`        BIGINT        NOT NULL,
    `RELATE_RECORD`              VARCHAR(255)  NULL,
    `APPROVAL_PROCESS`           BIGINT        NULL,
    `APPROVAL_PROCESS_STEP`      BIGINT        NULL,
    `NEXT_APPROVAL_PROCESS_STEP` BIGINT        NULL,
    `APPROVER`                   BIGINT        NULL,
    `NEXT_APPROVER`              VARCHAR(2500) NULL,
    `APPROVAL_STATE`             VARCHAR(255)  NULL,
    `REMARK`                     TEXT          NULL,
    `ATTACHMENTS`                TEXT          NULL,
    `IMAGES`                     TEXT          NULL,
    `CREATED_TIME`               DATETIME      NULL,
    PRIMARY KEY (`APPROVAL_HISTORY_ID`)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

CREATE TABLE `record_locking` (
    `RECORD_LOCKING_ID` BIGINT        NOT NULL,
    `ENTITY_NAME`       VARCHAR(255)  NULL,
    `CONDITION`         TEXT          NULL,
    `LOCK_PROMPT`       VARCHAR(255)  NULL,
    `SCOPE`             VARCHAR(2500) NULL,
    PRIMARY KEY (`RECORD_LOCKING_ID`)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

CREATE TABLE `progress_task` (
    `TASK_ID`     BIGINT       NOT NULL,
    `TASK_NAME`   VARCHAR(255) NULL,
    `TASK_KEY`    VARCHAR(255) NULL,
    `OWN_USER`    BIGINT       NULL,
    `SUBMIT_TIME` DATETIME     NULL,
    `END_TIME`    DATETIME     NULL,
    `COMPLETED`   TINYINT(1)   NULL,
    `RESULT`      TEXT         NULL,
    PRIMARY KEY (`TASK_ID`)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

CREATE TABLE `record_update_log` (
    `RECORD_UPDATE_LOG_ID` BIGINT       NOT NULL,
    `ENTITY_NAME`          VARCHAR(255) NULL,
    `RECORD_ID`            VARCHAR(255) NULL,
    `RECORD_LABEL`         VARCHAR(255) NULL,
    `UPDATED_BY`           BIGINT       NULL,
    `UPDATED_TIME`         DATETIME     NULL,
    `CONTENT`              TEXT         NULL,
    `EVENT_ID`             BIGINT       NULL,
    PRIMARY KEY (`RECORD_UPDATE_LOG_ID`)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

-- 顶级部门
INSERT INTO `dept` (`DEPT_ID`, `DEPT_NAME`) VALUES (10040000000000000, '总公司');

-- 管理员角色、系统角色
INSERT INTO `role` (`ROLE_ID`, `ROLE_NAME`, `DESCRIPTION`) VALUES (10050000000000000, '管理员', '系统管理员');
INSERT INTO `role` (`ROLE_ID`, `ROLE_NAME`, `DESCRIPTION`) VALUES (10050000000000001, '系统', '系统内置角色');

-- 企业参数（值由 spring.flyway.placeholders 提供）
INSERT INTO `system_parameters` (`SYSTEM_PARAMETERS_ID`, `PARAMETER_NAME`, `PARAMETER_VALUE`)
VALUES (10130000000000000, 'enterprise', '{"id":"${enterpriseId}","appKey":"${enterpriseAppKey}","name":"${enterpriseName}"}');
