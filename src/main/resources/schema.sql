-- The intelligent scheme logs: summaries, category logs and detail logs.
create table if not exists t_gl_intellschemasumlog (fid bigint primary key, fintelschemaid bigint, ffailsumquantity int);
create table if not exists t_gl_intellopersumlog (fid bigint primary key, fschemasumlogid bigint);
create table if not exists t_iep_intellexecdetaillog (fid bigint primary key, fintelschemaid bigint, fschemasumlogid bigint,
    fopersumlogid bigint, fsrcbillid bigint, fbussiness varchar(100), foper varchar(100));
