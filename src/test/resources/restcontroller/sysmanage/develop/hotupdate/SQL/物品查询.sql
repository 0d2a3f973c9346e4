select t1.itemid from t_item t1 inner join t_type t2 on t1.t_typeid=t2.t_typeid where t1.siteid=$siteid$ order by t1.itemid
