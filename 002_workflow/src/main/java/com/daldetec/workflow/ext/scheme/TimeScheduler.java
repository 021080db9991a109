package com.daldetec.workflow.ext.scheme;

public class TimeScheduler
{
	
}
