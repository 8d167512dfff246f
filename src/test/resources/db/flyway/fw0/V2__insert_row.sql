insert into fw0_table values (1);
