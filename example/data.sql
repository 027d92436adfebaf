-- Two schemes: 1 with summaries 11 and 12, 2 with summary 21; the details' source bills are in
-- form bill_a (table t_bill_a), whose bill 102 is missing.
insert into t_gl_intellschemasumlog values (11, 1, 2), (12, 1, 3), (21, 2, 1);
insert into t_gl_intellopersumlog values (111, 11), (121, 12), (211, 21);
insert into t_iep_intellexecdetaillog values
    (1001, 1, 11, 111, 101, 'bill_a', 'audit'), (1002, 1, 11, 111, 102, 'bill_a', 'audit'),
    (1003, 1, 12, 121, 103, 'bill_a', 'audit'), (1004, 2, 21, 211, 101, 'bill_a', 'audit');
create table t_bill_a (fid bigint primary key, fbillno varchar(50));
insert into t_bill_a values (101, 'A-101'), (103, 'A-103');
