/*
 * Arranges departments into a parent-to-children map and flattens it into a display order. insert
 * files each department under its parent ID, or under a fixed top-level key when the parent ID is
 * null or empty. getSortDepartments then walks down from the top-level list depth-first, placing
 * each department before its subtree, with siblings ordered by getSortnum.
 */
package com.renlelia.qixin.utils;

import com.renlelia.qixin.service.Department;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class DepartmentTree {
	private static final String TOPDEPARTMENT = "topDepartment";
	/**
	 * Maps a parent ID, or TOPDEPARTMENT for roots, to that parent's direct children.
	 */
	private HashMap<String,ArrayList<Department>> tree = new HashMap<String,ArrayList<Department>>();
	public void insert(Department department) {
		if(department.getParentID() == null || department.getParentID().equals("")){
			if(tree.containsKey(TOPDEPARTMENT)){
				if(!tree.containsKey(department.getID())){
					tree.put(department.getID(), new ArrayList<Department>());
				}
				tree.get(TOPDEPARTMENT).add(department);
			}else{
				if(!tree.containsKey(department.getID())){
					tree.put(department.getID(), new ArrayList<Department>());
				}
				ArrayList<Department> arrayList = new ArrayList<Department>();
				arrayList.add(department);
				tree.put(TOPDEPARTMENT, arrayList);
			}
		}else {
			// Every inserted ID gets an entry, and an existing entry is never replaced, so
			// children inserted before their parent stay attached to it.
			if(!tree.containsKey(department.getID())){
				tree.put(department.getID(), new ArrayList<Department>());
			}
			if(tree.containsKey(department.getParentID())){
				tree.get(department.getParentID()).add(department);
			}else{
				ArrayList<Department> arrayList = new ArrayList<Department>();
				arrayList.add(department);
				tree.put(department.getParentID(), arrayList);
			}
		}
	}
	public List<Department> getSortDepartments() {
		List<Department> departments = new ArrayList<Department>();
		// E.g. roots A (sortnum 2) and B (sortnum 1), with C under B, give B, C, A. Departments
		// whose parent ID is never inserted are not reached from the top.
		for (Department department : getDepartmentsByPid(TOPDEPARTMENT)) {
			departments.addAll(sort(department));
		}
		return departments;
	}
	private ArrayList<Department> sort(Department department) {
		ArrayList<Department> departments = new ArrayList<Department>();
		departments.add(department);
		for (Department depart : getDepartmentsByPid(department.getID())) {
			departments.addAll(sort(depart));
		}
		return departments;
	}
	private List<Department> getDepartmentsByPid(String pid) {
		List<Department> departments = tree.get(pid);
		if(departments==null || departments.isEmpty()){
			departments = Collections.emptyList();
		}else if(departments.size()>1){
			// Sorts the stored list in place, so the map keeps the ascending order after the first
			// walk.
			Collections.sort(departments, new Comparator<Department>() {
				@Override
				public int compare(Department lhs, Department rhs) {
					return lhs.getSortnum()-rhs.getSortnum();
				}
			});
		}
		return departments;
	}
}
