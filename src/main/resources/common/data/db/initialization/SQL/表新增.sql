insert into sys_object(table_name,table_comment,uniquecolumnname,uniquecolumnmaxid,status,createdate,changedate)
values($table_name$,$table_comment$,$uniquecolumnname$,0,'A',now(),now())
