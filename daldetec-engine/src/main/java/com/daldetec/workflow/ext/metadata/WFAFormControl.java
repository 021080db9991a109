/*
 * Form access metadata for a workflow step. Each setter for a raw element string stores the string
 * and also splits it into tokens. Read and write names go into HashSets, and command names go into
 * an ordered list without duplicates. Setting the parsed collections directly does not update the
 * element strings, so the two forms can disagree. The role label constants are public and not
 * final.
 */
package com.daldetec.workflow.ext.metadata;

import com.daldetec.engine.repository.metadata.ExtansionMetaData;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

public class WFAFormControl extends ExtansionMetaData{

	public static String AUTHOR="起草人";
	public static String PASSAUTHOR="经手人";
	public static String CURRENTAUTHOR="当前处理人";
	public static String MANAGER="管理员";
	public static String DEFAULT="DEFAULT";
	public static String POST_USER="岗位人员";
	public static String POST_ACTOR="岗位处理人";
		
	String wfaFormRole;
	String wfaCondiction;
	String wfaReadElement;
	String wfaWriteElement;
	String wfaCommandElement;
	String wfaUserFormName;
	HashSet wfaReadFields=new HashSet();
	HashSet wfaWriteFields=new HashSet();
	List wfaCommands=new ArrayList();
	
	public WFAFormControl(){
		
	}

	public String getWfaCondiction() {
		return wfaCondiction;
	}

	public void setWfaCondiction(String wfaCondiction) {
		this.wfaCondiction = wfaCondiction;
	}
	
	public void setWfaReadElement(String wfaElement){
		this.wfaReadElement=wfaElement;
		// Tokens are split on comma, semicolon, space, tab, CR and LF, and empty tokens are
		// skipped. For example, "a,b; a" yields the set {a, b}.
		StringTokenizer token=new StringTokenizer(wfaElement,",; \t\n\r");
		// The existing set is cleared in place rather than replaced. A set passed earlier to
		// setWfaReadFields is therefore emptied too.
		this.wfaReadFields.clear();
		while(token.hasMoreTokens()){
			this.wfaReadFields.add(token.nextToken());
		}
	}

	public String getWfaFormRole() {
		return wfaFormRole;
	}
	public void setWfaFormRole(String wfaFormRole) {
		this.wfaFormRole = wfaFormRole;
	}
	public HashSet getWfaReadFields() {
		return wfaReadFields;
	}
	public void setWfaReadFields(HashSet wfaFields) {
		// This replaces the set reference but leaves wfaReadElement unchanged.
		this.wfaReadFields = wfaFields;
	}
	public String getWfaCommandElement() {
		return wfaCommandElement;
	}
	public void setWfaCommandElement(String wfaElement) {
		this.wfaCommandElement = wfaElement;
		StringTokenizer token=new StringTokenizer(wfaElement,",; \t\n\r");
		this.wfaCommands.clear();
		// A temporary set catches repeats so the list keeps the order of first occurrence. For
		// example, "save,submit save" becomes [save, submit].
		Set commands=new HashSet();
		String cmd=null;
		while(token.hasMoreTokens()){
			cmd = token.nextToken();
			if(!commands.contains(cmd)){
				this.wfaCommands.add(cmd);
				commands.add(cmd);
			}
		}
		commands.clear();
	}

	public String getWfaWriteElement() {
		return wfaWriteElement;
	}

	public void setWfaWriteElement(String wfaElement) {
		this.wfaWriteElement = wfaElement;
		StringTokenizer token=new StringTokenizer(wfaElement,",; \t\n\r");
		this.wfaWriteFields.clear();
		while(token.hasMoreTokens()){
			this.wfaWriteFields.add(token.nextToken());
		}
	}

	public String getWfaReadElement() {
		return wfaReadElement;
	}

	public List getWfaCommandFields() {
		return wfaCommands;
	}

	/**
	 * This list becomes the one that a later setWfaCommandElement clears and refills in place.
	 */
	public void setWfaCommandFields(List wfaCommandFields) {
		this.wfaCommands = wfaCommandFields;
	}

	public HashSet getWfaWriteFields() {
		return wfaWriteFields;
	}

	public void setWfaWriteFields(HashSet wfaWriteFieds) {
		this.wfaWriteFields = wfaWriteFieds;
	}

	public String getWfaUserFormName() {
		return wfaUserFormName;
	}

	public void setWfaUserFormName(String wfaUserFormName) {
		this.wfaUserFormName = wfaUserFormName;
	}
	
	
	
}
