with recursive d as (
    select departmentid from sys_department where siteid=$siteid$ and departmentid=$departmentid$
    union all
    select t.departmentid from sys_department t inner join d on t.parentid=d.departmentid where t.siteid=$siteid$
)
select departmentid from d
