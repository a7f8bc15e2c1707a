package com.ixdalio.rx.entity;

/**
 * Local study record of a course section, kept by RxDbHelp. playPosition is in seconds,
 * playProgress a percentage text such as "45%".
 */
public class CourseRecord
{
    public String courseId;
    public String courseName;
    public String courseLogo;
    public String packageId;
    public String chapterId;
    public String sectionId;
    public String courseLength;
    public float playPosition;
    public String playProgress;
    public String create_time;
}
