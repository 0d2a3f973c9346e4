select t1.siteid,count(0) as cnt from t_item t1 where t1.deleted=0 group by t1.siteid order by t1.siteid
