-- 工作流扩展表(Oracle; H2在MODE=Oracle下可直接执行)；生成的ID取自引擎表中的hibernate_sequence

-- 流程节点信息，workitemid即引擎工作项ID
create table wf_activityinfo (
	workitemid NUMBER(19) not null primary key,
	activityinstid VARCHAR2(100),
	activitydefid VARCHAR2(100),
	activityname VARCHAR2(255),
	activitystate NUMBER(10),
	activitytype NUMBER(10),
	participantid VARCHAR2(2000),
	participantcn VARCHAR2(2000),
	participantdept VARCHAR2(2000),
	participantcount NUMBER(10),
	completedpersonnum NUMBER(10),
	senderid VARCHAR2(100),
	parentactivityid NUMBER(19),
	fromactivityname VARCHAR2(255),
	authorid VARCHAR2(100),
	processdefinitionid VARCHAR2(100),
	processinstanceid NUMBER(19),
	businessobjectid NUMBER(19),
	completeddate TIMESTAMP,
	nodeuuid VARCHAR2(100),
	remark VARCHAR2(2000)
);

-- 待办：列的顺序即PendingDao按位置读取的顺序(select p.*, ...)
create table wf_pending (
	id NUMBER(19) not null primary key,
	workitemid NUMBER(19),
	title VARCHAR2(1000),
	ownerid VARCHAR2(100),
	ownercn VARCHAR2(100),
	ownerdeptname VARCHAR2(255),
	pendingstate NUMBER(10),
	openstate NUMBER(10),
	businessobjectid NUMBER(19),
	processdefinitionid VARCHAR2(100),
	sendercn VARCHAR2(100),
	parameter VARCHAR2(2000),
	createdate TIMESTAMP,
	completeddate TIMESTAMP,
	remark VARCHAR2(2000)
);

-- 用户操作权限
create table wf_useroperate (
	id NUMBER(19) not null primary key,
	pendingid NUMBER(19),
	workitemid NUMBER(19),
	personid VARCHAR2(100),
	personcn VARCHAR2(100),
	popedom NUMBER(10),
	createdate TIMESTAMP
);

-- 流程实例扩展信息，processinstanceid即引擎流程实例ID
create table wf_processinstance_ext (
	processinstanceid NUMBER(19) not null primary key,
	name VARCHAR2(255),
	createddate TIMESTAMP,
	completeddate TIMESTAMP,
	notifyall NUMBER(1) default 0,
	notifyinit NUMBER(1) default 0,
	currentworkitemid VARCHAR2(100)
);

-- 关联流程
create table wf_workflowrelation (
	id NUMBER(19) not null primary key,
	pauseprocessid NUMBER(19),
	pauseworkitemid NUMBER(19),
	activeprocessid NUMBER(19),
	activeworkitemid NUMBER(19),
	state NUMBER(10)
);

-- 消息
create table wf_message (
	id NUMBER(19) not null primary key,
	type NUMBER(10),
	title VARCHAR2(1000),
	content VARCHAR2(4000),
	attachment VARCHAR2(1000),
	sender VARCHAR2(1000),
	sendername VARCHAR2(1000),
	receiver VARCHAR2(2000),
	receivername VARCHAR2(2000),
	receiverdepartment VARCHAR2(1000),
	receiverdepartmentname VARCHAR2(1000),
	receiverrole VARCHAR2(1000),
	receiverrolename VARCHAR2(1000),
	state NUMBER(10),
	sendtime TIMESTAMP,
	readtime TIMESTAMP
);

-- 流程代理
create table wf_delegation (
	delegationid NUMBER(19) not null primary key,
	ownerlogname VARCHAR2(100),
	agentlogname VARCHAR2(100),
	agentdepartmentid NUMBER(19),
	processdefinitionid VARCHAR2(100),
	starttime TIMESTAMP,
	endtime TIMESTAMP,
	state NUMBER(10)
);

-- 节点计时信息（限办、催办），workitemid即引擎工作项ID
create table wf_activityextinfo (
	workitemid NUMBER(19) not null primary key,
	deadline TIMESTAMP,
	deadlinemode VARCHAR2(50),
	reminderdate NUMBER(10),
	reminderfrequency NUMBER(10),
	remindermode VARCHAR2(50),
	notifysenduser NUMBER(10),
	remindertimerid NUMBER(19),
	deadlinetimerid NUMBER(19)
);
