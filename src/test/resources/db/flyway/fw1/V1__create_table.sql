create table fw1_table (id int);
