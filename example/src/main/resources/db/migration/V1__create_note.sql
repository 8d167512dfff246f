create table note (text varchar(50));
