with recursive d as (
    select departmentid,departmentid as subdepartmentid from sys_department where siteid=$siteid$
    union all
    select d.departmentid,t.departmentid from sys_department t inner join d on t.parentid=d.subdepartmentid where t.siteid=$siteid$
)
select distinct d.departmentid,t1.hrid from d inner join sys_hr t1 on t1.departmentid=d.subdepartmentid and t1.siteid=$siteid$
