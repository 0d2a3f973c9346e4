update sys_department t1 inner join (
    with recursive d as (
        select departmentid,1 as deplevel,cast(departmentid as char(2000)) as deppath from sys_department where siteid=$siteid$ and ifnull(parentid,0)=0
        union all
        select t.departmentid,d.deplevel+1,concat(d.deppath,',',t.departmentid) from sys_department t inner join d on t.parentid=d.departmentid where t.siteid=$siteid$
    )
    select departmentid,deplevel,deppath from d
) t2 on t1.departmentid=t2.departmentid
set t1.deplevel=t2.deplevel,t1.deppath=t2.deppath
where t1.siteid=$siteid$
