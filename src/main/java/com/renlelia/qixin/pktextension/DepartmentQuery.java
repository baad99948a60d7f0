/*
 * Serves two roles. As an outgoing IQ, it always asks for getDepartments in the organization
 * namespace, with no arguments. As a container, it collects Department objects built from supplied
 * values through addDepartment.
 */
package com.renlelia.qixin.pktextension;

import com.renlelia.qixin.service.Department;

import java.util.ArrayList;

import org.jivesoftware.smack.packet.IQ;

/**
 * <iq type='get' id='id000012'>
 * 		<jeExtension xmlns='http://ejiahe.com/eim/organization'>
 * 	 		<getDepartments  />
 * 		</jeExtension>
 * </iq>
 */
public class DepartmentQuery extends IQ {
	
	private ArrayList<Department> mDepartment = new ArrayList<Department>();
	
	public void addDepartment(String parentID, String ID, String name,String version,int count,boolean visiable){
		
		// The id goes to both the constructor and setID. Each call appends a new Department, even
		// when one with the same id is already in the list.
		Department depart = new Department(ID);
		depart.setParentID(parentID);
		depart.setID(ID);
		depart.setName(name);
		depart.setVersion(version);
		depart.setCount(count);
		mDepartment.add(depart);

	}

	public ArrayList<Department> getDepartments(){
		return mDepartment;
	}
	
	public String getChildElementXML() {
		StringBuilder buf = new StringBuilder();			
		buf.append("<jeExtension  xmlns='http://ejiahe.com/eim/organization'> "); 
		buf.append("<getDepartments  />");
		buf.append("</jeExtension>");
		return buf.toString();
	}
}
