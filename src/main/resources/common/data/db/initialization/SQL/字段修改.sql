update sys_objectcols set column_title=$column_title$,column_default=$column_default$,numeric_precision=$numeric_precision$,numeric_scale=$numeric_scale$,
column_comment=$column_comment$,is_nullable=$is_nullable$,savedatalog=$savedatalog$,uniqued=$uniqued$,status='C'
where table_name=$table_name$ and column_name=$column_name$
