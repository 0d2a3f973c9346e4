-- YOS 数据库结构及初始数据
-- 建库：create database yos default character set utf8mb4; 然后导入本文件
-- objectregister/* 中的表由启动时的结构同步创建

create table sys_object (
    table_name varchar(100) not null comment '表名',
    table_comment varchar(200) default '' comment '表说明',
    uniquecolumnname varchar(100) default '' comment '主键字段名',
    uniquecolumnmaxid bigint default 0 comment '主键最大ID',
    contrast smallint default 0 comment '参与数据库差异对比',
    contrast_sequence int default 0 comment '对比顺序',
    sequence int default 0 comment '排序号',
    status varchar(10) default null comment '变更状态A新增C修改',
    issystem smallint default 0 comment '系统表',
    createdate datetime default null,
    changedate datetime default null,
    primary key (table_name)
) default charset=utf8mb4 comment='数据表注册';

create table sys_objectcols (
    table_name varchar(100) not null comment '表名',
    column_name varchar(100) not null comment '字段名',
    column_title varchar(200) default '' comment '字段标题',
    column_type varchar(20) default '' comment '字段类型',
    column_default varchar(500) default '' comment '默认值',
    numeric_precision int default 0 comment '长度',
    numeric_scale int default 0 comment '小数位',
    column_comment varchar(500) default '' comment '字段说明',
    is_nullable smallint default 1 comment '可为空',
    savedatalog smallint default 0 comment '记录数据日志',
    uniqued smallint default 0 comment '唯一',
    sequence int default 0 comment '排序号',
    status varchar(10) default null comment '变更状态A新增C修改',
    primary key (table_name, column_name)
) default charset=utf8mb4 comment='数据表字段注册';

create table sys_cacheobject (
    sys_cacheobjectid bigint not null,
    table_name varchar(100) not null comment '缓存表名',
    table_comment varchar(200) default '' comment '缓存表说明',
    primary key (sys_cacheobjectid)
) default charset=utf8mb4 comment='内存库缓存表';

create table sys_cacheobjectcols (
    sys_cacheobjectcolsid bigint not null,
    sys_cacheobjectid bigint default 0,
    table_name varchar(100) not null comment '缓存表名',
    column_name varchar(100) not null comment '字段名',
    column_type varchar(20) default 'varchar' comment '字段类型',
    column_comment varchar(200) default '' comment '字段说明',
    primary key (sys_cacheobjectcolsid)
) default charset=utf8mb4 comment='内存库缓存表字段';

create table sys_parameter (
    sys_parameterid bigint not null,
    paramname varchar(100) not null comment '参数名',
    paramvalue varchar(2000) default '' comment '参数值',
    remarks varchar(500) default '' comment '说明',
    sequence int default 0,
    primary key (sys_parameterid),
    unique key paramname_uindex (paramname)
) default charset=utf8mb4 comment='系统参数';

create table sys_services (
    serviceid bigint not null,
    classname varchar(200) not null comment '服务类名',
    servicename varchar(100) default '' comment '服务名称',
    lastruntime datetime default null comment '最近运行时间',
    successed smallint default null comment '最近运行是否成功',
    timelong bigint default 0 comment '最近运行时长（毫秒）',
    primary key (serviceid)
) default charset=utf8mb4 comment='系统服务';

create table sys_datasource (
    sys_datasourceid bigint not null,
    datakey varchar(50) not null comment '数据源标识',
    dbname varchar(100) default '' comment '数据库名',
    driver varchar(200) default 'com.mysql.cj.jdbc.Driver',
    url varchar(500) default '',
    username varchar(100) default '',
    password varchar(100) default '',
    primary key (sys_datasourceid)
) default charset=utf8mb4 comment='数据源';

create table sys_mq (
    sys_mqid bigint not null,
    address varchar(200) default '' comment 'MQTT地址，如tcp://127.0.0.1:1884',
    jmxaddress varchar(200) default '' comment 'openwire地址，如tcp://127.0.0.1:61616',
    username varchar(100) default '',
    password varchar(100) default '',
    isused smallint default 1,
    primary key (sys_mqid)
) default charset=utf8mb4 comment='消息服务器';

create table sys_mqttlogintrack (
    sys_mqttlogintrackid bigint not null,
    connectionid varchar(200) default '',
    action varchar(10) default '' comment 'on上线 off离线',
    clientid varchar(200) default '',
    createdate datetime default null,
    primary key (sys_mqttlogintrackid)
) default charset=utf8mb4 comment='设备连接记录';

create table sys_msgprotocol (
    sys_msgprotocolid bigint not null,
    protocolname varchar(100) default '',
    protocoltype varchar(20) default 'mqtt',
    issystem smallint default 1 comment '系统协议(JSON)',
    jarpath varchar(500) default '' comment '协议jar路径',
    primary key (sys_msgprotocolid)
) default charset=utf8mb4 comment='消息协议';

create table w_product (
    w_productid bigint not null,
    siteid varchar(50) default '',
    productname varchar(100) default '',
    primary key (w_productid)
) default charset=utf8mb4 comment='产品';

create table w_device (
    w_deviceid bigint not null,
    siteid varchar(50) default '',
    w_productid bigint default 0,
    sys_msgprotocolid bigint default 0,
    devicename varchar(100) default '',
    serialnumber varchar(100) default '' comment '设备序列号(ClientID)',
    isused smallint default 1,
    isfeedback smallint default 0 comment '指令需设备回执',
    status varchar(20) default '离线',
    lastconnecttime datetime default null,
    primary key (w_deviceid)
) default charset=utf8mb4 comment='设备';

create table w_device_topics (
    w_device_topicsid bigint not null,
    siteid varchar(50) default '',
    w_deviceid bigint default 0,
    topic varchar(200) default '',
    primary key (w_device_topicsid)
) default charset=utf8mb4 comment='设备主题';

create table w_device_topics_log (
    w_device_topics_logid bigint not null,
    topic varchar(200) default '',
    content text,
    createdate datetime default null,
    primary key (w_device_topics_logid),
    key topic_index (topic)
) default charset=utf8mb4 comment='主题消息记录';

create table w_topics_statistics (
    w_topics_statisticsid bigint not null,
    topic varchar(200) default '',
    `date` date default null,
    times int default 0,
    lasttime datetime default null,
    primary key (w_topics_statisticsid)
) default charset=utf8mb4 comment='主题消息统计';

create table w_function_queue (
    w_function_queueid bigint not null,
    siteid varchar(50) default '',
    w_deviceid bigint default 0,
    topic varchar(200) default '',
    params text comment '指令参数JSON',
    msgid varchar(100) default '',
    issend smallint default 0,
    sendcount int default 0,
    lastsendtime datetime default null,
    isreceive smallint default 0,
    receivetime bigint default null comment '回执时间戳',
    invalid smallint default 0,
    deleted smallint default 0,
    primary key (w_function_queueid)
) default charset=utf8mb4 comment='设备指令队列';

create table w_dataparam (
    w_dataparamid bigint not null,
    siteid varchar(50) default '',
    ownertable varchar(50) default 'w_device',
    ownerid bigint default 0,
    param varchar(100) default '',
    datatype varchar(20) default '',
    rwtype smallint default 1 comment '2保存到时序库',
    lastvalue varchar(500) default '',
    lastvaluetime bigint default null comment '最新值时间戳',
    primary key (w_dataparamid)
) default charset=utf8mb4 comment='设备数据参数';

create table sys_contrllog (
    sys_contrllogid bigint not null,
    siteid varchar(50) default '',
    ownertable varchar(100) default '',
    ownerid bigint default 0,
    action varchar(100) default '',
    remarks varchar(2000) default '',
    actionuserid bigint default 0,
    actionby varchar(100) default '',
    actiondate datetime default null,
    primary key (sys_contrllogid)
) default charset=utf8mb4 comment='操作记录';

create table sys_department (
    departmentid bigint not null,
    siteid varchar(50) default '',
    parentid bigint default 0,
    depname varchar(100) default '',
    deplevel int default 0 comment '层级',
    deppath varchar(2000) default '' comment '层级路径',
    primary key (departmentid)
) default charset=utf8mb4 comment='部门';

create table sys_hr (
    hrid bigint not null,
    siteid varchar(50) default '',
    userid bigint default 0,
    departmentid bigint default 0,
    name varchar(100) default '',
    isleader smallint default 0,
    primary key (hrid)
) default charset=utf8mb4 comment='人员';

create table sys_departmenthrid (
    sys_departmenthridid bigint not null,
    siteid varchar(50) default '',
    departmentid bigint default 0,
    hrid bigint default 0,
    primary key (sys_departmenthridid)
) default charset=utf8mb4 comment='部门人员关系';

create table sys_userteam (
    sys_userteamid bigint not null,
    siteid varchar(50) default '',
    userid bigint default 0 comment '分管人',
    createuserid bigint default 0 comment '被分管人',
    isproxy smallint default 0,
    primary key (sys_userteamid)
) default charset=utf8mb4 comment='分管团队';

create table sys_users (
    userid bigint not null,
    name varchar(100) default '',
    phonenumber varchar(50) default '',
    usertype int default 1,
    sysadministrator smallint default 0,
    primary key (userid)
) default charset=utf8mb4 comment='用户';

create table sys_enterprise (
    sys_enterpriseid bigint not null,
    siteid varchar(50) default '',
    enterprisename varchar(200) default '',
    createuserid bigint default 0,
    createdate datetime default null,
    primary key (sys_enterpriseid)
) default charset=utf8mb4 comment='企业';

create table sys_userrole (
    sys_userroleid bigint not null,
    siteid varchar(50) default '',
    userid bigint default 0,
    roleid bigint default 0,
    primary key (sys_userroleid)
) default charset=utf8mb4 comment='用户角色';

create table sys_role_datalimit (
    sys_role_datalimitid bigint not null,
    roleid bigint default 0,
    table_name varchar(100) default '',
    sqlstr varchar(2000) default '' comment '数据范围条件',
    primary key (sys_role_datalimitid)
) default charset=utf8mb4 comment='角色数据权限';

create table sys_listsortscheme (
    sys_listsortschemeid bigint not null,
    methodpath varchar(500) default '',
    apiid varchar(50) default '',
    apiversion varchar(20) default '',
    primary key (sys_listsortschemeid)
) default charset=utf8mb4 comment='列表排序方案';

create table sys_listsortschememx (
    sys_listsortschememxid bigint not null,
    sys_listsortschemeid bigint default 0,
    fieldname varchar(100) default '',
    primary key (sys_listsortschememxid)
) default charset=utf8mb4 comment='列表排序方案明细';

create table sys_apiapps (
    sys_apiappsid bigint not null,
    systemappid bigint default 0,
    apiid varchar(50) default '',
    apiversion varchar(20) default '',
    primary key (sys_apiappsid)
) default charset=utf8mb4 comment='应用接口';

create table sys_apidoc (
    sys_apidocid bigint not null,
    apiid varchar(50) default '',
    apiversion varchar(20) default '',
    content text,
    primary key (sys_apidocid)
) default charset=utf8mb4 comment='接口文档';

create table sys_systemapp_tablecols (
    tablecolid bigint not null default 1 comment '数据ID',
    tableid bigint default 0 comment '表格ID',
    columnname varchar(50) default '' comment '字段名称',
    title varchar(50) default '' comment '字段标题',
    filter smallint default 0 comment '筛选：1等于，2模糊或比较',
    sortable smallint default 0 comment '可排序',
    sequence int default 0,
    primary key (tablecolid)
) default charset=utf8mb4 comment='系统应用表格栏位设置表';

insert into sys_object(table_name,table_comment,uniquecolumnname,createdate,changedate) values
('sys_object','数据表注册','table_name',now(),now()),
('sys_objectcols','数据表字段注册','',now(),now()),
('sys_cacheobject','内存库缓存表','sys_cacheobjectid',now(),now()),
('sys_cacheobjectcols','内存库缓存表字段','sys_cacheobjectcolsid',now(),now()),
('sys_parameter','系统参数','sys_parameterid',now(),now()),
('sys_services','系统服务','serviceid',now(),now()),
('sys_datasource','数据源','sys_datasourceid',now(),now()),
('sys_mq','消息服务器','sys_mqid',now(),now()),
('sys_mqttlogintrack','设备连接记录','sys_mqttlogintrackid',now(),now()),
('sys_msgprotocol','消息协议','sys_msgprotocolid',now(),now()),
('w_product','产品','w_productid',now(),now()),
('w_device','设备','w_deviceid',now(),now()),
('w_device_topics','设备主题','w_device_topicsid',now(),now()),
('w_device_topics_log','主题消息记录','w_device_topics_logid',now(),now()),
('w_topics_statistics','主题消息统计','w_topics_statisticsid',now(),now()),
('w_function_queue','设备指令队列','w_function_queueid',now(),now()),
('w_dataparam','设备数据参数','w_dataparamid',now(),now()),
('sys_contrllog','操作记录','sys_contrllogid',now(),now()),
('sys_department','部门','departmentid',now(),now()),
('sys_hr','人员','hrid',now(),now()),
('sys_departmenthrid','部门人员关系','sys_departmenthridid',now(),now()),
('sys_userteam','分管团队','sys_userteamid',now(),now()),
('sys_users','用户','userid',now(),now()),
('sys_enterprise','企业','sys_enterpriseid',now(),now()),
('sys_userrole','用户角色','sys_userroleid',now(),now()),
('sys_role_datalimit','角色数据权限','sys_role_datalimitid',now(),now()),
('sys_listsortscheme','列表排序方案','sys_listsortschemeid',now(),now()),
('sys_listsortschememx','列表排序方案明细','sys_listsortschememxid',now(),now()),
('sys_apiapps','应用接口','sys_apiappsid',now(),now()),
('sys_apidoc','接口文档','sys_apidocid',now(),now()),
('sys_systemapp_tablecols','系统应用表格栏位设置表','tablecolid',now(),now());

-- 登记系统表字段（数据库差异对比按此取表）
insert into sys_objectcols(table_name,column_name,column_title,column_type,column_default,numeric_precision,numeric_scale,column_comment,is_nullable,sequence)
select TABLE_NAME,COLUMN_NAME,COLUMN_COMMENT,DATA_TYPE,
       case when COLUMN_DEFAULT is null or COLUMN_DEFAULT='NULL' then '' else trim(both '\'' from COLUMN_DEFAULT) end,
       ifnull(ifnull(CHARACTER_MAXIMUM_LENGTH,NUMERIC_PRECISION),0),ifnull(NUMERIC_SCALE,0),COLUMN_COMMENT,IS_NULLABLE='YES',ORDINAL_POSITION
from INFORMATION_SCHEMA.COLUMNS where TABLE_SCHEMA=database()
and TABLE_NAME in ('sys_object','sys_objectcols','sys_cacheobject','sys_cacheobjectcols','sys_parameter','sys_services','sys_systemapp_tablecols');

insert into sys_cacheobject(sys_cacheobjectid,table_name,table_comment) values
(1,'apimethod','接口方法'),
(2,'apiclass','接口类');

insert into sys_cacheobjectcols(sys_cacheobjectcolsid,sys_cacheobjectid,table_name,column_name,column_type,column_comment) values
(1,1,'apimethod','classname','varchar','接口类名'),
(2,1,'apimethod','method','varchar','接口方法名'),
(3,1,'apimethod','title','varchar','接口标题'),
(4,1,'apimethod','notes','varchar','接口说明'),
(5,1,'apimethod','cacheinglife','int','缓存时长'),
(6,1,'apimethod','iscacheing','int','是否缓存'),
(7,1,'apimethod','iscacheingclean','int','是否清除缓存'),
(8,1,'apimethod','cleandatas','varchar','清除缓存的接口'),
(9,1,'apimethod','intervaltime','int','请求间隔时间'),
(10,1,'apimethod','accesstoken','int','是否校验token'),
(11,1,'apimethod','apiid','bigint','接口ID'),
(12,1,'apimethod','apiversion','int','接口版本'),
(13,1,'apimethod','deprecated','int','是否弃用'),
(14,2,'apiclass','classname','varchar','接口类名'),
(15,2,'apiclass','title','varchar','接口类标题'),
(16,2,'apiclass','notes','varchar','接口类说明');

insert into sys_parameter(sys_parameterid,paramname,paramvalue,remarks) values
(1,'system_topic_log','false','记录主题消息'),
(2,'topics_log_savecount','10','每个主题保留的消息条数'),
(3,'system_excelexport_path','/tmp/yos/excel/','Excel导出路径'),
(4,'system_db_backupswitch','false','数据库备份开关'),
(5,'system_db_backuppath','/tmp/yos_backup','数据库备份路径'),
(6,'system_db_contrast_url','','数据库差异对比服务地址'),
(7,'system_db_contrast_token','','数据库差异对比令牌');

insert into sys_services(serviceid,classname,servicename) values
(1,'service.CacheMonitoring','内存监控');
