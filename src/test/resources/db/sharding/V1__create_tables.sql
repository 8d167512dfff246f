create table t_order_0 (id bigint primary key, user_id int, name varchar(20));
create table t_order_1 (id bigint primary key, user_id int, name varchar(20));
create table t_user (user_id int primary key, name varchar(20));
create table t_dict (code varchar(10) primary key);
create table t_ms (name varchar(20));
