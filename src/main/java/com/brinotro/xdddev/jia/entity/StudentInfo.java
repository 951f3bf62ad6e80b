/*
 * Holds a student's name, class and school, without @Table or @Column annotations.
 */
package com.brinotro.xdddev.jia.entity;

public class StudentInfo extends AbstractEntity {
	public String name;
	public String className;
	public String schoolName;
}
