/*
 * Holds one rule for selecting participants: department, role, post and department level, a person
 * range and reference person, and an explicit comma-separated list of persons. Two setters keep
 * derived fields in step: setDepLevel parses the level into depLevelNum, and setStrPersons splits
 * the list into the matchPersons set.
 */
package com.daldetec.workflow.ext.metadata;

import com.daldetec.engine.repository.metadata.ExtansionMetaData;

import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;

public class WFSearchCondition extends ExtansionMetaData {

	public final static String RANGE_ALL = "ALL";

	public final static String RANGE_SELF = "SELF";

	String depName;

	String personRange;

	String roleName;

	String postName;

	String depLevel;

	/**
	 * Stays -1 until setDepLevel receives a numeric string.
	 */
	int depLevelNum= -1;

	String referencePerson;

	String strPersons;
	
	HashSet matchPersons = new HashSet();

	public String getDepLevel() {
		return depLevel;
	}

	public void setDepLevel(String depLevel) {
		this.depLevel = depLevel;
		// Null, empty or non-numeric input leaves depLevelNum at its previous value, e.g. "3"
		// gives 3 and a later "abc" keeps 3.
		if(depLevel != null && depLevel.length()>0){
			try{
				depLevelNum = Integer.parseInt(depLevel);
			}catch(Exception ex){
			}
		}
	}

	public String getDepName() {
		return depName;
	}

	public void setDepName(String depName) {
		this.depName = depName;
	}

	public String getPersonRange() {
		return personRange;
	}

	public void setPersonRange(String personRange) {
		this.personRange = personRange;
	}

	public String getRoleName() {
		return roleName;
	}

	public void setRoleName(String roleName) {
		this.roleName = roleName;
	}

	public String getPostName() {
		return postName;
	}

	public void setPostName(String postName) {
		this.postName = postName;
	}

	public String getReferencePerson() {
		return referencePerson;
	}

	public void setReferencePerson(String referencePerson) {
		this.referencePerson = referencePerson;
	}

	public Set getMatchPersons() {
		return matchPersons;
	}

	/**
	 * Replaces the set without touching strPersons, so the two can disagree; a later setStrPersons
	 * clears and refills the set passed in here.
	 */
	public void setMatchPersons(HashSet matchPersons) {
		this.matchPersons = matchPersons;
	}

	public String getStrPersons() {
		return strPersons;
	}

	public void setStrPersons(String strPersons) {
		this.strPersons = strPersons;
		// StringTokenizer skips empty tokens and keeps spaces, and the set drops duplicates:
		// "a,,b,a, b" yields {"a", "b", " b"}. A null argument throws from the constructor before
		// the set is cleared.
		StringTokenizer token = new StringTokenizer(
				strPersons, ",");
		matchPersons.clear();
		while (token.hasMoreTokens()) {
			matchPersons.add(token.nextToken());
		}
	}
	
	public int getDepLevelNum(){
		return depLevelNum;
	}

}
