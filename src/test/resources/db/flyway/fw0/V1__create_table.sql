create table fw0_table (id int);
