/*
 * Summary of one course, used in MineCourseModel's list and in a package's courses. The fixed
 * serialVersionUID keeps serialized copies readable after recompiling, as long as the fields stay
 * compatible.
 */
package com.ixdalio.rx.network.course;

import java.io.Serializable;

public class CourseEntity implements Serializable
{
    private static final long serialVersionUID = 1L;

    private String id;
    private String name;
    private String imageUrl;
    private String type;
    private String price;
    private String studyProgress;

    public String getId() { return id; }
    public String getName() { return name; }
    public String getImageUrl() { return imageUrl; }
    public String getType() { return type; }
    public String getPrice() { return price; }
    public String getStudyProgress() { return studyProgress; }
}
