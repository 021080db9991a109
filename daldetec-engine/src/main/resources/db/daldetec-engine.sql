-- 工作流引擎表(Oracle; H2在MODE=Oracle下可直接执行)
create sequence hibernate_sequence;

create table wf_package (
	packageid VARCHAR2(100) not null primary key,
	name VARCHAR2(255),
	description VARCHAR2(2000),
	author VARCHAR2(100),
	version VARCHAR2(50),
	xpdlpackage BLOB
);

create table wf_processdefinition (
	processdefinitionid VARCHAR2(100) not null primary key,
	name VARCHAR2(255),
	description VARCHAR2(2000),
	author VARCHAR2(100),
	status VARCHAR2(50),
	createddate TIMESTAMP,
	validfromdate TIMESTAMP,
	validtodate TIMESTAMP,
	state NUMBER(10),
	packageid VARCHAR2(100)
);

create table wf_processinstance (
	processinstanceid NUMBER(19) not null primary key,
	name VARCHAR2(255),
	processdefinitionid VARCHAR2(100),
	state NUMBER(10),
	priority NUMBER(10),
	createddate TIMESTAMP,
	starteddate TIMESTAMP,
	targetdate TIMESTAMP,
	duedate TIMESTAMP,
	completeddate TIMESTAMP,
	activitytargetdate TIMESTAMP,
	activityduedate TIMESTAMP,
	parentactivityinstanceid NUMBER(19),
	parentprocessinstanceid NUMBER(10),
	currentworkitemid VARCHAR2(100)
);

create table wf_activityinstance (
	activityinstanceid NUMBER(19) not null primary key,
	name VARCHAR2(255),
	activitydefinitionid VARCHAR2(100),
	processdefinitionid VARCHAR2(100),
	processinstanceid NUMBER(19),
	state NUMBER(10),
	priority NUMBER(10),
	starteddate TIMESTAMP,
	targetdate TIMESTAMP,
	duedate TIMESTAMP,
	completeddate TIMESTAMP,
	fromactivityinstanceid NUMBER(19),
	joinedcount NUMBER(10)
);

create table wf_workitem (
	workitemid NUMBER(19) not null primary key,
	name VARCHAR2(255),
	activityinstanceid NUMBER(19),
	activitydefinitionid VARCHAR2(100),
	processinstanceid NUMBER(19),
	processdefinitionid VARCHAR2(100),
	state NUMBER(10),
	priority NUMBER(10),
	starteddate TIMESTAMP,
	targetdate TIMESTAMP,
	duedate TIMESTAMP,
	completeddate TIMESTAMP,
	toolindex NUMBER(10),
	participant VARCHAR2(255),
	performer VARCHAR2(255)
);

create table wf_attributeinstance (
	attributeinstanceid NUMBER(19) not null primary key,
	ownerid NUMBER(19),
	ownertype NUMBER(10),
	name VARCHAR2(255),
	type NUMBER(10),
	strvalue VARCHAR2(4000),
	processdefinitionid VARCHAR2(100),
	processinstanceid NUMBER(19)
);

create table wf_timer (
	timerid NUMBER(19) not null primary key,
	name VARCHAR2(255),
	processdefinitionid VARCHAR2(100),
	processinstanceid NUMBER(19),
	workitemid NUMBER(19),
	startdate TIMESTAMP,
	lastdate TIMESTAMP,
	nextdate TIMESTAMP,
	repeatperiod VARCHAR2(20),
	duration VARCHAR2(20),
	actionname VARCHAR2(255),
	suspended NUMBER(10)
);
