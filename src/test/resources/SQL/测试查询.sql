--demo_begin
这里是示例，不参与执行
--demo_end
select itemid,name,qty from t_item where siteid=$siteid$ and (name=$name$ or $name$ is null) and itemid in $itemids$ and $where$ order by itemid
